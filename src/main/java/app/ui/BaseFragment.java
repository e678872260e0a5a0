package app.ui;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Subclasses override this. The default is an empty subtitle.
     */
    public String getSubtitle() {
        return "";
    }

}

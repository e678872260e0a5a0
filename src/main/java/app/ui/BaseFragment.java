package app.ui;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public static final String TAG = BaseFragment.class.getSimpleName();
    /**
     * Tag of a screen that replaces the device list.
     */
    public static final String BACK_STACK_TAG = TAG + ".backStack";

    /**
     * Subclasses override this. The default is an empty subtitle.
     */
    public String getSubtitle() {
        return "";
    }

    /**
     * Some screens give their help topic here instead of in getSubtitle.
     */
    public String getTitle() {
        return getSubtitle();
    }

    /**
     * Some screens give their help topic here instead of in getTitle.
     */
    public String getAppName() {
        return getTitle();
    }

    /**
     * The help videos shown from this screen are filtered by its topic; "" shows them all.
     */
    public String getHelpFilter() {
        return getAppName();
    }

}

package app.ui;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public static final String TAG = BaseFragment.class.getSimpleName();
    public static final String BACK_STACK_TAG = TAG + ".backStack";

    /**
     * Subclasses override this. The default is an empty subtitle.
     */
    public String getSubtitle() {
        return "";
    }

    /**
     * Subclasses override this. The default is an empty title.
     */
    public String getTitle() {
        return "";
    }

    /**
     * The app a screen belongs to; subclasses override this. The default is "BLE".
     */
    public String getAppName() {
        return "BLE";
    }

    /**
     * The help videos filter for this screen: its app name.
     */
    public String getHelpFilter() {
        return getAppName();
    }

}

/*
 * Fragment with no logic of its own: onCreateView inflates fragment_master and returns it, and
 * newInstance creates it with no arguments.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldelio.eng.polarafieldservice.R;

public class MasterFragment extends BaseFragment {

    public static MasterFragment newInstance() {
        return new MasterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_master, container, false);

        return view;
    }
}

/*
 * Inflates a fixed device-information layout and binds no data to it. It only logs pause and
 * resume and hands the base class an empty subtitle.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldelio.eng.polarafieldservice.R;

public class DeviceInfoFragment extends BaseFragment {
    public static final String TAG = DeviceInfoFragment.class.getSimpleName();


    //Create a factory
    public static DeviceInfoFragment newInstance(){
        return new DeviceInfoFragment();
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_device_info, viewGroup, false);
    }


    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
    }

    @Override
    public String getSubtitle(){
        return "";
    }
}

/*
 * A fragment that shows a fixed offline-mode notice and holds no state. newInstance builds it with
 * no arguments. onCreateView logs the call and inflates the notice layout without attaching it,
 * because the fragment manager adds the returned view to the container.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the offline mode notice.
 */
public class OfflineModeFragment extends BaseFragment 
{
  private static final String logTag = OfflineModeFragment.class.getSimpleName();
  
  //---------------------------------------------------------------------------
  
  public static OfflineModeFragment newInstance ()
  {
    OfflineModeFragment fragment = new OfflineModeFragment ();
    
    return fragment;
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.d (logTag, "onCreateView");
    
    View view = inflater.inflate (com.weldelio.eng.polarafieldservice.R.layout.fragment_offline_mode_notice, container, false);
    
    return view;
  }
}

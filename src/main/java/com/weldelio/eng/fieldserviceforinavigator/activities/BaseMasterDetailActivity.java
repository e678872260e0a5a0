package com.weldelio.eng.fieldserviceforinavigator.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.weldelio.eng.polarafieldservice.R;

/**
 * The master/detail frame: a drawer whose navigation view holds the master fragment, the toolbar,
 * the detail container and the footer with the help button. Subclasses name the master fragment
 * and keep the detail fragment on screen in currentFragment.
 */
public abstract class BaseMasterDetailActivity extends AppCompatActivity {
   protected Fragment currentFragment;

   protected abstract Fragment createMasterFragment();

   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_master_detail);
      if (savedInstanceState == null) {
         getSupportFragmentManager().beginTransaction()
            .add(R.id.master_fragment_container, createMasterFragment()).commit();
      }
   }
}

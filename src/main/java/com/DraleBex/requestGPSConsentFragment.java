/*
 * Builds the consent screen: the expandable list from ExpandableListViewData, the device
 * manufacturer, and two buttons driven by the host's mNeedBatterySettings flag. Next either opens
 * the battery check or asks for the permissions. Later, made visible in battery mode, skips
 * straight to SplashActivity.
 */
package com.DraleBex;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.BraviMex.APeApplication;
import com.BraviMex.SplashActivity;
import com.bN.CustomExpandableListview;
import com.bN.controls.bNExpandableListView;
import com.bN.logger.Log;
import com.iesse.APeMobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class requestGPSConsentFragment extends Fragment
{
   private requestGPSConsent myActivity;
   private Fragment myself;
   
   private final APeApplication mApp = APeApplication.get();
   
   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState)
   {
      // The cast means this fragment must be hosted by requestGPSConsent; any other activity
      // throws ClassCastException.
      myActivity = (requestGPSConsent) getActivity();
      myself = this;
      
      String phone = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
      Log.getInstance().toFile("(i) Phone manufacturer: \"" + phone + "\"");
      
      View view = inflater.inflate(R.layout.fragment_request_gpsconsent, container, false);
      
      Button btnNext = view.findViewById(R.id.btnNext);
      btnNext.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // In battery mode the host activity is passed to checkBatterySettings, where the
            // host's own calls pass null.
            if (myActivity.mNeedBatterySettings)
               mApp.checkBatterySettings(myActivity);
            else
               myActivity.askPermissions();
         }
      });
      
      TextView txtBrand = view.findViewById(R.id.txtBrand);
      txtBrand.setText(phone);
      
      Button btnLater = view.findViewById(R.id.btnLater);
      btnLater.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // Unlike the host's own exits, this path starts SplashActivity without calling
            // initializeApp.
            myActivity.finish();
            
            Intent nextActivity = new Intent();
            nextActivity.putExtra("from", "requestConsent");
            nextActivity.setClass(myActivity, SplashActivity.class);
            nextActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(nextActivity);
            myActivity.finish();
         }
      });
      
      bNExpandableListView exViewList = view.findViewById(R.id.collapslist);
      exViewList.setMaxHeight(2000);
      
      HashMap<String, List<String>> expandableListDetail = ExpandableListViewData.getData(myActivity);
      // Group order follows HashMap key order, so the permissions do not appear in the order
      // getData inserted them.
      List<String> expandableListTitle = new ArrayList<>(expandableListDetail.keySet());
      CustomExpandableListview expandableListAdapter = new CustomExpandableListview(myActivity, expandableListTitle, expandableListDetail);
      exViewList.setAdapter(expandableListAdapter);
      
      // The button is made visible only here; in normal mode it keeps whatever visibility the
      // layout gives it.
      if (myActivity.mNeedBatterySettings)
      {
         btnLater.setVisibility(View.VISIBLE);
      }
      
      return view;
   }
}

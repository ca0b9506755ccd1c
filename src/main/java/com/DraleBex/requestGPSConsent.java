/*
 * Gate activity that runs before the app proper. It checks location, phone and camera permissions,
 * plus storage or notifications depending on the API level, and then the battery setting. onCreate
 * takes one of three paths: the consent layout when a rationale is due, or the splash layout with
 * an immediate request when something is missing. With everything granted and the battery check
 * passing, it calls initializeApp and jumps to SplashActivity. onRequestPermissionsResult and
 * onActivityResult re-enter these same decisions when the system dialog or another screen returns.
 */
package com.DraleBex;

import android.Manifest;
import android.Manifest.permission;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.BraviMex.APeApplication;
import com.BraviMex.SplashActivity;
import com.iesse.APeMobile.R;

public class requestGPSConsent extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
   /**
    * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
    * that carry other codes are ignored.
    */
   static public final int PERMISSIONS_REQUEST = 92245;
   
   private final APeApplication mApp = APeApplication.get();
   
   /**
    * Public so the consent fragment and ExpandableListViewData can read it. It is set true only
    * when every permission is granted but checkBatterySettings(null) fails.
    */
   public boolean mNeedBatterySettings = false;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      
      // Inspect for fineLocation, coarseLocation, callPhone, storage
      final boolean shouldProvideRationaleRW = ActivityCompat.shouldShowRequestPermissionRationale(this, permission.ACCESS_FINE_LOCATION)
         || ActivityCompat.shouldShowRequestPermissionRationale(this, permission.ACCESS_COARSE_LOCATION)
         || ActivityCompat.shouldShowRequestPermissionRationale(this, permission.CALL_PHONE)
         || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE))
         || ActivityCompat.shouldShowRequestPermissionRationale(this, permission.CAMERA)
         || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS));
      // The system reports a rationale as due after an earlier denial that was not permanent, so
      // the explanation screen is shown before any new request.
      if (shouldProvideRationaleRW)
      {
         setContentView(R.layout.layout_gpsconsent);
      }
      else if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
         || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
         || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ActivityCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
         || ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
         || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
         || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED))
      {
         setContentView(R.layout.splashscreen);
         
         askPermissions();
      }
      else
      {
         if (!mApp.checkBatterySettings(null))
         {
            mNeedBatterySettings = true;
            setContentView(R.layout.layout_gpsconsent);
            // Returning here keeps the activity open on the battery-mode consent screen.
            return;
         }
         
         // Zero-duration transitions hide the switch. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the
         // splash out of the back stack and the recents list.
         finish();
         overridePendingTransition(0, 0);
         
         mApp.initializeApp();
         
         Intent nextActivity = new Intent();
         nextActivity.putExtra("from", "requestConsent");
         nextActivity.setClass(this, SplashActivity.class);
         nextActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
         startActivity(nextActivity);
         overridePendingTransition(0, 0);
      }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Runs for any returning activity, whatever its request code. The permission request follows
      // only once the battery check passes; otherwise the screen stays as it is.
      if (mApp.checkBatterySettings(null))
         askPermissions();
   }
   
   public void askPermissions()
   {
      // There is one array per API band: 33 and up adds notifications, 28 and below adds storage,
      // and 29 to 32 asks only for camera, location and phone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
         ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE},
            PERMISSIONS_REQUEST);
      else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
         ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE},
            PERMISSIONS_REQUEST);
      else
         ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE},
            PERMISSIONS_REQUEST);
      
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      if (requestCode != PERMISSIONS_REQUEST)
         return;
      
      if (grantResults.length == 0)
      {
         // If user interaction was interrupted, the permission request is cancelled and you
         // receive empty arrays.
         return;
      }
      
      // Grants are counted so that, for example, four granted out of five results takes the denial
      // branches instead of the success one.
      int grantedCount = 0;
      if (grantResults.length > 0)
      {
         for (int i = 0; i < grantResults.length; i++)
         {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
               // permission was granted
               grantedCount++;
            }
         }
      }
      
      // Riavvia
      if (grantedCount == grantResults.length)
      {
         // All permissions are now granted, so the restarted activity's onCreate takes the battery
         // branch and shows the battery-mode screen.
         if (!mApp.checkBatterySettings(null))
         {
            finish();
            
            Intent nextActivity = new Intent();
            nextActivity.setClass(this, requestGPSConsent.class);
            nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(nextActivity);
            return;
         }
         
         finish();
         mApp.initializeApp();
         
         Intent nextActivity = new Intent();
         nextActivity.putExtra("from", "requestConsent");
         nextActivity.setClass(this, SplashActivity.class);
         nextActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
         startActivity(nextActivity);
         overridePendingTransition(0, 0);
      }
      else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission.ACCESS_FINE_LOCATION)
         && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission.ACCESS_COARSE_LOCATION)
         && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission.CALL_PHONE)
         && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || !ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE))
         && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission.CAMERA)
         && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)))
      {
         // Stops the app's service, then has ActivityManager wipe all of the app's user data,
         // which also ends its process.
         mApp.stopService();
         
         ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
         am.clearApplicationUserData();
      }
      else
      {
         // A plain denial that can still be asked again closes this screen and initializes the app
         // without opening SplashActivity.
         finish();
         overridePendingTransition(0, 0);
         mApp.initializeApp();
      }
   }
}

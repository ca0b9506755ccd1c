/*
 * Runs in the background to watch three states (GPS, data connection and APe server) and to record
 * and upload the device's positions. Connectivity and provider broadcasts, location fixes and a
 * repeating check all feed updateStates, which broadcasts a state only when it changes. A change
 * of network also starts checkServer, whose reply sets the server state. Location updates are
 * registered only while tracking is on and pause is off, and each accepted fix becomes a row of
 * the gps table. checkServer uploads the oldest rows and deletes them only on an "OK" answer.
 */
package com.DraleBex;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.BraviMex.APeApplication;
import com.bN.DBHelper;
import com.bN.logger.Log;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;
import com.iesse.APeMobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Servizio in background dell'app (avviato da APeApplication.startDraleBex e tenuto in vita dal
 * worker startServiceWorker). Tiene lo stato di GPS, connessione dati e server APe, registra le
 * posizioni nella tabella gps e le invia al server.
 */
public class APeService extends Service
{
   // stati GPS: 256 spento, 257 attivo, 258 non pronto
   // stati dati: 512 assenti, 513 connessione dati, 514 WIFI
   // stati server APe: 1280 raggiungibile, 1296 non raggiungibile
   static public final int GPS_OFF = 256;
   static public final int GPS_ON = 257;
   static public final int GPS_NOT_READY = 258;
   static public final int DATA_NONE = 512;
   static public final int DATA_MOBILE = 513;
   static public final int DATA_WIFI = 514;
   static public final int SERVER_ON = 1280;
   static public final int SERVER_OFF = 1296;
   
   /**
    * The same id names the channel created in onCreate and the channel of the foreground
    * notification; the two must match.
    */
   static public final String CHANNEL_ID = "ape_service";
   static private final int NOTIFICATION_ID = 1192251;
   
   /**
    * Every CHECK_INTERVAL the states are read again and the stored positions are sent to the
    * server. The GPS command also tells whether the server is reachable.
    */
   static private final long CHECK_INTERVAL = 60000;   // 1 minuto
   /**
    * Passed to requestLocationUpdates as the minimum time in ms and minimum distance in m between
    * updates. The time is also the window in which a less accurate fix is dropped.
    */
   static private final long GPS_MIN_TIME = 60000;
   static private final float GPS_MIN_DISTANCE = 20;
   /**
    * Caps the rows of one upload; any older backlog goes out in later checks, oldest first.
    */
   static private final int GPS_MAX_SEND = 100;
   
   private final APeApplication mApp = APeApplication.get();
   private final IBinder mBinder = new LocalBinder();
   /**
    * Bound to the main looper, so the repeating check runs on the main thread, as do the location
    * callbacks.
    */
   private final Handler mHandler = new Handler(Looper.getMainLooper());
   
   /**
    * These starting values mean the first updateStates broadcasts only the states that differ from
    * them.
    */
   private int mGPSState = GPS_NOT_READY;
   private int mDataState = DATA_NONE;
   private int mServerState = SERVER_OFF;
   
   private boolean mPause = false;
   private boolean mTracking = false;
   private boolean mLocationUpdates = false;
   /**
    * Allows one GPS upload at a time; it is cleared only by the send callbacks.
    */
   private boolean mSendingGPS = false;
   /**
    * The last fix written to the table; it is the reference for dropping close and less accurate
    * fixes.
    */
   private Location mLastSaved = null;
   
   /**
    * Binding clients get the service object itself and call getState, setPause and setTracking on
    * it directly.
    */
   public class LocalBinder extends Binder
   {
      public APeService getService()
      {
         return APeService.this;
      }
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      Log.getInstance().toFile("(SERVIZIO) Servizio creato!");
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         // IMPORTANCE_LOW shows the ongoing notification without sound.
         NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Servizio APe Mobile", NotificationManager.IMPORTANCE_LOW);
         ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
      }
      
      // Only system broadcasts, so no export flag is needed.
      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
      registerReceiver(mStateReceiver, filter);
      
      // Pause and tracking are stored by APeApplication, so a service brought back by the worker
      // resumes them.
      mPause = mApp.getStoredValue("service_pause", false);
      mTracking = mApp.getStoredValue("service_tracking", false);
      // The stored flags are read first, so location updates start again straight away. The posted
      // runnable makes the first check on the next loop pass and then repeats itself.
      refreshLocationUpdates();
      mHandler.post(mCheckRunnable);
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // A location foreground service needs the location permission, or startForeground throws.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
         || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      {
         Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ape_logo_dis3)
            .setContentTitle("APe Mobile")
            .setContentText("Servizio attivo")
            .setOngoing(true)
            .build();
         try
         {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
               startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
               startForeground(NOTIFICATION_ID, notification);
         }
         catch (RuntimeException e)
         {
            // Android 12+ refuses it from the background: the service goes on as a plain one.
            Log.getInstance().toFile("(x) Servizio non in primo piano: " + e.getMessage());
         }
      }
      // START_STICKY asks the system to recreate the service after it is killed; the intent is not
      // read, so a null one is fine.
      return START_STICKY;
   }
   
   @Override
   public IBinder onBind(Intent intent)
   {
      return mBinder;
   }
   
   @Override
   public void onDestroy()
   {
      // Removing the pending check stops the runnable from reposting itself after the service is
      // gone.
      mHandler.removeCallbacksAndMessages(null);
      // Pairs with the registration in onCreate; unregistering a receiver that was never
      // registered would throw.
      unregisterReceiver(mStateReceiver);
      stopLocationUpdates();
      Log.getInstance().toFile("(SERVIZIO) Servizio terminato!");
      super.onDestroy();
   }
   
   // ---------------------------------------------------------------------------------------------------------------------------
   // ----------------------------------------------------- stati ---------------------------------------------------------------
   public int getState(int code)
   {
      updateStates();
      switch (code)
      {
         case GPS_OFF:
            return mGPSState;
         case DATA_NONE:
            return mDataState;
         case SERVER_ON:
            return mServerState;
      }
      return -1;
   }
   
   /**
    * Reads the GPS and data states and sends "ape-service" (extra "message": the new state) for
    * each one that changed.
    */
   private void updateStates()
   {
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      int gps;
      // 257 only once a position is known, 258 while the GPS is on but no position has come yet.
      if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
         gps = GPS_OFF;
      else
         gps = (mApp.getLastLocation() != null) ? GPS_ON : GPS_NOT_READY;
      
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      // getActiveNetworkInfo returns null when no network is active.
      NetworkInfo ni = cm.getActiveNetworkInfo();
      int data;
      if (ni == null || !ni.isConnected())
         data = DATA_NONE;
      else
         data = (ni.getType() == ConnectivityManager.TYPE_WIFI) ? DATA_WIFI : DATA_MOBILE;
      
      if (gps != mGPSState)
      {
         mGPSState = gps;
         // GPS and data changes share the same action; receivers tell them apart by the value
         // range of "message".
         broadcast("ape-service", gps);
      }
      if (data != mDataState)
      {
         mDataState = data;
         broadcast("ape-service", data);
         // Senza rete il server non è raggiungibile; al ritorno della rete si verifica subito
         if (data == DATA_NONE)
            setServerState(SERVER_OFF);
         else
            checkServer();
      }
   }
   
   private void setServerState(int state)
   {
      // Repeated states do nothing, so the log line and broadcast happen only on a real change.
      if (state == mServerState) return;
      mServerState = state;
      Log.getInstance().toFile("(SERVIZIO) Server APe " + (state == SERVER_ON ? "raggiungibile" : "non raggiungibile"));
      // Server changes use a separate action from the GPS and data ones.
      broadcast("ape-server-status", state);
   }
   
   private void broadcast(String action, int message)
   {
      Intent intent = new Intent(action);
      intent.putExtra("message", message);
      // LocalBroadcastManager delivers only within this app's process.
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
   
   /**
    * Connectivity and provider changes need nothing more than a fresh read of the states.
    */
   private final BroadcastReceiver mStateReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         updateStates();
      }
   };
   
   private final Runnable mCheckRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         updateStates();
         checkServer();
         // The runnable reposts itself after each run and keeps going until onDestroy removes it.
         // During pause, checkServer returns at once, but states are still read.
         mHandler.postDelayed(this, CHECK_INTERVAL);
      }
   };
   
   // ---------------------------------------------------------------------------------------------------------------------------
   // ----------------------------------------------------- pausa e tracciamento ------------------------------------------------
   public void setPause(boolean pause)
   {
      mPause = pause;
      refreshLocationUpdates();
      // Alla ripresa il server viene verificato subito
      if (!pause) checkServer();
   }
   
   public void setTracking(boolean tracking)
   {
      mTracking = tracking;
      refreshLocationUpdates();
   }
   
   private void refreshLocationUpdates()
   {
      // Updates run only when tracking is on and pause is off; any other combination removes them.
      if (mTracking && !mPause)
         startLocationUpdates();
      else
         stopLocationUpdates();
   }
   
   private void startLocationUpdates()
   {
      // The flag prevents the same listener from being registered twice.
      if (mLocationUpdates) return;
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      boolean fine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      boolean coarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      // The GPS provider needs fine permission, while the network provider accepts either. Without
      // any permission nothing is registered and the flag stays false, so the next refresh tries
      // again.
      if (fine && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
      {
         lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME, GPS_MIN_DISTANCE, mLocationListener, Looper.getMainLooper());
         mLocationUpdates = true;
      }
      if ((fine || coarse) && lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
      {
         lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPS_MIN_TIME, GPS_MIN_DISTANCE, mLocationListener, Looper.getMainLooper());
         mLocationUpdates = true;
      }
      if (mLocationUpdates)
         Log.getInstance().toFile("(SERVIZIO) Tracciamento posizione attivo");
   }
   
   private void stopLocationUpdates()
   {
      if (!mLocationUpdates) return;
      ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
      mLocationUpdates = false;
      Log.getInstance().toFile("(SERVIZIO) Tracciamento posizione sospeso");
   }
   
   private final LocationListener mLocationListener = new LocationListener()
   {
      @Override
      public void onLocationChanged(Location location)
      {
         // The fix is stored and the states reread before the tracking check. This turns
         // GPS_NOT_READY into GPS_ON as soon as any position arrives.
         mApp.setLastLocation(location);
         updateStates();
         // Updates already queued when tracking stops or pause starts are not written.
         if (!mTracking || mPause) return;
         
         // Both providers report: a fix within GPS_MIN_TIME of the last saved one is kept only if
         // it is more accurate.
         if (mLastSaved != null && location.getTime() - mLastSaved.getTime() < GPS_MIN_TIME
            && location.getAccuracy() >= mLastSaved.getAccuracy())
            return;
         mLastSaved = location;
         
         // Date and hour are formatted in the device's default time zone; checkServer joins them
         // back into one "time" text.
         Date time = new Date(location.getTime());
         ContentValues values = new ContentValues();
         values.put("lat", String.valueOf(location.getLatitude()));
         values.put("lng", String.valueOf(location.getLongitude()));
         values.put("date", new SimpleDateFormat("yyyy-MM-dd").format(time));
         values.put("hour", new SimpleDateFormat("HH:mm:ss").format(time));
         values.put("provider", location.getProvider());
         values.put("accuracy", String.valueOf(location.getAccuracy()));
         values.put("speed", String.valueOf(location.getSpeed()));
         // Rows are read back by checkServer in id order, oldest first.
         DBHelper.getInstance(APeService.this).addRecord("gps", values);
      }
      
      @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
      @Override public void onProviderEnabled(String provider) { updateStates(); }
      @Override public void onProviderDisabled(String provider) { updateStates(); }
   };
   
   // ---------------------------------------------------------------------------------------------------------------------------
   // ----------------------------------------------------- invio posizioni / verifica server -----------------------------------
   
   /**
    * Sends the stored positions (at most GPS_MAX_SEND, maybe none) as
    * {"operazione":"GPS","posizioni":[{"lat","lon","acc","time"}]}. Any answer means the server is
    * reachable, and "OK" deletes the rows sent. Nothing is sent during the pause.
    */
   private void checkServer()
   {
      // A send already in flight or the pause stops the check. While paused, the server state is
      // left as it was.
      if (mPause || mSendingGPS) return;
      if (mDataState == DATA_NONE)
      {
         setServerState(SERVER_OFF);
         return;
      }
      
      JSONObject data = new JSONObject();
      JSONArray posizioni = new JSONArray();
      long lastID = 0;
      // For example, a backlog of 250 rows is uploaded over three checks: 100, 100 and 50.
      Cursor c = DBHelper.getInstance(this).rawQuery("SELECT id, lat, lng, date, hour, accuracy FROM gps ORDER BY id LIMIT " + GPS_MAX_SEND);
      try
      {
         while (c != null && c.moveToNext())
         {
            JSONObject p = new JSONObject();
            p.put("lat", Double.parseDouble(c.getString(1)));
            p.put("lon", Double.parseDouble(c.getString(2)));
            p.put("acc", Float.parseFloat(c.getString(5)));
            p.put("time", c.getString(3) + " " + c.getString(4));
            posizioni.put(p);
            // Because rows come in id order, this ends as the highest id in the batch.
            lastID = c.getLong(0);
         }
         data.put("operazione", "GPS");
         data.put("posizioni", posizioni);
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
      if (c != null) c.close();
      
      // The flag stops a check triggered by a network change during the wait from sending the same
      // rows again.
      mSendingGPS = true;
      final long sentID = lastID;
      // The request goes out even with an empty "posizioni" array, so it also serves as the
      // regular reachability check.
      mApp.sendCommand("@GPS", data.toString(), true, new RelayerCallbacks()
      {
         @Override
         public void onResult(byte[] buffer) throws IOException
         {
            mSendingGPS = false;
            // Deleting by "id <= sentID" keeps rows added after the query, whose ids are larger.
            // sentID 0 means nothing was sent, so nothing is deleted. An answer other than "OK"
            // keeps the rows but still counts as the server being reachable.
            if (Utils.array2string(buffer, buffer.length).trim().equals("OK") && sentID > 0)
               DBHelper.getInstance(APeService.this).getWritableDatabase().delete("gps", "id <= ?", new String[]{String.valueOf(sentID)});
            setServerState(SERVER_ON);
         }
         
         @Override
         public void onError(int value, String error)
         {
            // The rows stay in the table and are sent again at the next check.
            mSendingGPS = false;
            setServerState(SERVER_OFF);
         }
      });
   }
}

/*
 * Receives Firebase Cloud Messaging callbacks. Data messages go to the application's notification
 * handling once it has bound to its service, and a token refresh triggers a fresh registration.
 */
package com.DraleBex;

import com.BraviMex.APeApplication;
import com.bN.relayer.RelayerCallbacks;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

public class Ape_FirebaseMessagingService extends FirebaseMessagingService
{
   private final APeApplication app = APeApplication.get();
   
   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   @Override
   public void onMessageReceived(RemoteMessage message)
   {
      // Messages with an empty data map, such as notification-only ones, are ignored. A non-empty
      // map is handled only inside the bind callback.
      if (message.getData().size() > 0)
      {
         Map<String, String> data = message.getData();
      
         app.bindToServiceOnly(new RelayerCallbacks()
         {
            @Override
            public void onResult(String response) throws IOException
            {
               app.manageNotifications(data);
            }
         });
      
      }
   }
   
   @Override
   public void onNewToken(String token)
   {
      // The new token is not passed on; registerNewToken is called with no arguments.
      super.onNewToken(token);
   
      // Registra automaticamente la nuova chiave
      app.registerNewToken();
   }
}

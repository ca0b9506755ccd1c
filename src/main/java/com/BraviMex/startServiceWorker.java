/*
 * WorkManager job that calls startDraleBex on the shared application object and then reports
 * success; it catches no exceptions itself.
 */
package com.BraviMex;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class startServiceWorker extends Worker
{
   private final APeApplication mApp = APeApplication.get();
   
   public startServiceWorker(Context context, WorkerParameters params)
   {
      super(context, params);
   }
   
   @Override
   public ListenableWorker.Result doWork()
   {
      mApp.startDraleBex();
      
      return ListenableWorker.Result.success();
   }
}

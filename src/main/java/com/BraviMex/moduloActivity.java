/*
 * Hosts a form page in a WebView and hands what the page submits back to the caller. onCreate
 * reads the launch extras and loads the "html" extra with the app's asset folder as base URL. When
 * the page finishes loading, it runs the page's setData(), and page script can read the "data"
 * extra through getModuleData on the "ACall" bridge. The save menu item runs the page's getData().
 * The page answers through jsValuesReceiver, which sets RESULT_OK with the submitted json and
 * document plus the launch values, then closes the activity. Leaving with back closes only after a
 * confirmation and sets no result.
 */
package com.BraviMex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.iesse.APeMobile.R;

public class moduloActivity extends AppCompatActivity
{
   private final APeApplication app = APeApplication.get();
   
   private ActionBar actionBar;
   /**
    * Kept so the dialog's anonymous listener can finish this activity.
    */
   private Activity myself;
   
   private WebView mWebViewControl = null;
   /**
    * Set once from the "new" extra; it picks the subtitle and which menu resource is inflated.
    */
   private boolean mFlagNew=false;
   private String mGroupID="";
   private String mMatricola="";
   private String mJsonData="";
   private String mFirma="";
   private long mInterventoID=0;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      myself = this;
      
      actionBar = getSupportActionBar();
   
      Intent intent = getIntent();
      mInterventoID = intent.getLongExtra("id",0);
      mGroupID = intent.getStringExtra("gruppo");
      mMatricola = intent.getStringExtra("matricola");
      mFlagNew = intent.getBooleanExtra("new",false);
      mFirma = intent.getStringExtra("sign");
   
      actionBar.setHomeAsUpIndicator(R.drawable.ape_logo_nomenu3);
      actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
      actionBar.setElevation(6f);
   
      // The "gruppo" extra must be present, because toUpperCase is called on it with no null
      // check.
      actionBar.setTitle("Modulo per " + mGroupID.toUpperCase());
      actionBar.setSubtitle(mFlagNew?"nuovo":"in modifica");
   
      setContentView(R.layout.activity_modulo);
   
      mWebViewControl = findViewById(R.id.webView);
      mWebViewControl.setBackgroundColor(Color.TRANSPARENT);
      mWebViewControl.setLayerType(View.LAYER_TYPE_HARDWARE, null);
   
      WebSettings webSettings = mWebViewControl.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setDisplayZoomControls(false);
      webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
      webSettings.setUseWideViewPort(true);
   
      JavaScriptInterface jsi = new JavaScriptInterface(this);
      // Page script sees the inner class's @JavascriptInterface methods as the global object
      // ACall.
      mWebViewControl.addJavascriptInterface(jsi, "ACall");
      // Remote debugging of the page is switched on only in builds marked debuggable.
      WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
   
      // load html
      mJsonData = intent.getStringExtra("data");
      String html = intent.getStringExtra("html");
      mWebViewControl.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
   
      // create webviewclient
      mWebViewControl.setWebViewClient(new WebViewClient()
      {
         // setData() runs each time a load finishes, so the page's own script already exists when
         // it is called.
         @Override
         public void onPageFinished(WebView view, String url)
         {
            // call plugin callback to set data
            callWebviewJS("setData()");
         }
      });
   
      // Abilita zoom con pinzette
      webSettings.setBuiltInZoomControls(true);
   }
   
   @Override
   public void onBackPressed()
   {
      AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
      saveDialog.setTitle("Attenzione...");
      saveDialog.setMessage("Eventuali modifiche al modulo potrebbero non essere state salvate!\n\nUscire dal modulo senza salvare?");
      // Finishing without setResult leaves the caller with RESULT_CANCELED, so unsaved edits are
      // dropped.
      saveDialog.setPositiveButton("Si, non salvare", new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            myself.finish();
         }
      });
      saveDialog.setNegativeButton("No, rimani", new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            // Do nothing
         }
      });
      saveDialog.show();
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      int menuID;
      if (mFlagNew)
         menuID = R.menu.modulo_menu_new;
      else
         menuID = R.menu.modulo_menu_modifica;
      
      // This runs each time the menu is about to be shown, so clearing first keeps items from
      // being added twice.
      menu.clear();
      getMenuInflater().inflate(menuID, menu);
   
      return super.onPrepareOptionsMenu(menu);
   }
   
   private void callWebviewJS(String script)
   {
      // Calls made before onCreate has found the WebView are dropped, and the null callback
      // discards whatever the script returns.
      if (mWebViewControl == null)
         return;
   
      // Below code works for Android version >= 4.4 (API>=19)
      mWebViewControl.evaluateJavascript(script, null);
   }
   
   
   public class JavaScriptInterface
   {
      Context mContext;
      
      JavaScriptInterface(Context c)
      {
         mContext = c;
      }
   
      @JavascriptInterface
      public void action(String e)
      {
         switch (e)
         {
            case "salva":
               break;
         }
      }
   
      /**
       * Only "getData" is handled; any other name is ignored. It returns json and document as
       * the "json" and "document" extras, plus the launch values, with RESULT_OK, then closes the form.
       */
      @JavascriptInterface
      public void jsValuesReceiver(String funcionEnviar, String json, String document)
      {
         switch (funcionEnviar)
         {
            case "getData":
   
               Intent intent = new Intent();
               intent.putExtra("json", json);
               intent.putExtra("document", document);
               intent.putExtra("group",mGroupID);
               intent.putExtra("matricola",mMatricola);
               intent.putExtra("sign",mFirma);
   
               setResult(Activity.RESULT_OK,intent);
               finish();
   
               break;
         }
      }
   
      @JavascriptInterface
      public String getModuleData()
      {
         // Returns the "data" extra as received, which is null when the launcher did not supply
         // it.
         return mJsonData;
      }
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case R.id.action_save:
            // Saving takes two steps: this asks the page for its values, and the result arrives
            // only when the page calls jsValuesReceiver with "getData".
            callWebviewJS("getData()");
            return true;
      }
      // Any other item, the home-as-up logo included, is reported as not handled.
      return false;
   }
}

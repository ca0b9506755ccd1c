/*
 * Runs the startup screen that decides whether the technician can work, either online through
 * relay commands on the application object or from values cached in its stored-value store, and
 * then opens MainActivity. onCreate sets up the waiting UI and calls appLoaded. appLoaded reuses
 * the cached technician list when the last login is under five minutes old and otherwise sends a
 * LOGIN command. Both routes reach doLogin through evaluateLoginResult or manageOfflineData;
 * doLogin picks this device's entry and calls gotoMain. gotoMain counts four loads in nLoadedData
 * and calls start once all have answered, while error messages go through setError, which turns
 * the logo into a retry button wired to restart.
 */
package com.BraviMex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bN.DBHelper;
import com.bN.RipplesBk;
import com.bN.logger.Log;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;
import com.iesse.APeMobile.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * Number of loads gotoMain waits for before calling start: the comuni, amministratori and
     * condizioni_pagamento tables plus the materials list.
     */
    private static final int DATA_TO_LOAD = 4;

    private final APeApplication app = APeApplication.get();

    /**
     * Installed version name; it is shown on screen, compared with the server version and reported
     * under the 'versione' key, and stays empty if the package lookup fails.
     */
    private String mVersione = "";
    /**
     * Set by needLogin in appLoaded and forced to true on the error paths of manageOfflineData; in
     * gotoMain, false skips all table loads and relies on the cached materials.
     */
    private boolean mNeedLogin = true;
    /**
     * Turns false when the materials request fails and no cached 'furgone' value exists; start
     * then returns before opening MainActivity.
     */
    private boolean mMaterialiFound = true;
    /**
     * Set only by the generic error branch of the LOGIN request; restart then asks the application
     * to restart instead of retrying the login on this screen.
     */
    private boolean mFlagLastCommError = false;
    /**
     * Epoch milliseconds of the last completed start, read from 'lastLoginTime'; -1 or 0 means a
     * full online login is required.
     */
    private long mLastLogin = -1;

    private TextView textStatus;
    private ProgressBar progress;
    private ImageView imgLogo;
    private RipplesBk mRipples;

    /**
     * Count of finished loads in gotoMain, success and error alike; restart resets it to 0 so a
     * retry can reach DATA_TO_LOAD again.
     */
    private int nLoadedData = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before appLoaded runs so needLogin can choose between the cached and online paths.
        mLastLogin = app.getStoredValue("lastLoginTime", -1L);

        Log.getInstance().toFile("(ACTIVITY) Splash created!");

        setContentView(R.layout.splashscreen);

        textStatus = findViewById(R.id.statusText);
        imgLogo = findViewById(R.id.imgLogo);
        progress = findViewById(R.id.progressBar);
        mRipples = findViewById(R.id.ripples_bk);
        mRipples.setVisibility(View.VISIBLE);
        // The ripple animation marks work in progress; setError stops and hides it, and restart
        // shows it again.
        mRipples.startRippleAnimation();

        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restart();
            }
        });
        // The logo acts as a retry button only after setError enables it, so a tap cannot start a
        // second login while one is running.
        imgLogo.setEnabled(false);

        try {
            mVersione = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView versione = findViewById(R.id.version);
            versione.setText(("v" + mVersione));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, mVersione stays empty and the version label keeps its layout
            // text.
            e.printStackTrace();
        }
        TextView deviceid = findViewById(R.id.deviceid);
        deviceid.setText(app.getDeviceID());

        // The same waiting style is applied again by restart after an error.
        textStatus.setTextColor(Color.parseColor("#454545"));
        textStatus.setTextSize(15);
        textStatus.setText("connessione al servizio in corso...");
        imgLogo.setImageDrawable(app.getResDrawable(R.drawable.ape_logo_splash3));

        appLoaded();
    }


    @Override
    protected void onDestroy() {
        // Cancels both relay commands this screen may still have pending when it is destroyed.
        app.abortCommand("*LOGIN");
        app.abortCommand("*LOGIN2");
        super.onDestroy();
    }

    /**
     * Chooses the login source: with a recent login and a cached technician list it replays that
     * list without contacting the server, otherwise it sends LOGIN with empty credentials and
     * passes the text reply to evaluateLoginResult.
     */
    private void appLoaded() {
        mNeedLogin = needLogin();

        if (!mNeedLogin) {
            //verifica presenza dati mancanti
            String tecnici = app.getStoredValue("tecnici", "");
            // An empty cache falls through to the online request even when the last login is
            // recent.
            if (!tecnici.isEmpty()) {
                // The cached reply goes through the same version checks as a fresh one.
                evaluateLoginResult(tecnici);
                return;
            }
        }

        textStatus.setText("caricamento dati utente...");
        String json = "{operazione:\"LOGIN\", idtecn:\"\", pswd:\"\"}";
        app.sendCommand("*LOGIN", json, true, new RelayerCallbacks() {
            @Override
            public void onResult(byte[] a_result) throws IOException {
                String sResult = Utils.array2string(a_result, a_result.length);
                evaluateLoginResult(sResult);
            }

            @Override
            public void onError(int a_iRetCode, String a_sMessage) {

                // Codes 4 and 2048 fall back to cached data; 16, 64 and 256 show a fixed message
                // in #000099; any other code shows the raw code and message in #990000 and sets
                // mFlagLastCommError.
                switch (a_iRetCode) {
                    case 4:
                        manageOfflineData(a_sMessage);
                        break;
                    case 16:
                        String msg = "Caricamento annullato!";
                        setError(msg, "#000099", true);
                        exitFull(false);
                        break;
                    case 64:
                        setError("Dispositivo non abilitato al servizio\n\nID dispositivo: " + app.getDeviceID(), "#000099", true);
                        exitFull(false);
                        break;
                    case 256:
                        msg = "Caricamento annullato!";
                        setError(msg, "#000099", true);
                        exitFull(false);
                        // Code 256 also passes the server message to showToast with 5000 as the
                        // duration argument.
                        app.showToast(a_sMessage, 5000);
                        break;
                    case 2048:
                        manageOfflineData(a_sMessage);
                        break;
                    default:
                        mFlagLastCommError = true;

                        setError("ERRORE " + a_iRetCode + "\n" + a_sMessage, "#990000", true);
                        exitFull(false);
                        break;
                }
            }
        });
    }

    /**
     * Handles a login reply, fresh or cached. The literal "KO" means the device is not enabled;
     * anything else must parse as JSON, and when it carries 'serverver' the app version is checked
     * against it before the reply is cached as 'tecnici' and given to doLogin. A reply that is not
     * valid JSON shows a communication error and is not cached.
     */
    private void evaluateLoginResult(String result) {
        switch (result) {
            case "KO":
                setError("Dispositivo non abilitato al servizio\n\nID dispositivo: " + app.getDeviceID(), "#000099", true);
                exitFull(false);
                break;
            default:
                try {
                    JSONObject jObject = new JSONObject(result);

                    //verifica versione server
                    if (jObject.has("serverver")) {
                        String currentVersion = jObject.getString("serverver");
                        String appVersion = mVersione;

                        // Hands the server version to the application before the two comparisons,
                        // which receive only the app version and 3.
                        app.versioning(currentVersion);

                        // Flag value 1 is saved so manageOfflineData shows the same message when a
                        // later attempt falls back offline; the app then calls setPause(true) and
                        // stopService, and nothing is cached.
                        if (app.version_isNew(appVersion, 3)) {
                            setError("Versione incompatibile!\nIl server APe deve essere aggiornato.", "#000099", true);
                            exitFull(false);
                            app.putStoredValue("forceServerConnection", 1);
                            app.saveStoringTransaction();
                            app.sendCommand("*INCOMPATIBLE", "{operazione:\"NEED-UPDATE\"}", false, null);
                            app.setPause(true);
                            app.stopService();
                            return;
                        }
                        // Flag value 2 likewise blocks the offline path, and the store button lets
                        // the user update this app.
                        if (app.version_isOld(appVersion, 3)) {
                            app.putStoredValue("forceServerConnection", 2);
                            app.saveStoringTransaction();
                            setError("Versione incompatibile!", "#000099", true);
                            exitFull(false);
                            showStoreButton();
                            return;
                        }
                    }
                    // Resetting the flag to 0 reopens the offline path in manageOfflineData and
                    // keeps start from clearing the login time.
                    app.putStoredValue("forceServerConnection", 0);
                    app.saveStoringTransaction();

                    // Caching the reply lets later starts within five minutes, and offline
                    // fallbacks, log in without the server.
                    app.putStoredValue("tecnici", result);
                    app.saveStoringTransaction();
                    doLogin(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setError("Errore di cumunicazione con il server!\n\nID dispositivo: " + app.getDeviceID(), "#000099", true);
                    exitFull(false);
                }
                break;
        }
    }

    /**
     * Offline fallback after a LOGIN error. Without a cached technician list it shows a
     * missing-data error; with one it honours the saved forceServerConnection flag (1 server too
     * old, 2 app too old) and otherwise logs in from the cache. Each error path sets mNeedLogin to
     * true.
     */
    private void manageOfflineData(String a_sMessage) {
        String tecnici = app.getStoredValue("tecnici", "");

        if (tecnici.isEmpty()) {
            mNeedLogin = true;
            String msg;

            // An empty server message gets only the retry hint; otherwise the server message comes
            // first.
            if (a_sMessage.isEmpty()) {
                msg = "Dati mancanti!\nRipetere il login cliccando sull'icona quì sopra.";
                setError(msg, "#990000", true);
            } else {
                msg = a_sMessage + "\n\nDati mancanti...\nimpossibile lavorare offline.";
                setError(msg, "#990000", true);
            }

            exitFull(false);
        } else {
            int forceConnection = app.getStoredValue("forceServerConnection", 0);
            if (forceConnection == 1) {
                mNeedLogin = true;
                setError("Versione incompatibile!\nIl server APe deve essere aggiornato.", "#000099", true);
                exitFull(false);
            } else if (forceConnection == 2) {
                mNeedLogin = true;
                setError("Versione incompatibile!", "#000099", true);
                exitFull(false);
                showStoreButton();
            } else {
                doLogin(tecnici);
            }
        }
    }

    /**
     * Returns whether a cached materials list ('furgone') is available. When it is missing, it
     * logs and shows the error, prefixed with the code only when a message is given, and sets
     * mLastLogin to -1 so needLogin forces an online login on retry; gotoMain passes -555 with an
     * empty message, so only the plain text appears.
     */
    private boolean manageMaterialiOffline(int a_errCode, String a_sMessage) {
        String furgone = app.getStoredValue("furgone", "");

        if (furgone.isEmpty()) {
            String msg;

            if (!a_sMessage.isEmpty()) {
                msg = "Errore " + a_errCode + ": " + a_sMessage + "\n\nDati mancanti!\nRipetere il login cliccando sull'icona quì sopra.";
            } else {
                msg = "Dati mancanti!\nRipetere il login cliccando sull'icona quì sopra.";
            }

            app.log(android.util.Log.ASSERT, "Relayer", ">>> LOGIN: errore " + a_errCode + " (" + msg + ")");
            setError(msg, "#990000", true);

            exitFull(false);
            mLastLogin = -1;
            return false;
        }
        return true;
    }

    /**
     * Finds the first 'tecnici' entry whose 'iddisp' matches the trimmed device ID, ignoring case,
     * then stores that technician, its level (default "1"), the 'iva' object, 'configura' and the
     * 'utility' array before calling gotoMain. No match, a missing 'tecnici' array or an entry
     * without 'iddisp' ends in a not-enabled error.
     */
    private void doLogin(String a_filejson) {
        try {
            JSONObject jObject = new JSONObject(a_filejson);

            JSONArray jArray = jObject.getJSONArray("tecnici");

            int len = jArray.length();
            for (int ix = 0; ix < len; ++ix) {
                JSONObject tecnico = jArray.getJSONObject(ix);

                if (tecnico.getString("iddisp").equalsIgnoreCase(app.getDeviceID().trim())) {
                    app.reportSetKey("versione", mVersione);

                    app.putStoredValue("tecnico", tecnico.toString());
                    String lvl = tecnico.has("lvl") ? tecnico.getString("lvl") : "1";
                    app.putStoredValue("level", lvl);
                    app.saveStoringTransaction();

                    if (jObject.has("iva")) {
                        JSONObject iva = jObject.getJSONObject("iva");
                        app.putStoredValue("iva", iva.toString());
                        app.saveStoringTransaction();
                    } else {
                        app.putStoredValue("iva", "");
                        app.saveStoringTransaction();
                    }
                    app.initTable_iva();

                    if (tecnico.has("configura")) {
                        // Unlike 'iva' and 'utility', a missing 'configura' leaves any earlier
                        // stored value in place.
                        app.putStoredValue("config", tecnico.getString("configura"));
                        app.saveStoringTransaction();
                        app.setConfig(tecnico.getString("configura"));
                    }

                    if (jObject.has("utility")) {
                        JSONArray jsonUtils = jObject.getJSONArray("utility");
                        app.putStoredValue("jsonUtils", jsonUtils.toString());
                        app.saveStoringTransaction();
                    } else {
                        app.putStoredValue("jsonUtils", "");
                        app.saveStoringTransaction();
                    }

                    gotoMain();
                    return;
                }
            }
            setError("Dispositivo non abilitato al servizio\n\nID dispositivo: " + app.getDeviceID(), "#000099", true);
        } catch (JSONException e) {
            setError("Errore inaspettato!\nDispositivo non abilitato al servizio.\n\nID dispositivo: " + app.getDeviceID(), "#000099", true);
            Log.getInstance().toFile("(x) ERRORE: " + e.getMessage());
            e.printStackTrace();
        }
        // Reached only after an error, because the success path returns right after gotoMain.
        exitFull(false);
    }

    private void gotoMain() {
        /*-----------------------------------------------------------------------------------------------------------------
        **   PRIMA DI PROCEDERE, CARICO LE TABELLE DL MEMORIA NEL DB
        -----------------------------------------------------------------------------------------------------------------*/

        DBHelper pDB = DBHelper.getInstance(this);

        // With a recent login only the cached materials matter: start runs when 'furgone' is
        // stored, otherwise the error from manageMaterialiOffline stays on screen.
        if (!mNeedLogin) {
            app.initializeApp();
            boolean result = manageMaterialiOffline(-555, "");
            if (result)
                start();
            return;
        }

        // A table already present and full counts as loaded at once; otherwise it is requested,
        // and its result or error counts the same way, so a failed table never blocks start. For
        // example, with comuni and amministratori full the counter reaches 2 here, and the other
        // two replies bring it to 4 in whichever order they arrive.
        if (pDB.tableExistAndFull("comuni")) {
            nLoadedData++;
            if (nLoadedData==DATA_TO_LOAD)
                start();
        } else
            app.DB_loadComuni(new RelayerCallbacks() {
                @Override
                public void initialize() {
                    textStatus.setText("caricamento comuni...");
                }
                
                @Override
                public void onResult(String a_result) throws IOException {
                    nLoadedData++;
                    if (nLoadedData==DATA_TO_LOAD)
                        start();
                }

                @Override
                public void onError(int a_iRetCode, String a_sMessage) {
                    nLoadedData++;
                    if (nLoadedData==DATA_TO_LOAD)
                        start();
                }
            }, "");

        if (pDB.tableExistAndFull("amministratori")) {
            nLoadedData++;
            if (nLoadedData==DATA_TO_LOAD)
                start();
        } else
            app.DB_loadAmministratori(new RelayerCallbacks() {
                @Override
                public void initialize() {
                    textStatus.setText("caricamento amministratori...");
                }
                
                @Override
                public void onResult() throws IOException {
                    nLoadedData++;
                    if (nLoadedData==DATA_TO_LOAD)
                        start();
                }

                @Override
                public void onError(int a_iRetCode, String a_sMessage) {
                    nLoadedData++;
                    if (nLoadedData==DATA_TO_LOAD)
                        start();
                }
            });

        if (pDB.tableExistAndFull("condizioni_pagamento")) {
            nLoadedData++;
            if (nLoadedData==DATA_TO_LOAD)
                start();
        } else
            app.DB_loadPagamenti(new RelayerCallbacks() {
                @Override
                public void initialize() {
                    textStatus.setText("caricamento condizioni di pagamento...");
                }
                
                @Override
                public void onResult() throws IOException {
                    nLoadedData++;
                    if (nLoadedData==DATA_TO_LOAD)
                        start();
                }

                @Override
                public void onError(int a_iRetCode, String a_sMessage) {
                    nLoadedData++;
                    if (nLoadedData==DATA_TO_LOAD)
                        start();
                }
            });

        // On this path the materials always come from the server, under the *LOGIN2 command that
        // onDestroy cancels.
        String json = "{operazione:\"RICAMBI\", search:\"*\"}";
        app.sendCommand("*LOGIN2", json, true, new RelayerCallbacks() {
            @Override
            public void initialize() {
                textStatus.setText("caricamento materiali...");
            }
            
            @Override
            public void onResult(byte[] a_result) throws IOException {
                mMaterialiFound = true;

                app.putStoredValue("furgone", Utils.array2string(a_result, a_result.length));
                app.saveStoringTransaction();

                nLoadedData++;
                if (nLoadedData==DATA_TO_LOAD)
                    start();
            }

            @Override
            public void onError(int a_iRetCode, String a_sMessage) {
                // A failure falls back on the cached list if there is one; without it
                // mMaterialiFound turns false, yet the counter still advances so start is reached.
                mMaterialiFound = manageMaterialiOffline(a_iRetCode, a_sMessage);

                nLoadedData++;
                if (nLoadedData==DATA_TO_LOAD)
                    start();
            }
        });
    }


    /**
     * Final step of each successful path. It initialises the application and clears the saved
     * login time when forceServerConnection is not 0. When materials are available it unpauses the
     * app, enables tracking if the device allows GPS, records the login time and replaces this
     * screen with MainActivity.
     */
    void start() {
        app.initializeApp();

        int forceConnection = app.getStoredValue("forceServerConnection",0);
        if (forceConnection != 0) {
            mLastLogin = -1;
            app.putStoredValue("lastLoginTime", -1);
            app.saveStoringTransaction();
            exitFull(true);
        }

        if (!mMaterialiFound)
            return;

        app.setPause(false);

        app.setTracking(app.deviceCan("GPS"));

        //aggiorno ultimo login
        app.putStoredValue("lastLoginTime", System.currentTimeMillis());
        app.saveStoringTransaction();

        startActivity(new Intent(getApplicationContext(), MainActivity.class));

        finish();
    }


    /**
     * Finishes the activity only when given true; every error path passes false, which keeps the
     * screen and its retry logo visible.
     */
    private void exitFull(boolean reallyExit) {
        if (reallyExit) finish();
    }

    /**
     * Shows the message in the given hex colour, stops and hides the ripples and swaps in the
     * disabled logo, which is then enabled so a tap runs restart.
     */
    private void setError(String errmsg, String color, boolean withLink) {
        textStatus.setText(errmsg);
        textStatus.setTextColor(Color.parseColor(color));
        mRipples.stopRippleAnimation();
        mRipples.setVisibility(View.GONE);
        imgLogo.setImageDrawable(app.getResDrawable(R.drawable.ape_logo_dis3));
        imgLogo.setEnabled(true);
    }

    /**
     * Retry from the logo: resets the counter and the waiting UI, then asks the application to
     * restart when it is not initialised or the last failure was a generic communication error;
     * otherwise it repeats appLoaded, which re-evaluates needLogin from mLastLogin.
     */
    private void restart() {
        nLoadedData = 0;
        textStatus.setTextColor(Color.parseColor("#454545"));
        textStatus.setTextSize(15);
        textStatus.setText("connessione al servizio in corso...");
        imgLogo.setImageDrawable(app.getResDrawable(R.drawable.ape_logo_splash3));
        imgLogo.setEnabled(false);
        mRipples.setVisibility(View.VISIBLE);
        mRipples.startRippleAnimation();

        if (!app.checkInitialized()) {
            app.restart();
            return;
        }
        if (mFlagLastCommError) {
            app.restart();
            return;
        }

        appLoaded();
    }

    /**
     * A tap opens this app's page through the market scheme, falls back to the web store page when
     * nothing handles that, and disables the logo so retry is no longer offered.
     */
    private void showStoreButton() {
        Button btn = findViewById(R.id.btn_update);
        btn.setVisibility(View.VISIBLE);
        btn.setText(app.renderText(btn.getText().toString(),app.convertDpToPixel(22)));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                imgLogo.setEnabled(false);
            }
        });
    }

    /**
     * True when no login time is stored or the last one is over five minutes (300000 ms) old: a
     * login at 1000000 checked at 1200000 gives 200000, so the cache is used, while at 1400000 it
     * gives 400000 and a new login is needed.
     */
    private boolean needLogin() {
        if (mLastLogin <= 0)
            return true;

        return (System.currentTimeMillis() - mLastLogin) > 5 * 60 * 1000;
    }
}

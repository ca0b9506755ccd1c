/*
 * Holds the state every screen shares in a single Application reached through get(): stored values
 * in one preferences file, the rights of the last login, the activity in front and the dialogs
 * registered on it. Server commands pass through one queue. sendCommand puts a command in
 * mCommands, runNextCommand hands one at a time to the relayer, and endCommand posts the next
 * command once the callbacks return. Commands sent without waiting are also kept in "ape_asap"
 * until the server takes them, and flushAsap queues them again after a success or when the service
 * reports the server reachable. A periodic worker keeps the background service started and bound,
 * and uploads, downloads, the log file and the push token all go through the same queue.
 */
package com.BraviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bN.DBHelper;
import com.bN.logger.Log;
import com.bN.relayer.CommandsLinkedList;
import com.bN.relayer.DialogInputFragment;
import com.bN.relayer.MessageParams;
import com.bN.relayer.Relayer;
import com.bN.relayer.RelayerAsync;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.DraleBex.APeService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.iesse.APeMobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The application: stored values, rights of the device, the command queue towards the APe server
 * and the helpers the screens share (rendered texts, dialogs, forms). Reached everywhere through
 * get().
 */
public class APeApplication extends Application implements Configuration.Provider {

    /**
     * Set in onCreate; get() returns null until the Application has been created.
     */
    private static APeApplication sInstance;

    /**
     * The preferences file of every stored value. ManageSpaceActivity clears this same file.
     */
    private static final String PREFERENCES_NAME = "APeMobile_offline";
    /**
     * Without a stored "serverIP" the host is "serverName" (default "servizi") plus this domain,
     * as in MainActivity's token check. Without a stored "serverPort" this port is used.
     */
    private static final String SERVER_DOMAIN = ".mobile-host.example";
    private static final int DEFAULT_SERVER_PORT = 7777;
    /**
     * Reported to the callbacks of an aborted command. Every caller treats it as silent.
     */
    private static final int ERR_ABORTED = 16;

    // Ultima firma acquisita (PNG) e nome del firmatario
    public byte[] mSign = null;
    public String mSignName = "";

    private SharedPreferences mPrefs;
    /**
     * A single editor is kept for the life of the app, so puts from different callers pile up
     * until the next saveStoringTransaction writes them all together.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Handler of the main looper, through which runOnMain, endCommand and flushAsap post work, so
     * that the queue changes on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Made lazily by getRelayer from the stored address. restart sets it to null, so the next
     * command reads serverIP and serverPort again.
     */
    private Relayer mRelayer = null;
    /**
     * Commands waiting for the relayer, keyed by name. The running one is held apart until the
     * relayer reports its end.
     */
    private final CommandsLinkedList mCommands = new CommandsLinkedList();
    /**
     * mRunningName stays non-null for as long as a command is with the relayer, and runNextCommand
     * starts nothing until endCommand clears it. endCommand matches mRunningParams by identity.
     */
    private String mRunningName = null;
    private MessageParams mRunningParams = null;

    /**
     * Set by initializeApp and cleared by restart. While it is false, waitForInitialization adds
     * its callbacks to mInitCallbacks.
     */
    private boolean mInitialized = false;
    private final ArrayList<RelayerCallbacks> mInitCallbacks = new ArrayList<>();
    /**
     * Set when a push with tipo "INTERVENTI" arrives and read through getForceUpdateInterventi.
     */
    private boolean mForceUpdateInterventi = false;
    /**
     * Never null: setConfig falls back to an empty object, and then deviceCan answers false for
     * every right.
     */
    private JSONObject mConfig = new JSONObject();
    /**
     * Until versioning is called, compareVersions counts every part of this as 0.
     */
    private String mServerVersion = "";
    /**
     * Emptied and filled again by initTable_iva.
     */
    private final ArrayList<Iva> mTableIva = new ArrayList<>();

    /**
     * The activity in front, on which dialogs open and activities start.
     */
    private Activity mCurrentActivity = null;
    /**
     * Keyed by tag. An entry stays until another dialog takes its tag or until dismissDialog or
     * releaseAllDialogs removes it.
     */
    private final HashMap<String, Dialog> mDialogs = new HashMap<>();
    /**
     * Callbacks of startActivity keyed by request code. A new start with the same code replaces
     * the older callbacks.
     */
    private final SparseArray<RelayerCallbacks> mActivityCallbacks = new SparseArray<>();

    /**
     * Matches an innermost brace pair, and the group cannot hold a brace, so in "{{B}" only "{B}"
     * is a tag and the first brace stays as text.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\\{([^{}]*)\\}");

    public static APeApplication get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code run from the lines below can already reach get().
        sInstance = this;

        mPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        mEditor = mPrefs.edit();
        // The rights of the last login stay valid until the next one.
        setConfig(getStoredValue("config", ""));

        // The activity in front is taken on create, start and resume, so returning to an activity
        // makes it current again. On destroy it is cleared only if that activity is still the
        // current one.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { mCurrentActivity = activity; }
            @Override public void onActivityStarted(Activity activity) { mCurrentActivity = activity; }
            @Override public void onActivityResumed(Activity activity) { mCurrentActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) {
                if (mCurrentActivity == activity) mCurrentActivity = null;
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Avvio
    // ---------------------------------------------------------------------------------------------

    /**
     * Makes the relayer, starts the background service and answers whoever waits for the app.
     * Later calls only make sure the relayer exists.
     */
    public void initializeApp() {
        getRelayer();
        // Everything below runs once until restart clears mInitialized: the service starts, and
        // every callback queued by waitForInitialization hears "OK".
        if (mInitialized) return;
        // Set before the callbacks run, so a callback that calls waitForInitialization is answered
        // at once instead of being added to the list being walked.
        mInitialized = true;
        startDraleBex();

        for (RelayerCallbacks callbacks : mInitCallbacks) answerInitialized(callbacks);
        mInitCallbacks.clear();
    }

    public boolean checkInitialized() {
        return mInitialized;
    }

    /**
     * Answers onResult("OK") once initializeApp has run, at once when it already has.
     */
    public void waitForInitialization(RelayerCallbacks callbacks) {
        if (mInitialized) answerInitialized(callbacks);
        else mInitCallbacks.add(callbacks);
    }

    /**
     * Uses the String form of onResult. An IOException thrown by one callback is printed, and the
     * loop in initializeApp goes on to the others.
     */
    private void answerInitialized(RelayerCallbacks callbacks) {
        try {
            callbacks.onResult("OK");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every command, stops the service and starts the whole app again from the splash, in a
     * new task. The relayer is made again, with the stored server address, on the next command.
     */
    public void restart() {
        // Every queued command's callbacks hear error 16, and then abortCommand silences the
        // running command if it still has callbacks.
        mCommands.abortAll(ERR_ABORTED, "Caricamento annullato!");
        if (mRunningName != null) abortCommand(mRunningName);
        stopService();
        // With mInitialized false, the next initializeApp starts the service again. With no
        // relayer, getRelayer rereads the stored address.
        mInitialized = false;
        mRelayer = null;

        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK is needed to start an activity from the Application context, and CLEAR_TASK
        // finishes every activity of the old task, which leaves the splash alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // Valori memorizzati (file "APeMobile_offline")
    // ---------------------------------------------------------------------------------------------

    public String getStoredValue(String key, String defValue) {
        // Reading through getAll makes a value of another type give the default instead of the
        // ClassCastException that getString would throw. Values that have been put but not yet
        // saved are not seen here.
        Object value = mPrefs.getAll().get(key);
        return (value instanceof String) ? (String) value : defValue;
    }

    /**
     * Reads any stored number, so a key written both as int and as long ("lastLoginTime") does not
     * fail.
     */
    public int getStoredValue(String key, int defValue) {
        Object value = mPrefs.getAll().get(key);
        // A long beyond the int range is narrowed by intValue; for example, 5000000000 reads as
        // 705032704.
        return (value instanceof Number) ? ((Number) value).intValue() : defValue;
    }

    public long getStoredValue(String key, long defValue) {
        Object value = mPrefs.getAll().get(key);
        return (value instanceof Number) ? ((Number) value).longValue() : defValue;
    }

    public boolean getStoredValue(String key, boolean defValue) {
        Object value = mPrefs.getAll().get(key);
        return (value instanceof Boolean) ? (Boolean) value : defValue;
    }

    // The put methods only prepare the change; saveStoringTransaction writes it.
    public void putStoredValue(String key, String value) {
        mEditor.putString(key, value);
    }

    public void putStoredValue(String key, int value) {
        mEditor.putInt(key, value);
    }

    public void putStoredValue(String key, long value) {
        mEditor.putLong(key, value);
    }

    public void putStoredValue(String key, boolean value) {
        mEditor.putBoolean(key, value);
    }

    public void saveStoringTransaction() {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after already sees the new value.
        mEditor.apply();
    }

    // ---------------------------------------------------------------------------------------------
    // Dispositivo, permessi, versioni
    // ---------------------------------------------------------------------------------------------

    /**
     * The device's ANDROID_ID padded to 16 characters, as ManageSpaceActivity shows it, or "" when
     * there is none.
     */
    public String getDeviceID() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) return "";
        // Pads on the right with spaces to at least 16 characters, so "abc" gives "abc" followed
        // by 13 spaces; a longer id is kept whole.
        return String.format("%-16s", id);
    }

    /**
     * The technician's "configura" from the login reply: a JSON object of rights, e.g.
     * {"GPS":true,"MAGAZ":true}. Anything else grants nothing.
     */
    public void setConfig(String config) {
        try {
            mConfig = new JSONObject(config);
        } catch (JSONException e) {
            mConfig = new JSONObject();
        }
    }

    public boolean deviceCan(String right) {
        // org.json's optBoolean also accepts the text "true" in any letter case, so a right
        // written as "GPS":"true" counts as granted.
        return mConfig.optBoolean(right, false);
    }

    public void versioning(String serverVersion) {
        mServerVersion = serverVersion;
    }

    /**
     * True when the app is newer than the server, comparing the first "parts" numbers of the
     * dotted versions.
     */
    public boolean version_isNew(String appVersion, int parts) {
        // A worked case with parts 2: app "2.10" against server "2.9" compares 2 with 2, then 10
        // with 9, so the app is newer. The parts are compared as integers, not as text.
        return compareVersions(appVersion, mServerVersion, parts) > 0;
    }

    /**
     * True when the app is older than the server.
     */
    public boolean version_isOld(String appVersion, int parts) {
        return compareVersions(appVersion, mServerVersion, parts) < 0;
    }

    private int compareVersions(String version1, String version2, int parts) {
        // String.valueOf turns a null version into "null", and versionPart then reads each of its
        // parts as 0.
        String[] v1 = String.valueOf(version1).split("\\.");
        String[] v2 = String.valueOf(version2).split("\\.");
        for (int i = 0; i < parts; i++) {
            int n1 = versionPart(v1, i);
            int n2 = versionPart(v2, i);
            if (n1 != n2) return (n1 < n2) ? -1 : 1;
        }
        return 0;
    }

    // A missing or non-numeric part counts as 0.
    private int versionPart(String[] version, int index) {
        if (index >= version.length) return 0;
        try {
            // Non-digits are stripped before parsing, so "3b" reads as 3 and "rc1" reads as 1. A
            // part with no digits, or one too long for an int, throws and counts as 0.
            return Integer.parseInt(version[index].replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads the VAT table from the stored "iva": {"i<id>":{"desc":...,"value":...}}.
     */
    public void initTable_iva() {
        mTableIva.clear();
        try {
            // An absent or unreadable "iva" ends in the catch below and leaves an empty table.
            JSONObject iva = new JSONObject(getStoredValue("iva", ""));
            Iterator<String> keys = iva.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = iva.getJSONObject(key);
                // The key's first character is dropped, so "i22" becomes id 22. An item with a bad
                // key or a missing field stops the loop there, and the rows read so far stay in
                // the table.
                mTableIva.add(new Iva(Long.parseLong(key.substring(1)), item.getString("desc"), item.getInt("value")));
            }
        } catch (JSONException | NumberFormatException e) {
            // "iva" vuota o non leggibile: tabella vuota
        }
    }

    /**
     * VAT percentage of an id in the stored "iva" table; 0 for an empty id, one the table lacks,
     * or no table.
     */
    public int getIvaPercent(String id) {
        if (id.isEmpty()) return 0;
        try {
            // Parses the stored text on every call instead of using mTableIva, so it works even
            // before initTable_iva has run.
            return new JSONObject(getStoredValue("iva", "")).getJSONObject("i" + id).getInt("value");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Writes the key into the log file, which uploadLogFile sends to the server.
     */
    public void reportSetKey(String key, String value) {
        Log.getInstance().toFile("(i) " + key + ": " + value);
    }

    public boolean getForceUpdateInterventi() {
        return mForceUpdateInterventi;
    }

    public void setForceUpdateInterventi(boolean force) {
        mForceUpdateInterventi = force;
    }

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    // ---------------------------------------------------------------------------------------------
    // Comandi verso il server APe
    // ---------------------------------------------------------------------------------------------

    private Relayer getRelayer() {
        if (mRelayer == null) {
            // Read only when the relayer is made, so a newly stored address takes effect only
            // after restart. With nothing stored, the host is "servizi" followed by SERVER_DOMAIN.
            String host = getStoredValue("serverIP", getStoredValue("serverName", "servizi") + SERVER_DOMAIN);
            int port = getStoredValue("serverPort", DEFAULT_SERVER_PORT);
            mRelayer = new Relayer(host, port, getDeviceID());
        }
        return mRelayer;
    }

    /**
     * Queues a command for the server; the server reads "operazione" in json. Commands go one at a
     * time, and a command with the name of a queued one replaces it. A command sent without
     * waiting is also kept in "ape_asap" until the server has taken it. The callbacks, which may
     * be null, are called on the UI thread.
     */
    public void sendCommand(final String name, final String json, final boolean waitForAnswer, final RelayerCallbacks callbacks) {
        // Everything below changes the queue, so it runs on the UI thread. It runs at once when
        // already there; otherwise it is posted, and the command may then be queued only after
        // sendCommand has returned.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Stored before it is queued, so the command stays in "ape_asap" even when the app
                // stops before the server takes it.
                if (!waitForAnswer) storeAsap(name, json);
                queueCommand(name, new MessageParams(json, waitForAnswer, callbacks));
                runNextCommand();
            }
        });
    }

    private void queueCommand(String name, MessageParams params) {
        // The replaced entry is taken out first so that its callbacks can be told. A command of
        // this name that is already running is not touched, and the new one waits behind it.
        MessageParams replaced = mCommands.remove(name);
        mCommands.put(name, params);
        if (replaced != null && replaced.callbacks != null)
            replaced.callbacks.onError(ERR_ABORTED, "Caricamento annullato!");
    }

    /**
     * Aborts the queued and the running commands of that name. A leading mark (* @ ! #) is
     * ignored on both sides, so "SAVECLIE" aborts "*SAVECLIE". Their callbacks get error 16.
     */
    public void abortCommand(String name) {
        // commandKey strips one mark, so abortCommand("*X") and abortCommand("X") act the same.
        String key = commandKey(name);
        // The callbacks are collected and called only after the queue has been walked, so a
        // callback that queues or aborts commands does not change mCommands under the iterator.
        ArrayList<RelayerCallbacks> aborted = new ArrayList<>();

        Iterator<Map.Entry<String, MessageParams>> it = mCommands.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MessageParams> entry = it.next();
            if (commandKey(entry.getKey()).equals(key)) {
                if (entry.getValue().callbacks != null) aborted.add(entry.getValue().callbacks);
                it.remove();
            }
        }
        // The running command keeps the queue busy until the relayer reports its end, but its
        // callbacks hear nothing more from it.
        if (mRunningName != null && commandKey(mRunningName).equals(key) && mRunningParams.callbacks != null) {
            aborted.add(mRunningParams.callbacks);
            // With its callbacks gone, the forwarder made in runNextCommand still calls endCommand
            // when the relayer ends, and that frees the queue.
            mRunningParams.callbacks = null;
            mRelayer.stop();
        }

        for (RelayerCallbacks callbacks : aborted) callbacks.onError(ERR_ABORTED, "Caricamento annullato!");
    }

    private static String commandKey(String name) {
        // Only one leading mark is removed: "**X" becomes "*X". An empty name is returned
        // unchanged.
        if (!name.isEmpty() && "*@!#".indexOf(name.charAt(0)) >= 0) return name.substring(1);
        return name;
    }

    private final Runnable mRunNext = new Runnable() {
        @Override
        public void run() {
            runNextCommand();
        }
    };

    private void runNextCommand() {
        // Does nothing while a command is running, when the queue is empty, or while the relayer
        // is busy. The next sendCommand, endCommand or flushAsap calls it again.
        if (mRunningName != null || mCommands.isEmpty() || getRelayer().isBusy()) return;

        // Takes the first key of the queue and removes it, so from here on abortCommand reaches
        // this command only through mRunningName.
        final String name = mCommands.keySet().iterator().next();
        final MessageParams params = mCommands.remove(name);
        mRunningName = name;
        mRunningParams = params;

        // Senza una rete connessa il relayer risponde subito 2048 invece di attendere il timeout
        NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Worked out again for every command, since the network can come and go between commands.
        getRelayer().mFlagOffline = ni == null || !ni.isConnected();
        getRelayer().send(params.sData, params.flagWaitAnswer, new RelayerCallbacks() {
            // Each forwarder checks params.callbacks again on every call, because abortCommand can
            // set them to null while the command runs; after that the caller hears nothing.
            @Override
            public void initialize() {
                if (params.callbacks != null) params.callbacks.initialize();
            }

            @Override
            public void onProgress(int value) {
                if (params.callbacks != null) params.callbacks.onProgress(value);
            }

            @Override
            public void onSendProgress(int value) {
                if (params.callbacks != null) params.callbacks.onSendProgress(value);
            }

            @Override
            public void onResult(byte[] result) throws IOException {
                // Il server ha preso il comando: non serve più tenerlo da parte
                if (!params.flagWaitAnswer) removeAsap(name, params.sData);
                // The finally ends the command even when the caller's onResult throws, so a
                // failing callback does not keep the queue blocked.
                try {
                    if (params.callbacks != null) params.callbacks.onResult(result);
                } finally {
                    endCommand(params);
                    // A completed exchange shows that the server is reachable, so the commands
                    // still kept in "ape_asap" are queued again.
                    flushAsap();
                }
            }

            @Override
            public void onError(int code, String message) {
                try {
                    if (params.callbacks != null) params.callbacks.onError(code, message);
                } finally {
                    // There is no flushAsap on error, so kept commands wait for the next success
                    // or for the service's server-on broadcast.
                    endCommand(params);
                }
            }
        });
    }

    /**
     * The next command starts once the relayer has cleared its busy flag, which it does after
     * these callbacks return.
     */
    private void endCommand(MessageParams params) {
        // An end reported for params that are no longer running is ignored, so it cannot free the
        // slot of the command that is running now.
        if (mRunningParams != params) return;
        mRunningName = null;
        mRunningParams = null;
        mHandler.post(mRunNext);
    }

    /**
     * Adds the command to "ape_asap", in the form ManageSpaceActivity lists:
     * [{"!OPEN_12":{"c":"2","d":"{...}","w":false}}, ...]. An entry of the same name is replaced and
     * the new one goes last.
     */
    private void storeAsap(String name, String json) {
        // A MessageParams without callbacks, made only to produce the stored entry through
        // serialize.
        MessageParams params = new MessageParams(json, false, null);
        params.command = MessageParams.COMMAND_PUT;

        JSONArray asap = new JSONArray();
        JSONArray stored = readAsap();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject entry = stored.optJSONObject(i);
            // Entries that are not objects are dropped while copying, and so is the older entry of
            // the same name.
            if (entry != null && !entry.has(name)) asap.put(entry);
        }
        try {
            asap.put(new JSONObject(params.serialize(name)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saved at once, so the entry is written before the command goes out. This also writes any
        // other value put earlier but not yet saved.
        putStoredValue("ape_asap", asap.toString());
        saveStoringTransaction();
    }

    /**
     * Removes the entry once the server has taken it, unless a newer one of that name replaced it.
     */
    private void removeAsap(String name, String json) {
        JSONArray asap = new JSONArray();
        JSONArray stored = readAsap();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject entry = stored.optJSONObject(i);
            if (entry == null) continue;
            JSONObject command = entry.optJSONObject(name);
            // Only an entry of this name whose "d" equals the data that was sent is removed. When
            // storeAsap has replaced it with newer data in the meantime, the newer entry stays for
            // flushAsap.
            if (command != null && json.equals(command.optString("d"))) continue;
            asap.put(entry);
        }
        putStoredValue("ape_asap", asap.toString());
        saveStoringTransaction();
    }

    private JSONArray readAsap() {
        try {
            // A missing value reads as "[]". A value that is not a JSON array reads as empty, and
            // the next storeAsap overwrites it.
            return new JSONArray(getStoredValue("ape_asap", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Queues again, in order, the commands of "ape_asap" that are not queued or running already.
     * Called after each successful exchange and by the service when the server is reachable.
     */
    void flushAsap() {
        // Runs on the UI thread, like every other change to the queue.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                JSONArray asap = readAsap();
                for (int i = 0; i < asap.length(); i++) {
                    JSONObject entry = asap.optJSONObject(i);
                    if (entry == null || entry.length() == 0) continue;
                    // Each entry holds a single key, the command name, and only the first key is
                    // read.
                    String name = entry.keys().next();
                    // "STATES" is not a command (ManageSpaceActivity does not count it either)
                    if (name.equals("STATES") || name.equals(mRunningName) || mCommands.containsKey(name)) continue;

                    // The stored entry is deserialized only for its data. The queued copy has
                    // flagWaitAnswer false and no callbacks, as when it was first sent. Skipping
                    // names that are queued or running keeps a flush from replacing a newer
                    // command of that name or sending it twice at once.
                    MessageParams stored = new MessageParams();
                    stored.deserialize(entry.optJSONObject(name).toString());
                    mCommands.put(name, new MessageParams(stored.sData, false, null));
                }
                // Posted rather than run directly, so the next command starts after this walk, and
                // after any callback that triggered the flush has returned.
                mHandler.post(mRunNext);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // Compares loopers to tell whether this is the UI thread. On the UI thread the runnable
        // runs at once, so it keeps its order with the caller's next statements.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else mHandler.post(runnable);
    }

    // ---------------------------------------------------------------------------------------------
    // Tabelle locali (DBHelper) caricate dal server
    // ---------------------------------------------------------------------------------------------

    /**
     * Fills the comuni table; answers onResult(String) with the number of rows.
     */
    public void DB_loadComuni(RelayerCallbacks callbacks, String filter) {
        // JSONObject.quote escapes quotes and backslashes in the filter. The "*" mark lets
        // abortCommand("COMUNI") reach this command, and a second call made before the first ends
        // replaces it in the queue.
        DB_loadTable("*COMUNI", "{operazione:\"COMUNI\", filtro:" + JSONObject.quote(filter) + "}", "comuni", "comuni",
                new String[]{"comune", "prov", "cap"}, true, callbacks);
    }

    /**
     * Fills the amministratori table; answers onResult().
     */
    public void DB_loadAmministratori(RelayerCallbacks callbacks) {
        DB_loadTable("*AMMINISTRATORI", "{operazione:\"AMMINISTRATORI\"}", "amministratori", "amministratori",
                new String[]{"id", "nome"}, false, callbacks);
    }

    /**
     * Fills the condizioni_pagamento table; answers onResult().
     */
    public void DB_loadPagamenti(RelayerCallbacks callbacks) {
        DB_loadTable("*PAGAMENTI", "{operazione:\"PAGAMENTI\"}", "pagamenti", "condizioni_pagamento",
                new String[]{"id", "nome"}, false, callbacks);
    }

    /**
     * The reply holds the rows under replyKey; they replace the whole table in one transaction.
     */
    private void DB_loadTable(String command, String request, final String replyKey, final String table, final String[] columns,
                              final boolean answerCount, final RelayerCallbacks callbacks) {
        // Called directly here, before queueing, and not through the relayer; callbacks must not
        // be null.
        callbacks.initialize();
        sendCommand(command, request, true, new RelayerCallbacks() {
            @Override
            public void onResult(byte[] result) throws IOException {
                JSONArray rows;
                try {
                    // A missing replyKey, a row that is not an object or a missing column throws
                    // JSONException. setTransactionSuccessful is then never reached, so
                    // endTransaction rolls back and the old rows stay.
                    rows = new JSONObject(Utils.array2string(result, result.length)).getJSONArray(replyKey);
                    DBHelper pDB = DBHelper.getInstance(APeApplication.this);
                    SQLiteDatabase db = pDB.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        pDB.deleteTable(table);
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            for (String column : columns) values.put(column, row.getString(column));
                            pDB.addRecord(table, values);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (JSONException e) {
                    callbacks.onError(RelayerAsync.ERR_NOT_EXPECTED, "Dati non validi dal server (" + table + ")!");
                    return;
                }
                // Outside the try, so the caller's handling of the result is not mistaken for bad
                // server data. comuni answers its row count as text (3 rows give "3"), and the
                // other tables answer with no value.
                if (answerCount) callbacks.onResult(String.valueOf(rows.length()));
                else callbacks.onResult();
            }

            @Override
            public void onError(int code, String message) {
                callbacks.onError(code, message);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Testi formattati
    // ---------------------------------------------------------------------------------------------

    public CharSequence renderText(String text) {
        // Icons are 18 dp square by default, turned into pixels for the current display.
        return renderText(text, convertDpToPixel(18));
    }

    /**
     * Turns the markup into styled text. Tags, in any letter case: {B} bold, {SIZE:18dp} absolute
     * and {SIZE:.7} relative size, {COLOR:#rrggbb}, {/} (or {/B}) closes every open style,
     * {SEP[:height dp[:line width %]]} a separator line (default 12dp, full width), {LI} or
     * {LI:#aarrggbb} a bullet on the rest of the line, {ic_name} the drawable of that name, iconPx
     * pixels square. Anything else stays as written.
     */
    public CharSequence renderText(String text, int iconPx) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Styles wait in openSpans, with their start offsets, until a {/} or the end of the text
        // closes them. Bullets wait apart, because {/} does not close them and each one ends at
        // its own line end.
        ArrayList<Object> openSpans = new ArrayList<>();
        ArrayList<Integer> openStarts = new ArrayList<>();
        ArrayList<Object> bulletSpans = new ArrayList<>();
        ArrayList<Integer> bulletStarts = new ArrayList<>();

        Matcher m = TAG_PATTERN.matcher(text);
        int pos = 0;
        while (m.find()) {
            // Text between tags is copied as it is, and pos moves past each tag, so braces that
            // form no tag stay in the output.
            out.append(text, pos, m.start());
            pos = m.end();

            String tag = m.group(1);
            // The name is upper-cased for matching while arg keeps its case, so "{color:#FF0000}"
            // gives name COLOR and arg "#FF0000". The raw tag is kept for the drawable lookup,
            // which is case-sensitive.
            String name = tag.toUpperCase(Locale.ROOT);
            String arg = "";
            int colon = tag.indexOf(':');
            if (colon >= 0) {
                name = name.substring(0, colon);
                arg = tag.substring(colon + 1);
            }

            // NumberFormatException from parseInt or parseFloat is an IllegalArgumentException as
            // well, so bad numbers also land in the catch below.
            try {
                if (name.startsWith("/")) {
                    // Closes every open style at once, each from its own start to here. A style
                    // with no text after it gets no span, because setSpan skips empty ranges.
                    for (int i = 0; i < openSpans.size(); i++) setSpan(out, openSpans.get(i), openStarts.get(i));
                    openSpans.clear();
                    openStarts.clear();
                } else if (name.equals("B")) {
                    openSpans.add(new StyleSpan(Typeface.BOLD));
                    openStarts.add(out.length());
                } else if (name.equals("SIZE")) {
                    String size = arg.toLowerCase(Locale.ROOT);
                    // A dp value is rounded, so "13.6dp" gives 14 dp. Any other value is a factor:
                    // ".7" gives 70% of the surrounding size.
                    if (size.endsWith("dp"))
                        openSpans.add(new AbsoluteSizeSpan(Math.round(Float.parseFloat(size.substring(0, size.length() - 2))), true));
                    else
                        openSpans.add(new RelativeSizeSpan(Float.parseFloat(size)));
                    openStarts.add(out.length());
                } else if (name.equals("COLOR")) {
                    // parseColor takes #RRGGBB, #AARRGGBB or a colour name. Anything else throws,
                    // and the tag is left as text.
                    openSpans.add(new ForegroundColorSpan(Color.parseColor(arg)));
                    openStarts.add(out.length());
                } else if (name.equals("SEP")) {
                    String[] args = arg.split(":");
                    // {SEP:20:50} gives a 20 dp line with the rule across half the width, and
                    // {SEP} gives 12 dp at full width. In {SEP::50} the empty first part fails
                    // parseInt, so the tag stays as text.
                    int height = arg.isEmpty() ? 12 : Integer.parseInt(args[0]);
                    int width = (args.length > 1) ? Integer.parseInt(args[1]) : 100;
                    // the separator is an empty line of its own
                    if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
                    out.append('\n');
                    // The span covers only the newline just appended, so that newline's line
                    // becomes the separator.
                    out.setSpan(new SeparatorSpan(convertDpToPixel(height), width, convertDpToPixel(1)),
                            out.length() - 1, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // A newline right after the tag is swallowed, so a tag written on a line of
                    // its own leaves no extra empty line.
                    if (pos < text.length() && text.charAt(pos) == '\n') pos++;
                } else if (name.equals("LI")) {
                    // 8 dp is the gap between the bullet and the text. When present, arg is the
                    // bullet colour and goes through parseColor.
                    bulletSpans.add(arg.isEmpty() ? new BulletSpan(convertDpToPixel(8)) : new BulletSpan(convertDpToPixel(8), Color.parseColor(arg)));
                    bulletStarts.add(out.length());
                } else {
                    // Any other tag is looked up as a drawable by its exact name. An unknown name
                    // gives id 0, and the tag stays as written.
                    int id = getResources().getIdentifier(tag, "drawable", getPackageName());
                    if (id == 0) {
                        out.append(m.group());
                        continue;
                    }
                    Drawable icon = getResDrawable(id);
                    icon.setBounds(0, 0, iconPx, iconPx);
                    // A space carries the image span, so each icon takes one character of the
                    // text.
                    out.append(' ');
                    out.setSpan(new bNCenteredImageSpan(icon), out.length() - 1, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (IllegalArgumentException e) {
                // valore non valido (numero o colore): il tag resta com'è
                out.append(m.group());
            }
        }
        // Text after the last tag is copied before the leftover styles close, so an unclosed {B}
        // runs to the end of the text.
        out.append(text, pos, text.length());

        for (int i = 0; i < openSpans.size(); i++) setSpan(out, openSpans.get(i), openStarts.get(i));
        for (int i = 0; i < bulletSpans.size(); i++) {
            int start = bulletStarts.get(i);
            // A bullet runs from its tag to the next newline and includes it; with no newline it
            // runs to the end. For example, "{LI}one\ntwo" marks only "one\n".
            int end = TextUtils.indexOf(out, '\n', start);
            setSpan(out, bulletSpans.get(i), start, (end < 0) ? out.length() : end + 1);
        }
        return out;
    }

    private void setSpan(SpannableStringBuilder out, Object span, int start) {
        setSpan(out, span, start, out.length());
    }

    private void setSpan(SpannableStringBuilder out, Object span, int start, int end) {
        // Skipping end <= start avoids the exception setSpan throws for an inverted range and
        // leaves no zero-length spans.
        if (end > start) out.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * {SEP}: its empty line gets the given height and, across widthPercent of it, a thin line in
     * the text colour.
     */
    private static class SeparatorSpan implements LineHeightSpan, LineBackgroundSpan {
        private final int mHeight;
        private final int mWidthPercent;
        private final int mThickness;

        SeparatorSpan(int height, int widthPercent, int thickness) {
            mHeight = height;
            mWidthPercent = widthPercent;
            mThickness = thickness;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            // The metrics are replaced so the line is mHeight tall whatever the font, split around
            // the baseline. 12 dp at density 2 is 24 px, giving ascent -12 and descent 12; an odd
            // 25 gives -12 and 13.
            fm.ascent = fm.top = -(mHeight / 2);
            fm.descent = fm.bottom = mHeight - mHeight / 2;
        }

        @Override
        public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                                   CharSequence text, int start, int end, int lineNumber) {
            if (mWidthPercent <= 0) return;
            // The rule is centred vertically and drawn from the left edge with the text's paint,
            // so it takes the text colour. At 50%, a 600 px wide line gets a 300 px rule.
            int y = (top + bottom - mThickness) / 2;
            canvas.drawRect(left, y, left + (right - left) * mWidthPercent / 100f, y + mThickness, paint);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Dialog e messaggi (sull'activity in primo piano)
    // ---------------------------------------------------------------------------------------------

    /**
     * An alert with a single "Ok" button.
     */
    public void alert(String tag, CharSequence title, CharSequence message, boolean cancelable, int icon) {
        alert(tag, title, message, cancelable, icon, "Ok", "", null, null);
    }

    public void alert(String tag, CharSequence title, CharSequence message, boolean cancelable, int icon,
                      String positive, String negative, DialogInterface.OnClickListener listener) {
        alert(tag, title, message, cancelable, icon, positive, negative, listener, null);
    }

    /**
     * An empty title hides the title bar, an empty button text hides that button and icon 0 or
     * below shows no icon. The listener, which may be null, gets BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    public void alert(String tag, CharSequence title, CharSequence message, boolean cancelable, int icon,
                      String positive, String negative, DialogInterface.OnClickListener listener,
                      DialogInterface.OnCancelListener cancelListener) {
        // With no activity in front, nothing is shown and the tag is not registered.
        if (mCurrentActivity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentActivity);
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (icon > 0) builder.setIcon(icon);
        if (!positive.isEmpty()) builder.setPositiveButton(positive, listener);
        if (!negative.isEmpty()) builder.setNegativeButton(negative, listener);
        if (cancelListener != null) builder.setOnCancelListener(cancelListener);

        // show() returns the dialog already displayed, and registering it closes any other dialog
        // still shown under this tag.
        registerDialog(tag, builder.show());
    }

    /**
     * Shows the layout in a dialog and returns it, already shown; null when no activity is in
     * front.
     */
    public AlertDialog dialog(String tag, int layout, String title, boolean cancelable) {
        if (mCurrentActivity == null) return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentActivity);
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        // The layout id is inflated when the dialog is built, and callers find their views on the
        // returned dialog.
        builder.setView(layout);
        builder.setCancelable(cancelable);

        AlertDialog dialog = builder.show();
        registerDialog(tag, dialog);
        return dialog;
    }

    /**
     * One dialog per tag: a dialog still shown under the same tag is closed.
     */
    public void registerDialog(String tag, AlertDialog dialog) {
        Dialog old = mDialogs.put(tag, dialog);
        // The old != dialog test keeps a second registration of the same dialog from closing it.
        if (old != null && old != dialog && old.isShowing()) old.dismiss();
    }

    public void dismissDialog(String tag) {
        Dialog dialog = mDialogs.remove(tag);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public void dismissDialog(Dialog dialog) {
        if (dialog == null) return;
        // Removes the dialog from the map whatever its tag; values().remove takes out one entry
        // that holds it.
        mDialogs.values().remove(dialog);
        if (dialog.isShowing()) dialog.dismiss();
    }

    public void releaseAllDialogs() {
        for (Dialog dialog : mDialogs.values()) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        mDialogs.clear();
    }

    /**
     * The FragmentManager of the activity in front, where DialogInputFragment shows itself.
     */
    public FragmentManager getFragmentManager() {
        // Only a FragmentActivity has the support manager. Any other activity in front, or none,
        // gives null, which the methods below check.
        if (mCurrentActivity instanceof FragmentActivity)
            return ((FragmentActivity) mCurrentActivity).getSupportFragmentManager();
        return null;
    }

    public boolean isDialogFragmentShown(String tag) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) return false;
        Fragment fragment = fm.findFragmentByTag(tag);
        // A fragment found by tag counts as shown only while it is added to its activity.
        return fragment != null && fragment.isAdded();
    }

    /**
     * Lets the fragment that opened the DialogInputFragment fill it again (onDialogRefresh).
     */
    public void refreshDialogFragment(String tag) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) return;
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof DialogInputFragment) ((DialogInputFragment) fragment).refresh();
    }

    /**
     * A toast of at most 2 seconds is short, a longer one long (Android has only these two).
     */
    public void showToast(final String text, final int milliseconds) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, where Toast needs a looper. For example, 5000 ms gives
                // LENGTH_LONG and 2000 gives LENGTH_SHORT.
                Toast.makeText(APeApplication.this, text, (milliseconds > 2000) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows or hides the keyboard for the focused view of the activity in front.
     */
    public void showIME(boolean show) {
        if (mCurrentActivity == null) return;
        if (show) {
            // the view asking for the keyboard may not be on screen yet
            final Activity activity = mCurrentActivity;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Uses the activity captured at the call even when another comes to the front
                    // before this runs. A null focus makes showIME(true, view) do nothing.
                    showIME(true, activity.getCurrentFocus());
                }
            });
        } else {
            View focused = mCurrentActivity.getCurrentFocus();
            // Hiding needs only a window token, so the decor view's token is used when nothing has
            // focus.
            showIME(false, (focused != null) ? focused : mCurrentActivity.getWindow().getDecorView());
        }
    }

    public void showIME(boolean show, View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request that the system may decline.
        if (show) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        else imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public int convertDpToPixel(int dp) {
        // Rounds to the nearest pixel, so 8 dp at density 2.625 is 21 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public Drawable getResDrawable(int id) {
        return ContextCompat.getDrawable(this, id);
    }

    // ---------------------------------------------------------------------------------------------
    // Moduli (form), spinner e ricerca comuni
    // ---------------------------------------------------------------------------------------------

    /**
     * Writes json[key] into the TextView; a missing or null value empties it.
     */
    public void setTextFromJson(View view, JSONObject json, String key) {
        ((TextView) view).setText(json.isNull(key) ? "" : json.optString(key));
    }

    /**
     * A missing key, a null, or any value other than true or the text "true" leaves the button
     * unchecked.
     */
    public void setCheckedFromJson(View view, JSONObject json, String key) {
        ((CompoundButton) view).setChecked(json.optBoolean(key, false));
    }

    public void setupSpinner(Spinner spinner, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Fills the spinner from a local table. Each item is a Cursor with the two columns; the id
     * column is also the item id (_id) that getSpinnerItemPosition looks for.
     */
    public void setupSpinner(Spinner spinner, String table, String textColumn, String idColumn) {
        // The id column is selected twice: as _id, which CursorAdapter requires, and under its own
        // name.
        Cursor cursor = DBHelper.getInstance(this).rawQuery(
                "SELECT " + idColumn + " AS _id, " + textColumn + ", " + idColumn + " FROM " + table);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(spinner.getContext(), android.R.layout.simple_spinner_item, cursor,
                new String[]{textColumn}, new int[]{android.R.id.text1}, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * The position of the item with that id, or -1.
     */
    public int getSpinnerItemPosition(Spinner spinner, long id) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // For a cursor adapter the item id is the row's _id, so id must be an idColumn value.
            // With an ArrayAdapter the item id is the position.
            if (adapter.getItemId(i) == id) return i;
        }
        return -1;
    }

    /**
     * Suggests the values of the column that start with what is typed; each suggestion is a
     * Cursor with the value in column 0, which is also the text put in the view.
     */
    public void setupAutocompleteTextView(AutoCompleteTextView view, final String table, final String column) {
        final DBHelper pDB = DBHelper.getInstance(this);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(view.getContext(), android.R.layout.simple_dropdown_item_1line, null,
                new String[]{column}, new int[]{android.R.id.text1}, 0);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Typed text becomes a prefix pattern, so "Ro" searches LIKE 'Ro%', which SQLite
                // matches ignoring ASCII letter case. With no text the pattern is "%" and every
                // row matches; rowid is given as the _id the adapter requires.
                return pDB.rawQuery("SELECT " + column + ", rowid AS _id FROM " + table + " WHERE " + column + " LIKE ?",
                        new String[]{((constraint == null) ? "" : constraint.toString()) + "%"});
            }
        });
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Column 0 is the searched column, so picking a suggestion puts its value into the
                // view.
                return cursor.getString(0);
            }
        });
        view.setAdapter(adapter);
    }

    /**
     * org.json writes "/" as "\/"; this undoes it and leaves valid JSON.
     */
    public String unescapeJSONString(String json) {
        // Only the two-character sequence backslash-slash changes, so "a\/b" becomes "a/b".
        return json.replace("\\/", "/");
    }

    // ---------------------------------------------------------------------------------------------
    // Telefono
    // ---------------------------------------------------------------------------------------------

    /**
     * Keeps the digits (and a leading +); with withSpaces they are grouped for reading, e.g.
     * "+39 333 123 4567". Removing the spaces gives a number to dial.
     */
    public String formatPhone(String number, boolean withSpaces) {
        // Keeps only digits and '+', so "(333) 12-34" becomes "3331234". A '+' in the middle of
        // the number is kept as well.
        String digits = number.replaceAll("[^0-9+]", "");
        if (!withSpaces) return digits;

        StringBuilder formatted = new StringBuilder();
        int i = 0;
        // The first three characters, '+' and two digits, are taken as one group. For example,
        // "+393331234567" gives "+39", and i becomes 3.
        if (digits.startsWith("+") && digits.length() > 3) {
            formatted.append(digits, 0, 3).append(' ');
            i = 3;
        }
        // gruppi di 3 cifre, l'ultimo gruppo con le 4 restanti
        while (digits.length() - i > 4) {
            formatted.append(digits, i, i + 3).append(' ');
            i += 3;
        }
        formatted.append(digits.substring(i));
        return formatted.toString();
    }

    /**
     * Calls the number from the activity in front (CALL_PHONE is asked by requestGPSConsent).
     */
    public void makePhoneCall(String number) {
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission to have been
        // granted.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        if (mCurrentActivity != null) {
            mCurrentActivity.startActivity(intent);
        } else {
            // From the Application context an activity can start only in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Activity con risultato
    // ---------------------------------------------------------------------------------------------

    /**
     * Starts the activity for result from the activity in front, with the extras of the given
     * intent. The result comes back through processActivityResult to callbacks.onActivityResult.
     * With noAnimation the transition is skipped.
     */
    public void startActivity(Class<?> activityClass, Intent extras, boolean noAnimation, int requestCode, RelayerCallbacks callbacks) {
        if (mCurrentActivity == null) return;

        Intent intent = new Intent(mCurrentActivity, activityClass);
        if (extras != null) intent.putExtras(extras);
        // A second start with the same request code replaces the callbacks of the first.
        mActivityCallbacks.put(requestCode, callbacks);
        mCurrentActivity.startActivityForResult(intent, requestCode);
        // overridePendingTransition must follow the start to apply to that transition.
        if (noAnimation) mCurrentActivity.overridePendingTransition(0, 0);
    }

    /**
     * Called by MainActivity.onActivityResult.
     */
    public void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        RelayerCallbacks callbacks = mActivityCallbacks.get(requestCode);
        if (callbacks == null) return;
        // Removed before the call, so each start gets one answer and the callback can start
        // another activity with the same code.
        mActivityCallbacks.remove(requestCode);
        callbacks.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------------------------------------
    // Servizio in background e posizione
    // ---------------------------------------------------------------------------------------------

    static private final String SERVICE_WORK = "DraleBex";
    static private final String UPLOAD_CHANNEL_ID = "ape_upload";
    static private final String PUSH_CHANNEL_ID = "ape_messaggi";
    static private final int UPLOAD_NOTIFICATION_ID = 1192252;
    /**
     * Request code of the battery settings screen, public so that the activity's onActivityResult
     * can match it.
     */
    static public final int BATTERY_REQUEST = 92246;

    private APeService mBoundService = null;
    /**
     * mBound means bindService was called and not undone; mConnected means the binder has arrived.
     * Between the two, bindToServiceOnly queues its callbacks in mBindCallbacks.
     */
    private boolean mBound = false;
    private boolean mConnected = false;
    private final ArrayList<RelayerCallbacks> mBindCallbacks = new ArrayList<>();
    private Location mLastLocation = null;
    /**
     * mUploading allows one upload at a time. mUploadNotify means the progress notification is
     * shown and cancelUploadNotification should replace it.
     */
    private boolean mUploading = false;
    private boolean mUploadNotify = false;
    /**
     * Incremented after each push notification, so each one gets its own id and none replaces
     * another.
     */
    private int mPushNotificationID = 1192260;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            mConnected = true;
            // A binder of another type still counts as connected but leaves mBoundService null, so
            // getServiceState answers -1.
            if (service instanceof APeService.LocalBinder)
                mBoundService = ((APeService.LocalBinder) service).getService();
            for (RelayerCallbacks cb : mBindCallbacks) {
                try { cb.onResult("OK"); } catch (IOException e) { e.printStackTrace(); }
            }
            mBindCallbacks.clear();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies. mBound stays true, so bindToServiceOnly does
            // not bind again, and the binding reconnects when the service comes back.
            mConnected = false;
            mBoundService = null;
        }
    };

    // When the server becomes reachable again, the commands kept in "ape_asap" are sent.
    private final BroadcastReceiver mServerReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("message", 0) == APeService.SERVER_ON) flushAsap();
        }
    };

    /**
     * Starts the service and binds to it. It also schedules startServiceWorker, which calls this
     * every 15 minutes to bring the service back (KEEP: a schedule already there stays as it is).
     */
    public void startDraleBex() {
        // 15 minutes is the shortest period WorkManager accepts for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(startServiceWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(SERVICE_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
        try {
            startService(new Intent(this, APeService.class));
        } catch (IllegalStateException e) {
            // Android 8+ refuses it while the app is in background (unless battery optimisation is off).
            Log.getInstance().toFile("(x) Impossibile avviare il servizio: " + e.getMessage());
        }
        // The worker calls this off the UI thread
        runOnMain(new Runnable() {
            @Override public void run() { bindToServiceOnly(null); }
        });
    }

    /**
     * WorkManager is made on demand with this configuration (Configuration.Provider).
     */
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public void bindToServiceOnly(RelayerCallbacks cb) {
        // When already connected the callback is answered at once. Otherwise it waits for
        // onServiceConnected, and bindService is called only on the first attempt.
        if (mConnected) {
            if (cb != null) {
                try { cb.onResult("OK"); } catch (IOException e) { e.printStackTrace(); }
            }
            return;
        }
        if (cb != null) mBindCallbacks.add(cb);
        if (!mBound) {
            mBound = true;
            // The receiver is registered together with the binding, so stopService removes both
            // together.
            LocalBroadcastManager.getInstance(this).registerReceiver(mServerReceiver, new IntentFilter("ape-server-status"));
            bindService(new Intent(this, APeService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopService() {
        // The periodic work is cancelled first so the worker does not start the service again.
        WorkManager.getInstance(this).cancelUniqueWork(SERVICE_WORK);
        if (mBound) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mServerReceiver);
            unbindService(mConnection);
            mBound = false;
        }
        mConnected = false;
        mBoundService = null;
        // The service was also started with startService, so unbinding alone would leave it
        // running.
        stopService(new Intent(this, APeService.class));
    }

    // stati: -1 servizio non collegato; 256/257/258 GPS spento/attivo/non pronto;
    // 512/513/514 dati assenti/connessione dati/WIFI; 1280/1296 server APe raggiungibile/non raggiungibile
    public int getServiceState(int code) {
        if (mBoundService == null) return -1;
        return mBoundService.getState(code);
    }

    public void setPause(boolean pause) {
        // Stored under service_pause even when no service is bound; a bound service is also told
        // at once.
        putStoredValue("service_pause", pause);
        saveStoringTransaction();
        if (mBoundService != null) mBoundService.setPause(pause);
    }

    public void setTracking(boolean tracking) {
        putStoredValue("service_tracking", tracking);
        saveStoringTransaction();
        if (mBoundService != null) mBoundService.setTracking(tracking);
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    public void setLastLocation(Location location) {
        mLastLocation = location;
    }

    /**
     * True when battery optimisation is off for the app. Otherwise, with an activity, it opens the
     * battery optimisation list for result (requestGPSConsent checks again in onActivityResult).
     */
    public boolean checkBatterySettings(Activity activity) {
        // Before Android 6 there is no battery optimisation, so it counts as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) return true;
        // The result comes back with BATTERY_REQUEST to that activity's onActivityResult.
        if (activity != null)
            activity.startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), BATTERY_REQUEST);
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Notifiche push
    // ---------------------------------------------------------------------------------------------

    public void registerNewToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.getInstance().toFile("(x) Impossibile ottenere il token FCM");
                        return;
                    }
                    JSONObject data = new JSONObject();
                    try {
                        data.put("operazione", "FCM-TOKEN");
                        data.put("token", task.getResult());
                    } catch (JSONException e) { e.printStackTrace(); }
                    // The "@" mark lets a second registration replace one still queued. The server
                    // answers "OK" when it has stored the token.
                    sendCommand("@FCM-TOKEN", data.toString(), true, new RelayerCallbacks() {
                        @Override public void onResult(byte[] buffer) {
                            String reply = Utils.array2string(buffer, buffer.length).trim();
                            Log.getInstance().toFile(reply.equals("OK") ? "(i) Token FCM registrato" : "(x) Token FCM non registrato: " + reply);
                        }
                        @Override public void onError(int code, String error) {
                            Log.getInstance().toFile("(x) Token FCM non registrato: " + error);
                        }
                    });
                }
            });
        } catch (IllegalStateException e) {
            // Firebase non configurato (FirebaseApp non inizializzata)
            log(android.util.Log.ERROR, "FCM", "(x) " + e.getMessage());
            Log.getInstance().toFile("(x) FCM non disponibile: " + e.getMessage());
        }
    }

    /**
     * Data of a push message: "tipo" ("INTERVENTI": the list changed, so it is reloaded next time),
     * "titolo" and "messaggio" (shown as a notification when not empty).
     */
    public void manageNotifications(Map<String, String> data) {
        Log.getInstance().toFile("(FCM) Messaggio ricevuto: " + data);
        if ("INTERVENTI".equals(data.get("tipo"))) setForceUpdateInterventi(true);

        String messaggio = data.get("messaggio");
        // A push without a message shows nothing, but a tipo of "INTERVENTI" has already marked
        // the list for reloading.
        if (messaggio == null || messaggio.isEmpty()) return;
        String titolo = data.get("titolo");

        // Runs for every message; creating a channel that already exists does not reset it.
        createChannel(PUSH_CHANNEL_ID, "Messaggi APe", NotificationManager.IMPORTANCE_HIGH);
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
                .setSmallIcon(R.drawable.ape_logo_dis3)
                .setContentTitle(titolo == null || titolo.isEmpty() ? "APe Mobile" : titolo)
                .setContentText(messaggio)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messaggio))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (intent != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(mPushNotificationID++, builder.build());
    }

    private void createChannel(String id, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(id, name, importance));
    }

    // ---------------------------------------------------------------------------------------------
    // File
    // ---------------------------------------------------------------------------------------------

    // -100 upload già in corso, -1 servizio non disponibile, 0 upload avviato (esito in cb.onResult(uuid), '-' se fallito)
    public int uploadApeFile(String path, boolean notify, RelayerCallbacks cb) {
        if (mUploading) return -100;
        if (mBoundService == null) return -1;
        InputStream is = null;
        // A file that cannot be opened still starts the upload, with a null stream, which
        // startUpload answers as "-Impossibile leggere il file".
        try { is = new FileInputStream(path); } catch (FileNotFoundException e) { e.printStackTrace(); }
        startUpload(new File(path).getName(), is, notify, cb);
        return 0;
    }

    public int uploadApeFile(Uri uri, boolean notify, RelayerCallbacks cb) {
        if (mUploading) return -100;
        if (mBoundService == null) return -1;
        InputStream is = null;
        try { is = getContentResolver().openInputStream(uri); } catch (FileNotFoundException e) { e.printStackTrace(); }
        // Column 5 asks getFromURI for the display name.
        startUpload(getFromURI(uri, 5), is, notify, cb);
        return 0;
    }

    public boolean canUploadFile() {
        return !mUploading;
    }

    /**
     * The file is read and encoded off the UI thread, then sent as
     * {"operazione":"UPLOAD","uuid","nome","dati":base64}. "OK" answers the uuid.
     */
    private void startUpload(final String nome, final InputStream is, boolean notify, final RelayerCallbacks cb) {
        // Set at the start and cleared on every ending path below (read failure, server answer or
        // error), so canUploadFile is false until the answer arrives.
        mUploading = true;
        mUploadNotify = notify;
        if (notify) {
            createChannel(UPLOAD_CHANNEL_ID, "Invio file", NotificationManager.IMPORTANCE_LOW);
            showUploadProgress(nome, 0);
        }
        final String uuid = UUID.randomUUID().toString();
        // The whole file is read into memory and Base64-encoded on a new thread, and sendCommand
        // then posts the queue work back to the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject data = null;
                // is is null when the file could not be opened
                if (is != null) {
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                        is.close();
                        data = new JSONObject();
                        data.put("operazione", "UPLOAD");
                        data.put("uuid", uuid);
                        data.put("nome", nome);
                        data.put("dati", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        data = null;
                    }
                }
                if (data == null) {
                    // Posted so that mUploading and the callback are handled on the UI thread,
                    // like the server's answers.
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            mUploading = false;
                            try { cb.onResult("-Impossibile leggere il file"); } catch (IOException e) { e.printStackTrace(); }
                        }
                    });
                    return;
                }
                Log.getInstance().toFile("(UPLOAD) Invio file " + nome + " (" + uuid + ")");
                // "#" plus the uuid makes the command name unique to this upload, so no other
                // upload replaces it and abortCommand can reach it by name.
                sendCommand("#UPLOAD-" + uuid, data.toString(), true, new RelayerCallbacks() {
                    @Override public void onSendProgress(int value) {
                        // Only sending progress updates the notification, and nothing more is
                        // shown once cancelUploadNotification has cleared mUploadNotify.
                        if (mUploadNotify) showUploadProgress(nome, value);
                    }
                    @Override public void onResult(byte[] buffer) throws IOException {
                        mUploading = false;
                        String reply = Utils.array2string(buffer, buffer.length).trim();
                        // The reply "OK" gives the uuid; any other reply gives "-" plus that
                        // reply, so "NO" gives "-NO".
                        cb.onResult(reply.equals("OK") ? uuid : "-" + reply);
                    }
                    @Override public void onError(int code, String error) {
                        mUploading = false;
                        cb.onError(code, error);
                    }
                });
            }
        }).start();
    }

    private void showUploadProgress(String nome, int progress) {
        // setOnlyAlertOnce keeps the repeated updates silent, and setOngoing keeps the
        // notification from being swiped away while the file is sent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, UPLOAD_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Invio file in corso...")
                .setContentText(nome)
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(UPLOAD_NOTIFICATION_ID, builder.build());
    }

    // 1 file inviato, -1 invio fallito: la notifica di avanzamento mostra l'esito
    public void cancelUploadNotification(int result) {
        // Does nothing unless startUpload was asked to notify and no result has been shown yet.
        // The dismissable result replaces the progress under the same id.
        if (!mUploadNotify) return;
        mUploadNotify = false;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, UPLOAD_CHANNEL_ID)
                .setSmallIcon(result == 1 ? android.R.drawable.stat_sys_upload_done : android.R.drawable.stat_notify_error)
                .setContentTitle("APe Mobile")
                .setContentText(result == 1 ? "File inviato correttamente." : "Impossibile inviare il file!")
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(UPLOAD_NOTIFICATION_ID, builder.build());
    }

    // colonna 5: nome del file (OpenableColumns.DISPLAY_NAME)
    public String getFromURI(Uri uri, int column) {
        String result = null;
        // Only column 5 is handled; any other column gives the empty string.
        switch (column) {
            case 5:
                Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) result = c.getString(0);
                    c.close();
                }
                // When the provider gives no name, the last path segment is used.
                if (result == null) result = uri.getLastPathSegment();
                break;
        }
        return (result == null) ? "" : result;
    }

    /**
     * Fetches a file of the client's folder ({"operazione":"DOWNLOAD","path","idinte"} → the bytes,
     * or a text starting with '-'), saves it in Download and opens it. cb may be null.
     */
    public void downloadApeFile(final String path, String idIntervento, final RelayerCallbacks cb) {
        JSONObject data = new JSONObject();
        try {
            data.put("operazione", "DOWNLOAD");
            data.put("path", path);
            data.put("idinte", idIntervento);
        } catch (JSONException e) { e.printStackTrace(); }
        showToast("Download del file in corso...", 5000);
        sendCommand("@DOWNLOAD", data.toString(), true, new RelayerCallbacks() {
            @Override public void onResult(byte[] buffer) throws IOException {
                // An empty reply, or one starting with '-', is an error text, and the alert shows
                // it without the '-'.
                if (buffer.length == 0 || buffer[0] == '-') {
                    String reply = Utils.array2string(buffer, buffer.length);
                    alert("download_fail", "Impossibile scaricare il file!", reply.isEmpty() ? "" : reply.substring(1), true, R.drawable.ic_alert);
                    if (cb != null) cb.onResult(reply);
                    return;
                }
                // The name is what follows the last backslash of the server path, so "docs\a.pdf"
                // gives "a.pdf"; a path with no backslash keeps its whole text.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path.substring(path.lastIndexOf('\\') + 1));
                file.getParentFile().mkdirs();
                // An existing file of the same name is replaced.
                if (file.exists()) file.delete();
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(buffer);
                    fos.close();
                } catch (IOException e) {
                    alert("download_fail", "Impossibile salvare il file!", file.getPath(), true, R.drawable.ic_alert);
                    if (cb != null) cb.onResult("-" + e.getMessage());
                    return;
                }
                Log.getInstance().toFile("(DOWNLOAD) File salvato: " + file.getPath());

                String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                Intent promptOpen = new Intent(Intent.ACTION_VIEW);
                // FileProvider gives a content Uri under this authority, which the chosen app may
                // read thanks to FLAG_GRANT_READ_URI_PERMISSION.
                promptOpen.setDataAndType(FileProvider.getUriForFile(APeApplication.this, "com.iesse.APeMobile.fileprovider", file), mime == null ? "*/*" : mime);
                promptOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(promptOpen, "Apri il file con...");
                // NEW_TASK is needed because the chooser starts from the Application context.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
                if (cb != null) cb.onResult(file.getPath());
            }
            @Override public void onError(int code, String error) {
                log(android.util.Log.ASSERT, "Relayer", "(x) DOWNLOAD: " + error);
                if (code != ERR_ABORTED) showToast(error, 5000);
                if (cb != null) cb.onError(code, error);
            }
        });
    }

    // Invia il file di log: {"operazione":"LOG-FILE","nome","dati":base64} → "OK", o "-motivo"
    public void uploadLogFile(final RelayerCallbacks cb) {
        // A null here means the log could not be read, and the caller hears it as a "-" text
        // rather than as an error.
        byte[] bytes = Log.getInstance().readLog();
        if (bytes == null) {
            try { cb.onResult("-impossibile leggere il file di log"); } catch (IOException e) { e.printStackTrace(); }
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("operazione", "LOG-FILE");
            data.put("nome", new File(Log.getInstance().getFilename()).getName());
            data.put("dati", Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (JSONException e) { e.printStackTrace(); }
        sendCommand("@LOG-FILE", data.toString(), true, new RelayerCallbacks() {
            @Override public void onResult(byte[] buffer) throws IOException {
                cb.onResult(Utils.array2string(buffer, buffer.length).trim());
            }
            @Override public void onError(int code, String error) {
                cb.onError(code, error);
            }
        });
    }
}

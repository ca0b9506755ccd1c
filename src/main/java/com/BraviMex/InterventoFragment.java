/*
 * Shows one intervention record, loaded from InterventiManager, as an HTML page in a WebView. It
 * drives the record's open and close state from the options menu and runs the print, signature,
 * customer-edit, map-pin, folder-browse and photo-upload flows. Each flow sends a command through
 * app.sendCommand, and its RelayerCallbacks update dialogs, local data and the page. onCreateView
 * must run first: it fills mInterventoJSON, mStatoIntervento, mLastLocation and mPhones, and
 * onPageFinished then pushes rights and state into the page's JavaScript. The page calls back
 * through the ACall bridge, and DialogInputFragment dialogs report back by tag to onDialogShow,
 * onDialogRefresh and onDialogClose.
 */
package com.BraviMex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.DraleBex.APeService;
import com.DraleBex.requestGPSConsent;
import com.bN.DBHelper;
import com.bN.controls.bNCheckbox;
import com.bN.controls.bNProgressDialog;
import com.bN.genericAdapter;
import com.bN.jsonAdapterCallback;
import com.bN.logger.Log;
import com.bN.relayer.DialogInputFragment;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.iesse.APeMobile.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the DialogInputFragments it creates with me.getTag(), as the map-ready
 * callback for the MapView in the map_pin dialog, and as the drag listener for the
 * current-position marker.
 */
public class InterventoFragment extends Fragment implements DialogInputFragment.DialogInputFragmentListener, OnMapReadyCallback, GoogleMap.OnMarkerDragListener {
    /**
     * Intervention states: 0 means not started, 1 means started (orainizio_certa set) and 2 means
     * finished (orafine_certa set). The same integer is sent to the page's setIntervento() and to
     * cambiaStatoIntervento, and it picks which of start, stop and print appears in the menu.
     */
    private final static int STATE_NONE = 0;
    private final static int STATE_OPEN = 1;
    private final static int STATE_CLOSE = 2;
    /**
     * Base64 payload that checkFirma decodes into app.mSign when no real signature is captured, so
     * print commands still carry a firma field; mEmptySignature then marks it for removal once the
     * print ends.
     */
    private final static String EMPTY_SIGNATURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/x8AAwMCAO+ip1sAAAAASUVORK5CYII=";
    /**
     * Base id for module print menu items: the module at index e gets id 19200+e.
     * getPrintParameters treats ids from here up to CUSTOM_MENU_ITEMS as module prints, and
     * askFirma also reuses this value as the request code for the signature activity.
     */
    private final static int MODULE_MENU_ITEMS = 19200;
    /**
     * Custom print e gets menu id 20200+e. getPrintParameters tests this bound before the module
     * bound, so the two ranges stay apart while there are fewer than 1000 modules.
     */
    private final static int CUSTOM_MENU_ITEMS = 20200;
    /**
     * Map type passed to the page's setMapType(): 1 when only the stored address coordinates
     * (map_lat/map_lng) are known, 2 once a device-fixed position (mob_lat/mob_lng) exists or has
     * just been pinned.
     */
    private final static int LASTLOCATION_STREET = 1;
    private final static int LASTLOCATION_GPS = 2;
    /**
     * Print mode codes placed in slot 2 of the array from getPrintParameters; doPrint chooses the
     * command layout and the extra dialogs from this value.
     */
    private final static String PRINT_NORMAL = "1";
    private final static String PRINT_MODULE = "2";
    private final static String PRINT_RICEVUTA = "3";
    private final static String PRINT_PRIVACY = "4";
    private final static String PRINT_CUSTOM = "5";
    public final static int PERMISSIONS_REQUEST = 92245;
    /**
     * Reference to this fragment, used inside anonymous callbacks to read getTag() so that new
     * DialogInputFragments report back here.
     */
    private Fragment me;
    private final APeApplication app = APeApplication.get();
    private MainActivity myActivity = null;
    /**
     * Bound to the thread that builds the fragment; JavaScriptInterface posts dialog work through
     * it because WebView bridge methods are invoked off the UI thread.
     */
    private final Handler myHandler = new Handler();
    private WebView mWebViewControl = null;
    private LinearLayout mBoxIniziato = null;
    private LinearLayout mBoxFinito = null;
    private TextView mTextInizio = null;
    private TextView mTextFine = null;
    private TextView mTextData = null;
    private String mNavigateAddress = "";
    private String mNavigateInfo = "";
    /**
     * Phone numbers and names parsed from the intervention's phones array; an empty list hides the
     * call menu item.
     */
    private List<phone> mPhones = new ArrayList<>();
    /**
     * Parsed folder listing shown by the list_files dialog. Its items array drives the adapter: an
     * entry starting with '*' is a subfolder, ".." is the parent, and anything else is a
     * downloadable file.
     */
    private JSONObject mLastFolderItems = null;
    /**
     * Current state (STATE_NONE, STATE_OPEN or STATE_CLOSE); set in onCreateView and changed by
     * moveOpenIntervento.
     */
    private int mStatoIntervento = STATE_NONE;
    private long mInterventoID = 0;
    /**
     * The full intervention record from local storage; its compilato object supplies modules,
     * totals and report text for both the page and the print menus.
     */
    private JSONObject mInterventoJSON = null;
    private GoogleMap mMap = null;
    /**
     * Draggable green marker at the device position. When the pin button is pressed, its position
     * becomes the customer location.
     */
    private Marker mMapMarker = null;
    private Dialog mMapDialog;
    /**
     * Optional timer for map position checks; onDialogClose clears its pending callbacks when the
     * map dialog closes.
     */
    private Handler mCheckLocationTimer = null;
    private SupportMapFragment mMapFragment;
    private FrameLayout mMapFrame;
    /**
     * Customer position: the stored address coordinates, replaced by the device-fixed ones when
     * those exist, and later by a newly pinned point.
     */
    private LatLng mLastLocation = null;
    private int mLastLocationType = LASTLOCATION_STREET;
    /**
     * Empty when no libretto exists; this hides the page's libretto button and changes the
     * libretto text.
     */
    private String mLibrettoGuid = "";
    /**
     * Written by generaCompilatoContent from compilato.totale ("0" when missing) and shown in the
     * close confirmation.
     */
    private String mTotaleIntervento = "0";
    private List<CustomPrints> mCustomPrints = new ArrayList<>();
    /**
     * True when app.mSign holds the EMPTY_SIGNATURE placeholder rather than a captured signature,
     * so doPrint's callbacks clear it afterwards instead of keeping it for reuse.
     */
    private boolean mEmptySignature = false;
    /**
     * Counts failed camera moves in onMapReady; reset to 0 on success or when the retry limit
     * closes the dialog.
     */
    private int mapLoadingAttempt = 0;
    /**
     * Customer record returned by GET-USERDATA; it must be loaded before the edit_user dialog is
     * shown, because onDialogShow fills every field from it.
     */
    private JSONObject jsonUser = null;
    /**
     * Non-null only while a camera capture is pending. The activity result handler uses it to tell
     * a camera photo from a file picked with cartella3, which sets it to null.
     */
    Uri mLastPhotoOutputFileUri = null;
    File mLastPhotoAcquired = null;
    /**
     * Current folder in backslash form; in every shown assignment it ends with a backslash, and
     * the root is a single backslash.
     */
    private String mLastDownloadFoldersPath = "\\";
    /**
     * Cache of folder path to the raw GET-FOLDER reply, so navigating back to a visited folder
     * needs no server round trip; initDownloadFolders with force clears it.
     */
    Map<String, String> mFoldersTree = new HashMap<>();

    /**
     * Empty on purpose: visibility is decided when onCreateOptionsMenu rebuilds the menu after
     * invalidateOptionsMenu.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) { }

    /**
     * Builds the view only when hosted by MainActivity, when the id argument matches a stored
     * intervention, and when the layout inflates; otherwise it returns null. It then derives
     * state, location, schedule text and phones from the record, injects the compiled HTML, marks
     * the record as seen, and installs the WebViewClient that pushes rights and state into the
     * page.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        me = this;  // copy reference to this fragment

        FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) return null;
        myActivity = (MainActivity) activity;

        // Recupera l'ID dell'intervento
        Bundle bundle = getArguments();
        // The fragment must be created with an arguments Bundle holding the long "id"; a missing
        // key gives 0, which is then looked up like any other id.
        mInterventoID = bundle.getLong("id");

        // Recupera l'intervento
        InterventiManager iManager = new InterventiManager();
        // The lookup fills iManager.mIntervento; a miss leaves the fragment with no view.
        if (!iManager.find(mInterventoID)) return null;
        mInterventoJSON = iManager.mIntervento;

        // IMPORTANTE: recupero eventuali stampe personalizzate
        try {
            // stpcustoms is an array of strings, each parsed by CustomPrints. A missing key or bad
            // entry stops the loop and keeps the prints added so far, and their menu ids follow
            // list order.
            JSONArray customs = mInterventoJSON.getJSONArray("stpcustoms");
            for(int i=0; i<customs.length(); i++)
                mCustomPrints.add(new CustomPrints(customs.getString(i)));
        } catch (JSONException ignored) { }

        // Imposto la Toolbar
        setHasOptionsMenu(true);
        // Toolbar title and subtitle; requireNonNull fails fast if the host activity has no
        // support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        Objects.requireNonNull(actionBar).setTitle("Dettaglio");
        actionBar.setSubtitle("intervento");

        // Carica e inizializza il layout
        View rootView = null;
        // An inflate failure is logged and turns into a null view instead of a crash.
        try {
            rootView = inflater.inflate(R.layout.fragment_intervento, container, false);
        } catch (RuntimeException rex) {
            rex.printStackTrace();
        }
        if (rootView == null) return null;

        // Inizializzo (ma solo se necessario!) il database ed elimino la struttura temporanea
        DBHelper dbHelper = DBHelper.getInstance(myActivity);
        // Clears the local moduli table each time the detail view opens, so no module data is left
        // from a previously shown intervention.
        if (dbHelper != null) dbHelper.deleteTable("moduli");

        // Recupera il controllo webview
        mWebViewControl = rootView.findViewById(R.id.webView);
        mBoxIniziato = rootView.findViewById(R.id.boxIniziato);
        mBoxFinito = rootView.findViewById(R.id.boxFinito);
        mTextInizio = rootView.findViewById(R.id.textInizio);
        mTextFine = rootView.findViewById(R.id.textFine);
        mTextData = rootView.findViewById(R.id.textData);

        // Static switch that must be set before any WebView draws; it lets the whole page be
        // drawn, not only the visible part.
        WebView.enableSlowWholeDocumentDraw();
        mWebViewControl.setBackgroundColor(Color.TRANSPARENT);
        mWebViewControl.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        final WebSettings settings = mWebViewControl.getSettings();
        // JavaScript is required: every state and rights update reaches the page through
        // evaluateJavascript calls to its functions.
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(100);

        // Aggiungo l'interfaccia JavaScript->Android
        JavaScriptInterface jsInterface = new JavaScriptInterface(myActivity);
        // Exposes JavaScriptInterface to the page as the global ACall; onDetach removes it again.
        mWebViewControl.addJavascriptInterface(jsInterface, "ACall");
        app.log(Log.DEBUG, "Relayer", "(i) Javascript interface added!");

        // Carica l'HTML specificato nel documento
        String html = "<h1>Errore: intervento non trovato!</h1>";
        try {
            // Libretto e mappa (serve per abilitare o meno il relativo pulsante)
            mLibrettoGuid = mInterventoJSON.getString("guid_libretto");
            mLastLocationType = LASTLOCATION_STREET;
            // Address coordinates are used only when both strings are non-empty; a non-numeric
            // value throws NumberFormatException from Double.valueOf.
            if (!mInterventoJSON.getString("map_lat").isEmpty() && !mInterventoJSON.getString("map_lng").isEmpty()) {
                double latitude = Double.valueOf(mInterventoJSON.getString("map_lat"));
                double longitude = Double.valueOf(mInterventoJSON.getString("map_lng"));
                mLastLocation = new LatLng(latitude, longitude);
            }
            // Device-fixed coordinates take priority: when both are present they replace the
            // address point and switch the map type to GPS.
            if (!mInterventoJSON.getString("mob_lat").isEmpty() && !mInterventoJSON.getString("mob_lng").isEmpty()) {
                mLastLocationType = LASTLOCATION_GPS;
                double latitude = Double.valueOf(mInterventoJSON.getString("mob_lat"));
                double longitude = Double.valueOf(mInterventoJSON.getString("mob_lng"));
                mLastLocation = new LatLng(latitude, longitude);
            }
            // The finish time wins over the start time, so a record with both is CLOSE; with
            // neither it stays NONE.
            if (!mInterventoJSON.getString("orafine_certa").isEmpty())
                mStatoIntervento = STATE_CLOSE;
            else if (!mInterventoJSON.getString("orainizio_certa").isEmpty())
                mStatoIntervento = STATE_OPEN;

            // Elabora orario, data, indirizzo e telefoni
            String orario = "";
            // Generic slot labels: A for morning, P for afternoon, G for the whole day; any other
            // code leaves the label empty.
            String tipo = mInterventoJSON.getString("oratipo");
            switch (tipo) {
                case "A": orario = "in MATTINATA"; break;
                case "P": orario = "nel POMERIGGIO"; break;
                case "G": orario = "in GIORNATA"; break;
            }
            String primaora = mInterventoJSON.getString("orainizio");
            String secondaora = mInterventoJSON.getString("orafine");
            // An explicit range replaces the slot label, e.g. orainizio "09:00" and orafine
            // "11:00" give "09:00 - 11:00".
            if (!primaora.isEmpty() && !secondaora.isEmpty())
                orario = primaora + " - " + secondaora;
            TextView textHrs = rootView.findViewById(R.id.textOrario);
            textHrs.setText(orario);

            // The stored date is yyyy-MM-dd and is shown as a full weekday, day, month and year in
            // the device locale.
            final SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd");
            final SimpleDateFormat dateFormatUI = new SimpleDateFormat("EEEE dd MMM yyyy");
            final Calendar myCalendar = Calendar.getInstance();
            Date datacorrente = dateFormatDB.parse(mInterventoJSON.getString("data"));
            // Formatting and re-parsing today's date drops the time of day, so equals() compares
            // calendar days only; "2" in "(oggi)" appears only for today's interventions.
            Date oggi = dateFormatDB.parse(dateFormatDB.format(myCalendar.getTime()));
            String giorno = dateFormatUI.format(datacorrente);
            mTextData.setText(giorno + (datacorrente.equals(oggi) ? " (oggi)" : ""));

            // Controllo se iniziato o finito (in tal caso disabilito la visualizzazione del box relativo)
            String inizioCerta = mInterventoJSON.getString("orainizio_certa");
            // INVISIBLE rather than GONE keeps the layout space, so the boxes can be shown later
            // by moveOpenIntervento without shifting the page.
            if (inizioCerta.isEmpty()) mBoxIniziato.setVisibility(View.INVISIBLE); else mTextInizio.setText(inizioCerta);
            String fineCerta = mInterventoJSON.getString("orafine_certa");
            if (fineCerta.isEmpty()) mBoxFinito.setVisibility(View.INVISIBLE); else mTextFine.setText(fineCerta);

            mNavigateAddress = mInterventoJSON.getString("naviga");
            mNavigateInfo = mInterventoJSON.getString("navigainfo");

            // Carica contenuto html, inserisce il JSON compilato e inizializza il WebView
            mPhones.clear();
            // Each phone entry must have both numero and nome; a missing key throws JSONException
            // and skips the rest of this try block, leaving the error page HTML.
            if (mInterventoJSON.has("phones")) {
                // Elabora la lista dei numeri di telefono
                JSONArray phones = mInterventoJSON.getJSONArray("phones");
                for (int i=0, e=phones.length(); i<e; i++) {
                    JSONObject obj = phones.getJSONObject(i);
                    mPhones.add(new phone(obj.getString("numero"), obj.getString("nome")));
                }
            }

            // The server-supplied page carries the placeholder <%COMPILATO%>, which is replaced by
            // the report, notes, materials and modules HTML built from the compilato data.
            html = mInterventoJSON.getString("html");
            html = html.replace("<%COMPILATO%>", generaCompilatoContent(mInterventoJSON));

            // L'intervento viene segnato come "SEEN"
            if (!mInterventoJSON.has("seen") || !mInterventoJSON.getBoolean("seen")) {
                int oraSeen = myCalendar.get(Calendar.HOUR_OF_DAY);
                int minutoSeen = myCalendar.get(Calendar.MINUTE);

                app.sendCommand("!SEEN_" + String.valueOf(mInterventoID),
                    "{operazione:\"SEENINTE\", id:" + mInterventoID + ", ora:\"" + String.format("%02d:%02d", oraSeen, minutoSeen) + "\"}",
                    false, null);
                    
                // Marca l'intervento come "seen"
                if (iManager.find(mInterventoID)) {
                    // The record is looked up again so the flag is written to the stored copy
                    // rather than only to mInterventoJSON; later openings then skip the command.
                    iManager.mIntervento.put("seen", true);
                    iManager.update();
                }
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        // The asset base URL lets relative paths in the generated HTML, such as
        // images/ic_check.png, resolve to files in the app's assets folder.
        mWebViewControl.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8",null);
        mWebViewControl.setWebViewClient(new WebViewClient() {
            // Runs once the page is loaded, so the page's functions exist. Each right is sent as
            // setRight(name, true|false) before setMapType, setIntervento and finally show().
            @Override
            public void onPageFinished(WebView view, String url) {
                // Passa i diritti utenti al WebView
                callWebviewJS("setRight('CLIE_EDIT', " + (app.deviceCan("CLIE_EDIT") ? "true":"false") + ");");
                callWebviewJS("setRight('IMPI_EDIT', " + (app.deviceCan("IMPI_EDIT") ? "true":"false") + ");");
                callWebviewJS("setRight('CLIE_MAP', " + (app.deviceCan("CLIE_MAP") ? "true":"false") + ");");
                callWebviewJS("setRight('INTE_COMPILA', " + (app.deviceCan("INTE_COMPILA") ? "true":"false") + ");");
                // The page's LIBRETTO right is driven by the INTE_COMPILA device permission;
                // LIBRETTO_BTN depends only on whether a libretto guid exists.
                callWebviewJS("setRight('LIBRETTO', " + (app.deviceCan("INTE_COMPILA") ? "true":"false") + ");");
                callWebviewJS("setRight('LIBRETTO_BTN', " + (mLibrettoGuid.isEmpty() ? "false":"true") + ");");

                // With at least one folder right, the three folder menu entries are enabled one by
                // one; with neither, the whole CLIE_FOLDER block is turned off.
                if (app.deviceCan("CLIE_FOLDER") || app.deviceCan("CLIE_PHOTOFILE")) {
                    callWebviewJS("setRight('FOLDER_MENU1', " + (app.deviceCan("CLIE_FOLDER") ? "true":"false") + ");");
                    callWebviewJS("setRight('FOLDER_MENU2', " + (app.deviceCan("CLIE_PHOTOFILE") ? "true":"false") + ");");
                    callWebviewJS("setRight('FOLDER_MENU3', " + (app.deviceCan("CLIE_PHOTOFILE") ? "true":"false") + ");");
                } else callWebviewJS("setRight('CLIE_FOLDER', false)");

                // Passa il testo del libretto
                callWebviewJS("setLibrettoText('" + (mLibrettoGuid.isEmpty() ?
                        "Libretto di impianto non ancora creato." :
                        "Visualizza e modifica il libretto di impianto<br/>ID: " + TextUtils.htmlEncode(mLibrettoGuid))+"');");

                // Imposta il tipo di mappa
                callWebviewJS("setMapType(" + mLastLocationType + ");");

                // Imposta lo stato di intervento
                callWebviewJS("setIntervento(" + mStatoIntervento + ");");

                // Mostra tutto
                callWebviewJS("show();");
            }

            // Any load error of the page shows a generic alert.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                app.alert("needgps", "ATTENZIONE...", "errore.", true, 0, "Ok", "", null);
            }
        });
        mWebViewControl.getSettings().setBuiltInZoomControls(true);

        return rootView;
    }

    @Override
    public void onDetach() {
        // Unregisters the ACall bridge and drops any captured signature, so it cannot be reused
        // for another intervention's print.
        if (mWebViewControl != null) mWebViewControl.removeJavascriptInterface("ACall");
        if (app != null) app.mSign = null;
        super.onDetach();
    }

    /**
     * The state items are inflated only while the navigation drawer is closed. The lookups after
     * the switch check for null, and the permission block runs inside a catch-all try, because the
     * items may not exist.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (!myActivity.mDrawerIsOpen) {
            inflater.inflate(R.menu.intervento_menu, menu);
            // Only one state action is visible at a time: start in NONE, stop in OPEN, print in
            // CLOSE.
            switch (mStatoIntervento) {
                case STATE_NONE: // non iniziato (non visualizzo il pulsante di stop)
                    menu.findItem(R.id.action_start).setVisible(true);
                    menu.findItem(R.id.action_stop).setVisible(false);
                    menu.findItem(R.id.action_print).setVisible(false);
                    break;
                case STATE_OPEN:    // iniziato - visualizzo solo il pulsante di stop
                    menu.findItem(R.id.action_start).setVisible(false);
                    menu.findItem(R.id.action_stop).setVisible(true);
                    menu.findItem(R.id.action_print).setVisible(false);
                    break;
                case STATE_CLOSE:  // finito - visualizzo solo il pulsante di stampa
                    menu.findItem(R.id.action_start).setVisible(false);
                    menu.findItem(R.id.action_stop).setVisible(false);
                    menu.findItem(R.id.action_print).setVisible(true);
                    break;
            }
        }

        // The call item appears only when at least one phone was parsed.
        MenuItem menuItem = menu.findItem(R.id.action_call);
        if (menuItem != null) menuItem.setVisible(mPhones!=null && mPhones.size() > 0);

        menuItem = menu.findItem(R.id.action_navigate);
        if (menuItem != null) menuItem.setTitle("Naviga verso "+mNavigateInfo);

        // The module submenu is cleared and rebuilt on each menu creation, so it always follows
        // the current compilato.moduli array.
        MenuItem MenuStampe = menu.findItem(R.id.action_print_moduli);
        SubMenu menuModuli = MenuStampe != null ? MenuStampe.getSubMenu() : null;

        if (menuModuli != null) {
            menuModuli.clear();
            try {
                // Inserisce un menuitem per ogni modulo (in base al compilato)
                int e;
                JSONArray moduli;
                moduli = mInterventoJSON.getJSONObject("compilato").has("moduli") ?
                        mInterventoJSON.getJSONObject("compilato").getJSONArray("moduli") : new JSONArray();
                // Module e gets id MODULE_MENU_ITEMS+e with its gruppo as title; e.g. two modules
                // give ids 19200 and 19201.
                if (moduli.length() > 0) {
                    for(e=0; e<moduli.length(); e++) {
                        menuItem = menuModuli.add(0, MODULE_MENU_ITEMS +e, e, ""+moduli.getJSONObject(e).getString("gruppo"));
                        menuItem.setIcon(R.drawable.ic_moduli);
                    }
                } else {
                    menuModuli.add(0, 0, 0, "Nessun modulo presente");
                    menuModuli.setGroupEnabled(0, false);
                }

            } catch(JSONException e) {
                menuModuli.add(0, 0, 0, "Nessun modulo presente");
                menuModuli.setGroupEnabled(0, false);
            }
        }

        // One entry per custom print, with id CUSTOM_MENU_ITEMS+e and its title; e.g. the third
        // custom print gets id 20202.
        MenuItem MenuStampeCustoms = menu.findItem(R.id.action_print_customs);
        SubMenu menuCustoms = MenuStampeCustoms != null ? MenuStampeCustoms.getSubMenu() : null;
        if (menuCustoms != null) {
            menuCustoms.clear();
            for(int e=0; e<mCustomPrints.size(); e++) {
                menuItem = menuCustoms.add(0, CUSTOM_MENU_ITEMS +e, e, ""+mCustomPrints.get(e).mTitle);
                menuItem.setIcon(R.drawable.ic_customs);
            }
        }

        // Each print entry follows its device permission: INTE_TAB3 for modules, STP_FL for the
        // work sheet, STP_PRIVACY and STP_RIC for privacy and receipt.
        try {
            boolean flagTabModuli = app.deviceCan("INTE_TAB3");
            menu.findItem(R.id.action_print_moduli).setVisible(flagTabModuli);

            // Permessi intervento
            boolean flagFoglio = app.deviceCan("STP_FL");
            menu.findItem(R.id.action_print_foglio).setVisible(flagFoglio);
            boolean flagPrivacy = app.deviceCan("STP_PRIVACY");
            menu.findItem(R.id.action_print_privacy).setVisible(flagPrivacy);
            boolean flagRicevuta = app.deviceCan("STP_RIC");
            menu.findItem(R.id.action_print_ricevuta).setVisible(flagRicevuta);

            // Non-short-circuit ORs merge the four flags; custom prints count too, and with none
            // of them the whole print menu is removed.
            boolean flagPrintUsed = flagTabModuli | flagFoglio | flagPrivacy | flagRicevuta;
            MenuItem menuItemCustoms = menu.findItem(R.id.action_print_customs);
            flagPrintUsed |= !mCustomPrints.isEmpty();
            menuItemCustoms.setVisible(!mCustomPrints.isEmpty());

            if (!flagPrintUsed) menu.removeItem(R.id.action_print);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Lists mPhones in an app-built dialog; tapping a row dismisses the dialog and dials that
     * number.
     */
    private void showPhoneDialog() {
        final AlertDialog dialog = app.dialog("phoneDialog", R.layout.dialog_phones, "Chiama...", true);
        if (dialog == null) return;
        final ListView listPhones = dialog.findViewById(R.id.phonesList);
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() {
                return mPhones.size();
            }

            // Returns the position itself; rows read mPhones directly by position, so no item
            // object is needed.
            public Object getItem(int position) { return position; }

            public long getItemId(int position) { return position; }

            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;

                // inflate the list row view
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.intervento_list_item, null);
                }

                // collega i controlli
                String nomeph = mPhones.get(position).name;
                // An unnamed number is labelled "Telefono".
                if (nomeph.isEmpty()) nomeph ="Telefono";
                TextView phone = row.findViewById(R.id.data);
                phone.setText(app.formatPhone(mPhones.get(position).number, true));
                TextView name = row.findViewById(R.id.nome);
                name.setText(nomeph);

                // nasconde alcuni elementi
                row.findViewById(R.id.textIndirizzo).setVisibility(View.GONE);
                row.findViewById(R.id.textInfo).setVisibility(View.GONE);
                row.findViewById(R.id.icons).setVisibility(View.GONE);
                RelativeLayout layout = row.findViewById(R.id.item_layout);
                layout.setPadding(40, 40, 40, 40);

                return row;
            }
        };
        listPhones.setAdapter(adapter);

        listPhones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();
                // Spaces are removed before dialing, e.g. "333 123 4567" becomes "3331234567".
                String number = mPhones.get(position).number.replace(" ", "");

                app.makePhoneCall(number);
            }
        });
    }

    /**
     * Shows a title and body passed from the page. The builder's dialog is shown first and its
     * content then replaced with dialog_js; an icon is set only when the resource id is positive.
     */
    private void showJSDialog(final String dtitle, final String dbody, final int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(null);
        Dialog dialog = builder.show();
        dialog.setContentView(R.layout.dialog_js);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText(dtitle);
        TextView body = dialog.findViewById(R.id.dialog_text);
        body.setText(dbody);
        if (icon > 0) {
            ImageView imgIcon = dialog.findViewById(R.id.dialog_icon);
            imgIcon.setImageResource(icon);
        }
        dialog.getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_light);
        dialog.show();
    }
    private void showJSDialog(final String dtitle, final String dbody) { showJSDialog(dtitle, dbody, 0); }

    /**
     * Routes call, navigate, start and stop directly. Every other id goes to the print flow:
     * resolve the print kind and signature need, send STP-CHECK, then either show an error, reuse
     * an earlier document, start the signature and print, or open the receipt dialog.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int nKey = item.getItemId();
        switch (nKey) {
            case R.id.action_call:
                showPhoneDialog();
                break;
            case R.id.action_navigate:
                try {
                    // Hands the stored navigation address to the maps app through its package; if
                    // that app is missing, ActivityNotFoundException shows an install hint.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + mNavigateAddress));
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                } catch (ActivityNotFoundException ant) {
                    app.alert("MAP_ERROR",
                            "ATTENZIONE...",
                            app.renderText("Questa funzionalità necessita l'installazione di {B}Google Maps{/} nel dispositivo.\n\nInstalla l'app dal {B}Play Store{/}."), true, 0, "", "", null);
                }
                break;
            // Start and stop only open the confirmation dialog; the state changes later in
            // moveOpenIntervento.
            case R.id.action_start:
                confermaCambioStato(STATE_OPEN);
                return false;
            case R.id.action_stop:
                confermaCambioStato(STATE_CLOSE);
                return false;
            // The module count n bounds the module id range below; a missing compilato leaves n at
            // 0.
            default:
                // Verifica numero di moduli presenti nell'intervento (compilato) per la verifica dell'identificatore
                JSONArray moduli;
                int n=0;
                try {
                    moduli = mInterventoJSON.getJSONObject("compilato").has("moduli") ?
                            mInterventoJSON.getJSONObject("compilato").getJSONArray("moduli") : new JSONArray();
                    n = moduli.length();
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                // Reset variabili per i parametri di stampa
                boolean needFirma = false;
                int nPrintID = -1;
                String groupName = "";

                // Receipt prints need no signature, while the work sheet and privacy prints do.
                // For these three, nPrintID keeps the menu id itself.
                switch(nKey) {
                    case R.id.action_print_ricevuta:
                        nPrintID = nKey; break;
                    case R.id.action_print_foglio:
                        needFirma = true;
                        nPrintID = nKey; break;
                    case R.id.action_print_privacy:
                        needFirma = true;
                        nPrintID = nKey; break;
                    default: {
                            // Gestione stampe dei moduli
                            if (nKey >= MODULE_MENU_ITEMS && nKey <= MODULE_MENU_ITEMS + n) {
                                nPrintID = nKey - MODULE_MENU_ITEMS;
                                needFirma = true;
                                try {
                                    moduli = mInterventoJSON.getJSONObject("compilato").has("moduli") ?
                                            mInterventoJSON.getJSONObject("compilato").getJSONArray("moduli") : new JSONArray();
                                    if (nPrintID < moduli.length()) {
                                        JSONObject modulo = moduli.getJSONObject(nPrintID);
                                        groupName = modulo.getString("gruppo");
                                        needFirma = !modulo.getString("sign").equals("0");
                                    }
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }
                            } else
                            // Gestione stampe personalizzate
                            if (nKey >= CUSTOM_MENU_ITEMS && nKey <= CUSTOM_MENU_ITEMS + mCustomPrints.size()) {
                                nPrintID = nKey - CUSTOM_MENU_ITEMS;
                                needFirma = mCustomPrints.get(nPrintID).mSign.equals("1");
                                groupName = mCustomPrints.get(nPrintID).mTag;
                            }
                        }
                }
                // Ids that matched no print kind leave nPrintID at -1 and nothing is sent.
                if (nPrintID < 0) return false;

                // Mostra un messaggio di attesa (con possibilità di annullare la ricerca documento)
                final bNProgressDialog dialog_wait = new bNProgressDialog(myActivity,
                        "check_stp",
                        "Ricerca documento",
                        "Attendere...", -1, 0, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        app.abortCommand("PRINT_YET");
                    }
                });

                // Verifica se sono già stati prodotti documenti di stampa per la tipologia selezionata (PRINT-CHECK)
                final String[] stpparam = getPrintParameters(nKey);
                final boolean _flagNeedFirma = needFirma;
                final String _tipoStampa = stpparam[3];
                // STP-CHECK asks whether a document of this type and group already exists. The
                // reply is "KO" or "ERR" with an optional message, or a JSON object.
                app.sendCommand("@PRINT_YET", "{operazione:\"STP-CHECK\", id:" + mInterventoID + ", gruppo:\"" + groupName + "\", tipo:\"" + _tipoStampa + "\"}",
                        true, new RelayerCallbacks() {
                    public void onResult(byte[] buffer) throws IOException {
                        String answer = Utils.array2string(buffer, buffer.length);
                        String msg = "";
                        int imgID = 0;
                        // The server text after the prefix becomes the message, e.g. "KOnot
                        // assigned" shows "not assigned"; a bare "KO" or "ERR" uses the default
                        // text.
                        if (answer.startsWith("KO")) {
                            msg = answer.length()>2 ? answer.substring(2).trim() : "Non abilitato alla stampa o intervento non più in carico.";
                            msg = "{SIZE:18dp}Impossibile stampare.{SEP}{/}{SIZE:12dp}"+msg+"{/}";
                            imgID = R.drawable.ic_action_cancel;
                        } else if (answer.startsWith("ERR")) {
                            msg = answer.length()>3 ? answer.substring(3).trim() : "Si è verificato un errore lato server.";
                            msg = "{SIZE:18dp}Impossibile stampare.{SEP}{/}{SIZE:12dp}"+msg+"{/}";
                            imgID = R.drawable.ic_action_cancel;
                        }
                        // On error the wait dialog stays open and turns into the message box, with
                        // an Ok button that releases it.
                        if (!msg.isEmpty()) {
                            // Mostra un messaggio di errore (operazione non consentita!)
                            dialog_wait.setIcon(imgID);
                            dialog_wait.setButton(AlertDialog.BUTTON_NEGATIVE, " Ok ", new View.OnClickListener() {
                                @Override public void onClick(View view) {
                                    dialog_wait.release();
                                }
                            });
                            dialog_wait.setMessage(app.renderText(msg, app.convertDpToPixel(18)));
                            return;
                        }
                        // Any non-error reply closes the wait dialog before the next step.
                        dialog_wait.release();

                        // Controlla il documento di stampa
                        if (answer.startsWith("{")) {
                            if (nKey != R.id.action_print_ricevuta) {
                                try {
                                    // Legge il nome del file (vuoto o meno che sia)
                                    JSONObject docinfo = new JSONObject(answer);
                                    final String szFilename = docinfo.getString("filename");

                                    String path = "";
                                    try {
                                        path = docinfo.getString("path");
                                    } catch (JSONException ignored) { }
                                    final String szPath = path;

                                    // An empty filename means nothing was printed yet, so the flow
                                    // goes straight to the signature check. Otherwise the user
                                    // chooses between downloading the old document and reprinting.
                                    if (szFilename.isEmpty()) checkFirma(_flagNeedFirma, nKey);
                                    else {
                                        // Stampa già prodotta ma da ristampare?
                                        app.alert("askcurdocument",
                                                "ATTENZIONE...",
                                                app.renderText("Vuoi {B}recuperare{/} il documento stampato in precedenza o vuoi {B}ristampare{/} il documento?" +
                                                        "{SEP}{SIZE:12dp}Se scegli di ristamparlo, il documento precedente sarà eliminato e sarà necessario firmarlo nuovamente.{/}",
                                                        app.convertDpToPixel(18)), true, 0, "Ristampa", "Recupera", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        // BUTTON_NEGATIVE downloads the existing document
                                                        // from its path; any other button reprints through
                                                        // checkFirma.
                                                        if (i == DialogInterface.BUTTON_NEGATIVE) {
                                                            // Chiede ed effettua il download del file
                                                            getPrintDocument(_tipoStampa, szFilename, szPath);
                                                        } else checkFirma(_flagNeedFirma, nKey);
                                                    }
                                                });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else doRicevutaDialogs(answer, nKey);
                        } else {
                            // Replies that are neither an error prefix nor JSON only produce a log
                            // entry and a toast.
                            app.log(Log.ASSERT, "Relayer", ">>> PRINT: wrong response! (not a JSON)");
                            app.showToast("Risultato inaspettato o in formato errato!\nSi prega di riprovare.", 8000);
                        }
                    }
                    // Transport errors show the message and release the wait dialog.
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        app.log(Log.ASSERT, "Relayer", ">>> PRINT: errore " + errorCode + " (" + errorMessage + ")");
                        app.showToast(errorMessage, 8000);
                        dialog_wait.release();
                    }
                });
                // The print path returns false; the handled call and navigate cases fall through
                // to true.
                return false;
        }

        return true;
    }

    /**
     * Fills each dialog by tag. edit_user loads jsonUser into the form, ricevuta edits receipt
     * data and starts doPrint, upload_foto_info names and uploads a photo, list_files browses the
     * customer folder, and map_pin shows the map and pins the customer position.
     */
    @Override
    public void onDialogShow(DialogInputFragment dif, final Dialog dialog, String tag, final View v) {
        switch(tag) {
            case "edit_user":
                final RelativeLayout blk1 = v.findViewById(R.id.blk1);
                final RelativeLayout blk2 = v.findViewById(R.id.blk2);
                final RelativeLayout blk3 = v.findViewById(R.id.blk3);
                final RelativeLayout blk4 = v.findViewById(R.id.blk4);

                TextView view = v.findViewById(R.id.tfSubTitle);
                view.setText("modifica");
                // The form stays open when the activity pauses, so typed data is kept.
                dif.setDismissOnPause(false);
                v.findViewById(R.id.layoutNote).setVisibility(View.GONE);

                // Resizing the window keeps focused fields above the soft keyboard in the long
                // form.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                Button btnSave = v.findViewById(R.id.btnSave);
                btnSave.setOnClickListener(new View.OnClickListener() {
                   public void onClick(View view) {
                       saveUser(dialog, v);
                   }
                });

                // tipo1 positions switch the field blocks: 2 shows blk1 and blk3 and hides the
                // tipo2 group; 0 shows blk2 and blk4; 1 shows blk3 and blk4; any other value shows
                // only blk3.
                Spinner cbTipo1 = v.findViewById(R.id.cbtipo1);
                app.setupSpinner(cbTipo1, getResources().getStringArray(R.array.anag_tipo1));
                    cbTipo1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Nascondi/mostra queste due righe
                        if (i == 2) {
                            v.findViewById(R.id.groupcb2).setVisibility(View.GONE);
                            blk1.setVisibility(View.VISIBLE);
                            blk2.setVisibility(View.GONE);
                            blk3.setVisibility(View.VISIBLE);
                            blk4.setVisibility(View.GONE);
                        } else {
                            v.findViewById(R.id.groupcb2).setVisibility(View.VISIBLE);
                            blk1.setVisibility(View.GONE);
                            if (i == 0) {
                                blk2.setVisibility(View.VISIBLE);
                                blk3.setVisibility(View.GONE);
                                blk4.setVisibility(View.VISIBLE);
                            } else {
                                blk2.setVisibility(View.GONE);
                                blk3.setVisibility(View.VISIBLE);
                                if (i == 1) blk4.setVisibility(View.VISIBLE); else blk4.setVisibility(View.GONE);
                            }
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) { blk1.setVisibility(View.GONE); }
                });
                // Selecting the stored tipo1 fires the listener above, so the block layout matches
                // the record.
                try {
                    cbTipo1.setSelection(jsonUser.getInt("tipo1"));
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                Spinner cbTipo2 = v.findViewById(R.id.cbtipo2);
                app.setupSpinner(cbTipo2, getResources().getStringArray(R.array.anag_tipo2));
                try {
                    cbTipo2.setSelection(jsonUser.getInt("tipo2"));
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                // Picking a comune fills province and postal code from the first matching row of
                // the local comuni table.
                final DBHelper db = DBHelper.getInstance(myActivity);
                AutoCompleteTextView myAutoComplete = v.findViewById(R.id.tfComune);
                app.setupAutocompleteTextView(myAutoComplete, "comuni", "comune");
                myAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
                        String selection = ((Cursor) parent.getItemAtPosition(pos)).getString(0);
                        Cursor cursorComune = db.rawQuery("SELECT * FROM comuni WHERE comune=?", new String[]{selection});
                        if (cursorComune == null) return;
                        cursorComune.moveToFirst();
                        String Prov = cursorComune.getString(cursorComune.getColumnIndex("prov"));
                        String Cap = cursorComune.getString(cursorComune.getColumnIndex("cap"));
                        cursorComune.close();
                        TextView tfProv = v.findViewById(R.id.tfProv);
                        tfProv.setText(Prov);
                        TextView tfCap = v.findViewById(R.id.tfCap);
                        tfCap.setText(Cap);
                    }
                });
                // When the stored comune exists locally, only the province is filled here; the
                // postal code comes from the record's own cap field below.
                try { myAutoComplete.setText(jsonUser.getString("comune"));
                    Cursor cursor = db.rawQuery("SELECT * FROM comuni WHERE comune=?", new String[]{jsonUser.getString("comune")});
                    if (cursor.getCount()>0) {
                        cursor.moveToFirst();
                        String prov = cursor.getString(cursor.getColumnIndex("prov"));
                        TextView tfProv = v.findViewById(R.id.tfProv);
                        tfProv.setText(prov);
                    }
                    cursor.close();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // amministratoreId is stored as a string, parsed to a long and mapped to a spinner
                // position; a negative position leaves the default selection.
                Spinner cbAmm = v.findViewById(R.id.cbAmministratore);
                app.setupSpinner(cbAmm, "amministratori", "nome", "id");
                try {
                    long id = Long.parseLong(jsonUser.getString("amministratoreId"));
                    int position = app.getSpinnerItemPosition(cbAmm, id);
                    if (position >= 0) cbAmm.setSelection(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Plain fields are copied from jsonUser by key; the field ids here must match
                // those read back in saveUser.
                app.setTextFromJson(v.findViewById(R.id.tfCap), jsonUser, "cap");
                app.setTextFromJson(v.findViewById(R.id.txtPalazzo), jsonUser, "palazzo");
                app.setTextFromJson(v.findViewById(R.id.tfTitolo), jsonUser, "titolo");
                app.setTextFromJson(v.findViewById(R.id.tfNome), jsonUser, "nome");
                app.setTextFromJson(v.findViewById(R.id.tfCognome), jsonUser, "cognome");
                app.setTextFromJson(v.findViewById(R.id.tfRagSoc), jsonUser, "ragsoc");
                app.setCheckedFromJson(v.findViewById(R.id.chkParcheggio), jsonUser, "parcheggio");
                app.setTextFromJson(v.findViewById(R.id.tfIndi), jsonUser, "indirizzo");
                app.setTextFromJson(v.findViewById(R.id.tfCivico), jsonUser, "civico");
                app.setTextFromJson(v.findViewById(R.id.tfInterno), jsonUser, "interno");
                app.setTextFromJson(v.findViewById(R.id.tfScala), jsonUser, "scala");
                app.setTextFromJson(v.findViewById(R.id.tfPiano), jsonUser, "piano");
                app.setTextFromJson(v.findViewById(R.id.tfCitofono), jsonUser, "citofono");
                app.setTextFromJson(v.findViewById(R.id.tfTel1), jsonUser, "tel1");
                app.setTextFromJson(v.findViewById(R.id.tfTel2), jsonUser, "tel2");
                app.setTextFromJson(v.findViewById(R.id.tfCell1), jsonUser, "cell1");
                app.setTextFromJson(v.findViewById(R.id.tfCell2), jsonUser, "cell2");
                app.setTextFromJson(v.findViewById(R.id.tfPiva), jsonUser, "piva");
                app.setTextFromJson(v.findViewById(R.id.tfCF), jsonUser, "cf");
                app.setTextFromJson(v.findViewById(R.id.tfEmail), jsonUser, "email");
                app.setTextFromJson(v.findViewById(R.id.tfPec), jsonUser, "pec");

                app.setTextFromJson(v.findViewById(R.id.tfCatasto_sezione), jsonUser, "cat_sez");
                app.setTextFromJson(v.findViewById(R.id.tfCatasto_foglio), jsonUser, "cat_foglio");
                app.setTextFromJson(v.findViewById(R.id.tfCatasto_particella), jsonUser, "cat_part");
                app.setTextFromJson(v.findViewById(R.id.tfCatasto_sub), jsonUser, "cat_sub");
                app.setCheckedFromJson(v.findViewById(R.id.chkUnitaSingola), jsonUser, "cat_singola");
                app.setCheckedFromJson(v.findViewById(R.id.chkCatasto_e1), jsonUser, "cat_e1");
                app.setCheckedFromJson(v.findViewById(R.id.chkCatasto_e2), jsonUser, "cat_e2");
                app.setCheckedFromJson(v.findViewById(R.id.chkCatasto_e3), jsonUser, "cat_e3");
                app.setCheckedFromJson(v.findViewById(R.id.chkCatasto_e4), jsonUser, "cat_e4");
                app.setCheckedFromJson(v.findViewById(R.id.chkCatasto_e5), jsonUser, "cat_e5");
                app.setCheckedFromJson(v.findViewById(R.id.chkCatasto_e6), jsonUser, "cat_e6");
                app.setCheckedFromJson(v.findViewById(R.id.chkCatasto_e7), jsonUser, "cat_e7");
                app.setCheckedFromJson(v.findViewById(R.id.chkCatasto_e8), jsonUser, "cat_e8");

                app.setTextFromJson(v.findViewById(R.id.tfAPE), jsonUser, "ape");
                app.setTextFromJson(v.findViewById(R.id.tfPDR), jsonUser, "pdr");
                app.setTextFromJson(v.findViewById(R.id.tfPOD), jsonUser, "pod");
                app.setTextFromJson(v.findViewById(R.id.tfAPE_anno), jsonUser, "ape_anno");
                app.setTextFromJson(v.findViewById(R.id.tfAPE_chiave), jsonUser, "ape_chiave");
                break;
            // The dialog gets the STP-CHECK JSON in its parameters. It shows the proposed number,
            // bollettario, flags and total, and Ok rewrites numero, pagato and fattura before
            // calling doPrint with the stored printID.
            case "ricevuta":
                try {
                    final JSONObject js = new JSONObject(dif.mParameters.getString("json"));
                    final bNCheckbox chkFatt = v.findViewById(R.id.chkFattura);
                    final bNCheckbox chkPaga = v.findViewById(R.id.chkPagato);
                    final EditText tfNewnum = v.findViewById(R.id.tfProgressivo);
                    // The number can be edited only when the server marks the receipt as new.
                    tfNewnum.setEnabled(js.getBoolean("new"));
                    tfNewnum.setText(String.valueOf(js.getInt("numero")));
                    final TextView tfBoll = v.findViewById(R.id.tfBollettario);
                    tfBoll.setText(js.getString("bollettario"));
                    chkFatt.setChecked(js.getBoolean("fattura"));
                    chkPaga.setChecked(js.getBoolean("pagato"));

                    TextView tfTotale = v.findViewById(R.id.tfTotale);
                    tfTotale.setText(js.getString("totale"));

                    Button btnAnnulla = v.findViewById(R.id.btnAnnulla);
                    btnAnnulla.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) { dialog.dismiss(); }
                    });

                    Button btnOk = v.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        // An empty field maps to Integer.MIN_VALUE, so it always fails the minimum
                        // check below.
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            try {
                                int num = js.getInt("numero");
                                int newnum = tfNewnum.length() == 0 ? Integer.MIN_VALUE : Integer.parseInt(tfNewnum.getText().toString());
                                // The new progressive may not fall below the proposed one. A lower
                                // or empty value is put back and the print does not start.
                                if (newnum < num) {
                                    tfNewnum.setText(String.valueOf(num));
                                    app.alert("ricevuta_err", "Attenzione...",
                                        app.renderText("Il progressivo non può essere inferiore a {B}"+num+"{/}", app.convertDpToPixel(18)), true, R.drawable.ic_action_cancel);
                                    return;
                                }
                                js.put("numero", newnum);
                                js.put("pagato", chkPaga.isChecked());
                                js.put("fattura", chkFatt.isChecked());
                            } catch (JSONException e) { e.printStackTrace(); }
                            // The edited JSON goes to doPrint as a Bundle, where the
                            // PRINT_RICEVUTA branch reads it back.
                            bundle.putString("json", js.toString());
                            doPrint(dif.mParameters.getInt("printID"), bundle);
                            dialog.dismiss();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Shows a 128x128 thumbnail of the compressed photo and asks for a name before the
            // upload starts.
            case "upload_foto_info": {
                final EditText fieldTitle = v.findViewById(R.id.fieldTitle);
                final String filename = dif.mParameters.getString("filename");

                Bitmap bmap = BitmapFactory.decodeFile(filename);
                Bitmap thumb = ThumbnailUtils.extractThumbnail(bmap, 128, 128);
                ImageView iv = v.findViewById(R.id.ivThumb);
                iv.setImageBitmap(thumb);

                Button btnUpload = v.findViewById(R.id.btnUpload);
                btnUpload.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Verifica campo titolo
                        Pattern p = Pattern.compile("^[A-Za-z0-9-_()\\s]+");
                        Matcher m = p.matcher(fieldTitle.getText());
                        if (!m.matches()) {
                            fieldTitle.setError("Nome file non valido!");
                            return;
                        }
                        dialog.dismiss();

                        // Avvia upload del file
                        int retcode = app.uploadApeFile(filename, true, new RelayerCallbacks() {
                            @Override
                            public void onResult(String UUID) throws IOException {
                                // An id starting with '-' counts as a failed upload and only
                                // clears the notification with -1.
                                if (UUID.charAt(0) == '-') {
                                    app.cancelUploadNotification(-1);
                                } else {
                                    // L'upload è stato completato, comunica al server l'esito del comando
                                    app.sendCommand("#PHOTO-READY-"+java.util.UUID.randomUUID().toString(),
                                            "{operazione:\"PHOTO-READY\", filename:\"" + UUID + "\", savename:\"" + fieldTitle.getText() + "\", idinte:"+mInterventoID+"}",
                                        true, new RelayerCallbacks() {
                                    @Override
                                    public void onResult(byte[] buffer) throws IOException {
                                        app.cancelUploadNotification(1);
                                        Utils.array2string(buffer, buffer.length);
                                        super.onResult(buffer); // chiama callback originale
                                    }
                                    @Override
                                    public void onError(int errorCode, String errorData) {
                                        app.cancelUploadNotification(-1);
                                        super.onError(errorCode, errorData); // chiama callback originale
                                    }
                                    });
                                }
                            }
                            @Override public void onError(int errorCode, String errorData) {
                                app.cancelUploadNotification(-1);
                            }
                        });
                        // -100 means another upload is running, -1 an upload service failure;
                        // other codes show nothing here.
                        if (retcode == -100)
                            app.alert("upload_yet", "Upload in corso!",
                                    app.renderText("Stai già inviando una immagine ed è possibile inviare una sola immagine per volta."), false, 0, "Ho capito", "", null);
                        else if (retcode == -1)
                            app.alert("upload_fail", "Impossibile inviare il file!",
                                    app.renderText("Si è verificato un errore imprevisto con il servizio di APeMobile."+"{SEP:60:100}"+
                                            "{SIZE:12dp}Si consiglia di riavviare completamente l'app dalle impostazioni e riprovare."), false, 0, "Ho capito", "", null);
                    }
                });
                break;
            }
            // Bottom-anchored dialog without background dimming, listing mLastFolderItems; the
            // footer shows the current path.
            case "list_files": {
                // Cambia la posizione finale della dialog
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                // Clears the dim flag so the page stays fully visible behind the list.
                wmlp.gravity = Gravity.BOTTOM;
                wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                dialog.getWindow().setAttributes(wmlp);

                // Nasconde elementi inutilizzati
                v.findViewById(R.id.tfText).setVisibility(View.GONE);

                final TextView tFfooter = v.findViewById(R.id.tFfooter);
                tFfooter.setText(mLastDownloadFoldersPath);
                final View vProgress = v.findViewById(R.id.progress);

                final ListView lv = v.findViewById(R.id.itemsList);
                genericAdapter ga = new genericAdapter(new jsonAdapterCallback() {
                    @Override
                    public String OnGetTitle(int position) {
                        String title = "";
                        try {
                            title = (String) mLastFolderItems.getJSONArray("items").get(position);
                            // The leading '*' that marks folders is stripped from the title only;
                            // the click handler still sees it.
                            if (title.charAt(0) == '*') title = title.substring(1);
                        } catch (JSONException ignored) { }
                        return title;
                    }
                    @Override
                    public Bitmap OnGetIcon(int position) {
                        Bitmap icon = null;
                        try {
                            String action = (String) mLastFolderItems.getJSONArray("items").get(position);
                            // Folders get the folder icon, files the module icon, and ".." no
                            // icon.
                            if (action.charAt(0) == '*')
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder);
                            else if (!action.equals("..")) icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_moduli);
                        } catch (JSONException ignored) { }
                        return icon;
                    }
                    @Override
                    public Object OnGetItem(int position) {
                        Object ret = null;
                        try {
                            ret = mLastFolderItems.getJSONArray("items").get(position);
                        } catch (JSONException ignored) { }
                        return ret;
                    }
                    @Override
                    public int OnGetCount() {
                        int ret = 0;
                        try {
                            ret = mLastFolderItems.getJSONArray("items").length();
                        } catch (JSONException ignored) { }
                        return ret;
                    }
                });
                lv.setAdapter(ga);
                lv.setOnItemClickListener((adapterView, itemView, position, l) -> {
                    // Controlla l'elemento selezionato
                    String action = (String) lv.getItemAtPosition(position);
                    // Opening a subfolder disables the list and shows the spinner until
                    // initDownloadFolders calls back, which prevents double taps while loading.
                    if (action.charAt(0) == '*') {
                        // Attiva una sottocartella e lancia il comando per ottenere la cartella
                        lv.setEnabled(false);
                        vProgress.setVisibility(View.VISIBLE);
                        initDownloadFolders(mLastDownloadFoldersPath + action.substring(1) + "\\", false, new RelayerCallbacks() {
                            public void onResult() throws IOException {
                                lv.setEnabled(true);
                                vProgress.setVisibility(View.GONE);
                            }
                            @Override
                            public void onError(int errorCode, String errorData) {
                                lv.setEnabled(true);
                                vProgress.setVisibility(View.GONE);
                            }
                        });
                    } else if (action.equals("..")) {
                        // Recupera la cartella padre e aggiorna la lista dei file
                        String[] folders = mLastDownloadFoldersPath.split("\\\\");
                        String parent = String.join("\\", Arrays.copyOf(folders, folders.length - 1));
                        initDownloadFolders(parent + "\\", false, null);
                    } else {
                        // Fa il download del file su disco
                        app.downloadApeFile(mLastDownloadFoldersPath + action, String.valueOf(mInterventoID), null);
                        dialog.dismiss();
                    }
                });
                break;
            }
            // The MapView inside a dialog needs onCreate and onResume called by hand; getMapAsync
            // then calls onMapReady with the map.
            case "map_pin":
                mMapDialog = dialog;
                MapView mapView = v.findViewById(R.id.gmap);
                mapView.onCreate(dialog.onSaveInstanceState());
                mapView.onResume();// needed to get the map to display immediately
                mapView.getMapAsync(this);

                ImageButton imbtn = v.findViewById(R.id.btnRefresh);
                imbtn.setOnClickListener(new View.OnClickListener() {
                    // Refresh calls onMapReady with null, which reuses mMap and redraws at the
                    // latest known position.
                    @Override public void onClick(View v) { onMapReady(null); }
                });

                imbtn = v.findViewById(R.id.btnClose);
                imbtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { mMapDialog.dismiss(); }
                });

                imbtn = v.findViewById(R.id.btnMapHelp);
                imbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.alert("map_help", "Come funziona?",
                                app.renderText("Il pin {ic_text_pin_blue}, se presente, indica la posizione mappata in precedenza mentre il pin {ic_text_pin_green} indica la tua posizione attuale."+
                                        "\n\nPer impostare una nuova posizione, tieni premuto sul pin {ic_text_pin_green} e trascinalo nella nuova posizione da mappare.\n"+
                                        "Poi clicca il pulsante FISSA POSIZIONE CLIENTE."+
                                        "\n\nIl pulsante {ic_cached} riporta il pin nella tua posizione attuale.", app.convertDpToPixel(18)), true, R.drawable.ic_action_help);
                    }
                });

                Button btn = v.findViewById(R.id.btnMapPin);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mMapMarker == null) return;
                        mLastLocationType = LASTLOCATION_GPS;
                        // The pin button takes the marker position as the new customer point,
                        // sends it with CLIGPS, closes the dialog, saves it as mob_lat/mob_lng in
                        // the stored record and switches the page to the GPS map type. Without a
                        // marker it does nothing.
                        mLastLocation = mMapMarker.getPosition();

                        // Invia la nuova posizione al server
                        app.sendCommand("!CLIENTGPS_" + mInterventoID, "{operazione:\"CLIGPS\", id:" + mInterventoID +
                                        ", lat:\"" + mLastLocation.latitude + "\", lng:\"" + mLastLocation.longitude + "\"}",
                                true, null);

                        mMapDialog.dismiss();

                        // Salva la nuova posizione del GPS direttamente nel local database
                        InterventiManager iManager = new InterventiManager();
                        // If the record is no longer stored, the local save and the page update
                        // are skipped, although the command was already sent.
                        if (!iManager.find(mInterventoID)) return;
                        try {
                            iManager.mIntervento.put("mob_lat", String.valueOf(mLastLocation.latitude));
                            iManager.mIntervento.put("mob_lng", String.valueOf(mLastLocation.longitude));
                            iManager.update();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Aggiorna la pagina web con il nuovo tipo di mappa
                        callWebviewJS("setMapType(" +mLastLocationType+ ")");
                    }
                });
        }
    }

    /**
     * Called through app.refreshDialogFragment after mLastFolderItems or the path change, so the
     * open list and footer show the new folder.
     */
    @Override
    public void onDialogRefresh(DialogInputFragment dif, Dialog dialog, String tag) {
        switch(tag) {
            case "list_files":
                ListView lv = dialog.findViewById(R.id.itemsList);
                genericAdapter ga = (genericAdapter) lv.getAdapter();
                ga.notifyDataSetChanged();
                TextView tfFooter = dialog.findViewById(R.id.tFfooter);
                tfFooter.setText(mLastDownloadFoldersPath);
                break;
        }
    }

    /**
     * Cleanup per tag when a dialog closes.
     */
    @Override
    public void onDialogClose(DialogInputFragment dif, Dialog dialog, String tag, View v) {
        switch(tag) {
            case "ricevuta": {
                break;
            }
            case "upload_foto_info": {
                // Utente ha annullato l'operazione, elimina il file
                if (v == null) {
                    final String filename = dif.mParameters.getString("filename");
                    if (filename != null && !filename.trim().isEmpty()) {
                        File file = new File(filename.trim());
                        if (file.exists()) file.delete();
                    }
                }
                break;
            }
            // Drops the map and marker so a later refresh or retry cannot draw on a closed
            // dialog's map, and stops any pending timer callbacks.
            case "map_pin": {
                mMap = null;
                mMapMarker = null;
                if (mCheckLocationTimer != null) {
                    mCheckLocationTimer.removeCallbacksAndMessages(null);
                    mCheckLocationTimer = null;
                }
                break;
            }
            case "edit_user":
                break;
        }
    }

    /**
     * Entered from getMapAsync with a map, and with null from refresh, retries and the location
     * listener. With GPS off it closes the dialog. Without a known position it shows a wait panel
     * until a GPS fix arrives. Otherwise it draws the markers and fits the camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A null argument keeps the map already stored; if none exists, the dialog closes.
        if (googleMap != null) mMap = googleMap;
        if (mMap == null) { app.dismissDialog(mMapDialog); return; }

        if (app.getServiceState(APeService.GPS_OFF) == APeService.GPS_OFF) {
            app.dismissDialog(mMapDialog);
            app.alert("needgps", "ATTENZIONE...", "Abilitare il GPS per poter utilizzare questa funzionalità.",true, 0, "Ok", "", null);
            return;
        }

        View map = mMapDialog.findViewById(R.id.gmap);
        // The application's last stored location decides between waiting and drawing.
        Location location = app.getLastLocation();
        if (location == null) {
            map.setVisibility(View.GONE);
            mMapDialog.findViewById(R.id.layoutWait).setVisibility(View.VISIBLE);
            ((ImageButton)mMapDialog.findViewById(R.id.btnRefresh)).setEnabled(false);
            ((Button)mMapDialog.findViewById(R.id.btnMapPin)).setEnabled(false);
            final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // Without fine-location permission no updates are requested, and the wait panel stays
            // until the dialog is closed.
            if (ActivityCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Zero time and distance give the first GPS fix as soon as possible; the listener
                // stores it, unregisters itself and redraws through onMapReady.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
                    @Override public void onLocationChanged(@NonNull Location location) {
                        app.setLastLocation(location);
                        locationManager.removeUpdates(this);
                        onMapReady(null);
                    }
                });
            }
        } else {
            map.setVisibility(View.VISIBLE);
            mMapDialog.findViewById(R.id.layoutWait).setVisibility(View.GONE);
            ((ImageButton)mMapDialog.findViewById(R.id.btnRefresh)).setEnabled(true);
            ((Button)mMapDialog.findViewById(R.id.btnMapPin)).setEnabled(true);
            mMap.clear();

            // Posizione Attuale
            LatLng posizioneAttuale = new LatLng(location.getLatitude(), location.getLongitude());
            // The device position is shown as a green draggable marker, kept in mMapMarker for the
            // pin button.
            mMapMarker = mMap.addMarker(new MarkerOptions()
                    .position(posizioneAttuale).title("Posizione attuale").draggable(true)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

            // Se non nulla (e se diversa dall'attuale) imposta posizione cliente
            if (mLastLocation != null && !mLastLocation.equals(posizioneAttuale)) {
                // A saved position that differs from the device one gets a fixed blue marker, and
                // the camera fits both points with 100 px padding.
                mMap.addMarker(new MarkerOptions()
                        .position(mLastLocation).title("Posizione salvata").draggable(false)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(mLastLocation);
                builder.include(posizioneAttuale);

                // The bounds update uses the map view's current width and height.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), map.getWidth(), map.getHeight(),100);
                try {
                    mMap.moveCamera(cu);
                } catch (Exception e) {
                    // Mappa non ancora pronta: riprova più tardi (massimo 10 tentativi)
                    final Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mapLoadingAttempt += 1;
                            // A camera move that fails is retried every 200 ms. After 10 failed
                            // tries (about 2 s) the map dialog closes with a too-slow message. A
                            // successful move or the closing resets the counter.
                            if (mapLoadingAttempt > 10) {
                                mapLoadingAttempt = 0;
                                app.dismissDialog(mMapDialog);
                                app.alert("needgps", "ATTENZIONE...", "Il dispositivo non è riuscito ad inizializzare in tempo la mappa (troppo lento).\n\nRiprovare!",
                                        true, 0, "Ok", "", null);
                            } else onMapReady(null);
                        }
                    }, 200);
                    return;
                }
                // Once the move works, the retry counter restarts, and zoom is capped at 16 so two
                // very close points are not shown extremely close up.
                mapLoadingAttempt = 0;

                // Limita l'ampiezza dello zoom BBOX al livello 16
                if (mMap.getCameraPosition().zoom > 16) mMap.moveCamera( CameraUpdateFactory.zoomTo( 16f ) );
            } else {
                // With no saved position, or one equal to the device position, the camera centres
                // on the device at zoom 16 and the single marker gets the combined title.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posizioneAttuale, 16.0f));
                mMapMarker.setTitle("Posizione attuale e salvata");
            }

            // Impostazioni
            mMap.setBuildingsEnabled(true);
            mMap.setIndoorEnabled(true);
            // Drag events come to this fragment; the dragged marker is the same object as
            // mMapMarker, so its final position is read when pinning.
            mMap.setOnMarkerDragListener(this);
            UiSettings settings = mMap.getUiSettings();
            settings.setMapToolbarEnabled(false);
            settings.setCompassEnabled(false);
        }
    }
    @Override public void onMarkerDragStart(Marker marker) { }
    @Override public void onMarkerDrag(Marker marker) { }
    /**
     * Nothing is stored here; the pin button reads the marker position directly.
     */
    @Override public void onMarkerDragEnd(Marker marker) { marker.getPosition(); }

    /*
    Classe per la creazione dell'interfaccia javascript (JavaScriptInterface)
     */
    public class JavaScriptInterface {
        /**
         * Bridge object exposed to the page as ACall. dialog shows a native message, and action
         * runs the intervention action named by the page. Each call first checks that the record
         * still exists.
         */
        Context mContext;
        JavaScriptInterface(Context c) { mContext = c; }
        /**
         * Posted through myHandler because dialogs must be built on the UI thread, while bridge
         * calls arrive on a WebView thread.
         */
        @JavascriptInterface
        public void dialog(final String title, final String msg) {
            myHandler.post(new Runnable() {
                @Override
                public void run() { showJSDialog(title, msg); }
            });
        }
        /**
         * Actions: compila opens the compile screen while the intervention is not finished,
         * libretto opens the libretto page, editclie loads and edits the customer, pinmap opens
         * the map, cartella1 to 3 handle folder listing, camera upload and file upload. Any other
         * name shows a not-yet-available dialog.
         */
        @JavascriptInterface
        public void action(final String action) {
            InterventiManager iManager = new InterventiManager();
            if (!iManager.find(mInterventoID)) return;

            DialogInputFragment dif;

            switch (action) {
                case "compila":
                    // Compila intervento
                    try {
                        String fineCerta = iManager.mIntervento.getString("orafine_certa");
                        // The finish time is read from the stored record, not from
                        // mInterventoJSON, so a close made in this session also blocks compiling.
                        if (fineCerta.isEmpty()) myActivity.compilaIntervento(mInterventoJSON.toString(), mInterventoID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The libretto guid is appended to a fixed page address and opened in a browser.
                case "libretto":
                    // Vai alla pagina web del libretto di impianto
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.libretto.example/libretto-impianto/?guid=" + mLibrettoGuid));
                    startActivity(browserIntent);
                    break;
                case "editclie":
                    // Editing anagrafica cliente
                    myHandler.post(new Runnable() { @Override public void run() {
                        // The wait dialog offers cancel, which aborts LOAD_USER. A KO or CANT
                        // reply, or unparsable JSON, turns it into an error box; otherwise
                        // jsonUser is set and the edit_user dialog opens.
                        final bNProgressDialog dialog_wait = new bNProgressDialog(myActivity, "load_user", "Caricamento dati utente", "Attendere...", -1,  0, new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) { app.abortCommand("LOAD_USER"); }
                        });

                        // Avvia il comando di caricamento dati utente (asincrono)
                        app.sendCommand("*LOAD_USER", "{operazione:\"GET-USERDATA\", id:"+mInterventoID+"}", true, new RelayerCallbacks() {
                            public void onResult(byte[] buffer) throws IOException {
                                String answer = Utils.array2string(buffer, buffer.length);
                                String msg = "";
                                int imgID = 0;
                                switch(answer) {
                                    case "KO":
                                        msg = "{SIZE:18dp}Impossibile caricare i dati!"+"{SEP}{SIZE:12dp}Operazione non consentita.{/}";
                                        imgID = R.drawable.ic_action_cancel;
                                        break;
                                    case "CANT":
                                        msg = "{SIZE:18dp}Impossibile caricare i dati!"+"{SEP}{SIZE:12dp}Intervento non più disponibile... verificare la lista interventi.{/}";
                                        imgID = R.drawable.ic_action_cancel;
                                        break;
                                    default:
                                        // Elabora la string in cui è contenuta la struttura JSON
                                        try {
                                            jsonUser = new JSONObject(answer);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            msg = "{SIZE:18dp}Impossibile caricare i dati."+"{SEP}{/}{SIZE:12dp}Un errore generico ha impedito il caricamento dei dati.{/}";
                                            imgID = R.drawable.ic_action_cancel;
                                        }
                                }
                                // A positive icon id marks an error; success leaves imgID at 0 and
                                // moves on to the form.
                                if (imgID > 0) {
                                    // Mostra un messaggio di errore (operazione non consentita!)
                                    dialog_wait.setIcon(imgID);
                                    dialog_wait.setMessage(app.renderText(msg, app.convertDpToPixel(18)));
                                    dialog_wait.setButton(AlertDialog.BUTTON_POSITIVE, " Ok ", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog_wait.release();
                                        }
                                    });
                                } else {
                                    // Mostra la form di modifica anagrafica
                                    dialog_wait.release();
                                    DialogInputFragment dif = DialogInputFragment.newInstance("edit_user", R.layout.dialog_anagrafica, "", me.getTag());
                                    if (dif==null) return;
                                    dif.show();
                                }
                            }
                            @Override public void onError(int errorCode, String errorData) {
                                app.log(Log.ASSERT, "Relayer", ">>> GET_USERDATA: errore " + errorCode + " (" + errorData + ")");
                                // Error code 16 is only logged; other errors also show a toast.
                                if (errorCode != 16) app.showToast(errorData, 5000);
                                dialog_wait.release();
                            }
                        });
                    }});
                    break;
                // Needs the CLIE_MAP right; the map dialog's setup happens in onDialogShow under
                // map_pin.
                case "pinmap":
                    if (!app.deviceCan("CLIE_MAP")) return;
                    // Mostra la mappa per fissare la posizione del cliente
                    dif = DialogInputFragment.newInstance("map_pin", R.layout.dialog_map, "", me.getTag());
                    if (dif==null) return;
                    dif.show();
                    break;
                case "cartella1":
                    // Visualizza il contenuto della cartella cliente
                    if (!app.deviceCan("CLIE_FOLDER")) return;
                    // Starts at the root with force, which clears the folder cache and opens the
                    // list dialog once the listing arrives.
                    initDownloadFolders("\\", true, null);
                    break;
                case "cartella2":
                    // Scatta una foto e caricala nella cartella dedicata all'intervento
                    if (!app.deviceCan("CLIE_PHOTOFILE")) return;
                    // Only one upload may run at a time; a running one blocks both the camera and
                    // the file picker.
                    if (!app.canUploadFile()) {
                        app.alert("cant_upload", "", "Stai già inviando un file ed è ammesso un solo invio per volta.", false, R.drawable.ic_alert, " Ok ", "", null);
                        return;
                    }
                    // Without camera permission, the alert's button starts the requestGPSConsent
                    // activity to ask for it, and the user has to retry afterwards.
                    if (ActivityCompat.checkSelfPermission(app, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        app.alert("no_permission", "", app.renderText("L'applicazione non ha il permesso di utilizzare la fotocamera.\n"+
                                    "Premere {B}Autorizza{/} per concedere tali autorizzazioni.\n"+
                                    "\nUna volta concesse ritentare nuovamente l'operazione."),
                                false, R.drawable.ic_alert, " Autorizza ", "", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Crea questa intent
                                final Intent intent = new Intent();
                                intent.setClass(app, requestGPSConsent.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                        return;
                    }
                    // Crea file su MediaStore
                    ContentResolver resolver = app.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From the camera");
                    final Uri imgUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    mLastPhotoOutputFileUri = imgUri;
                    // Crea l'intent per la fotocamera
                    Intent intentCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCam.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                    // The camera is launched only if some activity can handle the capture intent.
                    if (intentCam.resolveActivity(app.getPackageManager()) != null) mStartActivityForResult.launch(intentCam);
                    break;
                case "cartella3":
                    // Seleziona una foto e caricala nella cartella dedicata all'intervento
                    if (!app.deviceCan("CLIE_PHOTOFILE")) return;
                    if (!app.canUploadFile()) { app.alert("cant_upload", "", "Stai già inviando un file ed è ammesso un solo invio per volta.", false, R.drawable.ic_alert, " Ok ", "", null); return; }
                    // Clearing the photo Uri sends the result handler down the picked-file branch.
                    mLastPhotoOutputFileUri = null;
                    mLastPhotoAcquired = null;

                    Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                    chooseFile.setType("*/*");
                    chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                    chooseFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    // Any file type from local storage only, opened through the shared result
                    // launcher.
                    chooseFile.putExtra("command", action);

                    if (chooseFile.resolveActivity(app.getPackageManager()) != null) {
                        mStartActivityForResult.launch(chooseFile);
                    }
                    break;
                default:
                myHandler.post(new Runnable() { @Override public void run() {
                    showJSDialog("Non ancora implementata!", "La seguente funzionalità sarà disponibile in un futuro aggiornamento!", R.drawable.ic_settings);
                } });
            }
        }
    }

    /**
     * Runs a script in the page if the WebView exists; results are ignored.
     */
    private void callWebviewJS(final String jsCode) {
        if (mWebViewControl == null) return;
        mWebViewControl.evaluateJavascript(jsCode, null);
    }
    
    /**
     * Applies a confirmed state change with the chosen time. Opening without a move and closing
     * are sent without waiting for a reply and update the UI at once. Opening with a move to today
     * waits for the server and updates local data only on OK. flagChanged decides whether the
     * shared UI update at the end runs.
     */
    private void moveOpenIntervento(int myAction, String time, boolean fattura, boolean pagato, long idpagamento, String pagamento, String scontrino, String bollettario, boolean MoveInteTo) {
        boolean flagChanged = true;

        // Recupera intervento
        final InterventiManager mInterventiManager = new InterventiManager();
        if (!mInterventiManager.find(mInterventoID)) return;

        // Elabora azione
        switch(myAction) {
            // A plain open sets the state, sends OPENINTE with move:false and shows the start time
            // right away.
            case STATE_OPEN: {
                if (!MoveInteTo) {
                    // Comunica al server l'apertura intervento
                    mStatoIntervento = myAction;
                    app.sendCommand("!OPEN_" + String.valueOf(mInterventoID), "{operazione:\"OPENINTE\", id:" + mInterventoID + ", move:false, ora:\"" + time + "\"}", false, null);
                    // Prima della risposta cambio di stato
                    mTextInizio.setText(time);
                    mBoxIniziato.setVisibility(View.VISIBLE);
                } else {
                    // Spostamento e apertura intervento (richiede una risposta)
                    final bNProgressDialog dialog_wait = new bNProgressDialog(myActivity, "openinte_wait", "Spostamento ed apertura intervento", "Attendere...", -1, 0, new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) { app.abortCommand("OPENINTE"); }
                    });

                    // Avvia il comando di MOVE/OPENINTE (asincrona)
                    app.sendCommand("@OPENINTE",
                            "{operazione:\"OPENINTE\", id:" + mInterventoID + ", move:true, ora:\"" + time + "\"}", true, new RelayerCallbacks() {
                                public void onResult(byte[] buffer) throws IOException {
                                    String answer = Utils.array2string(buffer, buffer.length);
                                    String msg = "";
                                    int imgID = 0;
                                    switch(answer) {
                                        // On OK the stored record becomes today's, whole-day, with
                                        // no planned hours, and the same state, menu and page
                                        // updates as a plain open are applied inside the callback.
                                        case "OK":
                                            // Ripristina in dati locali lo stato di aperto
                                            mStatoIntervento = myAction;
                                            try {
                                                SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd");
                                                Date oggi = dateFormatDB.parse(dateFormatDB.format(Calendar.getInstance().getTime()));
                                                mInterventiManager.mIntervento.put("data", dateFormatDB.format(oggi));
                                                mInterventiManager.mIntervento.put("oratipo", "G");
                                                mInterventiManager.mIntervento.put("orainizio", "");
                                                mInterventiManager.mIntervento.put("orafine", "");
                                                mInterventiManager.update();

                                                SimpleDateFormat dateFormatUI = new SimpleDateFormat("EEEE dd MMM yyyy");
                                                mTextData.setText(dateFormatUI.format(oggi) + " (oggi)");
                                                ((TextView) mTextData.getRootView().findViewById(R.id.textOrario)).setText("in GIORNATA");
                                            } catch(ParseException | JSONException e) {
                                                e.printStackTrace();
                                            }
                                            mTextInizio.setText(time);
                                            mBoxIniziato.setVisibility(View.VISIBLE);

                                            // Cambia il colore del campo ORARIO nell'intervento
                                            myActivity.cambiaStatoIntervento(mInterventoID, mStatoIntervento, time);

                                            // **Aggiorna il webview
                                            callWebviewJS("setIntervento(" + myAction + ");");
                                            // ** Aggiorna la barra in alto (elimina/aggiungi voci in base allo stato intervento)
                                            myActivity.invalidateOptionsMenu();

                                            msg = "{SIZE:18dp}Intervento spostato e aperto correttamente.{/}";
                                            imgID = R.drawable.ic_action_tick;
                                            break;
                                        case "CANT":
                                            msg = "{SIZE:18dp}Impossibile spostare e/o aprire l'intervento!"+
                                                    "{SEP}{SIZE:12dp}Intervento già spostato o già aperto... verificare la lista interventi.{/}";
                                            imgID = R.drawable.ic_action_cancel;
                                            break;
                                        default:
                                            msg = "{SIZE:18dp}Intervento non spostato.{SEP}{/}{SIZE:12dp}Un errore generico ha impedito lo spostamento dell'intervento.{/}";
                                            imgID = R.drawable.ic_action_cancel;
                                    }
                                    // Every reply ends with an Ok button on the wait dialog; the
                                    // message explains success, CANT (already moved or opened) or
                                    // a generic failure.
                                    if (imgID > 0) dialog_wait.setIcon(imgID);
                                    dialog_wait.setButton(AlertDialog.BUTTON_POSITIVE, " Ok ", new View.OnClickListener() { public void onClick(View view) { dialog_wait.release(); } });
                                    dialog_wait.setMessage(app.renderText(msg, app.convertDpToPixel(18)));
                                }
                                @Override public void onError(int errorCode, String errorData) {
                                    app.log(Log.ASSERT, "Relayer", ">>> OPENINTE: errore " + errorCode + " (" + errorData + ")");
                                    if (errorCode != 16) app.showToast(errorData, 5000);
                                    dialog_wait.release();
                                }
                            });
                    // The outcome is handled inside the callback, so the shared update below is
                    // skipped.
                    flagChanged = false;
                }
                break;
            }
            case STATE_CLOSE: {
                // Verifica se l'orafine non è più vecchia dell'orainizio
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                try {
                    Date orainizio = df.parse(mTextInizio.getText().toString());
                    Date orafine = df.parse(time);

                    if (orafine.before(orainizio)) {
                        app.alert("cant_close_wrong_time", "",
                                "L'intervento non può essere chiuso in un'orario precedente alla sua apertura (" + mTextInizio.getText().toString() + ")!\n\n"+
                                        "Selezionare un orario chiusura diverso.", false, R.drawable.ic_alert, " Ok ", "", null);
                        return;
                    }
                } catch(ParseException e) {
                    // An unparsable start or close time cancels the close without any change.
                    e.printStackTrace();
                    return;
                }

                // Comunica al server la chiusura intervento (asincrona)
                mStatoIntervento = myAction;
                // CLOSEINTE carries the payment data. scontrino and bollettario are quoted with
                // JSONObject.quote, the payment name is wrapped in plain quotes, and flags and ids
                // are inlined.
                app.sendCommand("!CLOSE_" + String.valueOf(mInterventoID), "{operazione:\"CLOSEINTE\", id:" + mInterventoID + ", ora:\"" + time + "\", "+
                                "pagato:"+pagato+", fattura:"+fattura+", idpagamento:"+String.valueOf(idpagamento)+", pagamento:\""+pagamento+"\", "+
                                "scontrino:" + JSONObject.quote(scontrino) + ", bollettario:" + JSONObject.quote(bollettario) + "}", false, null);

                // Prima della risposta cambio di stato
                mTextFine.setText(time);
                mBoxFinito.setVisibility(View.VISIBLE);
                break;
            }
            // Unknown actions change nothing.
            default:
                flagChanged = false;
        }
        // **Cambia lo stato dell'intervento
        if (flagChanged) {
            // Cambia il colore del campo ORARIO nell'intervento
            myActivity.cambiaStatoIntervento(mInterventoID, mStatoIntervento, time);
            // ** Aggiorna il webview
            callWebviewJS("setIntervento(" + myAction + ");");
            // ** Aggiorna la barra in alto (elimina/aggiungi voci in base allo stato intervento)
            myActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Builds and shows the confirmation dialog for opening or closing. It checks whether the
     * intervention is for a later day (open then also moves it to today), whether another
     * intervention is already open, and whether a system is linked. With INTE_SETTIME the user may
     * pick the time; otherwise the current time is used.
     */
    private void confermaCambioStato(final int myAction)
    {
        // Recupera data ed ora attuale
        final Calendar myCalendar = Calendar.getInstance();
        // Hour and minute are taken once, when the dialog is built; the refresh button and the
        // hidden picker use these values.
        final int h = myCalendar.get(Calendar.HOUR_OF_DAY);
        final int m = myCalendar.get(Calendar.MINUTE);

        // L'intervento è previsto per un giorno successivo ad oggi?
        boolean MoveInteTo = false;
        boolean impiantoNonDefinito = false;
        // submit is true when the device may choose the time, which shows the time picker.
        boolean submit = app.deviceCan("INTE_SETTIME");
        final InterventiManager mInterventiManager = new InterventiManager();
        try {
            SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd");
            if (mInterventiManager.find(mInterventoID)) {
                Date dateInte = dateFormatDB.parse(mInterventiManager.mIntervento.getString("data"));
                Date oggi = dateFormatDB.parse(dateFormatDB.format(myCalendar.getTime()));
                // Both dates are normalised to midnight, so only a strictly later day counts;
                // today or earlier never triggers a move.
                MoveInteTo = dateInte.after(oggi);
                // A missing or non-positive idimpi adds a red warning to the message.
                impiantoNonDefinito = !mInterventiManager.mIntervento.has("idimpi") || mInterventiManager.mIntervento.getInt("idimpi") <=0;
            }
        } catch(ParseException | JSONException e) {
            e.printStackTrace();
        }

        String wrongImpianto = (!impiantoNonDefinito ? "" : "{SEP}{SIZE:12dp}{COLOR:#990000}NESSUN IMPIANTO indicato per l'intervento!{/}"+
                    "{SIZE:12dp}\nLa compilazione di alcune schede non sarà possibile.{/}");

        // Corpo del messaggio
        String szPrimaora = String.format("%02d:%02d", h, m);
        String msg = "";
        switch(myAction) {
            case STATE_OPEN:
                // null means the stored list could not be read, so opening is refused; a non-empty
                // text names the intervention that is already open.
                String szErr = canBeOpened();
                if (szErr == null) {
                    app.alert("openinte", "ATTENZIONE...",
                            app.renderText("Errore imprevisto durante l'apertura dell'intervento!"), true, 0, "Ok", "", null);
                    return;
                } else if (!szErr.isEmpty()) {
                    app.alert("openinte", "ATTENZIONE...",
                            app.renderText("Hai già un intervento aperto per:{SEP}{SIZE:12dp}" + szErr + "{/}{SEP}Impossibile aprire un altro intervento!", app.convertDpToPixel(18)), true, 0, "Ok", "", null);
                    return;
                }
                // The open text depends on moving and on submit: a future intervention adds a
                // not-for-today notice and says it will be moved to today.
                msg = (!MoveInteTo ? (submit ? "Confermi {B}APERTURA{/} intervento all'orario quì sotto impostato?":
                                            "Sono le ore: {B}{SIZE:1.7}"+szPrimaora+"{/}\nConfermi {B}APERTURA{/} intervento?") + wrongImpianto :
                        "L'intervento {B}non è per oggi{/}!\n\n"+
                                (submit?"Confermi {B}APERTURA{/} intervento all'orario quì sotto impostato?":
                                            "Sono le ore: {B}{SIZE:1.7}"+szPrimaora+"{/}\nConfermi {B}APERTURA{/} intervento?")+
                                "{SEP}{SIZE:12dp}L'intervento sarà spostato ad oggi in giornata!{/}\n");
                break;

            case STATE_CLOSE: {
                // The close text also shows mTotaleIntervento.
                msg = (submit ? "Confermi {B}CHIUSURA{/} intervento all'orario quì sotto impostato?" :
                        "Sono le ore: {B}{SIZE:1.7}" + szPrimaora + "{/}\nConfermi {B}CHIUSURA{/} intervento?") + "{SEP}Totale intervento: {B}€ " + mTotaleIntervento + "{SEP:20}{/}";
                break;
            }
        }

        // Mostra la dialog con input di orario
        final AlertDialog dialog = app.dialog("askmoveopen", R.layout.dialog_inte_openclose, "", true);
        if (dialog==null) return;

        final TextView tfText = dialog.findViewById(R.id.tfText);
        tfText.setText(app.renderText(msg, app.convertDpToPixel(18)));

        final LinearLayout boxPagamenti = dialog.findViewById(R.id.pagamenti);
        final Spinner spinPagamenti = dialog.findViewById(R.id.spinPagamenti);
        final bNCheckbox chkPagato = dialog.findViewById(R.id.chkPagato);
        app.setupSpinner(spinPagamenti, "condizioni_pagamento", "nome", "id");
        // Payment choices stay disabled until "paid" is checked.
        boxPagamenti.setEnabled(false);
        spinPagamenti.setEnabled(false);
        chkPagato.setOnCheckedListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean enable = chkPagato.isChecked();
                boxPagamenti.setEnabled(enable); spinPagamenti.setEnabled(enable);
            }
        });

        dialog.findViewById(R.id.layout_close).setVisibility(myAction == STATE_CLOSE ? View.VISIBLE : View.GONE);
        // The close-only section (payment, receipt, bollettario) shows only when closing; the time
        // picker shows only with submit.
        dialog.findViewById(R.id.layout_time).setVisibility(!submit ? View.GONE : View.VISIBLE);
        final TimePicker time = dialog.findViewById(R.id.tfTime);
        time.setIs24HourView(true);
        // setHour and setMinute exist from API 23; older devices use the deprecated setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            time.setHour(h);
            time.setMinute(m);
        } else {
            time.setCurrentHour(h);
            time.setCurrentMinute(m);
        }

        // Refresh resets the picker to the time when the dialog opened, not the time of the tap.
        ImageButton btnR = dialog.findViewById(R.id.btnRefresh);
        btnR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    time.setHour(h);
                    time.setMinute(m);
                } else {
                    time.setCurrentHour(h);
                    time.setCurrentMinute(m);
                }
            }
        });

        final boolean _finalMoveInteTo = MoveInteTo;
        Button btn = dialog.findViewById(R.id.btnOk);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Recupera l'orario selezionato (normalizza il risultato)
                String szPrimaora = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? String.format("%02d:%02d", time.getHour(), time.getMinute()):
                                                                                        String.format("%02d:%02d", time.getCurrentHour(), time.getCurrentMinute()));

                // Recupera anche le condizioni di pagamento (se specificate)
                Spinner cbpuntopag = dialog.findViewById(R.id.spinPagamenti);
                boolean pagato  = ((bNCheckbox) dialog.findViewById(R.id.chkPagato)).isChecked();
                boolean fattura = ((bNCheckbox) dialog.findViewById(R.id.chkFattura)).isChecked();
                long idpag = 0;
                String pag = "";
                // When paid, the payment id and name come from the selected cursor row of
                // condizioni_pagamento; otherwise 0 and "" are sent.
                if (pagato) {
                    int ccnome = ((Cursor) cbpuntopag.getSelectedItem()).getColumnIndex("nome");
                    int ccid = ((Cursor) cbpuntopag.getSelectedItem()).getColumnIndex("id");
                    idpag = ((Cursor) cbpuntopag.getSelectedItem()).getLong(ccid);
                    pag = ((Cursor) cbpuntopag.getSelectedItem()).getString(ccnome);
                }

                String scontrino = ((TextView) dialog.findViewById(R.id.textScontrino)).getText().toString();
                String bollettario = ((TextView) dialog.findViewById(R.id.textBollettario)).getText().toString();

                // The dialog closes before the change is applied, so alerts from
                // moveOpenIntervento show on their own.
                dialog.dismiss();
                moveOpenIntervento(myAction, szPrimaora, fattura, pagato, idpag, pag, scontrino, bollettario, _finalMoveInteTo);
            }
        });

        Button btnC = dialog.findViewById(R.id.btnCancel);
        btnC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { dialog.dismiss(); }
        });
     }

     /**
      * Scans the stored intervention list for one with a start but no finish time. It returns its
      * customer and date, e.g. "Rossi\nil giorno 05 mar 2024", returns "" when none is open, and
      * returns null when the data is missing or cannot be parsed.
      */
     private String canBeOpened() {
         // controlla nei dati memorizzati degli interventi se c'è un intervento aperto
         String infoIntervento = "";
         String myData = app.getStoredValue("interventi", "");
         // No stored list, or no interventi key, counts as unreadable (null), not as "nothing
         // open".
         if (myData.isEmpty()) return null;
         try {
             JSONObject obj = new JSONObject(myData);
             if (!obj.has("interventi")) return null;
             JSONArray interventi = obj.getJSONArray("interventi");
             for(int i=0, e=interventi.length(); i<e; i++) {
                 JSONObject intervento = interventi.getJSONObject(i).getJSONObject("intervento");
                 // Only the first open intervention found is reported.
                 if (!intervento.getString("orainizio_certa").isEmpty() &&
                     intervento.getString("orafine_certa").isEmpty()) {
                     SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                     Date data = df.parse(intervento.getString("data"));
                     df = new SimpleDateFormat("dd MMM yyyy");
                     infoIntervento = intervento.getString("cliente") + "\nil giorno " + df.format(data);
                     break;
                 }
             }
         } catch (JSONException e) {
             e.printStackTrace();
             return null;
         } catch (ParseException e) {
             e.printStackTrace();
             return null;
         }
         return infoIntervento;
     }

     /**
      * Builds the HTML that replaces <%COMPILATO%>: operations with check icons, report
      * description, notes, materials with the total, and modules. A JSONException stops building
      * and keeps whatever parts were already built.
      */
     private String generaCompilatoContent(JSONObject intervento) {
        String html;

        String js_desc = "";
        String js_note = "";
        String js_mats = "";
        String js_moduli = "";
        String js_ops = "";
        try {
            // compilato/desc
            String js_ops_check_list = "";
            JSONArray material = null;
            JSONArray js_moduli_json = null;
            if (intervento.has("compilato")) {
                JSONObject js_compilato = intervento.getJSONObject("compilato");
                if (js_compilato.has("desc")) js_desc = js_compilato.getString("desc");
                // The completed operation codes become a quoted list string, so a code counts as
                // done only when it appears whole in quotes.
                if (js_compilato.has("ops")) js_ops_check_list = stringFromJSONArray(js_compilato.getJSONArray("ops"));
                if (js_compilato.has("note")) js_note = js_compilato.getString("note");
                if (js_compilato.has("materiali")) material = js_compilato.getJSONArray("materiali");
                if (js_compilato.has("moduli")) js_moduli_json = js_compilato.getJSONArray("moduli");
                // Side effect: stores the total for the close dialog, "0" when compilato has none.
                mTotaleIntervento = js_compilato.has("totale") ? js_compilato.getString("totale") : "0";
            }

            // OPERAZIONI DA COMPIERE
            JSONArray array_op = intervento.has("op")?intervento.getJSONArray("op"):new JSONArray();
            for (int i=0, e=array_op.length(); i<e; i++) {
                JSONObject op = array_op.getJSONObject(i);
                // e.g. with a completed list ["A1","B2"], code "A1" is done, while "A" is not,
                // thanks to the quotes.
                boolean fatta = js_ops_check_list.contains("\""+op.getString("codice")+"\"");
                String szImg = "ic_uncheck";
                // Required and not done gives ic_midcheck; done gives ic_check whether required or
                // not; not required and not done gives ic_uncheck.
                if (op.getBoolean("eseguire")) szImg = (!fatta?"ic_midcheck":"ic_check"); else szImg = (fatta?"ic_check":szImg);
                js_ops += "<table class=\"sb tfix\"><tr><td style=\"width:32px; vertical-align:text-top;\"><img src=\"images/"+szImg+".png\" /></td>" +
                        "<td style=\"overflow:hidden;\"><table style=\"width:100%;\"><tr><td>"+TextUtils.htmlEncode(op.getString("codice"))+"</td><td>"+TextUtils.htmlEncode(op.getString("scadenzalegale"))+"</td><td>"+TextUtils.htmlEncode(op.getString("scadenzaprogrammata"))+"</td></tr></table>" +
                        "<div class=\"oh\">"+TextUtils.htmlEncode(op.getString("descrizione"))+"</div></td></tr></table>";
            }

            // MATERIALI
            if (material==null) material = new JSONArray();
            for (int i=0; i<material.length(); i++) {
                JSONObject materiale = material.getJSONObject(i);
                // Missing garanzia, reso or contratto flags count as false.
                boolean gar = false, rs = false, ctt = false;
                try { gar = materiale.getBoolean("garanzia"); } catch(JSONException ignore) { }
                try { rs = materiale.getBoolean("reso"); } catch(JSONException ignore) { }
                try { ctt = materiale.getBoolean("contratto"); } catch(JSONException ignore) { }

                // Price and VAT show only when neither warranty nor contract applies. Warranty
                // shows "SOST. IN GARANZIA", adding "(RESO)" if returned, and contract shows
                // "SOST. IN CONTRATTO".
                js_mats += "<table class=\"sb tfix\"><tr>" +
                        "<td style=\"width:32px; vertical-align:text-top;\"><img src=\"images/"+(!gar && !ctt ? "ic_ricambio":"ic_ricambio_gar")+".png\" /></td>" +
                        "<td style=\"overflow:hidden;\">"+TextUtils.htmlEncode(materiale.getString("codice")) + "<br/>" +
                        ((!gar && !ctt) ? "&euro;" + TextUtils.htmlEncode(materiale.getString("prezzo")) + " (inc. IVA " + materiale.getInt("ivaval") + "%)" : gar ? "SOST. IN GARANZIA" + (rs ? " (RESO)" :"") : "SOST. IN CONTRATTO") +
                        "</td><td style=\"width:60px; border-left:1px solid #666; text-align:center; font-size: 18px; vertical-align:middle;\">"+TextUtils.htmlEncode(materiale.getString("qta"))+"</td>" +
                        "</tr></table>";
            }
            // The total row is always appended, so js_mats is non-empty whenever this line is
            // reached, and the report and materials sections below are then emitted.
            js_mats += "<table class=\"sb tfix\"><tr><td style=\"overflow:hidden;\">Totale intervento: <b>€ "+TextUtils.htmlEncode(mTotaleIntervento)+"</b></td></tr></table>";
              // MODULI
            if (js_moduli_json==null) js_moduli_json = new JSONArray();
            // Each module shows its gruppo and matricola, HTML-encoded, next to the module icon.
            for (int i=0, e=js_moduli_json.length(); i<e; i++) {
                JSONObject modulo = js_moduli_json.getJSONObject(i);
                js_moduli += "<div class=\"modulo span4\" style=\""+
                "overflow:hidden; white-space:nowrap; display:inline-block; vertical-align:middle; "+
                "height:32px; background:url(images/ic_module.png) no-repeat left center; padding-top:3px; margin-bottom:10px; padding-left:32px;\">"+
                TextUtils.htmlEncode(modulo.getString("gruppo"))+"<br/>"+
                TextUtils.htmlEncode(modulo.getString("matricola")) +
                "</div>";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts with the operations alone; the check below replaces this with a report block that
        // contains them.
        html = js_ops;
        // The description keeps its line breaks as <br/> after encoding, and the notes section
        // follows only when notes exist.
        if (!js_desc.isEmpty() || !js_mats.isEmpty() || !js_moduli.isEmpty())
            html = "<div style=\"margin-top:20px;\"><span style=\"font-weight:bold; color:#01bc3a;\">RAPPORTO ED OP</span><div class=\"sb compilato\"><b>"+
                    TextUtils.htmlEncode(js_desc).replace("\n", "<br/>")+"</b></div>"+js_ops+"</div>";
        if (!js_note.isEmpty()) html += "<div style=\"margin-top:20px;\"><span style=\"font-weight:bold; color:#01bc3a;\">NOTE PER SEGRETERIA</span><div class=\"sb\">"+TextUtils.htmlEncode(js_note).replace("\n","<br/>")+"</div></div>";
        // Lista MATERIALI
        if (!js_mats.isEmpty()) html += "<div style=\"margin-top:20px;\"><span style=\"font-weight:bold; color:#01bc3a;\">MATERIALI</span><div class=\"sb\">"+js_mats+"</div></div>";
        // Lista MODULI
        if (!js_moduli.isEmpty()) html += "<div style=\"margin-top:20px;\"><span style=\"font-weight:bold; color:#01bc3a;\">MODULI</span><div class=\"sb\">"+js_moduli+"</div></div>";

        return html;
    }

    /**
     * Decides how the print gets its signature. With SIGN rights it may reuse the last signature
     * (with REUSE_SIGN and one stored) or start capture. Without rights, or for prints that need
     * none, it stores EMPTY_SIGNATURE and prints at once.
     */
    private void checkFirma(boolean flagNeedFirma, final int nPrintID) {

        // Controlla se è necessaria la firma del cliente
        if (flagNeedFirma) {
            // Se necessario le firme sono controllate ed acquisite dall'utente
            if (app.deviceCan("SIGN")) {
                // Se possibile si riutilizza l'ultima firma acquisita
                if (app.deviceCan("REUSE_SIGN") && app.mSign != null) {
                    // The positive button reuses app.mSign for this print; the other asks for a
                    // new signature.
                    app.alert("askcurdocument",
                            "ATTENZIONE...",
                            app.renderText("Vuoi {B}riutilizzare{/} la {B}firma{/} acquisita per la stampa precedente?",
                                    app.convertDpToPixel(18)), true, 0, "SI, riutilizza la firma", "No, firma nuovamente", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        // Stampa il documento
                                        doPrint(nPrintID, null);
                                    } else {
                                        // Chiede la firma immediatamente
                                        askFirma(nPrintID);
                                    }
                                }
                            });
                } else {
                    // Chiede la firma immediatamente
                    askFirma(nPrintID);
                }
            } else {
                // Crea una firma vuota!
                app.mSign = Base64.decode(EMPTY_SIGNATURE, Base64.NO_WRAP);
                // The placeholder has no signer name, and mEmptySignature makes doPrint clear it
                // after the job.
                app.mSignName = "";
                mEmptySignature = true;
                // Stampa il documento
                doPrint(nPrintID, null);
            }
        } else {
            // Crea una firma vuota!
            app.mSign = Base64.decode(EMPTY_SIGNATURE, Base64.NO_WRAP);
            app.mSignName = "";
            mEmptySignature = true;
            // Stampa il documento
            doPrint(nPrintID, null);
        }
    }

    /**
     * Starts AcquireSignature with the print id in the intent. The result must echo printNum and
     * report status "done"; only then is the print run with the new signature.
     */
    private void askFirma(int printNum) {
        // Se la firma è obbligatoria la chiede subito al cliente
        Intent intent = new Intent(); // intent con il numero di stampa da restituire
        intent.putExtra("printNum", printNum);
        app.startActivity(AcquireSignature.class, intent, false, MODULE_MENU_ITEMS, new RelayerCallbacks() {
            public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
                if (data == null) return;
                Bundle bundle = data.getExtras();
                // The result callback checks the request code and status; any other outcome or a
                // null result does nothing.
                if (requestCode == MODULE_MENU_ITEMS && bundle.getString("status").equals("done")) {
                    mEmptySignature = false;
                    doPrint(bundle.getInt("printNum"), null);
                }
            }
        });
    }

    /**
     * Joins array values as a quoted, comma-separated list without escaping, e.g. ["A","B"]
     * becomes ["A","B"] as text and an empty array gives "[]".
     */
    private String stringFromJSONArray(JSONArray array) {
        String stringArray = "[";
        for (int j=0, k=array.length(); j<k; j++) stringArray += (j>0?",":"")+"\""+array.optString(j)+"\"";
        stringArray += "]";
        return stringArray;
    }

    /**
     * Saves a PDF under the file's own name in the app's external Downloads folder, replacing any
     * older copy, and opens it through the FileProvider in an app chooser.
     */
    private void storePDFAndOpen(byte[] buffer, String filename) {
        // Rimuove un'eventuale percorso
        String path = filename.replace('\\', '/');
        // Backslashes are normalised and the last segment kept, e.g. "docs\a\flavoro.pdf" gives
        // "flavoro.pdf"; a name ending in a separator falls back to the full string.
        String name = path.substring(path.lastIndexOf("/")+1);
        // Ultimo controllo
        if (name.length()==0) name = filename;

        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);

        // Cancello eventuale temporaneo e ne creo un altro
        if (file.exists()) file.delete();

        // Memorizza lì il documento PDF
        try {
            // The old file was deleted above, so the append flag writes into a fresh file.
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write(buffer);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Apre il documento con un visualizzatore PDF esterno
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Context appContext = myActivity.getApplicationContext();
            if (appContext != null) {
                // The content Uri comes from the app's FileProvider authority, and
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read it.
                Uri uri = FileProvider.getUriForFile(appContext, "com.iesse.APeMobile.fileprovider", file);
                intent.setDataAndType(uri, "application/pdf");
                startActivity(Intent.createChooser(intent, "Seleziona un visualizzatore PDF"));
            }
        } catch (NullPointerException e) {
            Log.e("error","" + e);
        }
    }

    /**
     * Downloads an existing print with STP-GET (type, path and filename), showing progress, and
     * then stores and opens it under the same filename.
     */
    private void getPrintDocument(final String tipo, final String documentFilename, final String documentPath) {
        // Prepara il bNProgressDialog
        final bNProgressDialog dialog_wait = new bNProgressDialog(myActivity,"downloading", "Scaricamento PDF", "Attendere...", -1, 0, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                app.abortCommand("PRINT_JOB");
            }
        });
        // Starts indeterminate; the bar switches to a percentage at the first positive progress
        // report.
        dialog_wait.setIndeterminate(true);

        // Prepara i parametri della richiesta del documento
        JSONObject request = new JSONObject();
        try {
            request.put("operazione", "STP-GET");
            request.put("id", mInterventoID);
            request.put("tipo", tipo);
            request.put("path", documentPath);
            request.put("filename", documentFilename);
        } catch (JSONException e) {
            app.showToast("Errore di creazione parametri (json)!", 8000);
            dialog_wait.release();
        }
        app.sendCommand("@PRINT_JOB", request.toString(), true, new RelayerCallbacks() {
            @Override
            public void onProgress(int percentage) {
                if (percentage > 0) {
                    dialog_wait.setIndeterminate(false);
                    dialog_wait.setProgress(percentage);
                }
            }
            @Override
            public void onResult(byte[] buffer) throws IOException {
                dialog_wait.release();
                storePDFAndOpen(buffer, documentFilename);
            }
            @Override
            public void onError(int errorCode, String errorData) {
                app.log(Log.ASSERT, "Relayer", ">>> PRINT: errore " + errorCode + " (" + errorData + ")");
                app.showToast(errorData, 8000);
                dialog_wait.release();
            }
        });
    }

    /**
     * Sends the print job for a menu id, using the signature in app.mSign and the name in
     * app.mSignName. Normal prints go straight out, receipts use the edited receipt JSON, privacy
     * first asks for marketing consent, and modules and custom prints add their group. A reply
     * shorter than 255 bytes is read as a text error; anything longer is saved and opened as the
     * PDF.
     */
    private void doPrint(final int nPrintID, final Bundle parameters) {
        String cmdName, filename;
        final String[] params = getPrintParameters(nPrintID);
        cmdName = params[0];
        filename = params[1];

        // Spawna un progressdialog con cancel (e fa partire la conversione del file)
        final bNProgressDialog dialog_wait = new bNProgressDialog(myActivity,"dialog_wait", "Creazione PDF", "Attendere...", -1, 0, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                app.abortCommand("PRINT_JOB");
            }
        });
        if (dialog_wait.equals(null)) return;

        // Comando per la stampa del documento PDF sul server remoto
        RelayerCallbacks callbacks = new RelayerCallbacks() {
            @Override
            public void onProgress(int percentage) {
                if (percentage > 0) {
                    dialog_wait.setIndeterminate(false);
                    dialog_wait.setProgress(percentage);
                }
            }
            @Override
            public void onResult(byte[] buffer) throws IOException {
                dialog_wait.release();

                // Se è stata creata una firma vuota la rimuove
                if (mEmptySignature) {
                    app.mSign = null;
                    app.mSignName = "";
                }

                // Short replies are messages: "NO-STP" means the data was saved but printing is
                // disabled, and other text is shown as a PDF error.
                if (buffer.length < 255) {
                    String answer = Utils.array2string(buffer, buffer.length);
                    switch(answer) {
                        case "NO-STP":
                            app.alert("stp-error", "Attenzione...", app.renderText(
                                    "{SIZE:18dp}Dati salvati!{SEP}{/}{SIZE:12dp}La stampa non sarà prodotta in quanto non abilitata.{/}"), true, 0, "Ok", "", null);
                            break;
                        default:
                            app.alert("stp-error", "Attenzione...", app.renderText("Errore durante la generazione del PDF!{SEP}{SIZE:12dp}"+answer+"{/}"), true, 0, "Ok", "", null);
                    }
                    return;
                }
                // Salva il file pdf e lo apre
                storePDFAndOpen(buffer, filename);
            }
            @Override
            public void onError(int errorCode, String errorData) {
                // Se è stata creata una firma vuota la rimuove
                if (mEmptySignature) {
                    app.mSign = null;
                    app.mSignName = "";
                }
                app.log(Log.ASSERT, "Relayer", ">>> PRINT: errore " + errorCode + " (" + errorData + ")");
                app.showToast(errorData, 8000);
                app.dismissDialog("dialog_wait");
            }
        };
        // Invia il comando con/senza firma in base alla configurazione dei permessi
        if (params[2].equals(PRINT_NORMAL)) { //Stampa normale (foglio)
            // The signature bytes go Base64-encoded without line breaks, together with the signer
            // name and the command from getPrintParameters.
            String firmaBase64 = Base64.encodeToString(app.mSign, Base64.NO_WRAP);
            app.sendCommand("@PRINT_JOB", "{operazione:\"" + cmdName + "\", id:" + mInterventoID + ", nome:\"" + app.mSignName + "\", firma:\"" + firmaBase64 + "\"}", true, callbacks);
        } else if (params[2].equals(PRINT_RICEVUTA)) { //Stampa ricevuta
            try {
                // Needs the Bundle from the ricevuta dialog; its new, numero, pagato, fattura,
                // totale and bollettario fields are copied into STP-RICEVUTA.
                JSONObject ricevuta = new JSONObject(parameters.getString("json"));
                app.sendCommand("@PRINT_JOB", "{operazione:\"STP-RICEVUTA\", id:" + mInterventoID + ", new:" + ricevuta.getBoolean("new") +
                                ", numero:" + ricevuta.getInt("numero") + ", pagato:" + ricevuta.getBoolean("pagato") + ", fattura:" + ricevuta.getBoolean("fattura") +
                                ", totale:\"" + ricevuta.getString("totale") + "\", bollettario:\"" + ricevuta.getString("bollettario") + "\"}", true, callbacks);
            } catch (JSONException e) { e.printStackTrace(); }
        } else if (params[2].equals(PRINT_PRIVACY)) { //Stampa privacy
            // The YES button sends consensomarketing true and any other button false; cancelling
            // the question releases the wait dialog and sends nothing.
            app.alert("askmarketing", "ATTENZIONE...",
                    app.renderText("Il cliente acconsente {B}anche{/} al trattamento dei dati {B}per finalità di marketing{/}?", app.convertDpToPixel(18)),
                    true, 0, " SI ", " NO ", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            String firmaBase64 = Base64.encodeToString(app.mSign, Base64.NO_WRAP);
                            app.sendCommand("@PRINT_JOB", "{operazione:\"" + cmdName + "\", id:" + mInterventoID + ", nome:\"" + app.mSignName + "\", firma:\"" + firmaBase64 + "\", "+
                                      "consensomarketing:"+(i==DialogInterface.BUTTON_POSITIVE?"true":"false")+"}", true, callbacks);
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialogInterface) {
                            // Cancella la sequenza di stampa
                            dialog_wait.release();
                        }
                    });
        } else if (params[2].equals(PRINT_MODULE)) { //Stampa modulo
            // Recupera il modulo relativo a questa stampa
            int i = nPrintID - MODULE_MENU_ITEMS;
            // The menu id minus the module base gives the index, e.g. 19202 gives 2; an index
            // beyond the current array sends nothing.
            JSONArray moduli;
            JSONObject modulo;
            try {
                moduli = mInterventoJSON.getJSONObject("compilato").has("moduli") ?
                        mInterventoJSON.getJSONObject("compilato").getJSONArray("moduli") : new JSONArray();
                if (i < moduli.length()) {
                    modulo = moduli.getJSONObject(i);
                    // Modulo callback di stampa
                    String firmaBase64 = Base64.encodeToString(app.mSign, Base64.NO_WRAP);
                    app.sendCommand("@PRINT_JOB", "{operazione:\"STP-MODULO\", id:" + mInterventoID + ", gruppo:\"" + modulo.getString("gruppo") + "\", nome:\"" + app.mSignName + "\", firma:\"" + firmaBase64 + "\"}", true, callbacks);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (params[2].equals(PRINT_CUSTOM)) { //Stampa personalizzata
            // Recupera la stampa personalizzata relativa a questa stampa
            int i = nPrintID - CUSTOM_MENU_ITEMS;
            // The custom print index selects the tag sent as gruppo for STP-CUSTOM.
            final String szTag = mCustomPrints.get(i).mTag;
            String firmaBase64 = Base64.encodeToString(app.mSign, Base64.NO_WRAP);
            app.sendCommand("@PRINT_JOB", "{operazione:\"STP-CUSTOM\", id:" + mInterventoID + ", gruppo:\"" + szTag + "\", nome:\"" + app.mSignName + "\", firma:\"" + firmaBase64 + "\"}", true, callbacks);
        }
    }

    /**
     * Opens the receipt dialog with the STP-CHECK JSON and the print id. It cannot be dismissed by
     * tapping outside, so only its buttons end it.
     */
    private void doRicevutaDialogs(String ricevutaJson, int nPrintID) {
        DialogInputFragment dif = DialogInputFragment.newInstance("ricevuta", R.layout.dialog_ricevuta, "", me.getTag());
        if (dif==null) return;
        dif.mParameters.putString("json", ricevutaJson);
        dif.mParameters.putInt("printID", nPrintID);
        dif.setCancelable(false);
        dif.show();
    }

    /**
     * Checks the edited customer form, builds the data JSON by customer type and sends SAVECLIE.
     * On OK it adds a notice to the page, closes the form and confirms. Any other reply keeps the
     * form open and shows the server message.
     */
    private void saveUser(final Dialog dialog, final View v) {
        final JSONObject jsonData = new JSONObject();
        try {
            Spinner cbo1 = v.findViewById(R.id.cbtipo1);
            Spinner cbo2 = v.findViewById(R.id.cbtipo2);
            int tipo1 = cbo1.getSelectedItemPosition();
            int tipo2 = cbo2.getSelectedItemPosition();

            EditText tfNome = v.findViewById(R.id.tfNome);
            EditText tfCognome = v.findViewById(R.id.tfCognome);
            EditText tfRagSoc = v.findViewById(R.id.tfRagSoc);
            AutoCompleteTextView tfComune = v.findViewById(R.id.tfComune);

            String nome = tfNome.getText().toString();
            String cognome = tfCognome.getText().toString();
            String ragsoc =  tfRagSoc.getText().toString();
            String comune = tfComune.getEditableText().toString();

            // Type 0 requires first and last name; other types require the company name. Each
            // empty field gets its own error marker.
            int err=0;
            if (tipo1==0) {
                if (nome.trim().length()==0) { err++; tfNome.setError("Il campo non può essere vuoto!"); }
                if (cognome.trim().length()==0) { err++; tfCognome.setError("Il campo non può essere vuoto!"); }
            } else {
                if (ragsoc.trim().length()==0) { err++; tfRagSoc.setError("Il campo non può essere vuoto!"); }
            }
            // Verifica l'esistenza del comune inserito
            final DBHelper mDb = DBHelper.getInstance(myActivity);
            // The comune must match a row of the local comuni table exactly; otherwise the field
            // is marked, asking to pick from the list.
            Cursor cursorComune = mDb.rawQuery("SELECT comune FROM comuni WHERE comune=?", new String[]{comune});
            if (cursorComune.getCount()==0) { err++; tfComune.setError("Selezionare un comune dalla lista!\nAggiorna i dati se la lista è vuota."); }
            cursorComune.close();

            if (err>0) {
                app.alert("SAVE_ERROR", "ATTENZIONE...", app.renderText("Riempire tutti i campi obbligatori."), true, 0, "", "", null);
                return;
            }

            // Definisci i dati da inviare
            jsonData.put("tipo1", tipo1);
            // Type 0 sends name fields; other types send the company name.
            jsonData.put("titolo", ((EditText) v.findViewById(R.id.tfTitolo)).getText());
            if (tipo1 == 0) {
                jsonData.put("nome", nome);
                jsonData.put("cognome", ((EditText) v.findViewById(R.id.tfCognome)).getText());
            } else jsonData.put("ragsoc", ((EditText) v.findViewById(R.id.tfRagSoc)).getText());
            // Types 0 and 1 send tipo2 and apartment details; type 2 and above send the
            // administrator chosen in the spinner instead.
            if (tipo1 < 2) {
                jsonData.put("tipo2", tipo2);
                jsonData.put("interno", ((EditText) v.findViewById(R.id.tfInterno)).getText());
                jsonData.put("scala", ((EditText) v.findViewById(R.id.tfScala)).getText());
                jsonData.put("piano", ((EditText) v.findViewById(R.id.tfPiano)).getText());
                jsonData.put("citofono", ((EditText) v.findViewById(R.id.tfCitofono)).getText());
            } else {
                // The administrator name and id come from the selected cursor row of the
                // amministratori spinner.
                int col = ((Cursor) ((Spinner) v.findViewById(R.id.cbAmministratore)).getSelectedItem()).getColumnIndex("nome");
                int colid = ((Cursor) ((Spinner) v.findViewById(R.id.cbAmministratore)).getSelectedItem()).getColumnIndex("id");
                String amm = ((Cursor) ((Spinner) v.findViewById(R.id.cbAmministratore)).getSelectedItem()).getString(col);
                String ammid = ((Cursor) ((Spinner) v.findViewById(R.id.cbAmministratore)).getSelectedItem()).getString(colid);
                jsonData.put("amministratore", amm);
                jsonData.put("amministratoreId", ammid);
            }
            jsonData.put("palazzo", ((EditText) v.findViewById(R.id.txtPalazzo)).getText());
            jsonData.put("indirizzo", ((EditText) v.findViewById(R.id.tfIndi)).getText());
            jsonData.put("civico", ((EditText) v.findViewById(R.id.tfCivico)).getText());
            jsonData.put("parcheggio", ((CheckBox) v.findViewById(R.id.chkParcheggio)).isChecked());
            jsonData.put("comune", comune);
            jsonData.put("cap", ((EditText) v.findViewById(R.id.tfCap)).getText());

            jsonData.put("tel1", ((EditText) v.findViewById(R.id.tfTel1)).getText());
            jsonData.put("tel2", ((EditText) v.findViewById(R.id.tfTel2)).getText());
            jsonData.put("cell1", ((EditText) v.findViewById(R.id.tfCell1)).getText());
            jsonData.put("cell2", ((EditText) v.findViewById(R.id.tfCell2)).getText());
            jsonData.put("piva", ((EditText) v.findViewById(R.id.tfPiva)).getText());
            jsonData.put("cf", ((EditText) v.findViewById(R.id.tfCF)).getText());
            jsonData.put("email", ((EditText) v.findViewById(R.id.tfEmail)).getText());
            jsonData.put("pec", ((EditText) v.findViewById(R.id.tfPec)).getText());

            jsonData.put("cat_sez", ((EditText) v.findViewById(R.id.tfCatasto_sezione)).getText());
            jsonData.put("cat_foglio", ((EditText) v.findViewById(R.id.tfCatasto_foglio)).getText());
            jsonData.put("cat_part", ((EditText) v.findViewById(R.id.tfCatasto_particella)).getText());
            jsonData.put("cat_sub", ((EditText) v.findViewById(R.id.tfCatasto_sub)).getText());
            jsonData.put("cat_singola", ((CheckBox) v.findViewById(R.id.chkUnitaSingola)).isChecked());
            jsonData.put("cat_e1", ((CheckBox) v.findViewById(R.id.chkCatasto_e1)).isChecked());
            jsonData.put("cat_e2", ((CheckBox) v.findViewById(R.id.chkCatasto_e2)).isChecked());
            jsonData.put("cat_e3", ((CheckBox) v.findViewById(R.id.chkCatasto_e3)).isChecked());
            jsonData.put("cat_e4", ((CheckBox) v.findViewById(R.id.chkCatasto_e4)).isChecked());
            jsonData.put("cat_e5", ((CheckBox) v.findViewById(R.id.chkCatasto_e5)).isChecked());
            jsonData.put("cat_e6", ((CheckBox) v.findViewById(R.id.chkCatasto_e6)).isChecked());
            jsonData.put("cat_e7", ((CheckBox) v.findViewById(R.id.chkCatasto_e7)).isChecked());
            jsonData.put("cat_e8", ((CheckBox) v.findViewById(R.id.chkCatasto_e8)).isChecked());

            jsonData.put("ape", ((EditText) v.findViewById(R.id.tfAPE)).getText());
            jsonData.put("pdr", ((EditText) v.findViewById(R.id.tfPDR)).getText());
            jsonData.put("pod", ((EditText) v.findViewById(R.id.tfPOD)).getText());
            jsonData.put("ape_anno", ((EditText) v.findViewById(R.id.tfAPE_anno)).getText());
            jsonData.put("ape_chiave", ((EditText) v.findViewById(R.id.tfAPE_chiave)).getText());

            // Mostra un messaggio di attesa (con possibilità di annullare il salvataggio)
            final bNProgressDialog dialog_wait = new bNProgressDialog(myActivity,
                    "save_wait",
                    "Salvataggio cliente",
                    "Attendere...", -1, 0, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    app.abortCommand("SAVECLIE");
                }
            });

            // Hides the keyboard before the wait dialog covers the form.
            app.showIME(false, v.findFocus());
            app.sendCommand("*SAVECLIE", "{operazione:\"SAVECLIE\", id:0, idinte:"+mInterventoID+", data:" + app.unescapeJSONString(jsonData.toString()) + "}", true, new RelayerCallbacks() {
                @Override
                public void onResult(byte[] buffer) throws IOException {
                    String answer = Utils.array2string(buffer, buffer.length);
                    String msg = "";
                    int imgID = 0;

                    // The reply splits on the first colon only, e.g. "OK" or "ERR:Codice fiscale
                    // non valido" gives the message "Codice fiscale non valido".
                    String[] parts = answer.split(":", 2);
                    // Recupero operazione eseguita
                    if (parts[0].equals("OK")) {
                        // Update pagina web
                        final String code = "var el=document.querySelectorAll(\"table.sb\")[1];"+
                                "var o=document.getElementById(\"user_updated\");"+
                                "if(!o) {"+
                                "o = document.createElement(\"div\");"+
                                "o.setAttribute(\"style\",\"color:red; padding:5px; border:1px solid #ff0000; background-color:#ffff00; width:100%; text-align:center; margin:10px 0px;\");"+
                                "o.innerHTML = \"Dati aggiornati... ricaricare la lista interventi per vedere le modifiche aggiornate!\";"+
                                "o.setAttribute(\"id\", \"user_updated\");"+
                                "el.parentNode.insertBefore(o,el);"+
                                "}";
                        // Aggiorna (in RT) la pagina con l'avviso!
                        callWebviewJS(code);

                        // On success the edit form closes; the wait dialog then shows the result
                        // with a "Ho capito" button.
                        dialog.dismiss();

                        msg = "{SIZE:18dp}Dati cliente salvati!{/}{SEP}{SIZE:12dp}Ricordarsi di aggiornare la lista interventi per vedere le modifiche nel foglio lavoro.{/}";
                        imgID = R.drawable.ic_action_tick;
                    } else {
                        // A reply without a colon uses a generic save-failed message.
                        if (parts.length>1) {
                            msg = "{SIZE:18dp}"+parts[1]+"{/}";
                        } else msg = "{SIZE:18dp}Impossibile salvare i dati del cliente.{/}";
                        imgID = R.drawable.ic_action_cancel;
                    }
                    // Mostra l'esito dell'operazione
                    dialog_wait.setIcon(imgID);
                    dialog_wait.setMessage(app.renderText(msg, app.convertDpToPixel(18)));
                    dialog_wait.setButton(AlertDialog.BUTTON_POSITIVE, "Ho capito", new View.OnClickListener() { @Override public void onClick(View view) { dialog_wait.release(); } });
                }

                @Override
                public void onError(int errorCode, String errorData) {
                    app.log(Log.ASSERT, "Relayer", ">>> SAVE CLIENTI: errore " + errorCode + " (" + errorData + ")");
                    if (errorCode != 16) app.showToast(errorData, 5000);
                    dialog_wait.release();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the camera photo, limits its width by the pref_photo quality, applies the stored
     * rotation on Android 10 and above, and writes an 80% JPEG into DCIM/ApeMobile. It returns the
     * full path and deletes the original capture, or returns "" after an alert.
     */
    private String compressImage(Uri imageUri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false; // For now we don't need to get the dimensions
        Bitmap bitmap = null;
        ContentResolver contentResolver = app.getContentResolver();
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(app);
        String quality = Objects.requireNonNull(pm.getString("pref_photo", "")).toLowerCase();
        int maxSize = 2048;

        // "bassa" allows 1024 px of width, "alta" 4000, and anything else 2048.
        switch(quality) {
            case "bassa": maxSize = 1024; break;
            case "alta": maxSize = 4000; break;
            default: maxSize = 2048;
        }

        // Apri InputStream dalla contentResolver e decodifica la bitmap corrente
        try (InputStream in = contentResolver.openInputStream(imageUri)) {
            // The full bitmap is decoded, which also fills outWidth and outHeight used below.
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) { /* nulla */ }
        if (bitmap==null) {
            app.alert("photo-up", "Attenzione...", "Impossibile aprire la foto appena scattata (2).", false, R.drawable.ic_alert);
            return "";
        }
        // Ridimensiona l'immagine corrente
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        // Only the width is capped and the height keeps the ratio, e.g. 4000x3000 at 2048 becomes
        // 2048x1536, and 3000x4000 becomes 2048x2730.
        if (imgWidth > maxSize) {
            imgHeight = (int)((float)imgHeight / (float)imgWidth * maxSize);
            imgWidth = maxSize;
        }
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, true);
        if (resizedBitmap==null) {
            bitmap.recycle();
            app.alert("photo-up", "Attenzione...", "Impossibile elaborare la foto appena scattata (3).", false, R.drawable.ic_alert);
            return "";
        }

        // Recupera correttamente l'orientazione della fotocamera (Android 10) e ruota se necessario
        int imgRotation = -1;
        // The rotation comes from the MediaStore orientation column; before Android 10, or when it
        // is missing, imgRotation stays -1 and no rotation is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] proj = {MediaStore.Images.Media.ORIENTATION};
            Cursor cursor = contentResolver.query(imageUri, proj, null, null, null);
            if (cursor!=null) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(proj[0]);
                    if (column_index >= 0) imgRotation = cursor.getInt(column_index);
                }
                cursor.close();
            }
        }
        // Elabora la rotazione del bitmap (solo se l'orientazione è nota)
        Matrix matrix = new Matrix();
        if (imgRotation >= 0) matrix.postRotate(imgRotation);
        // Always redraws the bitmap, with an identity matrix when no rotation is known.
        resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);

        String newImageFilename = "APE_"+String.valueOf(System.currentTimeMillis()) + ".jpg";
        OutputStream fOut = null;
        boolean success = false;

        // On Android 10 and above the file goes through MediaStore into DCIM/ApeMobile; older
        // versions write to the public DCIM folder directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, newImageFilename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "ApeMobile" );

            Uri uri = contentResolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                if (uri != null) {
                    fOut = contentResolver.openOutputStream(uri);
                    if (fOut != null) {
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG,  80, fOut);
                        fOut.close();
                        success = true;
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else {
            File imageFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/ApeMobile");
            if( !imageFolder.exists() ) imageFolder.mkdir();
            try {
                fOut = new FileOutputStream(imageFolder.getAbsolutePath() + File.separator + newImageFilename);
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG,  80, fOut);
                fOut.close();
                success = true;
            } catch (IOException e) { /* nulla */ }
        }
        if (!success) {
            app.alert("photo-up", "Attenzione...", "Impossibile elaborare la foto appena scattata (4).", false, R.drawable.ic_alert);
            newImageFilename = "";
        } else {
            // The returned path is built as DCIM/ApeMobile plus the name in both branches; later
            // it is read by BitmapFactory and uploaded.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/ApeMobile");
            newImageFilename = file.getAbsolutePath() + File.separator + newImageFilename;
            // Elimina il file iniziale di MediaStore
            contentResolver.delete(imageUri, null, null);
        }

        // Both bitmaps are recycled after writing, so they must not be used after return.
        bitmap.recycle();
        resizedBitmap.recycle();
        return newImageFilename;
    }
    
    /**
     * Shows a folder's listing. force starts fresh from the root: it clears the cache, shows a
     * cancellable wait dialog and opens the list dialog afterwards. Otherwise a cached folder is
     * shown at once, or fetched with GET-FOLDER, and the open list is refreshed. r learns when
     * loading ended.
     */
    private void initDownloadFolders(final String folder, final boolean force, final RelayerCallbacks r) {
        final bNProgressDialog dialog_wait_f;
        if (force) {
            mFoldersTree.clear();
            dialog_wait_f = new bNProgressDialog(myActivity, "load_files", "Caricamento cartella utente", "Attendere...", -1, 0, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    app.abortCommand("LOAD_FILES");
                }
            });
        } else dialog_wait_f = null;
        // Struttura cartelle già recuperata?
        if (mFoldersTree.containsKey(folder)) {
            // Cache hit: the stored raw reply is parsed again and the open list refreshed without
            // a server call.
            mLastDownloadFoldersPath = folder;
            try {
                mLastFolderItems = new JSONObject(mFoldersTree.get(folder));
                app.refreshDialogFragment("list_files");
                if (r != null) r.onResult();
            } catch (JSONException | IOException e) { }
            return;
        }
        // Recupera il contenuto della cartella cliente dal server
        app.sendCommand("*LOAD_FILES",
                "{operazione:\"GET-FOLDER\", idinte:" + String.valueOf(mInterventoID) + ", path:\"" + folder.replace("\\","\\\\") + "\"}", true, new RelayerCallbacks() {
                    // The path is sent with each backslash doubled so it stays valid inside the
                    // JSON string, e.g. "\Docs\" is sent as "\\Docs\\".
                    public void onResult(byte[] buffer) throws IOException {
                        String answer = Utils.array2string(buffer, buffer.length);
                        // An empty reply or "KO" leaves the current path and items unchanged and
                        // shows the empty-folder alert. r still runs, so the caller re-enables its list.
                        if (answer.isEmpty() || answer.equals("KO")) {
                            if (force) dialog_wait_f.release();
                            if (r!=null) r.onResult();
                            app.alert("emptyfolder", "Attenzione...", "Nessun file nella cartella del cliente!", true, R.drawable.ic_cartella);
                            return;
                        } else {
                            if (r!=null) r.onResult();
                        }
                        // Elabora JSON e salva il percorso corrente
                        try {
                            mLastFolderItems = new JSONObject(answer);
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty folder argument is stored as the root "\".
                        if (folder.isEmpty()) mLastDownloadFoldersPath = "\\"; else mLastDownloadFoldersPath = folder;
                        // The raw reply is cached under the requested path, so a later visit to
                        // this folder is served from mFoldersTree.
                        mFoldersTree.put(folder, answer);
                        // Libera eventuale oggetto request e mostra la dialog secondo il tipo di richiesta
                        if (force) {
                            dialog_wait_f.release();
                            // Mostra la dialog con la lista dei file
                            DialogInputFragment dif = DialogInputFragment.newInstance("list_files", R.layout.dialog_files, "", me.getTag(), false);
                            if (dif == null) return;
                            dif.show();
                        } else app.refreshDialogFragment("list_files");
                    }
                    @Override
                    public void onError(int errorCode, String errorData) {
                        app.log(Log.ASSERT, "Relayer", ">>> GET_USERDATA: errore " + errorCode + " (" + errorData + ")");
                        if (r!=null) r.onError(errorCode, errorData);
                        if (errorCode != 16) app.showToast(errorData, 5000);
                        if (force) dialog_wait_f.release();
                    }
                });
    }

    /**
     * Returns command, output filename, print mode and STP-CHECK type for a menu id. Ids from
     * CUSTOM_MENU_ITEMS up are custom prints, ids from MODULE_MENU_ITEMS up are modules, and any
     * other unmatched id leaves slots 0, 1 and 3 null with mode PRINT_NORMAL.
     */
    private String[] getPrintParameters(final int nPrintID) {
        String[] parameters = new String[4];
        parameters[2] = PRINT_NORMAL; // Default
        switch(nPrintID) {
            case R.id.action_print_foglio:
                parameters[0] = "STP-FOGLIO";
                parameters[1] = "flavoro.pdf";
                parameters[3] = "FOGLIO";
                break;
            case R.id.action_print_ricevuta:
                parameters[0] = "STP-RICEVUTA";
                parameters[1] = "ricevuta.pdf";
                parameters[2] = PRINT_RICEVUTA;
                parameters[3] = "RICEVUTA";
                break;
            case R.id.action_print_privacy:
                parameters[0] = "STP-PRIVACY";
                parameters[1] = "privacy.pdf";
                parameters[2] = PRINT_PRIVACY;
                parameters[3] = "PRIVACY";
                break;
            default:
                // The custom bound is tested first because every custom id is also above the
                // module base.
                if (nPrintID >= CUSTOM_MENU_ITEMS) {
                    parameters[0] = "STP-CUSTOM";
                    parameters[1] = "modulo.pdf";
                    parameters[2] = PRINT_CUSTOM;
                    parameters[3] = "CUSTOM";
                }
                else
                if (nPrintID >= MODULE_MENU_ITEMS) {
                    // moduli.. gruppo
                    parameters[0] = "STP-MODULO";
                    parameters[1] = "modulo.pdf";
                    parameters[2] = PRINT_MODULE;
                    parameters[3] = "MODULO";
                }
                break;
        }
        return parameters;
    }

    // #######################
    // # Java Photo Uploader #
    // #######################
    final ActivityResultLauncher<Intent> mStartActivityForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Registered as a field because result launchers must be registered before the
                // fragment is created. Only RESULT_OK is handled: a pending camera Uri means
                // compress and ask for a name, otherwise the picked file is uploaded at once.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // A camera result goes through compressImage; an empty path means it failed
                    // and the alert was already shown.
                    if (mLastPhotoOutputFileUri != null) {
                        // Ultima foto acquisita tramite fotocamera
                        String newImageFilename = compressImage(mLastPhotoOutputFileUri);
                        if (!newImageFilename.isEmpty()) {
                            // Mostra una form per la configurazione dei metadati su "Server"
                            DialogInputFragment dif = DialogInputFragment.newInstance("upload_foto_info", R.layout.dialog_upload_info, "", me.getTag());
                            if (dif == null) return;
                            dif.mParameters = new Bundle();
                            dif.mParameters.putString("filename", newImageFilename);
                            dif.show();
                        }
                    } else {
                        // A picked file is uploaded from its Uri without compression or a naming
                        // dialog.
                        Intent data = result.getData();
                        final Uri uri = data.getData();
                        // Upload immediato del file
                        int retcode = app.uploadApeFile(uri, true, new RelayerCallbacks() {
                            @Override
                            public void onResult(String UUID) throws IOException {
                                // The save name is the name from app.getFromURI without its last
                                // extension, e.g. "report.final.pdf" becomes "report.final"; it is
                                // quoted with JSONObject.quote.
                                String filename = app.getFromURI(uri, 5).replaceFirst("[.][^.]+$", "");
                                if (UUID.charAt(0)=='-') {
                                    app.cancelUploadNotification(-1);
                                } else {
                                    // L'upload è stato completato, comunica al server l'esito del comando
                                    app.sendCommand("#PHOTO-READY-" + java.util.UUID.randomUUID().toString(),
                                            "{operazione:\"PHOTO-READY\", filename:\"" + UUID + "\", savename:" + JSONObject.quote(filename) + ", idinte:" + mInterventoID + "}",
                                            true, new RelayerCallbacks() {
                                                @Override
                                                public void onResult(byte[] buffer) throws IOException {
                                                    Utils.array2string(buffer, buffer.length);
                                                    app.cancelUploadNotification(1);
                                                    super.onResult(buffer); // chiama callback originale
                                                }
                                                @Override
                                                public void onError(int errorCode, String errorData) {
                                                    super.onError(errorCode, errorData); // chiama callback originale
                                                }
                                            });
                                }
                            }
                            @Override public void onError(int errorCode, String errorData) {
                                app.cancelUploadNotification(-1);
                            }
                        });
                        // Same return codes as the named photo upload: -100 for an upload already
                        // running, -1 for a service failure.
                        if (retcode == -100)
                            app.alert("upload_yet", "Upload in corso!",
                                    app.renderText("Stai già inviando una immagine ed è possibile inviare una sola immagine per volta."), false, 0, "Ho capito", "", null);
                        else if (retcode == -1)
                            app.alert("upload_fail", "Impossibile inviare il file!",
                                    app.renderText("Si è verificato un errore imprevisto con il servizio di APeMobile."+"{SEP:60:100}"+
                                            "{SIZE:12dp}Si consiglia di riavviare completamente l'app dalle impostazioni e riprovare."), false, 0, "Ho capito", "", null);
                    }
                }
            });
}

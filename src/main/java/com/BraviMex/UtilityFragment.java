/*
 * Builds a list of utility entries from the JSON array stored under "jsonUtils", runs the tapped
 * one as a remote command and opens the PDF it returns. Each element becomes a Preference whose
 * extras carry command, text, signature flag, title, type and index; tapping collects parameters
 * by type (L yes/no, D one date, DD a date range). Handlers store command, parameters and index in
 * the three mLast fields before calling checkFirma, since every later path ends in doCommand(),
 * which sends only what those fields hold and then clears them. checkFirma fills the shared
 * app.mSign by reuse, fresh capture via AcquireSignature, or the EMPTY_SIGNATURE placeholder.
 */
package com.BraviMex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.bN.controls.bNProgressDialog;
import com.bN.logger.Log;
import com.bN.relayer.RelayerCallbacks;
import com.iesse.APeMobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Application-wide object reached through APeApplication.get(); its mSign and mSignName hold
     * the signature that checkFirma, askFirma, doCommand and onDetach read and overwrite.
     */
    private final APeApplication app = APeApplication.get();
    /**
     * Set only in onCreatePreferences when the host is a MainActivity; later used as the dialog
     * and picker context, for the action bar and for the drawer state.
     */
    private MainActivity mActivity;
    private String mJson;
    private Menu mMenu;
    /**
     * Base64 text decoded into app.mSign whenever a command is sent without a real signature;
     * doCommand re-encodes those bytes into the request's "firma" field.
     */
    private static final String EMPTY_SIGNATURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/x8AAwMCAO+ip1sAAAAASUVORK5CYII=";
    /**
     * True while app.mSign holds the decoded placeholder, so the command callbacks set app.mSign
     * back to null and the reuse prompt in checkFirma, which needs app.mSign non-null, is not
     * offered for it next time.
     */
    private boolean mEmptySignature = false;
    private UtilityFragment fragment = this;
    /**
     * Pending command context, written by the click handlers and consumed by doCommand(); an empty
     * command means nothing is pending and -1 means no entry index.
     */
    private String mLastCommand = "";
    private Bundle mLastData = null;
    private int mLastSelectedPreferences = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        FragmentActivity fa = getActivity();
        // With any other host the method returns before a preference screen is set, so no entries
        // are built and mActivity stays null.
        if(!(fa instanceof MainActivity)) return;
        mActivity = (MainActivity) fa;
        
        // The empty screen must exist before getUtilityJSON, because createPreferences adds every
        // entry to getPreferenceScreen().
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(mActivity));
        getUtilityJSON();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Needed so this fragment's onCreateOptionsMenu is invoked for the action bar.
        setHasOptionsMenu(true);
        ActionBar ab = mActivity.getSupportActionBar();
        if(ab != null) {
            ab.setTitle("Utilit\u00e0");
            ab.setSubtitle("");
        }

        return v;
    }

    @Override
    public void onDetach() {
        // After leaving this screen no signature stays in app.mSign, so for the next signed entry
        // checkFirma cannot offer reuse and, when the device can sign, asks for a new capture.
        if(app != null) app.mSign = null;  // non utilizzare piu' la firma
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(!mActivity.mDrawerIsOpen) {
            mMenu = menu;
            inflater.inflate(R.menu.utility_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return false;
    }

    private void getUtilityJSON() {
        // The "" default sends createPreferences down its empty-list branch.
        createPreferences(app.getStoredValue("jsonUtils", ""));
    }

    private void createPreferences(String json) {

        // Empty JSON: an alert whose button calls onBackPressed, and no entries are added.
        if(json.isEmpty()) {
            app.alert("no-utility",
                    "Nessuna utilit\u00e0",
                    "La lista delle utilit\u00e0 \u00e8 attualmente vuota.",
                    false,
                    R.drawable.ic_alert,
                    " Ho capito ",
                    "",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mActivity.onBackPressed();
                        }
                    }
            );
            return;
        }

        // A JSONException from malformed text or a missing key ends the loop and is only logged;
        // entries already added remain, so a bad element at index 3 leaves entries 0 to 2 on
        // screen.
        try {
            JSONArray arrUtility = new JSONArray(json);
            JSONObject objUtility;
            String tipo;
            String title;

            for(int i=0; i<arrUtility.length(); i++) {
                objUtility = arrUtility.getJSONObject(i);
                // Every element needs string keys tipo, title, desc, command and text plus a
                // boolean firma; getString and getBoolean throw when one is absent.
                tipo = objUtility.getString("tipo");
                title = objUtility.getString("title");

                // tipi:
                // L=parametro booleano via dialog SI/NO
                // D=un parametro data unica
                // DD=2 parametri data

                final Preference pref = new Preference(mActivity);
                pref.setLayoutResource(R.layout.preference_normal);
                pref.setSummary(objUtility.getString("desc"));
                pref.setTitle(title);

                // Extras carry the element's data so the click listener reads it back from the
                // tapped preference; num is the array index, sent as "index" and used in the PDF
                // name, so element 2 yields utility_2.pdf.
                Bundle bundle = pref.getExtras();
                bundle.putString("command", objUtility.getString("command"));
                bundle.putString("text", objUtility.getString("text"));
                bundle.putBoolean("firma", objUtility.getBoolean("firma"));
                bundle.putString("title", title);
                bundle.putString("type", tipo);
                bundle.putInt("num", i);

                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Bundle bundle = preference.peekExtras();
                        String type = bundle.getString("type");
                        String title = bundle.getString("title");
                        String text = bundle.getString("text");
                        String command = bundle.getString("command");
                        boolean firma = bundle.getBoolean("firma");
                        int numPref = bundle.getInt("num");

                        // A type other than L, D or DD matches no case, so tapping that entry does
                        // nothing.
                        switch(type) {
                            case "L": {  // replica evento di onclick sulla lista utilità
                                app.alert("utils_ask",
                                        title,
                                        app.renderText(text),
                                        true,
                                        0,
                                        " Si ",
                                        " No ",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Only the positive button gives true; any other
                                                // button index gives false, and both answers go on
                                                // to store the context and run checkFirma.
                                                boolean flag = (i == AlertDialog.BUTTON_POSITIVE);

                                                Bundle bundle1 = new Bundle();
                                                bundle1.putBoolean("flag", flag);

                                                // memorizza contesto
                                                mLastCommand = command;
                                                // The context is saved before checkFirma because
                                                // doCommand() may run much later, after the
                                                // signature activity returns.
                                                mLastData = bundle1;
                                                mLastSelectedPreferences = numPref;

                                                // chiedi/acquisisci firma
                                                checkFirma(firma);
                                            }
                                        });
                                break;
                            }
                            case "D": {
                                // D reuses the date-range layout; grpDate2 ends up GONE, so only
                                // btnDate1 and startDate are used.
                                AlertDialog dialog = app.dialog("aaa", R.layout.dialog_date_range, text, true);
                                ((TextView) dialog.findViewById(R.id.tfTitle)).setText(title);
                                ((TextView) dialog.findViewById(R.id.tfText)).setText(text);
                                dialog.findViewById(R.id.grpDate2).setVisibility(View.VISIBLE);

                                final Button btnDate1 = dialog.findViewById(R.id.btnDate1);
                                btnDate1.setText("-- seleziona una data --");
                                dialog.findViewById(R.id.grpDate2).setVisibility(View.GONE);
                                final Button btnOk = dialog.findViewById(R.id.btnOk);

                                // Starts at the current moment; the picker replaces only year,
                                // month and day, so the time of day stays.
                                final Calendar startDate = Calendar.getInstance();

                                btnOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // dd-MM-yyyy gives two-digit day and month, so the 5th of
                                        // March is sent under "date" as 05-03 followed by the
                                        // four-digit year.
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("date", dateFormat.format(startDate.getTimeInMillis()));

                                        // memorizza contesto
                                        mLastCommand = command;
                                        mLastData = bundle;
                                        mLastSelectedPreferences = numPref;

                                        // chiedi/acquisisci firma
                                        checkFirma(firma);
                                    }
                                });

                                btnDate1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Calendar calendar = Calendar.getInstance();
                                        // The picker always opens on today, not on a date picked
                                        // earlier.
                                        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
                                                // DatePicker months are zero-based like
                                                // Calendar.set, so month passes through unchanged.
                                                startDate.set(year, month, dayOfMonth);
                                                btnDate1.setText("Data: " + dateFormat.format(startDate.getTimeInMillis()));
                                                btnOk.setEnabled(true);

                                            }
                                        }, calendar.get(Calendar.YEAR),
                                                calendar.get(Calendar.MONTH),
                                                calendar.get(Calendar.DAY_OF_MONTH));
                                        datePickerDialog.show();
                                    }
                                });

                                break;
                            }
                            case "DD": {
                                AlertDialog dialog = app.dialog("aaa", R.layout.dialog_date_range, text, true);
                                ((TextView) dialog.findViewById(R.id.tfTitle)).setText(title);
                                ((TextView) dialog.findViewById(R.id.tfText)).setText(text);
                                dialog.findViewById(R.id.grpDate2).setVisibility(View.VISIBLE);

                                final Button btnDate1 = dialog.findViewById(R.id.btnDate1);
                                final Button btnDate2 = dialog.findViewById(R.id.btnDate2);
                                final Button btnOk = dialog.findViewById(R.id.btnOk);

                                final Calendar startDate = Calendar.getInstance();
                                final Calendar endDate = Calendar.getInstance();

                                // The tags mark whether each button holds a picked date; the
                                // listeners cast getTag() to Boolean, so both must be set before a
                                // picker can fire.
                                btnDate1.setTag(false);
                                btnDate2.setTag(false);

                                btnOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                        Bundle bundle = new Bundle();
                                        // Both dates use the dd-MM-yyyy pattern, under "start" and
                                        // "end".
                                        bundle.putString("start", dateFormat.format(startDate.getTimeInMillis()));
                                        bundle.putString("end", dateFormat.format(endDate.getTimeInMillis()));

                                        // memorizza contesto
                                        mLastCommand = command;
                                        mLastData = bundle;
                                        mLastSelectedPreferences = numPref;

                                        // chiedi/acquisisci firma
                                        checkFirma(firma);
                                    }
                                });

                                btnDate1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Calendar calendar = Calendar.getInstance();
                                        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
                                                startDate.set(year, month, dayOfMonth);
                                                btnDate1.setText("Data inizio: " + dateFormat.format(startDate.getTimeInMillis()));
                                                btnDate1.setTag(true);
                                                // controllo data
                                                if(startDate.after(endDate)) {
                                                    btnDate2.setText("-- seleziona data fine --");
                                                    btnDate2.setTag(false);
                                                    btnOk.setEnabled(false);
                                                } else {
                                                    // OK is enabled only when the end has also been
                                                    // picked.
                                                    if((Boolean) btnDate2.getTag()) btnOk.setEnabled(true);
                                                }
                                            }
                                        }, calendar.get(Calendar.YEAR),
                                                calendar.get(Calendar.MONTH),
                                                calendar.get(Calendar.DAY_OF_MONTH));
                                        datePickerDialog.show();
                                    }
                                });
                                btnDate2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Calendar calendar = Calendar.getInstance();
                                        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
                                                endDate.set(year, month, dayOfMonth);
                                                btnDate2.setText("Data fine: " + dateFormat.format(endDate.getTimeInMillis()));
                                                btnDate2.setTag(true);
                                                // controllo data
                                                if(endDate.before(startDate)) {
                                                    btnDate1.setText("-- seleziona data inizio --");
                                                    btnDate1.setTag(false);
                                                    btnOk.setEnabled(false);
                                                } else {
                                                    if((Boolean) btnDate1.getTag()) btnOk.setEnabled(true);
                                                }
                                            }
                                        }, calendar.get(Calendar.YEAR),
                                                calendar.get(Calendar.MONTH),
                                                calendar.get(Calendar.DAY_OF_MONTH));
                                        // The end picker cannot go below the current start date.
                                        datePickerDialog.getDatePicker().setMinDate(startDate.getTimeInMillis());
                                        datePickerDialog.show();
                                    }
                                });
                                break;
                            }
                        }
                        // Returning false reports the click as not handled, leaving default
                        // preference handling in place.
                        return false;
                    }
                });
                // Entries appear in array order.
                getPreferenceScreen().addPreference(pref);

            }
        } catch (JSONException e) {
            Log.e("error", "" + e);
        }
    }

    private void doCommand() {
        // Nothing pending, nothing sent; a repeated trigger after a send finds the fields cleared.
        if(mLastCommand.isEmpty()) return;
        doCommand(mLastCommand, mLastData, mLastSelectedPreferences);
        // Clearing after sending makes each stored context go out once.
        mLastCommand = "";
        mLastData = null;
        mLastSelectedPreferences = -1;
    }

    private void doCommand(final String command, final Bundle data, final int numPreference) {
        JSONObject req = new JSONObject();
        try {
            // per la visualizzazione PDF passa il parametro command
            req.put("operazione", command);
            // Copies every parameter: "flag" for L, "date" for D, "start" and "end" for DD, next
            // to operazione, firma, nome and index.
            for (String key : data.keySet()) req.put(key, data.get(key));
            // NO_WRAP keeps the encoded signature on one line inside the JSON string.
            req.put("firma", Base64.encodeToString(app.mSign, Base64.NO_WRAP));
            req.put("nome", app.mSignName);
            req.put("index", numPreference);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Cancelling the wait dialog calls app.abortCommand.
        final bNProgressDialog dialog_wait = new bNProgressDialog(mActivity, "utils_command", "Caricamento dati", "Attendere...", -1, 0, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                app.abortCommand("utility_ask");
            }
        });
        app.sendCommand("*utility_ask", req.toString(), true, new RelayerCallbacks() {
            @Override
            public void onProgress(int percent) {
                // Only positive percentages move the progress.
                if(percent > 0) dialog_wait.setProgress(percent);
            }

            @Override
            public void onResult(byte[] result) throws IOException {
                // The placeholder is cleared on both success and error so it never counts as a
                // stored signature.
                if(mEmptySignature) {
                    // rimuovi la firma usata ai soli fini della spedizione comando
                    app.mSign = null;
                    app.mSignName = "";
                }

                dialog_wait.release();
                // The reply bytes are saved as the PDF, named after the entry index.
                storePDFAndOpen(result, "utility_" + numPreference + ".pdf");
            }

            @Override
            public void onError(int code, String text) {
                if(mEmptySignature) {
                    // rimuovi la firma usata ai soli fini della spedizione comando
                    app.mSign = null;
                    app.mSignName = "";
                }
                // On error the wait dialog turns into an error message with a dismiss button
                // instead of closing.
                dialog_wait.setIcon(R.drawable.ic_action_cancel);
                dialog_wait.setButton(AlertDialog.BUTTON_POSITIVE, "Ho capito", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_wait.release();
                    }
                });
                dialog_wait.setMessage(text);
            }
        });
    }

    private void storePDFAndOpen(byte[] buffer, String fileName) {
        // prendo il nome del file dal src
        String name = fileName.replace('\\', '/');  // fare prima le barre rovesciate...
        // Keeps the part after the last separator: a\b/report.pdf becomes a/b/report.pdf and then
        // report.pdf.
        int start = name.lastIndexOf("/");
        name = name.substring(start + 1);

        String dst;
        // A name ending in a separator leaves an empty string. In that case the whole fileName is used.
        if(name.length() != 0) dst = name;
        else dst = fileName;

        // elimina il file se esiste gia' e crea un file vuoto nei download pubblici
        File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dst);
        // Deleting first matters because the stream below opens in append mode; without it, new
        // bytes would follow the old file's content.
        if(pdfFile.exists()) pdfFile.delete();
        try (FileOutputStream fos = new FileOutputStream(pdfFile,true)) {
            fos.write(buffer);
            fos.flush();
        } catch (IOException e) {
            // The viewer is not launched when writing the file failed.
            e.printStackTrace();
            // Failure is reported with a toast naming the file.
            app.showToast("Impossibile salvare il file " + dst, 5000);
            return;
        }

            try {
                Intent promptOpen = new Intent();

                promptOpen.setAction(Intent.ACTION_VIEW);
                promptOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                promptOpen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The read grant lets the chosen viewer open the content URI.
                promptOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Context context = mActivity.getApplicationContext();

                if (context != null) {
                    // FileProvider turns the file into a content URI; the authority string must
                    // match a provider declared by the app.
                    Uri uri = FileProvider.getUriForFile(context, "com.iesse.APeMobile.fileprovider", pdfFile);
                    promptOpen.setDataAndType(uri, "application/pdf");
                    promptOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The chooser asks the user for a viewer each time.
                    startActivity(Intent.createChooser(promptOpen, "Seleziona un visualizzatore PDF"));
                }
            } catch (NullPointerException e) {
                Log.e("error", "" + e);
            }
    }

    /**
     * Sets app.mSign and then runs doCommand(), directly or after a dialog or activity. Not
     * required, or a device lacking SIGN: the decoded placeholder with an empty name. SIGN and
     * REUSE_SIGN with a signature still held: ask whether to reuse it. Otherwise capture a new one
     * through askFirma.
     */
    private void checkFirma(boolean required) {

        if(required) {
            if (app.deviceCan("SIGN")) {
                // verifica se il device puo' riutilizzare l'ultima firma acquisita
                if(app.deviceCan("REUSE_SIGN") && app.mSign != null) {
                    // per questo device all'utente viene chiesto se usare la firma acquisita la volta precedente, oppure acquisirla nuovamente ogni volta
                    app.alert("askcurdocument",
                            "ATTENZIONE...",
                            app.renderText("Vuoi {B}riutilizzare{/} la {B}firma{/} acquisita per la stampa precedente?", app.convertDpToPixel(18)),
                            true,
                            0,
                            " SI ",
                            "No, firma nuovamente",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Reuse sends the held signature unchanged; the other button
                                    // starts a new capture.
                                    if (which == DialogInterface.BUTTON_POSITIVE) doCommand();  // usa la firma precedente
                                    else askFirma();  // chiedi l'acquisizione della firma
                                }
                            });
                } else {
                    // acquisisci firma per l'evento
                    askFirma();
                }
            } else {
                // usa firma vuota per il command

                app.mSign = Base64.decode(EMPTY_SIGNATURE, Base64.NO_WRAP);
                app.mSignName = "";  // potrebbe essere stato acquisito prima, devo forzare
                mEmptySignature = true;  // indico al gestore del comando che la firma è vuota
                doCommand();

            }
        } else {
            // forza l'uso della firma vuota, NON USARE la firma memorizzata
            app.mSign = Base64.decode(EMPTY_SIGNATURE, Base64.NO_WRAP);
            app.mSignName = "";  // potrebbe essere stato acquisito prima, devo forzare
            mEmptySignature = true;  // indico al gestore del comando che la firma è vuota
            doCommand();
        }
    }

    /**
     * Starts AcquireSignature with request code 1; the command runs only when the result extras
     * carry status "done". A null result returns early and leaves the pending context unsent until
     * another tap replaces it.
     */
    private void askFirma() {
        Intent i = new Intent();
        i.putExtra("something", 0);

        app.startActivity(AcquireSignature.class, i, false, 1, new RelayerCallbacks() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if(data == null) return;

                Bundle bundle = data.getExtras();
                if(bundle.getString("status").equals("done")) {
                    // ottieni documento facendo di nuovo l'evento precedente ORA con la firma appena acquisita
                    mEmptySignature = false;  // indico al gestore del comando che la firma è reale
                    doCommand();
                }
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }
}

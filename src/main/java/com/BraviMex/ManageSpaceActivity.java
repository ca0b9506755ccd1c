/*
 * Serves as the app's manage-space screen, choosing between two modes based on the stored
 * "ape_asap" JSON array. If the array holds no entries other than STATES, or is absent, the screen
 * offers to clear the preferences file, fully reset the app's data, or upload the log file with a
 * progress dialog that turns into a result dialog. Otherwise it lists the pending entry names, and
 * its buttons can only close the screen or toggle that list. The device ID is shown at the top in
 * both modes.
 */
package com.BraviMex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bN.relayer.RelayerCallbacks;
import com.iesse.APeMobile.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageSpaceActivity extends Activity {

    /**
     * Name of the SharedPreferences file cleared by both the delete and the reset buttons.
     */
    private static final String PREFERENCES_NAME = "APeMobile_offline";
    private final APeApplication mApp = APeApplication.get();
    private Button mOkButton = null;
    private Button mInfoButton = null;
    private Button mResetButton = null;
    private Button mSendButton = null;
    private TextView mText = null, mTextInfo = null;
    /**
     * Kept so the anonymous listeners can reach this activity for the system service and the
     * progress dialog.
     */
    private Activity mActivity = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_manage_space);
        mOkButton = findViewById(R.id.btn_understood);
        mInfoButton = findViewById(R.id.btn_info);
        mResetButton = findViewById(R.id.btn_reset);
        mSendButton = findViewById(R.id.btn_sendlog);
        mText = findViewById(R.id.txtMessage);
        mTextInfo = findViewById(R.id.txtInfo);
        TextView deviceID = findViewById(R.id.deviceid);
        // Shows the raw ANDROID_ID padded by getRealDeviceID, not the application's own device ID.
        deviceID.setText("ID Dispositivo: " + getRealDeviceID());

        // get sharedPreferences
        String apeoff = mApp.getStoredValue("ape_asap","");
        // Collects pending entry names separated by commas; for example, entries named A, STATES
        // and B give "A, B".
        String apeoff_specchars = "";
        // Starts true and becomes false only for a non-STATES entry or unreadable data, so an
        // absent value or an empty array keeps the delete mode.
        boolean apeoff_empty = true;
        if (!apeoff.isEmpty()) {
            JSONArray asap = null;
            try {
                asap = new JSONArray(apeoff);
            } catch (JSONException e) {
                // dati non leggibili: non vengono considerati vuoti
                apeoff_empty = false;
                e.printStackTrace();
            }
            // asap is null only when parsing failed; apeoff_empty was already set to false then.
            if (asap != null) {
                try {
                    if (asap.length() > 0) {
                        for (int i=0; i < asap.length(); i++) {
                            JSONObject item = asap.getJSONObject(i);
                            // Each element is an object whose first key names the entry; only that
                            // first key is examined.
                            String itemName = item.keys().next();
                            // STATES entries are ignored, so an array holding only them still
                            // counts as empty.
                            if (!itemName.equals("STATES")) {
                                apeoff_specchars += (((apeoff_specchars.length() > 0) ? ", " : "") + itemName);
                                apeoff_empty = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A failure partway through keeps the names and the empty flag gathered up to
                    // that element.
                    e.printStackTrace();
                }
            }
        }


        if (apeoff_empty) {

            TextView txtTitle = findViewById(R.id.txtTitle);
            txtTitle.setText("Eliminazione dati");
            mText.setVisibility(View.GONE);
            mInfoButton.setVisibility(View.GONE);
            mResetButton.setVisibility(View.VISIBLE);
            mSendButton.setVisibility(View.VISIBLE);

            // In this mode the OK button is relabelled and deletes data instead of just closing.
            mOkButton.setText("Elimina dati");

            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick (View v) {
                    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                    // commit writes synchronously, so the preferences file is cleared before
                    // finish closes the screen.
                    prefs.edit().clear().commit();
                    finish();
                }
            });

            mResetButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                    // After clearing the preferences and stopping the service,
                    // clearApplicationUserData wipes all of the app's data and ends its process,
                    // so nothing after it runs.
                    prefs.edit().clear().commit();
                    mApp.stopService();
                    ActivityManager am = (ActivityManager) mActivity.getSystemService(ACTIVITY_SERVICE);
                    am.clearApplicationUserData();
                }
            });


            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The dialog starts non-cancelable with a spinner. Both callbacks turn it into
                    // a result dialog by changing the message, making it cancelable, adding an Ok
                    // button and replacing the spinner with a 64dp icon.
                    ProgressDialog dialog_wait = ProgressDialog.show(mActivity, "", "Uploading file...", true, false);
                    mApp.uploadLogFile(new RelayerCallbacks() { @Override public void onResult(String reply) throws IOException {
                        String text;
                        int resDrawable;
                        // A reply beginning with "-" is a failure, and the text after the dash is
                        // shown in brackets; for example "-timeout" gives "(timeout)".
                        if (reply.startsWith("-")) {
                            text = "Impossibile inviare il file (" + reply.substring(1) + ")";
                            resDrawable = R.drawable.ic_action_cancel;
                        } else {
                            text = "File inviato correttamente.";
                            resDrawable = R.drawable.ic_action_tick;
                        }

                        dialog_wait.setMessage(text);
                        dialog_wait.setCancelable(true);
                        dialog_wait.setButton(DialogInterface.BUTTON_POSITIVE, " Ok ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog_wait.dismiss();
                            }
                        });
                        Drawable d = mApp.getResDrawable(resDrawable);
                        int resize = mApp.convertDpToPixel(64);
                        d.setBounds(0, 0, resize, resize);
                        ProgressBar progress = dialog_wait.findViewById(android.R.id.progress);
                        progress.setIndeterminateDrawable(d);

                    } @Override public void onError(int errorCode, String errorInfo) {
                        // On error, errorInfo is shown as is, with the same cancel icon used for a
                        // "-" reply.
                        dialog_wait.setMessage(errorInfo);
                        dialog_wait.setCancelable(true);
                        dialog_wait.setButton(DialogInterface.BUTTON_POSITIVE, " Ok ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog_wait.dismiss();
                            }
                        });
                        Drawable d = mApp.getResDrawable(R.drawable.ic_action_cancel);
                        int resize = mApp.convertDpToPixel(64);
                        d.setBounds(0, 0, resize, resize);
                        ProgressBar progress = dialog_wait.findViewById(android.R.id.progress);
                        progress.setIndeterminateDrawable(d);
                    }});
                }
            });

        } else {

            // Lists the pending names between separator lines, styled through renderText markup;
            // the list is shown or hidden by the info button.
            mTextInfo.setText(mApp.renderText("{COLOR:#aaaaaa}{SIZE:.7}{SEP}\n" + apeoff_specchars + "\n{SEP}"));

            mOkButton.setOnClickListener(new View.OnClickListener() {
                // With pending data nothing is deleted; OK only closes the screen.
                @Override public void onClick(View view) { finish();}
            });

            mInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (mTextInfo.getVisibility() == View.GONE) mTextInfo.setVisibility(View.VISIBLE);
                    else mTextInfo.setVisibility(View.GONE);
                }
            });
        }
    }

    private String getRealDeviceID() {
        String androidId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Left-justifies the ID in a field of at least 16 characters, so a 15-character ID gets
        // one trailing space and longer IDs are unchanged.
        return String.format("%-16s", androidId);
    }


}

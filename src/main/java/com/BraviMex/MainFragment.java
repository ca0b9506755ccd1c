/*
 * Drives the home screen: GPS and data status icons, a warning icon whose dialog explains what is
 * missing, plus the app version, level, technician name and a device ID that can be masked or
 * revealed. onCreateView inflates the layout, registers a local receiver for "ape-service"
 * broadcasts, and asks the application to call appLoaded once it has initialized. onResume
 * refreshes both the status (updateInfo) and the stored details (appLoaded). Each broadcast
 * re-runs updateInfo, which rebuilds alertText, the message read when the warning icon is clicked.
 * The action-bar switch built by bN_onCreateOptionsMenu lets the user start a work break, which
 * closes the app.
 */
package com.BraviMex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bN.logger.Log;
import com.bN.relayer.RelayerCallbacks;
import com.DraleBex.APeService;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.iesse.APeMobile.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    
    /**
     * Set in onCreateView from getActivity(). It is then used for the action bar, the package
     * info, the broadcast manager and finishing the task, so none of these may run before
     * onCreateView.
     */
    private MainActivity mainActivity = null;
    /**
     * Root of the inflated layout. appLoaded looks up its text views through it, so appLoaded
     * depends on onCreateView having set it.
     */
    private View vFragment = null;
    private final APeApplication app = APeApplication.get();
    /**
     * gpsOnOff, datiOnOff and alertInfo are looked up in onCreateView; alertInfo is the warning
     * icon that updateInfo shows or hides.
     */
    private ImageView gpsOnOff, datiOnOff, permOnOff, alertInfo;
    /**
     * Rebuilt by updateInfo each time the warning is visible, and read only when the icon is
     * clicked, so the dialog always reflects the latest refresh.
     */
    private String alertText = "";
    /**
     * Chooses whether the device ID is shown in clear or as a row of dots; persisted under
     * "show_device_id" and flipped by tapping the ID text.
     */
    private Boolean mFlagShowDID = false;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity)getActivity();
        setHasOptionsMenu(true);

        ActionBar actionBar = mainActivity.getSupportActionBar();
        actionBar.setTitle("APe Mobile");
        actionBar.setSubtitle("");

        vFragment = inflater.inflate(R.layout.fragment_main_ref, container, false);
        gpsOnOff = vFragment.findViewById(R.id.gpsOnOff);
        datiOnOff = vFragment.findViewById(R.id.datiOnOff);
        alertInfo = vFragment.findViewById(R.id.alert_info);

        // Loaded before appLoaded can run, so the ID text starts in the state the user last chose.
        mFlagShowDID = app.getStoredValue("show_device_id", false);

        // The dialog is built on each click and reads alertText at that moment rather than when
        // the listener is set.
        alertInfo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Informazioni utili...")
                        .setMessage(alertText)
                        .setCancelable(true)
                        .setIcon(R.drawable.ic_settings)
                        .show();
            }
        });

        // gestione servizio
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(mMessageReceiver, new IntentFilter("ape-service"));

        // The version name from the package manager is shown with a "v" prefix, so "2.3" becomes
        // "v2.3". On NameNotFoundException only the stack trace is printed and the text keeps its
        // layout value.
        try {
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            String version = pInfo.versionName;
            TextView txtVersion = vFragment.findViewById(R.id.version);
            txtVersion.setText("v"+version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // wait for application initialization
        app.waitForInitialization(new RelayerCallbacks() {
            // appLoaded runs when the application reports it is initialized. onResume also calls
            // it, so the fields are filled by whichever happens first and refreshed by the other.
            @Override public void onResult(String result) throws IOException { appLoaded(); } });


        // gestione menu lifecycle-compatible
        requireActivity().addMenuProvider(new MenuProvider() {
            // The provider is tied to the view lifecycle owner with RESUMED, so the menu and its
            // switch are built only while the fragment's view is resumed and removed when it drops
            // below that state.
            @Override public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                bN_onCreateOptionsMenu(menu,menuInflater);
            }
            // Returning false leaves selection unhandled here; the switch reacts through its own
            // checked-change listener instead.
            @Override public boolean onMenuItemSelected(@NonNull MenuItem menuItem) { return false; }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        return vFragment;
    }

    @Override  public void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the status icons and stored details each time the fragment comes back to the
     * foreground, in addition to the broadcast and initialization triggers.
     */
    @Override public void onResume() {
        super.onResume();
        updateInfo();
        appLoaded();
    }

    @Override public void onDestroyView () {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; without it the receiver would keep calling
        // updateInfo against a destroyed view.
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(mMessageReceiver);
    }


    // ---------------------------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------- click button pausa ----------------------------------------------------
    private void bN_onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // Inflate the menu items for use in the action bar
        menuInflater.inflate(R.menu.menu_switch, menu);
        MenuItem toggleservice = menu.findItem(R.id.toggleservice);
        // The switch is the menu item's action view, and its checked state is what triggers the
        // break dialog.
        final Switch actionView = (Switch)toggleservice.getActionView();
        actionView.setTextOn("");
        actionView.setTextOff("");
        // Empty on/off labels and a 30 pixel minimum width keep the switch compact in the action
        // bar.
        actionView.setSwitchMinWidth(30);

        actionView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a change to checked opens the dialog; the No and cancel paths set it back
                // to unchecked, which passes isChecked false and so does not reopen it.
                if (isChecked) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Pausa lavorativa")
                            .setMessage("L'APPLICAZIONE VERRÀ CHIUSA.\nLa posizione non verrà tracciata.\n"+
                                    "La chiusura dell'applicazione rappresenta una pausa lavorativa e come tale verrà interpretata.\n" +
                                    "La pausa verrà interrotta al riavvio dell'applicazione.\n\nChiudo l'applicazione ora?")
                            .setCancelable(true)
                            .setIcon(R.drawable.ic_home)
                            .setPositiveButton(" Si ", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Logging and setting the pause flag happen before
                                    // finishAndRemoveTask, so both are recorded before the
                                    // activity closes.
                                    Log.getInstance().toFile("(PAUSA) Pausa lavorativa attiva!!");
                                    app.setPause(true);
                                    mainActivity.finishAndRemoveTask();
                                }
                            })
                            .setNegativeButton(" No ", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Resets the switch so the bar does not show a break that was
                                    // refused; dialog.cancel() then also fires the cancel
                                    // listener, which sets the same value again.
                                    actionView.setChecked(false);
                                    dialog.cancel();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override public void onCancel(DialogInterface dialog) {
                                    // Covers back presses and taps outside the dialog, allowed by
                                    // setCancelable(true), so the switch never stays checked
                                    // without confirmation.
                                    actionView.setChecked(false);
                                }
                            })
                            .show();
                }
            }
        });

        // The hint is shown until "infotext_pausa" is stored as true, which happens only when the
        // user taps the target. With cancelable(false), tapping outside does not dismiss it.
        boolean openTextHelp = !app.getStoredValue("infotext_pausa", false);
        if (openTextHelp) {

            // The description goes through app.renderText, which turns the braced markup into
            // formatted text before it is handed to TapTarget.
            TapTargetView.showFor(requireActivity(),
                    TapTarget.forView(actionView, "PAUSA LAVORATIVA", app.renderText("Ricorda che l'applicazione è {B}sempre attiva in background{/} tracciando la tua posizione (solo se abilitata).\n\n" +
                            "Se non vuoi più essere tracciato quando sei in pausa o quando hai finito di lavorare, ricorda di {B}cliccare questo controllo{/}."))
                            .outerCircleColor(R.color.ape) // Specify a color for the outer circle
                            .outerCircleAlpha(0.95f) // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white) // Specify a color for the target circle
                            .titleTextSize(25) // Specify the size (in sp) of the title text
                            .titleTextColor(R.color.white) // Specify the color of the title text
                            .descriptionTextSize(15) // Specify the size (in sp) of the description text
                            .textColor(R.color.black) // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF) // Specify a typeface for the text
                            .dimColor(R.color.black) // If set, will dim behind the view with 30% opacity of the given color
                            .drawShadow(true) // Whether to draw a drop shadow or not
                            .cancelable(false) // Whether tapping outside the outer circle dismisses the view
                            .tintTarget(false) // Whether to tint the target view's color
                            .transparentTarget(false) // Specify whether the target is transparent (displays the content underneath)
                            .targetRadius(60), // Specify the target radius (in dp)
                    new TapTargetView.Listener() {
                        @Override public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            // The flag is written and then saved with saveStoringTransaction, the
                            // same pair used when toggling the device ID.
                            app.putStoredValue("infotext_pausa", true);
                            app.saveStoringTransaction();
                        }
                    });
        }
    }


    // ---------------------------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------- main menu info section ------------------------------------------------
    private void appLoaded() {

        TextView txtLevel = vFragment.findViewById(R.id.txtLevel);
        // Shows the stored level, or "1" when none has been stored.
        txtLevel.setText(app.getStoredValue("level", "1"));

        try {
            // The stored "tecnico" value must be a JSON object with a "tecnico" field. A missing
            // value, bad JSON or a missing field throws JSONException and sends control to the
            // catch, which shows the error texts instead.
            JSONObject jTecnico = new JSONObject(app.getStoredValue("tecnico", ""));
            TextView txtTecnico = vFragment.findViewById(R.id.txtTecnico);
            txtTecnico.setText(jTecnico.getString("tecnico"));

            TextView txtDeviceID = vFragment.findViewById(R.id.txtDeviceID);
            // Shows either the real device ID or the fixed dotted mask, chosen by mFlagShowDID and
            // rendered through renderText.
            txtDeviceID.setText(app.renderText("" + (mFlagShowDID ? app.getDeviceID() : "{SIZE:14dp}{B}• • • • • • • • • • • • • • •{/}")));

            TextView txtDeviceIDCTRL = vFragment.findViewById(R.id.txtDeviceID);
            // Each call to appLoaded sets a new listener, replacing the previous one, so repeated
            // loads do not stack toggles.
            txtDeviceIDCTRL.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick (View v) {
                    // The flag is flipped, persisted and then used to redraw the tapped view, so
                    // the choice survives restarts and the screen updates at once.
                    mFlagShowDID = !mFlagShowDID;
                    app.putStoredValue("show_device_id", mFlagShowDID);
                    app.saveStoringTransaction();
                    ((TextView)v).setText(app.renderText("" + (mFlagShowDID ? app.getDeviceID() : "{SIZE:14dp}{B}• • • • • • • • • • • • • • •{/}")));
                }
            });

        } catch (JSONException e) {
            // Error path: the technician field shows "Errore!!" and the device ID field is reused
            // for a message asking the user to restart the app.
            TextView txtTecnico = vFragment.findViewById(R.id.txtTecnico);
            txtTecnico.setText("Errore!!");
            TextView txtDeviceID = vFragment.findViewById(R.id.txtDeviceID);
            txtDeviceID.setText("impossibile reperire le informazioni.\n\nChiudere e riaprire l'applicazione.");
            e.printStackTrace();
        }
    }

    // stati GPS: 256 spento, 257 attivo, 258 non pronto
    // stati dati: 512 assenti, 513 connessione dati, 514 WIFI
    private void updateInfo() {
        // The service constants are passed in to getServiceState. Only both results being -1 is
        // treated as a missing service, as the log line records; the method then returns without
        // touching icons or alertText.
        int gState = app.getServiceState(APeService.GPS_OFF);
        int dState = app.getServiceState(APeService.DATA_NONE);
        if (gState == -1 && dState == -1) {
            Log.getInstance().toFile("ERR: mBoundService is null!"); return;
        }
        setGPSState(gState);
        setDataState(dState);
        boolean permOk = setPermState();

        // The warning hides only when GPS is anything but off, data is on mobile and permissions
        // pass. For example, GPS_NOT_READY with DATA_MOBILE hides it, while any state with
        // DATA_WIFI shows it.
        if (gState != APeService.GPS_OFF && dState == APeService.DATA_MOBILE && permOk) {
            alertInfo.setVisibility(View.GONE);
        } else {
            alertInfo.setVisibility(View.VISIBLE);
            // The text is rebuilt from empty, and each later message is joined with a blank line.
            // For example, GPS off together with WIFI gives two paragraphs separated by "\n\n".
            alertText = "";
            if (gState == APeService.GPS_OFF) {
                alertText += "Attivare il posizionamento GPS consente alla sede centrale di gestire in modo ottimale gli appuntamenti.";
            }
            // WIFI gets its own advice. Any other state that is not mobile, including values
            // outside the three known ones, gets the no-connection message.
            if (dState == APeService.DATA_WIFI) alertText += (((alertText.isEmpty()) ? "" : "\n\n") + "Stacca il WIFI e abilita la connessione DATI per rimanere sempre aggiornato sul tuo lavoro ovunque ti trovi.");
            else if (dState != APeService.DATA_MOBILE) {
                alertText += (((alertText.isEmpty()) ? "" : "\n\n") + "Nessuna connessione ad internet presente. Attivare la connessione DATI per rimanere sempre aggiornati sul proprio lavoro.");
            }

            if (!permOk) {
                alertText += (((alertText.isEmpty()) ? "" : "\n\n") + "Le autorizzazione per la geolocalizzazione dovrebbero essere impostate su \"CONSENTI SEMPRE\"!");
            }
        }
    }


    /**
     * Maps the three GPS states to system presence icons; any other value leaves the current icon
     * unchanged.
     */
    private void setGPSState(int state) {
        switch(state) {
            case APeService.GPS_ON:
                gpsOnOff.setImageResource(android.R.drawable.presence_online);
                break;
            case APeService.GPS_NOT_READY:
                gpsOnOff.setImageResource(android.R.drawable.presence_busy);
                break;
            case APeService.GPS_OFF:
                gpsOnOff.setImageResource(android.R.drawable.presence_offline);
                break;
        }
    }

    /**
     * Mobile data shows presence_online, while WIFI shows presence_invisible so it stays distinct
     * from both mobile and no connection; other values leave the icon unchanged.
     */
    private void setDataState(int state) {
        switch(state){
            case APeService.DATA_MOBILE:
                datiOnOff.setImageResource(android.R.drawable.presence_online);
                break;
            case APeService.DATA_WIFI:
                datiOnOff.setImageResource(android.R.drawable.presence_invisible);
                break;
            case APeService.DATA_NONE:
                datiOnOff.setImageResource(android.R.drawable.presence_offline);
                break;
        }
    }

    // i permessi sono sempre considerati concessi
    private boolean setPermState() {
        return true;
    }


    // ---------------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------- Our handler for received Intents. -----------------------------------------
    // This will be called whenever an Intent with an action named "ape-service" is broadcast.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Every broadcast on "ape-service" triggers a full re-read through updateInfo; the
        // "message" extra does not decide what gets refreshed.
        @Override public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("message", 0);
            updateInfo();
        }
    };
}

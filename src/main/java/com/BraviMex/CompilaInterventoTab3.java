/*
 * Shows the module items of one intervento as a list and lets the user add a module for a group
 * that has none yet, open one for editing, or delete checked ones. onCreateView parses the
 * intervento's gruppi entries into three parallel lists, loads items from the moduli table or else
 * from the intervento JSON, and wires the buttons, list and back key. Adding goes through a
 * select_gruppo dialog whose OK button sends a CREATE_MODULE command. Its reply, like a tap on a
 * row, opens moduloActivity, and mActivityCallback folds the result back into mModuliItems.
 * onSaveInstanceState writes mModuliItems back to the moduli table.
 */
package com.BraviMex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bN.DBHelper;
import com.bN.relayer.CustomListAdapter;
import com.bN.relayer.DialogInputFragment;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;
import com.iesse.APeMobile.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompilaInterventoTab3
    extends
    Fragment
    implements
    AdapterView.OnItemClickListener,
    DialogInputFragment.DialogInputFragmentListener
{
    /**
     * Request code passed with each moduloActivity launch; mActivityCallback ignores any result
     * that carries a different code.
     */
    private static final int MODULE_RESULT = 19226;

    private final APeApplication app = APeApplication.get();
    /**
     * Set in onCreateView only when the host is a MainActivity; the DB helper, the animations and
     * the dialogs all use it as their context.
     */
    private MainActivity myActivity = null;
    private long mInterventoID = 0L;
    /**
     * True while delete mode is on, as set by showDelButton; it makes the back key leave delete
     * mode instead of asking whether to exit.
     */
    private boolean mAvoidBackButton = false;
    /**
     * Backing list of the list adapter; initializeFromJson replaces it with a new list object
     * rather than clearing it.
     */
    private ArrayList<ModuliListItem> mModuliItems = new ArrayList<>();
    /**
     * Row being edited in moduloActivity, or -1 when a newly created module is open;
     * mActivityCallback uses it to choose between updating a row and appending one.
     */
    private int mEditItemPosition = -1;
    private ImageButton mAddButton;
    private ImageButton mDelButton;
    private ListView mListView;
    /**
     * Parallel lists filled together from the intervento's gruppi entries, so one index addresses
     * a group, its matricola and its sign; the group dialog relies on this.
     */
    List<String> mGruppiList = new ArrayList<>();
    List<String> mMatricoleList = new ArrayList<>();
    List<String> mSignsList = new ArrayList<>();
    private Fragment me;
    private View vFragment;

    /**
     * Restores the intervento id from a saved bundle and rebuilds the items from the intervento
     * JSON. It then runs onSaveInstanceState on the same bundle, so the rebuilt list is written to
     * the moduli table and fromDB is set. A null bundle leaves everything untouched.
     */
    public void activityCreated(Bundle savedInstanceState) {
        if (savedInstanceState==null)
            return;
        mInterventoID = savedInstanceState.getLong("idInte");
        initializeFromJson(mInterventoID);
        this.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        me = this;
        FragmentActivity activity = getActivity();
        // Without a MainActivity host, or without a matching intervento further down, no view is
        // created and null is returned.
        if(!(activity instanceof MainActivity))
            return null;
        myActivity = (MainActivity) activity;

        Bundle args = this.getArguments();
        mInterventoID = args.getLong("idInte");
        InterventiManager interventiManager = new InterventiManager();
        if (!interventiManager.find(mInterventoID))
            return null;
        JSONObject intervento = interventiManager.mIntervento;

        try
        {
            mGruppiList.clear();
            mMatricoleList.clear();
            mSignsList.clear();
            if(intervento.has("gruppi"))
            {
                JSONArray gruppi = intervento.getJSONArray("gruppi");
                for(int ix=0; ix<gruppi.length(); ix++)
                {
                    String string = gruppi.getString(ix);
                    // Each entry is split on '|'. For "G1|M7" the group is G1, the matricola is M7
                    // and the sign is "?", because there is no third part.
                    String[] splits = string.split("\\|");
                    mGruppiList.add(splits[0]);
                    mMatricoleList.add(splits[1]);
                    if (splits.length>2)
                        mSignsList.add(splits[2]);
                    else
                        mSignsList.add("?");
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        DBHelper db = DBHelper.getInstance(myActivity);
        if (db!=null) {
            mModuliItems.clear();
            String query = "SELECT * FROM moduli WHERE idInte="+mInterventoID;
            Cursor cursor = db.rawQuery(query);
            // Table rows are used when there are any, or when the arguments carry fromDB; in that
            // case an empty table yields an empty list. Otherwise the items come from the
            // intervento JSON.
            if (cursor.getCount()>0 || args.getBoolean("fromDB")) {
                while (cursor.moveToNext()){
                    String groupID = cursor.getString(cursor.getColumnIndex("groupID"));
                    String json = cursor.getString(cursor.getColumnIndex("json"));
                    String matricola = cursor.getString(cursor.getColumnIndex("matricola"));
                    String html = cursor.getString(cursor.getColumnIndex("html"));
                    String sign = cursor.getString(cursor.getColumnIndex("sign"));
                    mModuliItems.add(new ModuliListItem(groupID,matricola,json,html,sign));
                }
            } else
                initializeFromJson(mInterventoID);
            cursor.close();
        }
        vFragment = inflater.inflate(R.layout.fragment_compila_tab2, container, false);

        mAddButton = vFragment.findViewById(R.id.btn_add);
        mDelButton = vFragment.findViewById(R.id.btn_del);

        mListView = vFragment.findViewById(R.id.listMateriali);
        mListView.setOnItemClickListener(this);

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button stays hidden while the group dialog is open. It is shown again
                // when the dialog closes, or right away if no dialog could be created.
                showAddButton(false);
                DialogInputFragment inputFragment = DialogInputFragment.newInstance(
                        "select_gruppo",
                        R.layout.fragment_gruppi_ref,
                        "",
                        me.getTag());
                if (inputFragment==null)
                    showAddButton(true);
                else
                    inputFragment.show();
            }
        });

        mDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the rows checked in delete mode. The list and the table are updated only
                // inside onDeleted, after the adapter has done its own deletion.
                final CustomListAdapter adapter = (CustomListAdapter) mListView.getAdapter();
                adapter.deleteChecked(new CustomListAdapter.AdapterEvents() {
                    @Override
                    public void onDeleted() {
                        DBHelper db = DBHelper.getInstance(myActivity);
                        adapter.setCheckable(null,false);
                        showDelButton(false);
                        showAddButton(true);
                        // The explicit iterator allows removing checked items from mModuliItems
                        // while walking it. Each removed item also loses its table row, matched by
                        // intervento id and group id.
                        Iterator<ModuliListItem> iter = mModuliItems.iterator();
                        while(iter.hasNext()) {
                            ModuliListItem item = iter.next();
                            if (item.mChecked) {
                                iter.remove();
                                if(db!=null)
                                {
                                    // Escape quotes so the group id cannot break the SQL literal
                                    String groupID = item.mGroupID == null ? null : item.mGroupID.replace("'", "''");
                                    String query = "DELETE FROM moduli WHERE idInte="+mInterventoID+
                                            " AND groupID='"+groupID+"'";
                                    db.execQuery(query);
                                }
                            }
                        }
                        // A single refresh after all removals, so the list shows the pruned
                        // mModuliItems at once.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        mAddButton.setElevation(12f);
        mDelButton.setElevation(12f);

        // The adapter receives the mModuliItems list object current at this point, so later
        // changes must go to that same list and be followed by notifyDataSetChanged. Each map
        // entry pairs a ModuliListItem field name with the row view id that shows it.
        CustomListAdapter adapter = new CustomListAdapter(
                getActivity(),
                "com.BraviMex.ModuliListItem",
                R.layout.moduli_list_item,
                new LinkedHashMap<String, Integer>() {{
                    put("mGroupID", R.id.textCodice);
                    put("mMatricola", R.id.textMatricola);
                }},
                mModuliItems,
                null);

        mListView.setAdapter(adapter);

        TextView emptyText = vFragment.findViewById(R.id.emptyText);
        emptyText.setText(R.string.nessun_modulo_presente);
        mListView.setEmptyView(emptyText);

        registerForContextMenu(mListView);

        // The root view takes focus so that its key listener receives the back key;
        // manageBackButton always reports the key as consumed.
        vFragment.setFocusableInTouchMode(true);
        vFragment.requestFocus();
        vFragment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                    return manageBackButton();
                return false;
            }
        });

        return vFragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Long-pressing a row enters delete mode: the pressed row becomes checkable, the add
        // button fades out and the delete button fades in.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        CustomListAdapter adapter = (CustomListAdapter) mListView.getAdapter();
        adapter.setCheckable(info.targetView,true);
        showAddButton(false);
        showDelButton(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The delete entry is consumed without further action here; items are removed only through
        // mDelButton.
        if (id != R.id.delete)
            return super.onContextItemSelected(item);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skip saving when the bundle is already too large
        if (outState.size()>300000)
            return;
        super.onSaveInstanceState(outState);
        // Persists the list by calling deleteTable on moduli and then adding one record per item,
        // tagged with this intervento's id. Setting fromDB afterwards marks that the table holds
        // the current state.
        DBHelper db = DBHelper.getInstance(myActivity);
        if (db!=null) {
            db.deleteTable("moduli");
            for (int i=0; i<mModuliItems.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("idInte", mInterventoID);
                values.put("groupID", mModuliItems.get(i).mGroupID);
                values.put("matricola", mModuliItems.get(i).mMatricola);
                values.put("json", mModuliItems.get(i).mModuloJson);
                values.put("html", mModuliItems.get(i).mModuloHtml);
                values.put("sign", mModuliItems.get(i).mFirma);
                db.addRecord("moduli", values);
            }
        }
        outState.putBoolean("fromDB", true);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Opens the tapped item in moduloActivity as an existing module (new=false). The position
        // is remembered so that the result updates this row.
        ModuliListItem item = (ModuliListItem) mListView.getAdapter().getItem(position);
        showAddButton(false);
        mEditItemPosition = position;
        Intent intent = new Intent();
        intent.putExtra("id", mInterventoID);
        intent.putExtra("html", item.mModuloHtml);
        intent.putExtra("gruppo", item.mGroupID);
        intent.putExtra("matricola", item.mMatricola);
        intent.putExtra("data", item.mModuloJson);
        intent.putExtra("new", false);
        intent.putExtra("sign", item.mFirma);
        app.startActivity(moduloActivity.class, intent, false, MODULE_RESULT, mActivityCallback);
    }

    /**
     * Handles moduloActivity results for both edit and create launches, and only RESULT_OK changes
     * data. With mEditItemPosition at -1, a new item is built from the returned group, matricola,
     * json, document and sign and appended; otherwise only the json of the edited row is replaced.
     * The add button is shown again for any result with this request code.
     */
    private RelayerCallbacks mActivityCallback = new RelayerCallbacks() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == MODULE_RESULT) {
                if (resultCode == Activity.RESULT_OK) {
                    String json = data.getStringExtra("json");
                    String document = data.getStringExtra("document");
                    String matricola = data.getStringExtra("matricola");
                    String groupID = data.getStringExtra("group");
                    String strFirma = data.getStringExtra("sign");
                    if (mEditItemPosition < 0) {
                        ModuliListItem item = new ModuliListItem(groupID, matricola, json, document, strFirma);
                        mModuliItems.add(item);
                    } else
                        ((ModuliListItem) mListView.getAdapter().getItem(mEditItemPosition)).mModuloJson = json;
                    ((CustomListAdapter)mListView.getAdapter()).notifyDataSetChanged();
                }
                showAddButton(true);
            }
        }
    };

    /**
     * Rebuilds mModuliItems from compilato.moduli of the intervento, if one is found. Each module
     * needs gruppo, matricola, json and document; sign is optional and defaults to an empty
     * string. A missing required field, or a missing moduli array, ends the loop through the outer
     * catch and keeps the items added before it.
     */
    private void initializeFromJson(long idInte)
    {
        InterventiManager interventiManager = new InterventiManager();
        if (!interventiManager.find(idInte))
            return;
        JSONObject intervento = interventiManager.mIntervento;

        mModuliItems = new ArrayList<>();
        try
        {
            if(intervento.has("compilato"))
            {
                JSONObject compilato = intervento.getJSONObject("compilato");
                JSONArray moduli = compilato.getJSONArray("moduli");
                for(int ix=0; ix<moduli.length(); ix++)
                {
                    JSONObject modulo = moduli.getJSONObject(ix);
                    String sign = "";
                    try
                    {
                        sign = modulo.getString("sign");
                    } catch (JSONException | RuntimeException e)
                    {
                        e.printStackTrace();
                    }

                    mModuliItems.add(
                            new ModuliListItem(
                                    modulo.getString("gruppo"),
                                    modulo.getString("matricola"),
                                    modulo.getString("json"),
                                    modulo.getString("document"),
                                    sign));
                }
            }
        } catch (JSONException | RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The enabled state flips at once, while VISIBLE or GONE is applied only when the fade
     * animation ends.
     */
    private void showAddButton(boolean show) {
        mAddButton.setEnabled(show);
        if(show) {
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_in);
            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) { mAddButton.setVisibility(View.VISIBLE); }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            mAddButton.startAnimation(myFadeInAnimation);
        } else {
            Animation myFadeOutAnimation;
            myFadeOutAnimation = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_out);
            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) { mAddButton.setVisibility(View.GONE); }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            mAddButton.startAnimation(myFadeOutAnimation);
        }
    }

    /**
     * Uses the same fade pattern as showAddButton, and also switches delete mode on or off through
     * mAvoidBackButton.
     */
    private void showDelButton(boolean show) {
        mDelButton.setEnabled(show);
        if(show) {
            mAvoidBackButton = true;
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_in);
            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) { mDelButton.setVisibility(View.VISIBLE); }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            mDelButton.startAnimation(myFadeInAnimation);
        } else {
            mAvoidBackButton = false;
            Animation myFadeOutAnimation;
            myFadeOutAnimation = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_out);
            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) { mDelButton.setVisibility(View.GONE); }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            mDelButton.startAnimation(myFadeOutAnimation);
        }
    }

    /**
     * In delete mode the back key only leaves delete mode, and only once the delete button's
     * fade-in has made it VISIBLE. Outside delete mode it asks before exiting, and only the
     * positive choice forwards to the activity's onBackPressed.
     */
    private boolean manageBackButton() {
        if (mAvoidBackButton) {
            if (mDelButton.getVisibility()==View.VISIBLE) {
                CustomListAdapter adapter = (CustomListAdapter) mListView.getAdapter();
                adapter.setCheckable(null, false);
                showDelButton(false);
                showAddButton(true);
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(myActivity);
            dialog.setTitle("Attenzione...");
            dialog.setMessage("Eventuali modifiche all'intervento potrebbero non essere state salvate!\n\nUscire dall'intervento senza salvare?");

            // @formatter:off
            dialog.setPositiveButton("Si, non salvare", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    myActivity.onBackPressed();
                }
            });
            // @formatter:on

            dialog.setNegativeButton("No, rimani", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { }
            });
            dialog.show();
        }
        return true;
    }

    // Implementazione interfaccia FragmentListener

    @Override
    public void onDialogShow(DialogInputFragment fragment, Dialog inputDialog, String tag, View view) {
        // Sets up the select_gruppo dialog by filling its spinner and wiring its OK button; any
        // other tag is ignored.
        switch(tag)
        {
            case "select_gruppo":
                final View dialogView = view;
                Button buttonOk = dialogView.findViewById(R.id.btnOk);
                buttonOk.setElevation(0f);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Spinner spinGruppi = dialogView.findViewById(R.id.spinGruppi);
                        SimpleItemKeyVal selected = (SimpleItemKeyVal)spinGruppi.getSelectedItem();
                        final String gruppo = selected.getText();
                        // The selected item's id is its index in mGruppiList, set in the loop
                        // below, so it also indexes the parallel matricola and sign lists.
                        final String matricola = mMatricoleList.get(selected.getId());
                        final String strFirma = mSignsList.get(selected.getId());

                        // The controls are locked and a progress bar is shown while the
                        // CREATE_MODULE request runs. The dialog stays cancelable, and closing it
                        // aborts the request in onDialogClose.
                        spinGruppi.setEnabled(false);
                        view.setVisibility(View.INVISIBLE);
                        dialogView.findViewById(R.id.btnOk).setEnabled(false);
                        dialogView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                        JSONObject data = new JSONObject();
                        try {
                            data.put("operazione", "MODULO");
                            data.put("id", mInterventoID);
                            data.put("gruppo", gruppo);
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }

                        final Dialog dialog = inputDialog;
                        dialog.setCancelable(true);

                        RelayerCallbacks callbacks = new RelayerCallbacks() {
                            @Override
                            public void onResult(byte[] result) throws IOException {
                                String document = "";
                                String moduloJson = "";
                                JSONObject json;
                                try {
                                    String strJson = Utils.array2string(result, result.length);
                                    json = new JSONObject(strJson);
                                    document = json.getString("document");
                                    moduloJson = json.getString("json");
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }

                                // An empty document covers both a reply without that field and a
                                // reply that fails to parse, since document stays empty when
                                // parsing throws.
                                if(document.isEmpty()) {
                                    app.showToast("ERROR: Nessun documento arrivato!", 8000);
                                    app.dismissDialog(dialog);
                                    return;
                                }

                                // The value -1 marks this launch as a new module, so
                                // mActivityCallback appends the result instead of editing a row.
                                mEditItemPosition = -1;
                                Intent intent = new Intent();
                                intent.putExtra("id", mInterventoID);
                                intent.putExtra("html", document);
                                intent.putExtra("data", moduloJson);
                                intent.putExtra("gruppo", gruppo);
                                intent.putExtra("matricola", matricola);
                                intent.putExtra("new", true);
                                intent.putExtra("sign", strFirma);
                                app.startActivity(moduloActivity.class, intent, false, MODULE_RESULT, mActivityCallback);
                                app.dismissDialog(dialog);
                            }

                            @Override
                            public void onError(int errCode, String errDesc) {
                                app.showToast(errDesc, 8000);
                                app.dismissDialog(dialog);
                            }
                        };

                        app.sendCommand("@CREATE_MODULE", data.toString(), true, callbacks);
                    }
                });

                // Only groups for which mModuliItems holds no item equal to new
                // ModuliListItem(gruppo), according to that class's equals, are offered. Each
                // keeps its mGruppiList index as its id.
                List<SimpleItemKeyVal> nuovo = new ArrayList<>();
                for(int ix=0; ix<mGruppiList.size(); ix++)
                {
                    String gruppo = mGruppiList.get(ix);
                    if(!mModuliItems.contains(new ModuliListItem(gruppo))) {
                        SimpleItemKeyVal item = new SimpleItemKeyVal(ix, gruppo);
                        nuovo.add(item);
                    }
                }

                // With nothing to offer, the data area is hidden and OK is disabled. The message
                // distinguishes the case where every group already has a module from the case
                // where there are no groups at all.
                if(nuovo.isEmpty()) {
                    dialogView.findViewById(R.id.layoutData).setVisibility(View.GONE);
                    buttonOk.setEnabled(false);

                    String message = (mGruppiList.size()>0 ?
                            "Tutti i moduli sono stati compilati." :
                            "Nessun modulo da compilare!");
                    TextView textEmpty = dialogView.findViewById(R.id.textEmpty);
                    textEmpty.setText(message);
                    textEmpty.setVisibility(View.VISIBLE);
                } else {
                    buttonOk.setEnabled(true);

                    Spinner spinGruppi = dialogView.findViewById(R.id.spinGruppi);
                    ArrayAdapter<SimpleItemKeyVal> dataAdapterGruppi = new ArrayAdapter<>(myActivity, android.R.layout.simple_spinner_item, nuovo);
                    dataAdapterGruppi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinGruppi.setAdapter(dataAdapterGruppi);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogClose(DialogInputFragment fragment, Dialog inputDialog, String tag, View view) {
        switch(tag)
        {
            case "select_gruppo":
                // Closing the group dialog brings the add button back and aborts any CREATE_MODULE
                // request still pending.
                showAddButton(true);
                app.abortCommand("CREATE_MODULE");
                break;
            default:
                break;
        }
    }
}

/*
 * Searches clients on a remote service and shows them in a list, with dialogs for client details,
 * phone calls, new interventions and new client records. A search sends a JSON request through
 * app.sendCommand, and createList turns the reply into ClientiListItem rows behind a
 * CustomListAdapter. Each dialog is created through DialogInputFragment.newInstance with a name,
 * and onDialogShow and onDialogClose switch on that same name to fill or tidy the dialog. The
 * handlers for "cliente", "impianti" and "call" and CreaIntervento all read the adapter item at
 * mLastClickedItem, so onItemClick must store the position before the dialog is shown.
 * mDialog_cliente tracks whether the client dialog is still open while an intervention request is
 * in flight.
 */
package com.BraviMex;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bN.DBHelper;
import com.bN.controls.bNProgressDialog;
import com.bN.relayer.CustomListAdapter;
import com.bN.relayer.CustomListAdapterCallbacks;
import com.bN.relayer.DialogInputFragment;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;
import com.iesse.APeMobile.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps on list rows itself and receives the show and close events of every dialog it
 * opens, passing its own tag when it creates them.
 */
public class ClientiFragment extends Fragment implements AdapterView.OnItemClickListener, DialogInputFragment.DialogInputFragmentListener {

    /**
     * Shared application object used for server commands, permission checks (deviceCan), toasts,
     * logging, the keyboard and text rendering.
     */
    private final APeApplication app = APeApplication.get();

    private ListView mListView; // The main content view
    private EditText mSearchText;
    private TextView mRisultatoText;
    private RelativeLayout mProgress;
    private TextView mEmptyText;
    private RelativeLayout mSearchBox;
    private Spinner mSearchFor;
    private ImageButton mAddButton, mBtnSearch;

    /**
     * Set in onCreateView only when the host is a MainActivity, and used as the Context for
     * dialogs, animations and the database helper.
     */
    private MainActivity myActivity = null;
    /**
     * Its tag is passed to every DialogInputFragment.newInstance call in this class.
     */
    private Fragment me; /*settato all'avvio*/
    private View vFragment;

    /**
     * Adapter position of the last tapped client, or -1 before any tap. The dialog setups and
     * CreaIntervento read the client from mListView's adapter at this position.
     */
    private int mLastClickedItem = -1;

    @Override
    public View onCreateView(LayoutInflater vi, ViewGroup container, Bundle savedInstanceState)
    {
        me = this;

        FragmentActivity main = getActivity();
        // With any other host no view is built, and every view field stays null.
        if (!(main instanceof MainActivity)) return null;
        myActivity = (MainActivity) main;

        setHasOptionsMenu(false);

        AppCompatActivity act = (AppCompatActivity) getActivity();
        ActionBar actionbar = act.getSupportActionBar();
        if(actionbar != null) {
            actionbar.setTitle("Clienti");
            actionbar.setElevation(0f);
        }

        // The inflated root is kept in vFragment as well as returned.
        View v = vFragment = vi.inflate(R.layout.fragment_clienti_ref, container, false);

        mAddButton = v.findViewById(R.id.btn_add);
        // Without the NEW_USER permission the add button is never shown. Its click handler and
        // showAddButton check the permission again.
        if(!app.deviceCan("NEW_USER"))
            mAddButton.setVisibility(View.GONE);

        mListView = v.findViewById(android.R.id.list);
        mSearchText = v.findViewById(R.id.searchText);
        mSearchFor = v.findViewById(R.id.spinSearchWhat);
        mEmptyText = v.findViewById(R.id.emptyText);
        mProgress = v.findViewById(R.id.progress);
        mSearchBox = v.findViewById(R.id.searchBox);
        mRisultatoText = v.findViewById(R.id.textRisultato);

        mSearchBox.setElevation(6f);

        // The empty view first shows a usage hint. doSearch replaces it with the "no client found"
        // text before each request.
        mListView.setEmptyView(mEmptyText);
        mEmptyText.setText("Utilizza il campo quì sopra per eseguire una ricerca.");

        mSearchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // IME_NULL is also accepted, so an Enter key from a hardware keyboard starts the
                // search too.
                if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        app.showIME(true);

        mBtnSearch = v.findViewById(R.id.btnSearch);
        mBtnSearch.setElevation(12f);
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // The button is visible only while the search box is collapsed. Tapping it expands
               // the box, and showSearchBox then hides the button.
               showSearchBox(true);
           }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.deviceCan("NEW_USER")) return;

                // The button is faded out while the new-client dialog is open, and
                // onDialogClose("new_user") brings it back. If no dialog could be created, it is
                // restored at once so it is not left disabled.
                showAddButton(false);
                DialogInputFragment dlg = DialogInputFragment.newInstance("new_user", R.layout.dialog_anagrafica, "", me.getTag());
                if(dlg==null) {
                    showAddButton(true);
                    return;
                }
                dlg.show();
            }
        });

        // Enabling CHANGING lets the height change made in showSearchBox animate instead of
        // jumping.
        mSearchBox.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Per nascondere/mostrare al variare in scroll del listView
        mListView.setTag(R.id.TAG_LASTVISIBLEITEM, 0);
        // The view tag holds the first visible position recorded at the last scroll-state change,
        // starting at 0.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                int currentFirstVisibleItem = absListView.getFirstVisiblePosition();
                int lastFirstVisibleItem = (int) absListView.getTag(R.id.TAG_LASTVISIBLEITEM);
                // Example: the tag holds 0 and a scroll leaves row 5 first, so 5 > 0 and the box
                // collapses. Scrolling back up to row 2 does not reopen it; only the search button
                // does.
                if(currentFirstVisibleItem>lastFirstVisibleItem) {
                    showSearchBox(false);
                }

                // The tag is updated on every state change, so each comparison is made against the
                // previous settle point rather than the top of the list.
                absListView.setTag(R.id.TAG_LASTVISIBLEITEM, currentFirstVisibleItem);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Setup spinner
        ArrayAdapter<CharSequence> adapt = new ArrayAdapter<>(myActivity, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.user_search_criteria) );
        adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The text of the selected criterion is sent as the "for" field of the search request.
        mSearchFor.setAdapter(adapt);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The zero elevation and the keyboard set in onCreateView are undone when the fragment leaves.
        ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(6f);
        app.showIME(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The name "cliente" selects the detail-filling branch of onDialogShow. If no dialog is
        // returned, the stored position is left unchanged.
        DialogInputFragment dlg = DialogInputFragment.newInstance("cliente", R.layout.dialog_cliente, "", me.getTag());
        if(dlg==null) return;

        // Stored before show() because onDialogShow reads the client at this position when it
        // fills the dialog.
        mLastClickedItem = position;
        dlg.show();
    }

    private void doSearch() {
        // Only a completely empty field is skipped. Text made only of spaces is still sent.
        if(mSearchText.getText().toString().isEmpty()) return;

        // The "no client" text is set now but stays invisible. createList makes it visible only
        // when the reply holds no rows.
        mEmptyText.setText("Nessun cliente trovato!");
        mEmptyText.setVisibility(View.INVISIBLE);
        setLoading(true);
        app.showIME(false);

        // Request body: operazione "CLIENTI", the search text and the selected search criterion.
        JSONObject data = new JSONObject();
        try {
            data.put("operazione","CLIENTI");
            data.put("search", mSearchText.getText());
            data.put("for", mSearchFor.getSelectedItem());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both callbacks end by calling setLoading(false), so the progress view is removed on
        // success and on error.
        app.sendCommand("*SEARCH_CLIENTS", data.toString(), true, new RelayerCallbacks() {
            @Override
            public void onResult(byte[] bytes) throws IOException {
                // The list is built before loading ends, so the ListView becomes visible with its
                // new adapter already set.
                createList(Utils.array2string(bytes,bytes.length));
                setLoading(false);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                // Every error is logged, but error code 16 produces no toast.
                app.log(Log.ASSERT, "Relayer",">>> CLIENTI: errore "+String.valueOf(errCode)+" ("+errMessage+")" );
                if(errCode!=16) app.showToast(errMessage, 5000);
                // After an error the empty view text is cleared, so no stale hint or "not found"
                // message is shown.
                mEmptyText.setText("");
                setLoading(false);
            }
        });
    }


    /**
     * At the start of a load the result line is cleared and hidden, and the list is made INVISIBLE
     * so it keeps its space while the progress view shows. Ending a load shows the list and
     * removes the progress view, but the result line is shown only by createList.
     */
    private void setLoading(boolean startLoad)
    {
        if(startLoad)
        {
            mRisultatoText.setText("");
            mRisultatoText.setVisibility(View.GONE);
        }

        mListView.setVisibility(startLoad ? View.INVISIBLE : View.VISIBLE);
        mProgress.setVisibility(startLoad ? View.VISIBLE : View.GONE);
    }

    /**
     * Expects {"clienti":[...],"tot":N}. In each entry "id" and "ragsoc" are required,
     * "indirizzo", "comune", "altro" and "info" default to "", and "phones" and "impianti" are
     * optional arrays. A missing required key throws JSONException, which is caught at the end and
     * skips the rest, so the list adapter is not replaced.
     */
    private void createList(String json)
    {
        ClientiListItem el;
        ArrayList<ClientiListItem> list = new ArrayList<>();

        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray jArray = jObj.getJSONArray("clienti");

            int n,tot;
            JSONObject o;
            n = jArray.length();

            // Example: 20 entries with tot 135 give "Mostrati 20 risultati su 135 trovati:". With
            // tot 0 or less, n is forced to 0, so any entries are ignored and the empty view is
            // used.
            tot = jObj.getInt("tot");
            if(tot>0) mRisultatoText.setText("Mostrati "+n+" risultati su "+tot+" trovati:");
            else {
                mRisultatoText.setText("Nessun risultato trovato!");
                n=0;
            }

            mRisultatoText.setVisibility(View.VISIBLE);

            for(int i =0; i<n; i++)
            {
                o = jArray.getJSONObject(i);
                el = new ClientiListItem(
                        o.getLong("id"),
                        o.getString("ragsoc"),
                        (o.has("indirizzo")? o.getString("indirizzo") : ""),
                        (o.has("comune")?o.getString("comune") : ""),
                        (o.has("altro")?o.getString("altro") : ""),
                        (o.has("info")?o.getString("info") : "")
                );

                if(o.has("phones")) {
                    JSONArray numeri = o.getJSONArray("phones");
                    for (int j = 0; j < numeri.length(); j++) {
                        JSONObject tel = numeri.getJSONObject(j);
                        String nomeTel = tel.getString("nome");
                        // A phone with an empty "nome" is labelled "Telefono" in the call list.
                        if(nomeTel.isEmpty()) nomeTel = "Telefono";
                        // The number is stored as formatted by app.formatPhone. The call handler
                        // removes spaces again before dialling.
                        el.mPhones.add(new phone(app.formatPhone(tel.getString("numero"), true), nomeTel));
                    }
                }

                if(o.has("impianti")) {
                    JSONArray impianti = o.getJSONArray("impianti");
                    for (int j = 0; j < impianti.length(); j++) {
                        JSONObject imp = impianti.getJSONObject(j);
                        // The constructor receives id, "tipo", "cods" and "desc" in that order.
                        // Elsewhere this class reads the third value as im.codici and binds it
                        // under the key "codici".
                        el.mImpianti.add(new impianto(imp.getLong("id"), imp.getString("tipo"), imp.getString("cods"), imp.getString("desc")));
                    }
                }

                list.add(el);
            }

            // An empty result clears the adapter and reveals the "Nessun cliente trovato!" text
            // set in doSearch.
            if(list.isEmpty())
            {
                mListView.setAdapter(null);
                mEmptyText.setVisibility(View.VISIBLE);
            }
            else {
                // Keys are ClientiListItem field names (the same mRagSoc, mIndirizzo and mComune
                // read in onDialogShow) and values are view ids in clienti_list_item. The
                // LinkedHashMap keeps them in insertion order.
                final LinkedHashMap<String, Integer> strucDB = new LinkedHashMap<>();
                strucDB.put("mRagSoc", R.id.textRagsoc);
                strucDB.put("mIndirizzo", R.id.textIndirizzo);
                strucDB.put("mComune", R.id.comune);
                strucDB.put("mInfo", R.id.textInfo);

                CustomListAdapter adapter = new CustomListAdapter(getActivity(),"com.BraviMex.ClientiListItem", R.layout.clienti_list_item, strucDB, list, new CustomListAdapterCallbacks(){
                    @Override
                    public void onViewCreated(View convertView, final Object item, final int position) {
                        super.onViewCreated(convertView, item, position);

                        TextView tv = convertView.findViewById(R.id.textRagsoc);
                        // After the base callback binds the row, the company-name text is forced
                        // to black.
                        tv.setTextColor(Color.rgb(0,0,0));
                    }
                });
                mListView.setAdapter(adapter);
                // The row click listener is attached only when there is an adapter to click.
                mListView.setOnItemClickListener(this);
            }
        }
        catch (JSONException err_json){
            err_json.printStackTrace();
        }
    }

    /**
     * Collapses the box to height 0 instead of making it GONE, so the CHANGING layout transition
     * animates the change. The search button is visible exactly when the box is collapsed.
     */
    private void showSearchBox(boolean show) {
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mSearchBox.getLayoutParams();
        if(show) {
            rl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mBtnSearch.setVisibility(View.GONE);
        }
        else {
            rl.height = 0;
            mBtnSearch.setVisibility(View.VISIBLE);
        }

        mSearchBox.setLayoutParams(rl);
        mSearchBox.requestLayout();
    }

    /**
     * Non-null only while the client-detail dialog is open: set in onDialogShow and cleared in
     * onDialogClose. CreaIntervento checks it before sending a request and again before writing
     * the outcome into it.
     */
    private Dialog mDialog_cliente = null;

    @Override
    public void onDialogClose(DialogInputFragment dlg, Dialog dialog, String name, View v)
    {
        // Close events for "impianti", "call" and any other name need no cleanup here.
        switch (name)
        {
            case "new_user":
                showAddButton(true);
                break;

            case "cliente":
                mDialog_cliente = null;
                break;
        }
    }

    @Override
    public void onDialogShow(DialogInputFragment dlg, final Dialog dialog, String name, final View v)
    {
        switch (name)
        {
            case "cliente":
            {
                // Recorded so CreaIntervento can later show the outcome of an intervention request
                // inside this dialog.
                mDialog_cliente = dialog;

                final ClientiListItem dataStore = (ClientiListItem) mListView.getAdapter().getItem(mLastClickedItem);

                TextView tv = v.findViewById(R.id.textRagsoc);
                tv.setText(dataStore.mRagSoc);
                tv.setTextSize(15f);

                ((TextView) v.findViewById(R.id.textIndirizzo)).setText(dataStore.mIndirizzo+"\n"+dataStore.mComune);

                // The extra-information section appears only when "altro" was non-empty in the
                // search reply.
                if(dataStore.mAltro.isEmpty())
                    v.findViewById(R.id.layoutMore).setVisibility(View.GONE);
                else {
                    ((TextView) v.findViewById(R.id.textMore)).setText(dataStore.mAltro);
                    v.findViewById(R.id.layoutMore).setVisibility(View.VISIBLE);
                }

                Button btn = v.findViewById(R.id.btnOk);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Creating an intervention needs at least one plant and the NEW_INTE permission.
                // When the client has no plants, a footer note also explains why the button is
                // disabled.
                v.findViewById(R.id.btnIntervento).setEnabled(!dataStore.mImpianti.isEmpty() && app.deviceCan("NEW_INTE"));
                if(dataStore.mImpianti.isEmpty()) {
                    ((TextView) v.findViewById(R.id.textFooter)).setText("* Nessun impianto definito!");
                }

                v.findViewById(R.id.btnIntervento).setOnClickListener(new View.OnClickListener() {
                    final ClientiListItem el = (ClientiListItem) mListView.getAdapter().getItem(mLastClickedItem);
                    @Override
                    public void onClick(View view) {
                        // Opens the plant list. Its contents are filled by the "impianti" case of
                        // this method.
                        DialogInputFragment dlg = DialogInputFragment.newInstance("impianti", R.layout.dialog_impianti, "", me.getTag());
                        if(dlg==null) return;

                        dlg.show();
                    }
                });

                // With no phone numbers the call button is disabled, so the "call" dialog never
                // opens on an empty list.
                if(dataStore.mPhones.isEmpty())
                    v.findViewById(R.id.btnCall).setEnabled(false);

                v.findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogInputFragment dlg = DialogInputFragment.newInstance("call", R.layout.dialog_phones, "", me.getTag());
                        if(dlg==null) return;

                        dlg.show();
                    }
                });

                break;
            }

            case "impianti":
            {
                final ClientiListItem dataStore = (ClientiListItem) mListView.getAdapter().getItem(mLastClickedItem);

                // Lists the tapped client's plants. The keys tipo, codici and desc are fields of
                // impianto, bound to views of the shared intervento_list_item layout.
                ListView list = v.findViewById(R.id.listView);
                final LinkedHashMap<String, Integer> strucDB = new LinkedHashMap<>();
                strucDB.put("tipo", R.id.data);
                strucDB.put("codici", R.id.nome);
                strucDB.put("desc", R.id.textIndirizzo);

                CustomListAdapter adapter = new CustomListAdapter(getActivity(),"com.BraviMex.impianto", R.layout.intervento_list_item, strucDB, dataStore.mImpianti, new CustomListAdapterCallbacks(){
                    @Override
                    public void onViewCreated(View convertView, final Object item, final int position) {
                        super.onViewCreated(convertView, item, position);

                        // That layout is shared with the phone list, so the parts unused here are
                        // hidden and the type line is enlarged to 18dp.
                        convertView.findViewById(R.id.icons).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textInfo).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.data)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
                        ((TextView) convertView.findViewById(R.id.data)).setTextColor(Color.rgb(0,0,0));
                        // setPadding takes raw pixels, so the 40 is not scaled by screen density.
                        convertView.findViewById(R.id.item_layout).setPadding(40,40,40,40);
                    }
                });
                list.setAdapter(adapter);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                        // A tap asks for confirmation first. The plants dialog is passed along so
                        // CreaIntervento can show progress in it and dismiss it.
                        CreaIntervento(dialog, adapterView, position);
                    }
                });

                break;
            }

            case "call":
            {
                final ClientiListItem dataStore = (ClientiListItem) mListView.getAdapter().getItem(mLastClickedItem);

                // Lists the client's numbers, binding the phone fields "number" and "name" to the
                // same item layout with the address and info views hidden.
                ListView list = v.findViewById(R.id.phonesList);
                final LinkedHashMap<String, Integer> strucDB = new LinkedHashMap<>();
                strucDB.put("number", R.id.data);
                strucDB.put("name", R.id.nome);

                CustomListAdapter adapter = new CustomListAdapter(getActivity(),"com.BraviMex.phone", R.layout.intervento_list_item, strucDB, dataStore.mPhones, new CustomListAdapterCallbacks(){
                    @Override
                    public void onViewCreated(View convertView, final Object item, final int position) {
                        super.onViewCreated(convertView, item, position);

                        convertView.findViewById(R.id.icons).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textIndirizzo).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textInfo).setVisibility(View.GONE);
                        convertView.findViewById(R.id.item_layout).setPadding(40,40,40,40);
                    }
                });
                list.setAdapter(adapter);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                        dialog.dismiss();
                        // position indexes mPhones directly, because this list's adapter was built on
                        // that list in the same order. Spaces added by formatPhone are removed
                        // before dialling.
                        final ClientiListItem dataStore = (ClientiListItem) mListView.getAdapter().getItem(mLastClickedItem);
                        app.makePhoneCall(dataStore.mPhones.get(position).number.replace(" ",""));
                    }
                });

                break;
            }

            case "new_user":
            {
                // The four blocks are shown or hidden according to the first type spinner, and
                // saveUser reads fields according to the same selection.
                final RelativeLayout blk1 = v.findViewById(R.id.blk1);
                final RelativeLayout blk2 = v.findViewById(R.id.blk2);
                final RelativeLayout blk3 = v.findViewById(R.id.blk3);
                final RelativeLayout blk4 = v.findViewById(R.id.blk4);

                // Resize mode shrinks the dialog when the keyboard opens, so the lower fields stay
                // reachable.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                v.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveUser(dialog, v);
                    }
                });

                final Spinner cb1 = v.findViewById(R.id.cbtipo1);
                app.setupSpinner(cb1, getResources().getStringArray(R.array.anag_tipo1));
                cb1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Position 2 hides groupcb2 and shows blk1 and blk3. Position 0 shows
                        // groupcb2, blk2 and blk4. Position 1 shows groupcb2, blk3 and blk4. Any
                        // later position shows groupcb2 and blk3 only.
                        if(position==2) {
                            v.findViewById(R.id.groupcb2).setVisibility(View.GONE);

                            blk1.setVisibility(View.VISIBLE);
                            blk2.setVisibility(View.GONE);
                            blk3.setVisibility(View.VISIBLE);
                            blk4.setVisibility(View.GONE);
                        } else {
                            v.findViewById(R.id.groupcb2).setVisibility(View.VISIBLE);

                            blk1.setVisibility(View.GONE);

                            if(position==0) {
                                blk2.setVisibility(View.VISIBLE);
                                blk3.setVisibility(View.GONE);
                                blk4.setVisibility(View.VISIBLE);
                            } else {
                                blk2.setVisibility(View.GONE);
                                blk3.setVisibility(View.VISIBLE);

                                if(position==1) blk4.setVisibility(View.VISIBLE);
                                else blk4.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // Only blk1 is hidden when nothing is selected; the other blocks keep
                        // their last state.
                        blk1.setVisibility(View.GONE);
                    }
                });

                Spinner cb2 = v.findViewById(R.id.cbtipo2);
                app.setupSpinner(cb2, getResources().getStringArray(R.array.anag_tipo2));

                final DBHelper db = DBHelper.getInstance(myActivity);
                final AutoCompleteTextView tfComune = v.findViewById(R.id.tfComune);
                app.setupAutocompleteTextView(tfComune,"comuni","comune");
                // Picking a suggestion reads the town name from column 0 of the suggestion cursor.
                // It then looks the name up in the comuni table to fill the province and
                // postal-code fields from the first matching row.
                tfComune.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Cursor cursor = (Cursor)parent.getItemAtPosition(position);
                        String valore = cursor.getString(0);

                        cursor = db.rawQuery("SELECT * FROM comuni WHERE comune=?",new String[]{valore});
                        if(cursor==null) return;

                        cursor.moveToFirst();

                        String prov = cursor.getString(cursor.getColumnIndex("prov"));
                        String cap = cursor.getString(cursor.getColumnIndex("cap"));
                        cursor.close();

                        ((TextView) v.findViewById(R.id.tfProv)).setText(prov);
                        ((TextView) v.findViewById(R.id.tfCap)).setText(cap);
                    }
                });

                Spinner cbAmministratore = v.findViewById(R.id.cbAmministratore);
                // This spinner is backed by amministratori rows. saveUser later reads the selected
                // item as a Cursor with "nome" and "id" columns.
                app.setupSpinner(cbAmministratore, "amministratori", "nome", "id");

                break;
            }
        }
    }

    /**
     * Shows a yes/no AlertDialog describing the client and plant. "Si" sends a *NEW_INTE request
     * and then replaces the client dialog's contents with the outcome. "No" only closes the
     * confirmation.
     */
    private void CreaIntervento(final Dialog dialog, final AdapterView<?> adapter, final int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // If the client dialog has already closed, nothing is sent and the plants
                        // dialog is just dismissed.
                        if(mDialog_cliente==null) {
                            dialog.dismiss();
                            return;
                        }

                        final ClientiListItem el = (ClientiListItem) mListView.getAdapter().getItem(mLastClickedItem);
                        final impianto im = (impianto) adapter.getAdapter().getItem(position);
                        // While the request runs, the plants dialog shows its wait layout instead
                        // of the list and cannot be cancelled.
                        dialog.findViewById(R.id.layoutWait).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.layoutList).setVisibility(View.GONE);
                        dialog.setCancelable(false);

                        // The body is built as text with unquoted keys. For example, client id 42
                        // and plant id 7 give {operazione:"NEWINTE", id:42, idimpi:7}.
                        app.sendCommand("*NEW_INTE", "{operazione:\"NEWINTE\", id:"+el.mID+", idimpi:"+im.id+"}", true, new RelayerCallbacks() {
                            @Override
                            public void onResult(byte[] bytes) throws IOException {
                                app.dismissDialog(dialog);
                                // The plants dialog is closed first. The outcome is written only
                                // if the client dialog is still open.
                                if(mDialog_cliente==null) return;

                                String ret = Utils.array2string(bytes, bytes.length);
                                // "OK" means the intervention was created, "CANT" means one
                                // already exists for today, and any other reply is treated as a
                                // generic failure.
                                switch (ret)
                                {
                                    case "OK":
                                        ((TextView) mDialog_cliente.findViewById(R.id.textTitle)).setText("Intervento creato!");
                                        ((TextView) mDialog_cliente.findViewById(R.id.textMessage)).setText("Ricordati di aggiornare la tua lista interventi.");
                                        ((ImageView) mDialog_cliente.findViewById(R.id.imgSign)).setImageResource(R.drawable.ic_action_tick);
                                        break;

                                    case "CANT":
                                        ((TextView) mDialog_cliente.findViewById(R.id.textTitle)).setText("Intervento già creato!");
                                        ((TextView) mDialog_cliente.findViewById(R.id.textMessage)).setText("Non è possibile creare/aprire più di un intervento in giornata per lo stesso cliente/impianto mediante questa funzionalità.");
                                        ((ImageView) mDialog_cliente.findViewById(R.id.imgSign)).setImageResource(R.drawable.ic_action_cancel);
                                        break;

                                    default:
                                        ((TextView) mDialog_cliente.findViewById(R.id.textTitle)).setText("Intervento non creato!");
                                        ((TextView) mDialog_cliente.findViewById(R.id.textMessage)).setText("Un errore generico ha impedito l'apertura dell'intervento.");
                                        ((ImageView) mDialog_cliente.findViewById(R.id.imgSign)).setImageResource(R.drawable.ic_action_cancel);
                                }

                                // The client details are replaced by the outcome message, and the
                                // dialog is made non-cancelable.
                                mDialog_cliente.findViewById(R.id.layoutClient).setVisibility(View.GONE);
                                mDialog_cliente.findViewById(R.id.layoutMessage).setVisibility(View.VISIBLE);
                                mDialog_cliente.setCancelable(false);
                            }

                            @Override
                            public void onError(int errCode, String errMessage) {
                                app.log(Log.ASSERT, "Relayer", ">>> CLIENTI: errore " + String.valueOf(errCode) + " (" + errMessage + ")");
                                if(errCode!=16) app.showToast(errMessage, 5000);
                                // On error only the plants dialog closes, and the client dialog
                                // keeps its details.
                                app.dismissDialog(dialog);
                            }
                        });
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogInterface.dismiss();
                        break;
                }
            }
        };

        // The client and plant are read here to build the message, the same way the "Si" handler
        // reads them.
        final ClientiListItem el = (ClientiListItem) mListView.getAdapter().getItem(mLastClickedItem);
        final impianto im = (impianto) adapter.getAdapter().getItem(position);
        String msg = "Creare l'intervento per il cliente e l'impianto selezionati?\n\n";
        // The {B}, {size:.8} and {/} tokens are markup interpreted by app.renderText.
        msg += "{B}CLIENTE:{/}\n"+"{size:.8}"+el.mRagSoc+"{/}\n\n";
        msg += "{B}IMPIANTO:{/}\n{size:.8}"+im.tipo+"\n"+im.codici+"\n"+im.desc+"{/}";

        builder.setMessage(app.renderText(msg)).setPositiveButton("Si",dialogClickListener)
                .setNegativeButton("No",dialogClickListener).show();
    }

    /**
     * Does nothing without the NEW_USER permission. The enabled state changes at once, but
     * visibility changes only when the fade ends, so while fading out the button is still drawn
     * but disabled.
     */
    private void showAddButton(boolean show) {
        if(!app.deviceCan("NEW_USER")) return;

        mAddButton.setEnabled(show);
        if(show) {
            Animation fadeIn = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_in);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAddButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mAddButton.startAnimation(fadeIn);
        }
        else {
            Animation fadeOut = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAddButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mAddButton.startAnimation(fadeOut);
        }
    }

    /**
     * Validates the new-client form, builds the "data" object from every field and sends it as
     * *SAVECLIE behind a progress dialog. The form dialog closes only after the server replies OK.
     */
    private void saveUser(final Dialog dialog, final View v)
    {
        JSONObject data = new JSONObject();

        try {
            // Counts the failing required fields; any count above zero stops the save.
            int n = 0;

            final int cb1 = ((Spinner) v.findViewById(R.id.cbtipo1)).getSelectedItemPosition();
            final int cb2 = ((Spinner) v.findViewById(R.id.cbtipo2)).getSelectedItemPosition();

            final EditText tfnome = v.findViewById(R.id.tfNome);
            final EditText tfcognome = v.findViewById(R.id.tfCognome);
            final EditText tfragsoc = v.findViewById(R.id.tfRagSoc);
            final AutoCompleteTextView tfcomune = v.findViewById(R.id.tfComune);

            final String nome = tfnome.getText().toString();
            final String cognome = tfcognome.getText().toString();
            final String rag = tfragsoc.getText().toString();
            final String comune = tfcomune.getEditableText().toString();

            // A private client (first type 0) needs a first name and a surname. Every other type
            // needs a company name, and whitespace-only text counts as empty.
            if (cb1==0) {
                if (nome.trim().length() == 0) {
                    tfnome.setError("Il campo non può essere vuoto!");
                    n++;
                }
                if (cognome.trim().length() == 0) {
                    tfcognome.setError("Il campo non può essere vuoto!");
                    n++;
                }
            }
            else if (rag.trim().length() == 0) {
                tfragsoc.setError("Il campo non può essere vuoto!");
                n++;
            }

            DBHelper db = DBHelper.getInstance(myActivity);
            // The town must match a row of the comuni table exactly, so free text that was not
            // picked from the suggestions fails validation.
            Cursor cursor = db.rawQuery("SELECT comune FROM comuni WHERE comune=?",new String[]{comune});
            if(cursor.getCount()==0) {
                n++;
                tfcomune.setError("Selezionare un comune dalla lista!\nAggiorna i dati se la lista è vuota.");
            }
            cursor.close();

            // A single alert covers every failure. The per-field errors are already set, and
            // nothing is sent.
            if(n>0)
            {
                app.alert("SAVE_ERROR","ATTENZIONE...",app.renderText("Riempire tutti i campi obbligatori."), true,0,"","",null);
                return;
            }

            data.put("tipo1",cb1);
            data.put("titolo",((EditText) v.findViewById(R.id.tfTitolo)).getText());
            if(cb1 == 0) {
                data.put("nome", nome);
                data.put("cognome", ((EditText) v.findViewById(R.id.tfCognome)).getText());
            }
            else {

                data.put("ragsoc", ((EditText) v.findViewById(R.id.tfRagSoc)).getText());
            }

            // First types 0 and 1 send the second type and the apartment details. Other types send
            // the administrator chosen in the spinner instead.
            if(cb1<2) {
                data.put("tipo2", cb2);
                data.put("interno", ((EditText) v.findViewById(R.id.tfInterno)).getText());
                data.put("scala", ((EditText) v.findViewById(R.id.tfScala)).getText());
                data.put("piano", ((EditText) v.findViewById(R.id.tfPiano)).getText());
                data.put("citofono", ((EditText) v.findViewById(R.id.tfCitofono)).getText());
            }
            else {
                // The spinner's selected item is a database row, so its columns are looked up by
                // name before being read.
                int colNome = ((Cursor)((Spinner) v.findViewById(R.id.cbAmministratore)).getSelectedItem()).getColumnIndex("nome");
                int colId = ((Cursor)((Spinner) v.findViewById(R.id.cbAmministratore)).getSelectedItem()).getColumnIndex("id");

                String ammi = ((Cursor)((Spinner) v.findViewById(R.id.cbAmministratore)).getSelectedItem()).getString(colNome);
                String ammiId = ((Cursor)((Spinner) v.findViewById(R.id.cbAmministratore)).getSelectedItem()).getString(colId);

                data.put("amministratore", ammi);
                data.put("amministratoreId", ammiId);
            }

            data.put("palazzo", ((EditText) v.findViewById(R.id.txtPalazzo)).getText());
            data.put("indirizzo", ((EditText) v.findViewById(R.id.tfIndi)).getText());
            data.put("civico", ((EditText) v.findViewById(R.id.tfCivico)).getText());
            data.put("parcheggio", ((CheckBox) v.findViewById(R.id.chkParcheggio)).isChecked());

            data.put("comune", comune);
            data.put("cap", ((EditText) v.findViewById(R.id.tfCap)).getText());

            data.put("tel1", ((EditText) v.findViewById(R.id.tfTel1)).getText());
            data.put("tel2", ((EditText) v.findViewById(R.id.tfTel2)).getText());

            data.put("cell1", ((EditText) v.findViewById(R.id.tfCell1)).getText());
            data.put("cell2", ((EditText) v.findViewById(R.id.tfCell2)).getText());

            data.put("piva", ((EditText) v.findViewById(R.id.tfPiva)).getText());
            data.put("cf", ((EditText) v.findViewById(R.id.tfCF)).getText());

            data.put("note", ((EditText) v.findViewById(R.id.tfNote)).getText());

            data.put("cat_sez", ((EditText) v.findViewById(R.id.tfCatasto_sezione)).getText());
            data.put("cat_foglio", ((EditText) v.findViewById(R.id.tfCatasto_foglio)).getText());
            data.put("cat_part", ((EditText) v.findViewById(R.id.tfCatasto_particella)).getText());
            data.put("cat_sub", ((EditText) v.findViewById(R.id.tfCatasto_sub)).getText());
            data.put("cat_singola", ((CheckBox) v.findViewById(R.id.chkUnitaSingola)).isChecked());

            data.put("cat_e1", ((CheckBox) v.findViewById(R.id.chkCatasto_e1)).isChecked());
            data.put("cat_e2", ((CheckBox) v.findViewById(R.id.chkCatasto_e2)).isChecked());
            data.put("cat_e3", ((CheckBox) v.findViewById(R.id.chkCatasto_e3)).isChecked());
            data.put("cat_e4", ((CheckBox) v.findViewById(R.id.chkCatasto_e4)).isChecked());
            data.put("cat_e5", ((CheckBox) v.findViewById(R.id.chkCatasto_e5)).isChecked());
            data.put("cat_e6", ((CheckBox) v.findViewById(R.id.chkCatasto_e6)).isChecked());
            data.put("cat_e7", ((CheckBox) v.findViewById(R.id.chkCatasto_e7)).isChecked());
            data.put("cat_e8", ((CheckBox) v.findViewById(R.id.chkCatasto_e8)).isChecked());


            data.put("ape", ((EditText) v.findViewById(R.id.tfAPE)).getText());
            data.put("pdr", ((EditText) v.findViewById(R.id.tfPDR)).getText());
            data.put("pod", ((EditText) v.findViewById(R.id.tfPOD)).getText());

            data.put("ape_anno", ((EditText) v.findViewById(R.id.tfAPE_anno)).getText());
            data.put("ape_chiave", ((EditText) v.findViewById(R.id.tfAPE_chiave)).getText());

            // Cancelling the progress dialog aborts the pending "SAVECLIE" command.
            final bNProgressDialog dialog_wait = new bNProgressDialog(myActivity, "save_wait", "Salvataggio cliente", "Attendere...", -1, 0, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    app.abortCommand("SAVECLIE");
                }
            });

            app.showIME(false, v.findFocus());
            // The form data is nested under "data" in an envelope with id 0, after passing through
            // app.unescapeJSONString.
            app.sendCommand("*SAVECLIE",
                    "{\"operazione\":\"SAVECLIE\", \"id\":0, \"data\":"+app.unescapeJSONString(data.toString())+"}",
                    true, new RelayerCallbacks() {
                @Override
                public void onResult(byte[] bytes) throws IOException {
                    String risp = Utils.array2string(bytes, bytes.length);
                    // The reply is split on the first colon only. "OK" or "OK:anything" counts as
                    // success, while "X:message" shows the message and a reply without a colon
                    // shows the generic failure text.
                    String[] resp = risp.split(":", 2);

                    String text = "";
                    int i_img = R.drawable.ic_action_cancel;

                    if (resp[0].equals("OK")) {
                        text = "Dati cliente salvati!";
                        i_img = R.drawable.ic_action_tick;
                        // On success only the form closes. The progress dialog stays open with the
                        // tick icon until "Ho capito" releases it; on failure the form stays open
                        // for correction.
                        dialog.dismiss();
                    } else {
                        if (resp.length > 1)
                            text = "{SIZE:18dp}" + resp[1]+"{/}";
                        else
                            text = "{SIZE:18dp}Impossibile salvare i dati del cliente.{/}";
                    }

                    dialog_wait.setIcon(i_img);
                    dialog_wait.setMessage(app.renderText(text, app.convertDpToPixel(18)));
                    dialog_wait.setButton(DialogInterface.BUTTON_POSITIVE, "Ho capito", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog_wait.release();
                        }
                    });
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    app.log(Log.ASSERT, "Relayer", ">>> SAVE CLIENTI: errore " + String.valueOf(errCode) + " (" + errMessage + ")");
                    // Error code 16 is logged but not shown as a toast. In every case the progress
                    // dialog is released and the form stays open.
                    if(errCode!=16) app.showToast(errMessage, 5000);
                    dialog_wait.release();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

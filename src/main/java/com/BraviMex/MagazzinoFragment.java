/*
 * The warehouse search screen. The user types a query, doSearch sends a RICAMBI request through
 * app.sendCommand, and createList turns the JSON reply into list rows with a result count. Tapping
 * a row sends a RICAMBIO request for that code and shows its description in a dialog. The search
 * box is collapsed when the list scrolls down and reopened by the floating button. Action bar
 * elevation and the soft keyboard are changed in onCreateView and restored in onDetach.
 */
package com.BraviMex;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bN.relayer.CustomListAdapter;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;
import com.iesse.APeMobile.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazzinoFragment extends Fragment implements android.widget.AdapterView.OnItemClickListener
{
    private final APeApplication app = APeApplication.get();
    private MainActivity myActivity = null;

    private View vFragment;
    private EditText mSearchText;
    private ImageButton mBtnSearch;
    private TextView mRisultatoText;
    private ListView mListView;
    private TextView mEmptyText;
    private RelativeLayout mProgress;
    private RelativeLayout mSearchBox;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment builds no view unless its host is MainActivity. All the setup below depends
        // on that.
        FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity))
            return null;
        myActivity = (MainActivity) activity;
        setHasOptionsMenu(false);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("Magazzino");
        // Elevation 0 lets the search box, raised to 6 below, read as part of the bar. onDetach
        // puts the bar back to 6.
        actionBar.setElevation(0);

        vFragment = inflater.inflate(R.layout.fragment_magazzino_ref, container, false);
        mListView = vFragment.findViewById(android.R.id.list);
        mSearchText = vFragment.findViewById(R.id.searchText);
        mEmptyText = vFragment.findViewById(R.id.emptyText);
        mProgress = vFragment.findViewById(R.id.progress_rp);
        mSearchBox = vFragment.findViewById(R.id.searchBox);
        mRisultatoText = vFragment.findViewById(R.id.textRisultato);

        mSearchBox.setElevation(6f);

        // Until a search returns, the empty view holds the usage hint.
        mListView.setEmptyView(mEmptyText);
        mEmptyText.setText("Utilizza il campo quì sopra per eseguire una ricerca.");

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // IME_NULL also covers the hardware Enter key, so both the keyboard's search
                // action and Enter start a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_NULL) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });
        app.showIME(true);

        mBtnSearch = vFragment.findViewById(R.id.btnSearch);
        mBtnSearch.setElevation(12f);
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only reopens the search box. The search itself starts from the
                // keyboard action.
                showSearchBox(true);
            }
        });

        LayoutTransition transition = mSearchBox.getLayoutTransition();
        // Enabling CHANGING makes the height switch in showSearchBox animate instead of jumping.
        transition.enableTransitionType(LayoutTransition.CHANGING);

        // The tag holds the first visible position seen at the previous scroll-state change. It
        // starts at 0 so the first comparison has a value.
        mListView.setTag(R.id.TAG_LASTVISIBLEITEM, 0);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                int firstVisibleItem = absListView.getFirstVisiblePosition();
                int lastVisibleItem = (Integer) absListView.getTag(R.id.TAG_LASTVISIBLEITEM);

                // The box collapses only when the list has moved down. For example, last 0 and now
                // 5 hides it, and the tag becomes 5. Moving back up to 2 does not reopen it; only
                // the button does.
                if (firstVisibleItem > lastVisibleItem) {
                    showSearchBox(false);
                }
                absListView.setTag(R.id.TAG_LASTVISIBLEITEM, firstVisibleItem);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return vFragment;
    }

    private void showSearchBox(boolean show) {
        // The box is shown or hidden by switching its height between WRAP_CONTENT and 0, not by
        // visibility. The button is visible exactly while the box is collapsed.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchBox.getLayoutParams();
        if (show) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mBtnSearch.setVisibility(View.GONE);
        } else {
            params.height = 0;
            mBtnSearch.setVisibility(View.VISIBLE);
        }
        mSearchBox.setLayoutParams(params);
        mSearchBox.requestLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(6f);
        app.showIME(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Items come from the CustomListAdapter built in createList. This listener is set only
        // when that list is non-empty.
        final MaterialiListItem mli = (MaterialiListItem)mListView.getAdapter().getItem(position);
        // The dialog opens right away, titled with the item code, with the spinner showing and the
        // icon hidden until the reply arrives.
        final Dialog dialog = showJSDialog(mli.mID, "Caricamento dati...");
        dialog.findViewById(R.id.dialog_progress).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.dialog_icon).setVisibility(View.INVISIBLE);

        // Dettagli (descrizione) ricambio
        JSONObject params = new JSONObject();
        try {
            params.put("operazione", "RICAMBIO");
            params.put("codice", mli.mID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        app.sendCommand("*SEARCH_RICAMBI", params.toString(), true, new RelayerCallbacks() {
            @Override
            public void onResult(byte[] response) throws IOException {
                String result = Utils.array2string(response, response.length);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // On success the spinner is swapped for the icon and the loading text is
                    // replaced by the returned "descrizione".
                    dialog.findViewById(R.id.dialog_progress).setVisibility(View.INVISIBLE);
                    dialog.findViewById(R.id.dialog_icon).setVisibility(View.VISIBLE);
                    TextView text = dialog.findViewById(R.id.dialog_text);
                    text.setText(jsonObj.getString("descrizione"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a readable "descrizione" closes the dialog instead of
                    // leaving the spinner running.
                    app.dismissDialog(dialog);
                }
            }

            @Override
            public void onError(int err, String message) {
                app.log(Log.ASSERT, "Relayer", ">>> MAGAZZINO: errore " + String.valueOf(err) + " (" + message + ")");

                // Every error is logged, but error code 16 shows no toast.
                if (err != 16) {
                    app.showToast(message, 5000);
                }

                // The dialog is closed and the list screen is reset as after a failed search.
                app.dismissDialog(dialog);
                mEmptyText.setText("");
                setLoading(false);
            }
        });
    }

    private void doSearch() {
        // An empty query sends nothing and leaves the current list as it is.
        if (mSearchText.getText().toString().isEmpty()) return;

        // This text is set before the request but kept invisible. createList makes it visible only
        // when the reply yields no items.
        mEmptyText.setText("Nessun articolo trovato!");
        mEmptyText.setVisibility(View.INVISIBLE);
        setLoading(true);
        app.showIME(false);

        // Ricerca ricambi
        JSONObject params = new JSONObject();
        try {
            params.put("operazione", "RICAMBI");
            params.put("search", mSearchText.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        app.sendCommand("*SEARCH_RICAMBI", params.toString(), true, new RelayerCallbacks() {
            @Override
            public void onResult(byte[] response) throws IOException {
                String result = Utils.array2string(response, response.length);
                createList(result);
                // Loading is turned off after createList on every path, including a JSON error
                // inside it, so the list becomes visible again.
                setLoading(false);
            }

            @Override
            public void onError(int err, String message) {
                app.log(Log.ASSERT, "Relayer", ">>> MAGAZZINO: errore " + String.valueOf(err) + " (" + message + ")");

                if (err != 16) {
                    app.showToast(message, 5000);
                }

                // Clearing the empty text keeps the "not found" message from appearing after a
                // request that failed.
                mEmptyText.setText("");
                setLoading(false);
            }
        });
    }

    /**
     * The result count is hidden only when loading starts. createList decides whether it is shown
     * again.
     */
    private void setLoading(boolean loading)
    {
        // Nasconde il campo di testo
        if (loading) {
            mRisultatoText.setText("");
            mRisultatoText.setVisibility(View.GONE);
        }

        // Mostra l'icona di loading
        mListView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        // The list uses INVISIBLE, so it keeps its space, while the progress overlay uses GONE.
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the list from a reply with "ricambi", an array of items, and "tot", the total number
     * of matches. A missing field throws, and the catch below leaves the previous adapter in
     * place.
     */
    private void createList(String json)
    {
        // Articoli da mostrare nella lista
        final ArrayList<MaterialiListItem> items = new ArrayList<>();

        try {
            final JSONObject jsonObj = new JSONObject(json);

            // Lista vuota
            if (jsonObj.length() == 0) {
                mRisultatoText.setText("Nessun risultato trovato!");
                mListView.setAdapter(null);
                mRisultatoText.setVisibility(View.VISIBLE);
                mEmptyText.setVisibility(View.VISIBLE);
                return;
            }

            // Legge gli articoli
            JSONArray jsonItems = jsonObj.getJSONArray("ricambi");
            int jsonLen = jsonItems.length();
            int jsonTot = jsonObj.getInt("tot");

            // Numero di articoli
            if (jsonTot > 0) {
                // The array may hold fewer items than the total. For example, 50 items with tot
                // 120 shows "Mostrati 50 risultati su 120 trovati:".
                mRisultatoText.setText("Mostrati " + jsonLen + " risultati su " + jsonTot + " trovati:");
            } else {
                mRisultatoText.setText("Nessun risultato trovato!");
                // When tot is 0 or below, the loop is skipped even if the array has entries, so
                // the list ends up empty.
                jsonLen = 0;
            }
            mRisultatoText.setVisibility(View.VISIBLE);

            // Scorre tutti gli articoli
            for (int i = 0; i < jsonLen; i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);

                // Iva
                String iva = jsonItem.getString("iva");
                // The iva code keys the stored table as "i" plus the code, e.g. "22" reads entry
                // "i22". An empty code, or one the stored table lacks, gives 0 percent.
                int value = app.getIvaPercent(iva);            // Valore percentuale iva

                String barcode = "";
                // "codbarre" is optional: a missing field leaves the barcode as an empty string
                // instead of dropping the item.
                try {
                    barcode = jsonItem.getString("codbarre");
                } catch (JSONException e) { /* Non c'è */ }

                // Materiale
                MaterialiListItem item = new MaterialiListItem(
                        jsonItem.getString("codice"),
                        barcode,
                        jsonItem.getString("desc"),
                        jsonItem.getString("prezzo"),
                        jsonItem.getString("prezzo"),
                        jsonItem.getString("qta"),
                        iva,
                        value,
                        -1,
                        false,
                        false,
                        false,
                        ""
                );

                items.add(item);
            }

            if (items.isEmpty()) {
                // Clearing the adapter lets the list's empty view show the "Nessun articolo
                // trovato!" text set in doSearch.
                mListView.setAdapter(null);
                mEmptyText.setVisibility(View.VISIBLE);

            } else {
                // Adapter della lista
                @SuppressLint("UseValueOf") final CustomListAdapter customListAdapter = new CustomListAdapter(getActivity(),
                        "com.BraviMex.MaterialiListItem",
                        R.layout.magazzino_list_item,
                        new LinkedHashMap<String, Integer>() {
                            {
                                // The keys are member names of the MaterialiListItem class named
                                // above, and the values are view ids in magazzino_list_item. The
                                // LinkedHashMap keeps them in this order.
                                put("mID", R.id.textCodice);
                                put("mBarcode", R.id.textBarcode);
                                put("mPrice", R.id.textPrice);
                                put("getIvaPercent", R.id.textIva);
                                put("mDesc", R.id.textDesc);
                                put("mQta", R.id.textQta);
                            }
                        },
                        items,
                        null
                );

                // Aggiunge la lista
                mListView.setAdapter(customListAdapter);
                // The fragment itself handles taps, through onItemClick.
                mListView.setOnItemClickListener(this);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    private Dialog showJSDialog(String title, String message)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
        // blank the title
        alertDialog.setCustomTitle(null);

        // show() runs first so that the AlertDialog has built its own layout; setContentView then
        // replaces it with dialog_js. The views looked up below exist only after that call.
        Dialog dialog = alertDialog.show();
        dialog.setContentView(R.layout.dialog_js);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView t = dialog.findViewById(R.id.dialog_title);
        t.setText(title);
        t = dialog.findViewById(R.id.dialog_text);
        t.setText(message);
        ImageView i = dialog.findViewById(R.id.dialog_icon);
        i.setImageResource(R.drawable.ic_magazzino);

        // The light background replaces the default dialog frame behind the custom layout.
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.drawable.screen_background_light);

        // show it
        dialog.show();

        return dialog;
    }
}

/*
 * Shows the header of one intervento (time slot, date, actual start and end) and hosts three tabs
 * that edit it, then saves their combined data. onCreateView loads the record by the "idInte"
 * argument through InterventiManager, fills the header and builds the tabs with the same argument
 * bundle. onSaveInstanceState copies that bundle back, so a recreated fragment reloads the same
 * record. The save menu action has TabHostManager collect tab data into one Bundle, and saveData
 * turns it into a "compilato" JSON object that is stored on the record and handed to the activity
 * as a SAVEINTE message.
 */
package com.BraviMex;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bN.DBHelper;
import com.bN.relayer.TabHostManager;
import com.iesse.APeMobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompilaInterventoFragment extends Fragment {
	private final APeApplication app = APeApplication.get();
	private View vFragment;
	private MainActivity myActivity = null;
	private TabHostManager mTabHostManager;
	private String mCurrentTabTag;
	private LinearLayout mBoxIniziato = null;
	private LinearLayout mBoxFinito = null;
	private TextView mTextInizio = null;
	private TextView mTextFine = null;
	private long mInterventoID = 0;
	/**
	 * Holds at least "idInte"; it is both the arguments given to every tab and what
	 * onSaveInstanceState writes back.
	 */
	private Bundle mArgs = null;

	public CompilaInterventoFragment() {
		//empty constructor required for fragment
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	FragmentActivity fa = getActivity();
    	// Returning null leaves the fragment without a view when the host is not MainActivity, or
    	// when the record is not found below.
    	if (!(fa instanceof MainActivity)) return null;
    	myActivity = (MainActivity)fa;
    	setHasOptionsMenu(true);
    	
    	// use the saved state if present, else the fragment arguments
    	if (savedInstanceState != null) {
    		mArgs = savedInstanceState;
    	} else {
    		mArgs = getArguments();
    	}
    	// getLong gives 0 when the key is missing, and find then decides whether anything is
    	// shown.
    	mInterventoID = mArgs.getLong("idInte");
    	InterventiManager im = new InterventiManager();
    	if (!im.find(mInterventoID)) return null;
        JSONObject mIntervento = im.mIntervento;
		ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
		ab.setTitle("Compila");
		ab.setSubtitle("intervento");

		vFragment = inflater.inflate(R.layout.fragment_compila_inte, container, false);
		mBoxIniziato = vFragment.findViewById(R.id.boxIniziato);
		mBoxFinito = vFragment.findViewById(R.id.boxFinito);
		mTextInizio = vFragment.findViewById(R.id.textInizio);
		mTextFine = vFragment.findViewById(R.id.textFine);
		boolean canShowTabMateriali = false;
		boolean canShowTabModuli = false;
		// fill the header with the intervento data
		try {
			// Both optional tabs depend on the record having a positive "idimpi"; a missing key
			// leaves both false.
			canShowTabMateriali = mIntervento.has("idimpi") && (mIntervento.getInt("idimpi") > 0);
			canShowTabModuli = canShowTabMateriali;
			String strOraTipo = "";
			// An unknown slot code leaves strOraTipo empty.
			switch (mIntervento.getString("oratipo")) {
				case "A": strOraTipo = "in MATTINATA"; break;
				case "P": strOraTipo = "nel POMERIGGIO"; break;
				case "G": strOraTipo = "in GIORNATA"; break;
			}
			String strOraInizio = mIntervento.getString("orainizio");
			String strOraFine = mIntervento.getString("orafine");
			// An explicit range is used only when both times are present: "08:00" and "10:00" give
			// "08:00 - 10:00", while an empty end falls back to the slot phrase such as "in
			// MATTINATA".
			String ora = (strOraInizio.isEmpty() || strOraFine.isEmpty()) ? strOraTipo
					: strOraInizio + " - " + strOraFine;
			((TextView) vFragment.findViewById(R.id.textOrario)).setText(ora);

			SimpleDateFormat dfIn = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dfOut = new SimpleDateFormat("EEEE dd MMM yyyy");
			Calendar cal = Calendar.getInstance();
			Date data = dfIn.parse(mIntervento.getString("data"));
			// Today is formatted and reparsed with the same pattern to drop the time of day, so
			// equals compares calendar days only and " (oggi)" is added just for the current day.
			Date today = dfIn.parse(dfIn.format(cal.getTime()));
			String strData = dfOut.format(data) + (data.equals(today) ? " (oggi)" : "");
			((TextView) vFragment.findViewById(R.id.textData)).setText(strData);

			String hhmm = mIntervento.getString("orainizio_certa");
			// An empty actual start or end hides its box with INVISIBLE, which still keeps its
			// space in the layout.
			if (hhmm.isEmpty()) {
				mBoxIniziato.setVisibility(View.INVISIBLE);
			} else {
				mTextInizio.setText(hhmm);
			}
			hhmm = mIntervento.getString("orafine_certa");
			if (hhmm.isEmpty()) {
				mBoxFinito.setVisibility(View.INVISIBLE);
			} else {
				mTextFine.setText(hhmm);
			}
		} catch (JSONException e) {
			// A missing key or unparseable date stops filling the header at that point, but the
			// tabs below are still built.
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		TabHost mTabHost = vFragment.findViewById(R.id.tabHost);
		// setup must run before adding tabs to a TabHost obtained with findViewById.
		mTabHost.setup();
        mTabHostManager = new TabHostManager(myActivity, mTabHost);
		mTabHostManager.setDividerPadding(1);
        // Every tab receives mArgs, so each sees "idInte" and any saved_ values restored from
        // state.
        mTabHostManager.addTab("Descrizione\ned OP", CompilaInterventoTab1.class.getName(), mArgs, R.drawable.tabs);
        mTabHostManager.addTab("Materiali\nutilizzati", CompilaInterventoTab2.class.getName(), mArgs, R.drawable.tabs);
        mTabHostManager.addTab("Moduli", CompilaInterventoTab3.class.getName(), mArgs, R.drawable.tabs);
        // Tab2 only if the device allows it and an impianto is set
        mTabHostManager.enableTab(1, true);
		// Index 1 is always enabled; indices 2 and 3 also need deviceCan to allow their key and a
		// positive idimpi.
		Boolean tabEnabled = app.deviceCan("INTE_TAB2") && canShowTabMateriali;
        mTabHostManager.enableTab(2, tabEnabled);
        // Tab3 only if the device allows it and an impianto is set
		tabEnabled = app.deviceCan("INTE_TAB3") && canShowTabModuli;
        mTabHostManager.enableTab(3, tabEnabled);

    	return vFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Copying the arguments into the outgoing state lets onCreateView read "idInte" from
		// savedInstanceState after recreation.
		outState.putAll(mArgs);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	// The save menu is added only while the activity reports the navigation drawer as closed.
    	if (!myActivity.mDrawerIsOpen) inflater.inflate(R.menu.compila_intervento_menu, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }        
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_save:{
			Bundle args = new Bundle();
			// args receives whatever the tab manager collects; saveData reads saved_desc,
			// saved_note, saved_ops and materialiItems from it.
			mTabHostManager.getSavedData(args);
			saveData(args);
        }
        return true;
        }
        // Other items return false, leaving them to the activity or other fragments.
        return false;
    }

	@Override
	public void onDetach() {
		// Hides the soft keyboard only if the fragment got as far as binding to MainActivity.
		if (myActivity != null) app.showIME(false);
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void saveData (Bundle args) {
		InterventiManager im = new InterventiManager();
		// The record is reloaded so "compilato" is written onto its current stored state; if it is
		// gone, nothing is saved or sent.
		if (!im.find(mInterventoID)) return;
		JSONObject data = new JSONObject();
		try {
			data.put("desc", args.getString("saved_desc"));
			data.put("note", args.getString("saved_note"));
			JSONArray ops = new JSONArray();
			ArrayList<String> selOps = args.getStringArrayList("saved_ops");
			for (int i = 0; i < selOps.size(); i++){
            	String op = selOps.get(i);
            	// Empty operation codes are dropped.
            	if (!op.isEmpty()) ops.put(op);
			}
            data.put("ops", ops);
            JSONArray materiali = new JSONArray();
			String sTot = "";
			ArrayList<MaterialiListItem> matsFull = args.getParcelableArrayList("materialiItems");
			// Without materials the array stays empty and "totale" is saved as an empty string,
			// not zero.
			if (matsFull != null) {
				double total = 0;
				for (int i = 0; i < matsFull.size(); i++){
					MaterialiListItem itemMat = matsFull.get(i);
					JSONObject jom = new JSONObject();
					jom.put("codice", itemMat.mID);
					jom.put("codbarre", itemMat.mBarcode);
					jom.put("desc", itemMat.mDesc);
					jom.put("iva", itemMat.mIva);
					jom.put("ivaval", itemMat.mIvaValue);
					jom.put("qta", itemMat.mQta);
					jom.put("prezzo", itemMat.mPrice);
					jom.put("prezzo_list", itemMat.mPriceListino);
					jom.put("depot", itemMat.mFromDepot);
					jom.put("garanzia", itemMat.mGaranzia);
					jom.put("reso", itemMat.mReso);
					jom.put("contratto", itemMat.mContratto);
					jom.put("difetto", itemMat.mDifetto);
					jom.put("listino_desc", itemMat.mListinoDesc);
					jom.put("listino_id", itemMat.mListinoID);
					// The price lists are stored as their string form, or an empty string when
					// absent.
					jom.put("listini", (itemMat.mListini == null) ? "" : itemMat.mListini.toString());
					materiali.put(jom);
					// items under warranty or contract are not charged
					total = (itemMat.mGaranzia || itemMat.mContratto)
							? total : total + itemMat.getTotalDouble();
					// sTot is reformatted after every item, so after the loop it holds the running
					// total: an item of 10.0 under warranty plus one of 5.5 gives 5.5, passed to
					// getFormattedPrice with 2.
					sTot = itemMat.getFormattedPrice(String.valueOf(total), 2);
				}
			}
			data.put("totale", sTot);
            data.put("materiali", materiali);
            // the stored copy keeps the html document, the sent one does not
            JSONArray moduli_internal = new JSONArray();
			JSONArray moduli_fs = new JSONArray();
			DBHelper dbh = DBHelper.getInstance(myActivity);
			if (dbh != null) {
				// Every module row of this intervento yields two JSON objects sharing gruppo,
				// matricola, json and sign.
				Cursor moduli = dbh.rawQuery("SELECT * FROM moduli WHERE idInte=" + mInterventoID);
				if (moduli.getCount() > 0) {
					while(moduli.moveToNext()){
						String groupID = moduli.getString(moduli.getColumnIndex("groupID"));
						String json = moduli.getString(moduli.getColumnIndex("json"));
						String matricola = moduli.getString(moduli.getColumnIndex("matricola"));
						String html = moduli.getString(moduli.getColumnIndex("html"));
						String sign = moduli.getString(moduli.getColumnIndex("sign"));
						JSONObject aJModulo_fs = new JSONObject();
						JSONObject aJModulo_internal = new JSONObject();
						aJModulo_fs.put("gruppo", groupID);
						aJModulo_fs.put("matricola", matricola);
						aJModulo_fs.put("json", json);
						aJModulo_fs.put("sign", sign);
						moduli_fs.put(aJModulo_fs);
						aJModulo_internal.put("gruppo", groupID);
						aJModulo_internal.put("matricola", matricola);
						aJModulo_internal.put("json", json);
						aJModulo_internal.put("document", html);
						aJModulo_internal.put("sign", sign);
						moduli_internal.put(aJModulo_internal);						
					}
				}
				// The cursor is closed whether or not it had rows.
				moduli.close();
			}
			data.put("moduli", moduli_internal);
			// update runs before "moduli" is replaced, because data is the same object now held
			// under "compilato"; swapping in moduli_fs afterwards only shapes the message built
			// next.
			im.mIntervento.put("compilato", data);
			im.update();
			data.put("moduli", moduli_fs);
			// The message key embeds the intervento id, and the payload wraps data, passed through
			// unescapeJSONString, in a hand-built object literal with operazione SAVEINTE.
			myActivity.savedIntervento(
					"!SAVEINTE_" + String.valueOf(mInterventoID),
					"{operazione:'SAVEINTE', id:" + String.valueOf(mInterventoID) + ", data:" +
							app.unescapeJSONString(data.toString()) + "}", mInterventoID);
        } catch (JSONException e) {
			e.printStackTrace();
        }
	}
    
}

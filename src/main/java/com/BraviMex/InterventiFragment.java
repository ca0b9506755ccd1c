/*
 * Shows one technician's interventions for a single day, built from a JSON list that is either
 * cached in the application store under "interventi" or downloaded through app.sendCommand.
 * onStart runs checkList, which either rebuilds the list from the cache via createList or calls
 * listRefresh. listRefresh and caricaInterventiIeri download data and call back into createList,
 * which filters records by the selected day, fills the calendar submenu dates and binds rows
 * through setListAdapter. mDataInterventi holds the selected day, or null while yesterday's
 * downloaded list is shown, and decides both the item-click action and whether the side-menu
 * counters are updated. Options menu inflation depends on the refresh state, so paths that start
 * or end a refresh call invalidateOptionsMenu.
 */
package com.BraviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bN.controls.bNStringAdapter;
import com.bN.relayer.CustomListAdapter;
import com.bN.relayer.CustomListAdapterCallbacks;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;
import com.iesse.APeMobile.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A placeholder fragment containing a simple view.
 */
public class InterventiFragment extends Fragment implements 	AdapterView.OnItemClickListener,
																SwipeRefreshLayout.OnRefreshListener,
																ViewTreeObserver.OnScrollChangedListener
{
	/**
	 * Shared application object used for stored values, server commands, alerts, toasts and
	 * logging.
	 */
	private final APeApplication app = APeApplication.get();
	/**
	 * Host activity, set in onCreateView; most methods below dereference it without a check, so
	 * they rely on the host being a MainActivity.
	 */
	private MainActivity myActivity = null;
	
	/**
	 * Host cast in onAttach and cleared in onDetach; onItemClick only notifies it while it is
	 * non-null.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * Technician id read from the fragment arguments and sent as idtecn in both download commands.
	 */
	private long idTecnico;

    /**
     * The fragment's ListView/GridView.
     */
    private ListView mListView;

	/**
	 * Selected day at local midnight. createList sets it when it builds from the cache and sets it
	 * to null when it shows yesterday's downloaded list; it is saved across recreation in
	 * onSaveInstanceState.
	 */
	private Date mDataInterventi = null;

	/**
	 * Also used to truncate a timestamp to local midnight: formatting then parsing drops the time,
	 * so any moment of a day maps to the same Date as that day's JSON "data" field.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Readable day format used for the subtitle, the calendar submenu and the last-update text.
	 */
	private SimpleDateFormat mDateFormatRead = new SimpleDateFormat("dd MMM yyyy");
	/**
	 * Intervention days in the order they first appear in the JSON; index i is shown in the
	 * calendar submenu as item id i + 1.
	 */
	private List<Date> mDateInterventiList = new ArrayList<Date>();

    /**
     * Menu group of the single item that downloads yesterday's interventions.
     */
    private static final int INTERVENTI_PAST_GROUP_ID = 1;
    /**
     * Menu group of the per-day calendar items.
     */
    private static final int INTERVENTI_GROUP_ID = 2;

    /**
     * The same list handed to the adapter, so a row position is also an index into it for long
     * click and removal.
     */
    private ArrayList<InterventiListItem> mLastInterventiListItems = null;

    /**
     * Position of the last clicked row, used by removeInterventoFromList; it stays -1 until a row
     * is clicked.
     */
    private int mLastItemSelected = -1;

	/**
	 * Epoch milliseconds of the last successful download; 0 means no download has been stored yet.
	 */
	private long mDataLastUpdate = 0;

	/**
	 * Menu received in onCreateOptionsMenu, kept so setMenuDate can rebuild the calendar submenu
	 * later.
	 */
	private Menu mInterventiMenu;

	/**
	 * Inflated root view; later lookups of the last-update text and the empty view go through it.
	 */
	private View vFragment;
	private SwipeRefreshLayout refreshLayout;
	private SwipeRefreshHintLayout refreshLayout_hint;
	
	/**
	 * Row states set in createList: closed when orafine_certa is set, open when only
	 * orainizio_certa is set.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_OPEN = 1;
	private static final int STATE_CLOSE = 2;

    /**
     * Listener per il DatePickerDialog: per ora registra solo la data scelta nel log.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so 1 is added before the month is logged.
            String Str_Month = String.valueOf(month + 1);
            String Str_Day = String.valueOf(day);
            String Str_Year = String.valueOf(year);

            app.log(Log.ASSERT, "Relayer", ">>> DATA: " + Str_Day + "/" + Str_Month + "/" +
                    Str_Year);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The fragment only works inside MainActivity; any other host gets no view, and none of
		// the fields below are set.
		Activity a = getActivity();
		if(!(a instanceof MainActivity)) return null;
		myActivity = (MainActivity)a;
		
		// Needed so onCreateOptionsMenu is called and can add the calendar menu.
		setHasOptionsMenu(true);

		final ActionBar ab = myActivity.getSupportActionBar();
		if(ab != null) ab.setTitle("Interventi");

        // getArguments() must be non-null; a missing idTecnico key reads as 0.
        idTecnico = getArguments().getLong("idTecnico");

        // The restored day can be null if yesterday's list was on screen; the null then falls
        // through to today below.
        if(savedInstanceState != null){
        	mDataInterventi = (Date) savedInstanceState.getSerializable("mDataInterventi");
        }
        
        if(mDataInterventi==null){
        	{
	        	try {
	        		// Today truncated to midnight through the format/parse round trip, so 14:35
	        		// becomes 00:00 of the same day.
	        		Calendar cal = Calendar.getInstance();
	        		mDataInterventi = mDateFormat.parse(mDateFormat.format(cal.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
        	}
        }

        // This code and later methods expect the layout to provide android.R.id.list,
        // android.R.id.empty, layout_refresh, layout_refresh_hint and textLastUpdate.
        vFragment = inflater.inflate(R.layout.fragment_interventi_ref, container, false);
        mListView = vFragment.findViewById(android.R.id.list);
        
        {
        	refreshLayout = vFragment.findViewById(R.id.layout_refresh);
        	refreshLayout.setColorSchemeResources(R.color.black, R.color.yellow_dark, R.color.orange, R.color.yellow_dark);
        	refreshLayout_hint =  vFragment.findViewById(R.id.layout_refresh_hint);
        	refreshLayout.setOnRefreshListener(this);
        	// Scroll changes drive onScrollChanged, which enables pull-to-refresh only at the top
        	// of the list; onDetach removes the listener again.
        	mListView.getViewTreeObserver().addOnScrollChangedListener(this);
        }

        // A long press offers reopening only for closed interventions; the row index i is used
        // directly as an index into mLastInterventiListItems.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Single option. When the device lacks the REOPEN capability the label is prefixed
                // with "/-", and choosing it does nothing because the click handler checks the
                // capability again.
                CharSequence[] opzioni = { (app.deviceCan("REOPEN")?"":"/-") + "Riapri intervento"};
                final InterventiListItem ili = mLastInterventiListItems.get(i);
                // Open and unmarked rows return false, so the long press is not consumed.
                switch(ili.state){
                    case STATE_CLOSE: {
                        bNStringAdapter opzioniAdapter = new bNStringAdapter(myActivity, opzioni);
                        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
                        builder.setTitle("Cosa vuoi fare?");

                        builder.setAdapter(opzioniAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0 && app.deviceCan("REOPEN")) {   // riapri intervento
                                    String problem = "";
                                    // canBeOpened returns null on a read or parse failure, a
                                    // description of an already open intervention, or an empty
                                    // string when reopening is allowed.
                                    if(
                                            (
                                                problem = canBeOpened()
                                            ) == null
                                    ){
                                        // errore inaspettato
                                        final CharSequence problem_msg = app.renderText("Errore imprevisto durante l'apertura dell'intervento!");
                                        app.alert("openinte", "ATTENZIONE...", problem_msg, true, 0, "Ok", "", null);
                                    }
                                    else if(!problem.isEmpty()){
                                        // chiudi prima l'intervento già aperto! la variabile 'problem' contiene:
                                        // cliente e data dell'intervento aperto.
                                        String problem2 = "Hai già un intervento aperto per:{SEP}{SIZE:12dp}";
                                        // problem holds the client and day from canBeOpened,
                                        // placed between the {SIZE:12dp} and {/} markers of the
                                        // rendered text.
                                        problem2 += problem;
                                        problem2 += "{/}{SEP}Impossibile aprire un altro intervento!";
                                        final CharSequence problem2_msg = app.renderText(problem2, app.convertDpToPixel(18));
                                        app.alert("openinte", "ATTENZIONE...", problem2_msg, true, 0, "Ok", "", null);
                                    }
                                    else {
                                        // chiede conferma e riapre l'intervento selezionato
                                        InterventiFragment.this.app.alert("askreopen", "", app.renderText("Confermi la {B}riapertura{/} dell'intervento selezionato?", app.convertDpToPixel(18)), true, 0, "Si", "No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only the negative button cancels; any other button
                                                // goes on to reopen.
                                                if(which == DialogInterface.BUTTON_NEGATIVE){
                                                    dialog.dismiss();
                                                    return;
                                                }

                                                // The state change through the activity must succeed
                                                // first; on failure nothing is sent and the row
                                                // stays closed.
                                                if(!myActivity.cambiaStatoIntervento(ili.idIntervento, 1, "")){
                                                    InterventiFragment.this.app.alert("askreopen", "Errore imprevisto", app.renderText("Impossibile riaprire l'intervento a causa di un errore imprevisto.\n\nSe riprovando l'errore persiste, provare ad {B}aggiornare la lista interventi{/}.", app.convertDpToPixel(18)), true, R.drawable.ic_action_cancel);
                                                    return ;
                                                }

                                                // solo se la modifica dello stato dell'intervento è andata a buon fine
                                                // procedo con l'effettiva riapertura
                                                InterventiFragment.this.app.sendCommand(
                                                        "!REOPEN_" + String.valueOf(ili.idIntervento),
                                                        "{operazione:\"" + "REOPENINTE" + "\", "
                                                                + "id:" + String.valueOf(ili.idIntervento)
                                                                + "}",
                                                        false, null);

                                                // The row is marked open locally and the adapter is
                                                // rebuilt so its icon strip switches to the open
                                                // colour; the stored JSON is not touched here.
                                                ili.state = STATE_OPEN;
                                                setListAdapter(InterventiFragment.this.mLastInterventiListItems);
                                            }
                                        });
                                    }

                            }
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                    break;
                    default:
                        return false;
                }

                // Returning true consumes the long press, so no regular item click follows it.
                return true;
            }
        });

        return vFragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the fragment checks the cache again and may start a
        // download.
        checkList();
    }

    @Override
    public void onSaveInstanceState(Bundle oSavedInstanceState) {
    	// Null while yesterday's list is shown; onCreateView then falls back to today.
    	oSavedInstanceState.putSerializable("mDataInterventi", mDataInterventi);
    	super.onSaveInstanceState(oSavedInstanceState);
    }
    
    /**
     * Scans the stored list, not the rows on screen, for the first record with a certain start
     * time and no certain end time. A record for client X with orainizio_certa set and
     * orafine_certa empty returns "X\nil giorno " followed by its day in dd MMM yyyy. An empty
     * cache, a missing interventi key, or any JSON or date error returns null. If no record is
     * open, the result is an empty string.
     */
    private String canBeOpened(){
        String json = app.getStoredValue("interventi", "");
        if (json.isEmpty()) {
            return null;
        }

        try {
            JSONObject jInterventi = new JSONObject(json);
            if (!jInterventi.has("interventi")) {
                // l'oggetto json non contiene la chiave 'interventi'"
                return null;
            }

            JSONArray jInts = jInterventi.getJSONArray("interventi");
            int len = jInts.length();
            for (int i = 0; i < len; i++) {
                JSONObject jInt = jInts.getJSONObject(i).getJSONObject("intervento");
                
                if(!jInt.getString("orainizio_certa").isEmpty() && jInt.getString("orafine_certa").isEmpty()) {

                    String cliente = jInt.getString("cliente");

                    Date dataInt = new SimpleDateFormat("yyyy-MM-dd").parse(jInt.getString("data"));
                    String strData = new SimpleDateFormat("dd MMM yyyy").format(dataInt);

                    return cliente + "\nil giorno " + strData;
                }
            }
        }
        catch(JSONException | ParseException e){
            e.printStackTrace();
            return null;
        }

        // ok, può aprire questo intervento
        return "";
    }
    
    /**
     * Rebuilds the calendar submenu from mDateInterventiList. It does nothing until
     * onCreateOptionsMenu has stored a menu containing action_calendar, so earlier createList
     * calls leave the submenu to be filled when the menu is next created.
     */
    private void setMenuDate(){
    	if(mInterventiMenu==null) return;
    	MenuItem iMI = mInterventiMenu.findItem(R.id.action_calendar);
    	if(iMI == null) return;
    	SubMenu iSM = iMI.getSubMenu();
    	// Cleared first because every createList rebuild calls this.
    	iSM.clear();
    	
    	if(mDateInterventiList.isEmpty()){
    		// Placeholder item, disabled through group 0.
    		iSM.add(0, 0, 0, "Nessun intervento caricato");
    		iSM.setGroupEnabled(0, false);
    	}
    	else {
        	{
            	Calendar cToday = Calendar.getInstance();
    			for(int i=0;i<mDateInterventiList.size();i++){
    	            Calendar dateInt = Calendar.getInstance();
    	            dateInt.setTime( new Date(mDateInterventiList.get(i).getTime()) );

    	            // The day difference from today labels each entry: c = -1 gives " (ieri)" and
    	            // c = 2 gives " (giorni successivi)".
    	            int c = dateCompare(dateInt, cToday);
    	            String dGiorno = "";
    	            if(c==0) dGiorno = " (oggi)";
    	            else if(c<0) {
    	            	if(c==-1) dGiorno = " (ieri)";
    	            	else dGiorno = " (giorni precedenti)";
    	            }
    	            else {
    	            	if(c==1) dGiorno = " (domani)";
    	            	else dGiorno = " (giorni successivi)";
    	            }
    	            
    	            // Item id i + 1 keeps id 0 out of this group; onOptionsItemSelected subtracts
    	            // 1 to get back the list index.
    	            iSM.add(INTERVENTI_GROUP_ID, i + 1, 0, mDateFormatRead.format(mDateInterventiList.get(i)) + dGiorno);
    			}
        	}
    	}
    	// Always added, even when no dates are loaded.
    	iSM.add(INTERVENTI_PAST_GROUP_ID, 0, 0, "Scarica dal server gli interventi di ieri");
    }
    
    /**
     * Chooses between cache and download. An empty cache or the application's force-update flag
     * starts a download; otherwise the cached JSON is checked before it is shown. The last-update
     * check below runs whichever branch was taken, so a cached list from an earlier day is shown
     * first and then replaced when the download completes.
     */
    public void checkList(){
        String json = app.getStoredValue("interventi", "");
        if(json.isEmpty() || app.getForceUpdateInterventi()){
            listRefresh();
        }
        else {
            try {
                JSONObject jInterventi = new JSONObject(json);
                if (!jInterventi.has("interventi")) {
                    // l'oggetto json non contiene la chiave 'interventi': rifare la chiamata al web service
                    listRefresh();
                } else {
                    JSONArray jInts = jInterventi.getJSONArray("interventi");
                    // A list whose first element is the empty string is treated as having no
                    // interventions, so [""] counts as 0 records.
                    boolean bNoInts = (jInts.get(0).equals(""));
                    int nInterventi = jInts.length() - (bNoInts?1:0);
                    // The cached count must match the total held by the activity; on a mismatch
                    // the list is downloaded again instead of being built from the cache.
                    if (nInterventi != myActivity.nInterventiTot) {
                        // problemi nei dati di cache: rifare la chiamata al web service
                        listRefresh();
                    } else {
                        // ok, crea lista usando la cache
                        createList(mDataInterventi, true);
                    }
                }

                {   // individua data dell'ultimo aggiornamento del giorno corrente
                	// per avvertire l'utente se i dati NON SONO recenti!
                	mDataLastUpdate = app.getStoredValue("interventiUpdate", 0L);
    				// No stored timestamp means no download has been saved yet.
    				if(mDataLastUpdate==0){
    	    			TextView textLastUpdate = vFragment.findViewById(R.id.textLastUpdate);
    	    			textLastUpdate.setText("Non ancora aggiornata!");
    				}
    				else {
    	    			TextView textLastUpdate = vFragment.findViewById(R.id.textLastUpdate);
    	    			// Gives "aggiornata oggi alle HH:mm:ss" for a download made today,
    	    			// otherwise "aggiornata al " followed by the day in dd MMM yyyy.
    	    			textLastUpdate.setText("aggiornata " + (DateUtils.isToday(mDataLastUpdate)?"oggi alle " + new SimpleDateFormat("HH:mm:ss").format(mDataLastUpdate):"al " + mDateFormatRead.format(mDataLastUpdate)));
    	    			
	    				// Both calendars are truncated to midnight so only the day is compared. A
	    				// download at 23:50 yesterday is before today's midnight and triggers a
	    				// refresh; one at 00:05 today does not.
	    				Calendar cToday = Calendar.getInstance();
	    				cToday.set(Calendar.HOUR_OF_DAY, 0);
	    				cToday.set(Calendar.MINUTE, 0);
	    				cToday.set(Calendar.SECOND, 0);
	    				cToday.set(Calendar.MILLISECOND, 0);
	
	    				Calendar cLastUpdate = Calendar.getInstance();
	    				cLastUpdate.setTimeInMillis(mDataLastUpdate);
	    				cLastUpdate.set(Calendar.HOUR_OF_DAY, 0);
	    				cLastUpdate.set(Calendar.MINUTE, 0);
	    				cLastUpdate.set(Calendar.SECOND, 0);
	    				cLastUpdate.set(Calendar.MILLISECOND, 0);
	    				
	    				if(cLastUpdate.before(cToday)){
	    					// aggiornare i dati con i web service, si stanno usando quelli di un altro giorno
	    					listRefresh();
	    				}
    				}
                }
            }
            catch (OutOfMemoryError e){
                // An out-of-memory failure is shown to the user and logged to file. Any other
                // exception only prints its stack trace and leaves the list as it was.
                app.alert("NoMemory", "Errore di memoria...", "Il dispositivo in questo momento non ha abbastanza memoria per caricare gli interventi.\nLiberare spazio in memoria o provare a riavviare il telefono.", false, -1);
                com.bN.logger.Log.getInstance().toFile("- {ERR} Lista interventi non caricata... il dispositivo non ha memoria sufficiente per farlo!");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Rebuilds today's list from the cache with fresh calendar dates; the download error path uses
     * it, so a failed download falls back to whatever is stored.
     */
    private void createList(){
    	Calendar cToday = Calendar.getInstance();
        try {
			Date d = mDateFormat.parse(mDateFormat.format(cToday.getTime()));
			createList(d, true);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Builds the list from the stored cache for the given day.
     */
    private void createList(Date dData, boolean bBuildCalendar){ createList("", dData, bBuildCalendar); }
    /**
     * An empty json means the stored cache: calendar dates are cleared when bBuildCalendar is set,
     * and mDataInterventi becomes dData. A non-empty json is a downloaded list shown only for
     * dData. In that case mDataInterventi becomes null, and because the date list is not cleared,
     * its dates are appended to the existing calendar. Records of every day are counted into
     * today, past and future totals, but only records of dData become rows.
     */
    private void createList(String json, Date dData, boolean bBuildCalendar){
        if(json.isEmpty() && bBuildCalendar){
        	mDateInterventiList.clear();
        }
        Calendar cToday = Calendar.getInstance();
        Date dToday = null;
        try {
			dToday = mDateFormat.parse(mDateFormat.format(cToday.getTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
        // A null day means today.
        if(dData==null) dData = dToday;
        
        Calendar cData = Calendar.getInstance();
        cData.setTime( new Date(dData.getTime()) );
        // Same day labelling as in setMenuDate.
        int c = dateCompare(cData, cToday);
        String dGiorno = "";
        if(c==0) dGiorno = " (oggi)";
        else if(c<0) {
        	if(c==-1) dGiorno = " (ieri)";
        	else dGiorno = " (giorni precedenti)";
        }
        else {
        	if(c==1) dGiorno = " (domani)";
        	else dGiorno = " (giorni successivi)";
        }
        
        ActionBar ab = myActivity.getSupportActionBar();
        
        // mDataInterventi is assigned here, before the side-menu counter check further down tests
        // it.
        if(json.isEmpty()){
	        json = app.getStoredValue("interventi", "");
        	mDataInterventi = dData;
        }
        else mDataInterventi = null;

		if(ab != null) ab.setSubtitle(mDateFormatRead.format(dData) + dGiorno);

        // With no matching rows the adapter is cleared, and the list then shows this empty view.
        mListView.setEmptyView(vFragment.findViewById(android.R.id.empty));

        int iOggi = 0;	// numero d'interventi ad oggi
        int iPassato = 0;	// numero d'interventi nel passato
        int iFuturo = 0;		// numero d'interventi in futuro
        ArrayList<InterventiListItem> lItems = new ArrayList<InterventiListItem>();
        if(!json.isEmpty()){
            com.bN.logger.Log.getInstance().toFile("Creazione lista interventi (1)");

            try {
	            JSONObject jInterventi = new JSONObject(json);
	            if (!jInterventi.has("interventi")) {
	                // l'oggetto json non contiene la chiave 'interventi'"
                    com.bN.logger.Log.getInstance().toFile("- {ERR} L'oggetto json non contiene la chiave 'interventi'!!");
	            } else {
	                JSONArray jInts = jInterventi.getJSONArray("interventi");
	            	int nInterventi = jInts.length();
                    // The one-element list [""] is treated as zero records, so the loop below does
                    // not try to read it as an object.
                    if(nInterventi==1 && jInts.toString().equals("[\"\"]")) nInterventi = 0;
                    com.bN.logger.Log.getInstance().toFile("- Trovati " + nInterventi + " interventi...");

	            	Date dnextData = null;
	            	Date dprevData = null;	// data dell'intervento precedente
	                for (int i = 0; i < nInterventi; i++) {
                        JSONObject jInt = jInts.getJSONObject(i).getJSONObject("intervento");
                        
                        // Record days are parsed with the same yyyy-MM-dd pattern as the truncated
                        // dates, so equal Dates mean the same day.
                        dnextData = mDateFormat.parse(jInt.getString("data"));

                        if(bBuildCalendar){
                            // The first record's day is added directly; later days are added only
                            // when they differ from the previous record and are not yet listed. A
                            // freshly cleared list therefore holds each day once, in first-seen
                            // order.
                            if (dprevData == null) {
                                mDateInterventiList.add(dnextData);
                            } else if (!dnextData.equals(dprevData) && !mDateInterventiList.contains(dnextData)) {
                                mDateInterventiList.add(dnextData);
                            }
                        }

                        // These counters cover every record, not only the selected day.
                        if(dnextData.equals(dToday)) iOggi++;
                        if(dnextData.after(dToday)) iFuturo++;
                        if(dnextData.before(dToday)) iPassato++;

                        // solo gli interventi del giorno selezionato
                        if (dData == null || !dnextData.before(dData) && !dnextData.after(dData)) {

                            InterventiListItem ili = new InterventiListItem();
                            ili.jsonItem = jInt.toString();
                            ili.idIntervento = jInt.getLong("idinte");
                            ili.progressivo = jInt.getString("progressivo");
                            
                            String date = "";
                            // Time-of-day bucket label; unknown codes leave it empty. It is
                            // replaced below when both times exist, so "08:00" and "10:00" give
                            // "08:00 / 10:00".
                            switch(jInt.getString("oratipo")){
                                case "A":
                                	date = "in MATTINATA";
                                    break;
                                case "P":
                                	date = "nel POMERIGGIO";
                                    break;
                                case "G":
                                	date = "in GIORNATA";
                                    break;
                                default: date = "";
                            }
                            
                            String orainizio = jInt.getString("orainizio");
                            String orafine = jInt.getString("orafine");
                            if(!orainizio.isEmpty() && !orafine.isEmpty()){
                            	date = orainizio + " / " + orafine;
                            }

                            ili.date = date;
                            ili.indirizzo = jInt.getString("indirizzo");
                            ili.nome = jInt.getString("cliente");

                            // Flags are packed as comma-separated key:value pairs and unpacked in
                            // setListAdapter. priorita 2, ritorno true, marketing false and alert
                            // true give "P:2,R:1,M:0,A:1".
                            ili.flags = "P:" + jInt.getInt("priorita") + ","
                            			+ "R:" + (jInt.getBoolean("ritorno")?"1":"0") + ","
                            			+ "M:" + (jInt.getBoolean("marketing")?"1":"0") + ","
                            			+ "A:" + (jInt.getBoolean("alert")?"1":"0");

                            // Default text, replaced unless idimpi is missing or not positive.
                            ili.info = "Interv. su: (IMPIANTO NON INDICATO)";
                            if(jInt.has("idimpi") && jInt.getInt("idimpi")>0){
                            	ili.info = jInt.getString("impianto");
                            }

                            ili.alarm = jInt.getString("alarm");

                            // A certain end time wins over a certain start time; with neither set,
                            // state keeps the item's initial value.
                            if (!jInt.getString("orafine_certa").isEmpty()) ili.state = STATE_CLOSE;
                            else if (!jInt.getString("orainizio_certa").isEmpty()) ili.state = STATE_OPEN;

                            lItems.add(ili);
                        }
                        // dprevData tracks the previous record for the duplicate-day check above.
                        dprevData = dnextData;
                    }
                    com.bN.logger.Log.getInstance().toFile("- Interventi aggiunti in lista!");
	            }
	        } catch (JSONException e) {
                e.printStackTrace();
                com.bN.logger.Log.getInstance().toFile("- {ERR} " + e.getMessage());
	        } catch (ParseException e) {
	        	e.printStackTrace();
                com.bN.logger.Log.getInstance().toFile("- {ERR} " + e.getMessage());
			}
            
            // Called after parsing so the submenu shows any dates that were added.
            setMenuDate();
        } else {
            com.bN.logger.Log.getInstance().toFile("(?) 'cacheInterventi' è vuota!!!");
        }

        FragmentActivity a = getActivity();
        // The side menu counters are refreshed only for the stored list, whose day is set.
        if(mDataInterventi != null && a instanceof MainActivity) ((MainActivity)getActivity()).refreshIntCount(iOggi, iFuturo, iPassato);	// aggiorna menu laterale
        mLastInterventiListItems = lItems;
        setListAdapter(lItems);

        // Ends the refresh UI on every build path. Invalidating the menu lets onCreateOptionsMenu,
        // which skips inflation while refreshing, show the calendar again.
        refreshLayout.setRefreshing(false);
        mListView.setEnabled(true);
        myActivity.invalidateOptionsMenu();
    }

    /**
     * Binds rows through CustomListAdapter, which pairs the named InterventiListItem fields with
     * the row view ids listed. A null list and an empty list both clear the adapter and set the
     * empty-view text.
     */
    private void setListAdapter(ArrayList<InterventiListItem> interventiListItems) {
        if(interventiListItems == null) {
            mListView.setAdapter(null);
            setEmptyText("Nessun intervento per questo giorno.\nUtilizza il calendario in alto a destra per cambiare giorno\no prova ad aggiornare la lista trascinandola giù.");
            return ;
        }

        if(interventiListItems.isEmpty()){
            // lista vuota: mostra la empty_view
            mListView.setAdapter(null);
            setEmptyText("Nessun intervento per questo giorno.\nUtilizza il calendario in alto a destra per cambiare giorno\no prova ad aggiornare la lista trascinandola giù.");
        }
        else {
            // Final local copy so the row callback can read the list size when choosing borders.
            final ArrayList<InterventiListItem> items = interventiListItems;

            CustomListAdapter caItems = new CustomListAdapter(
                    getActivity(),
                    InterventiListItem.class.getName(),
                    R.layout.intervento_list_item,
                    new LinkedHashMap<String, Integer>() {{
                        put("date", R.id.data);
                        put("nome", R.id.nome);
                        put("indirizzo", R.id.textIndirizzo);
                        put("info", R.id.textInfo);
                        put("alarm", R.id.text_alarm);
                    }},

                    items, new CustomListAdapterCallbacks() {
                @Override
                public void onViewCreated(View iView, Object iObject, int position) {
                    Resources r = getResources();
                    // The first row gets the top border and the last row the bottom border; other
                    // rows get none. A single row counts as first.
                    iView.setBackgroundResource(position == 0 ? R.drawable.item_first_border : (position == items.size() - 1 ? R.drawable.item_last_border : 0));

                    InterventiListItem ili = (InterventiListItem) iObject;

                    TextView progressivo = iView.findViewById(R.id.progressivo);
                    progressivo.setText("(progr. " + ili.progressivo + ")");

                    RelativeLayout alarm = iView.findViewById(R.id.alarm);
                    if (ili.alarm.isEmpty()) {
                        alarm.setVisibility(View.GONE);
                    } else {
                        alarm.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout icons = iView.findViewById(R.id.icons);
                    // Icon strip colour by state: opaque yellow for open and half-transparent grey
                    // for closed. 0xFFFFFF has a zero alpha byte, so unmarked rows get a
                    // transparent background.
                    switch(ili.state){
                        case STATE_OPEN: {
                            icons.setBackgroundColor(0xFFEEEE00);
                            icons.setAlpha(1.0f);
                        } break;
                        case STATE_CLOSE: {
                            icons.setBackgroundColor(0x7F777777);
                            icons.setAlpha(0.5f);
                        } break;
                        case STATE_NONE:
                        default:
                            icons.setBackgroundColor(0xFFFFFF);
                            icons.setAlpha(1.0f);
                            break;
                    }

                    // Unpacks the flags built in createList and fills slots icon1 to icon4 in
                    // order, finding each slot by resource name. With "P:2,R:1,M:0,A:1", slot 1
                    // gets the urgent icon, slot 2 the return icon and slot 3 the alert icon, and
                    // nflag ends at 3. Priorities 2 and 3 each take a slot; other priorities take
                    // none.
                    String infodata = ili.flags;
                    int nflag = 0;
                    for(String oflag:infodata.split(",")){
                        String[] flag = oflag.split(":");

                        if(flag[0].equals("P")){
                            if(flag[1].equals("2")){
                                nflag += 1;
                                ImageView imgView = iView.findViewById(r.getIdentifier("icon" + nflag, "id", app.getPackageName()));
                                imgView.setImageResource(R.drawable.ic_urgent);
                                imgView.setVisibility(View.VISIBLE);
                            }
                            else if(flag[1].equals("3")){
                                nflag += 1;
                                ImageView imgView = iView.findViewById(r.getIdentifier("icon" + nflag, "id", app.getPackageName()));
                                imgView.setImageResource(R.drawable.ic_straordinaria);
                                imgView.setVisibility(View.VISIBLE);
                            }
                        }
                        else if(flag[0].equals("R")){
                            if(flag[1].equals("1")){
                                nflag += 1;
                                ImageView imgView = iView.findViewById(r.getIdentifier("icon" + nflag, "id", app.getPackageName()));
                                imgView.setImageResource(R.drawable.ic_return);
                                imgView.setVisibility(View.VISIBLE);
                            }
                        }
                        else if(flag[0].equals("M")){
                            if(flag[1].equals("1")){
                                nflag += 1;
                                ImageView imgView = iView.findViewById(r.getIdentifier("icon" + nflag, "id", app.getPackageName()));
                                imgView.setImageResource(R.drawable.ic_marketing);
                                imgView.setVisibility(View.VISIBLE);
                            }
                        }
                        else if(flag[0].equals("A")){
                            if(flag[1].equals("1")){
                                nflag += 1;
                                ImageView imgView = iView.findViewById(r.getIdentifier("icon" + nflag, "id", app.getPackageName()));
                                imgView.setImageResource(R.drawable.ic_alert);
                                imgView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Every slot after the last filled one is cleared. Slot 1 stays VISIBLE but
                    // blank when no flag is set, and the other cleared slots are GONE. With nflag
                    // 3, only icon4 is cleared.
                    for(int i=nflag+1;i <= 4;i++){
                        ImageView imgView = iView.findViewById(r.getIdentifier("icon" + i, "id", app.getPackageName()));
                        imgView.setImageResource(0);
                        imgView.setVisibility(i==1?View.VISIBLE:View.GONE);
                    }

                    // cambia la posizione del layout 'icons'
                    {
                        RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) icons.getLayoutParams();
                        // With at most two icons the strip is aligned to the bottom of the address
                        // text; with three or four that rule is removed.
                        if (nflag < 3) {
                            rparams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.textIndirizzo);

                            icons.setLayoutParams(rparams);
                        } else {
                            rparams.removeRule(RelativeLayout.ALIGN_BOTTOM);

                            icons.setLayoutParams(rparams);
                        }
                    }
                }
            });

            mListView.setAdapter(caItems);
            mListView.setOnItemClickListener(this);
        }
    }

    /** Scarica dal server la lista interventi del tecnico */
    private boolean listRefresh(){
    	// The spinner is started through post, so it runs from the view's message queue rather
    	// than at once. The list is disabled immediately to block clicks during the download.
    	refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		mListView.setEnabled(false);
        
        // Either callback ends the refresh: onResult stores the response and rebuilds the list,
        // and onError rebuilds the list from the old cache.
        app.sendCommand(
        		"@INTERVENTI",
        		"{operazione:\"" + "INTERVENTI" + "\", "
        				+ "idtecn:" + String.valueOf(idTecnico)
        				+ "}",
                        true, new RelayerCallbacks() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onResult(byte[] result) throws IOException {

                // Timestamp taken when the response arrives. It is stored with the JSON so
                // checkList can later tell whether the cache is from today.
                Calendar cal = Calendar.getInstance();
                mDataLastUpdate = cal.getTimeInMillis();
				String strData = new SimpleDateFormat("HH:mm:ss").format(mDataLastUpdate);
				final TextView textLastUpdate = vFragment.findViewById(R.id.textLastUpdate);
				textLastUpdate.setText("aggiornata oggi alle " + strData);
				// Clears the force flag that checkList tests, so the next start can use this
				// cache.
				app.setForceUpdateInterventi(false);
                app.log(Log.ASSERT, "Relayer", ">>> Interventi caricati!!!");
                String result_str = Utils.array2string(result, result.length);
		        // The raw response is stored as received, and both values are committed with
		        // saveStoringTransaction before the list is rebuilt from them.
		        app.putStoredValue("interventi", result_str);
		        app.putStoredValue("interventiUpdate", mDataLastUpdate);
                app.saveStoringTransaction();

                // Only the first 100 characters of the response go to the log file.
                com.bN.logger.Log.getInstance().toFile("{OK} Interventi caricati (" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(mDataLastUpdate) + "): " + (result_str.length()>100?result_str.substring(0, 100):result_str));
		        
		        // Rebuilds the previously selected day from the new cache with fresh calendar
		        // dates; a null day, left by yesterday's list, becomes today.
		        createList(mDataInterventi, true);
		        
				refreshLayout.setEnabled(true);
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onError(int state_code, String message) {
                app.log(Log.ASSERT, "Relayer", ">>> INTERVENTI: errore " + String.valueOf(state_code) + " (" + message + ")");
                // mDataLastUpdate here is still the time of the previous successful download, not
                // the time of the error.
                com.bN.logger.Log.getInstance().toFile("{ERR} Interventi NON caricati (" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(mDataLastUpdate) + "): " + String.valueOf(state_code) + " (" + message + ")");

                // per il codice 16 non viene mostrato alcun messaggio
                if(state_code != 16) {
                    app.showToast(message, 5000);
                }
				refreshLayout.setRefreshing(false);
				mListView.setEnabled(true);
				myActivity.invalidateOptionsMenu();
		        
		        // Falls back to today's list from whatever cache exists, whatever day was selected
		        // before.
		        createList();
		        
				refreshLayout.setEnabled(true);

				{
					// Restores the last-update text as in checkList, since no new data arrived.
					TextView textLastUpdate = vFragment.findViewById(R.id.textLastUpdate);
					if(mDataLastUpdate==0) textLastUpdate.setText("Non ancora aggiornata!");
					else textLastUpdate.setText("aggiornata " + (DateUtils.isToday(mDataLastUpdate)?"oggi alle " + new SimpleDateFormat("HH:mm:ss").format(mDataLastUpdate):"al " + mDateFormatRead.format(mDataLastUpdate)));
				}
			}
		});
		
		// Always true; the outcome arrives later through the callbacks.
		return true;
    }
    
    /** Scarica dal server gli interventi di ieri */
    private void caricaInterventiIeri(){
    	// Unlike listRefresh, the menu is invalidated inside the posted runnable, after the
    	// spinner is set, so a rebuild sees isRefreshing true and skips the calendar menu.
    	refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
		        myActivity.invalidateOptionsMenu();
			}
		});
		mListView.setEnabled(false);
        
        app.sendCommand(
        		"@INTIERI",
        		"{operazione:\"" + "INTERVENTI_IERI" + "\", "
        				+ "idtecn:" + String.valueOf(idTecnico)
        				+ "}",
                        true, new RelayerCallbacks() {
			
			@Override
			public void onResult(byte[] result) throws IOException {
                app.log(Log.ASSERT, "Relayer", ">>> Interventi di ieri caricati!!!");
                String json = Utils.array2string(result, result.length);
		        
		        // Yesterday's list is only displayed, as yesterday's day, and never stored, so the
		        // next cache rebuild replaces it.
		        Calendar oggi = Calendar.getInstance();
		        // Yesterday is built from today's fields with the day minus 1. GregorianCalendar
		        // is lenient by default, so day 0 rolls back to the last day of the previous
		        // month. The result is local midnight, which matches the parsed record dates.
		        createList(json, new GregorianCalendar(oggi.get(Calendar.YEAR), oggi.get(Calendar.MONTH), oggi.get(Calendar.DAY_OF_MONTH) - 1).getTime(), true);
		        
				refreshLayout.setEnabled(true);
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onError(int state_code, String message) {
                app.log(Log.ASSERT, "Relayer", ">>> INTERVENTI IERI: errore " + String.valueOf(state_code) + " (" + message + ")");

                // per il codice 16 non viene mostrato alcun messaggio
                if(state_code != 16) {
                    app.showToast(message, 5000);
                }
				refreshLayout.setRefreshing(false);
				mListView.setEnabled(true);
				myActivity.invalidateOptionsMenu();
				refreshLayout.setEnabled(true);
			}
		});
    }

    /**
     * Removes the last clicked row by position and rebinds. It must follow an onItemClick, since
     * mLastItemSelected starts at -1, and the list must still be the one that was clicked.
     */
    public void removeInterventoFromList(){
        mLastInterventiListItems.remove(mLastItemSelected);
        setListAdapter(mLastInterventiListItems);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The calendar menu is inflated only when the side drawer is closed and no refresh is
		// running. Otherwise this fragment adds no items, and mInterventiMenu is left as it was.
		if(!myActivity.mDrawerIsOpen && !refreshLayout.isRefreshing()){
			mInterventiMenu = menu;
			inflater.inflate(R.menu.interventi_menu, menu);
			setMenuDate();
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
        int group = item.getGroupId();
        
        // Calendar item id k selects mDateInterventiList entry k-1, so id 1 shows the first listed
        // day; passing false keeps the date list unchanged.
        if(group == INTERVENTI_GROUP_ID){
        	if(id<1) return false;
        	// Ids beyond the current date list are ignored.
        	if(!mDateInterventiList.isEmpty() && mDateInterventiList.size()>=id){
        		createList(mDateInterventiList.get(id-1), false);
        	}
        	// Returns false even when the item was handled.
        	return false;
        }
        else if(group == INTERVENTI_PAST_GROUP_ID){
            caricaInterventiIeri();
            return false;
        }
				
		return false;
	}
	
	@Override
    public void onAttach(Activity activity) {
    	
        super.onAttach(activity);
        try {
            // The host must implement OnFragmentInteractionListener; otherwise attaching fails
            // with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
    	super.onDetach();

    	// mListView is null when onCreateView returned early. The observer is checked for isAlive
    	// because ViewTreeObserver methods throw on an observer that is no longer alive.
    	if(mListView != null){
			final ViewTreeObserver treeObserver = mListView.getViewTreeObserver();
			if (treeObserver != null && treeObserver.isAlive()) {
				treeObserver.removeOnScrollChangedListener(this);
			}
    	}
    	
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner when the fragment is paused; refreshLayout is null if the view was
        // never built.
        if(refreshLayout != null){
	        refreshLayout.setRefreshing(false);
	        refreshLayout.destroyDrawingCache();
	        refreshLayout.clearAnimation();
        }
    }

	/**
	 * Returns true only when a download was running and has been aborted. Both download keys are
	 * aborted because either download may be in progress, and the menu is invalidated again
	 * afterwards so it reflects the stopped refresh.
	 */
	public boolean stopRefreshing() {
		if(refreshLayout == null) return false;
		
		myActivity.invalidateOptionsMenu();

		if(refreshLayout.isRefreshing()){

		    // ho premuto su un altro menu laterale mentre
		    // stava eseguendo il caricamento interventi...
		    // stoppo il caricamento!
	        app.abortCommand("*INTERVENTI");
	        app.abortCommand("*INTIERI");
			refreshLayout.setRefreshing(false);
			refreshLayout.destroyDrawingCache();
			refreshLayout.clearAnimation();
			
			myActivity.invalidateOptionsMenu();
			return true;
		}
		return false;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored before the listener is notified, so removeInterventoFromList can act on this row.
        mLastItemSelected = position;

        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.

            InterventiListItem ili = (InterventiListItem)mListView.getAdapter().getItem(position);

            String action = "";

            // Today at midnight, compared below with the selected day.
            Calendar cToday = Calendar.getInstance();
            Date dToday = null;
            try {
                dToday = mDateFormat.parse(mDateFormat.format(cToday.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A selected day before today, or yesterday's downloaded list (no day set), opens the
            // item with "move". Today or later opens it with "view".
            if(mDataInterventi == null || mDataInterventi.before(dToday)) action = "move";
            else action = "view";

            // The activity receives "move" or "view" together with the intervention id.
            mListener.onFragmentInteraction(action, this, ili.idIntervento);
            
        }

    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
    	// Only a TextView empty view gets the text; any other view type is left unchanged.
    	View emptyView = mListView.getEmptyView();
    	if(emptyView instanceof TextView)
    		((TextView)emptyView).setText(emptyText);
    }

   
    @Override
    public void onRefresh() {
    	
    	// Invalidated first so the rebuilt menu reflects the refresh that SwipeRefreshLayout has
    	// already started.
    	myActivity.invalidateOptionsMenu();
    	
    	listRefresh();
    }
    
	@Override
	public void onScrollChanged() {
	    // Pull-to-refresh is enabled only when the first visible position is 0 and that row's top
	    // is at 0. Any other first visible position is itself a non-zero offset and disables it.
	    int firstVisible = mListView.getFirstVisiblePosition();
	    View v = mListView.getChildAt(firstVisible);
	    if (v != null){
	        int offset = (firstVisible == 0) ? v.getTop() : firstVisible;
	        
	        if (offset == 0){
	            refreshLayout.setEnabled(true); //mListView is on top
	        }
	        else{
	            refreshLayout.setEnabled(false); //mListView is not on top.
	        }
	    }
	}
    
    /**
     * Sets refreshing at once rather than through post as listRefresh does, so the menu
     * invalidated next already sees a running refresh.
     */
    public void forceRefreshList() {
    	refreshLayout.setRefreshing(true);
    	myActivity.invalidateOptionsMenu();
		
		listRefresh();
    }
    
	/**
	* This interface must be implemented by activities that contain this
	* fragment to allow an interaction in this fragment to be communicated
	* to the activity and potentially other fragments contained in that
	* activity.
	*/
	public interface OnFragmentInteractionListener {
	    /**
	     * iTag is "move" or "view" as chosen in onItemClick; id is the intervention id.
	     */
	    void onFragmentInteraction(String iTag, Fragment iFragment, long id);
	}

    /**
     * Whole calendar days from c2 to c1, across years too. For example, 1 January against 31
     * December gives 1, which the callers label " (domani)"; 0 is " (oggi)" and -1 is " (ieri)".
     */
    private int dateCompare(Calendar c1, Calendar c2){
    	Calendar day1 = new GregorianCalendar(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
    	Calendar day2 = new GregorianCalendar(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH));
    	// Rounding handles daylight-saving days: local midnights 23 or 25 hours apart give 0.958
    	// or 1.042 days, and both round to 1.
    	return (int) Math.round((day1.getTimeInMillis() - day2.getTimeInMillis()) / 86400000.0);
    }
}

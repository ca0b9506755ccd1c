/*
 * Shows the materials used in one intervention as an editable list, and drives the dialogs that
 * add, edit and delete them. The list comes from the fragment arguments or, when they lack it,
 * from the stored intervention's "compilato.materiali" JSON. The add button opens a
 * "list_materiali" search dialog, fed by the cached truck stock or by an online "@RICAMBI"
 * request. Picking a result there, or tapping a row of the main list, opens an "ask_quantity"
 * dialog where price, quantity, VAT, contract and warranty are set. onItemClick and the search
 * list store mSelectedListItem and mEditItemPosition before showing that dialog, onDialogShow
 * wires its views, and onDialogClose commits the values only when OK marked the page as saved.
 */
package com.BraviMex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bN.relayer.CustomListAdapter;
import com.bN.relayer.CustomListAdapterCallbacks;
import com.bN.relayer.DialogInputFragment;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;
import com.iesse.APeMobile.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompilaInterventoTab2 extends Fragment implements AdapterView.OnItemClickListener,
	                                                           DialogInputFragment.DialogInputFragmentListener {
	private final APeApplication app = APeApplication.get();
	private static final int BARCODE_READER_REQUEST_CODE = 2;

	private Fragment me;
	private View vFragment;
	private MainActivity myActivity = null;
	/**
	 * True while the list is in delete mode. showDelButton sets and clears it, and
	 * manageBackButton reads it to decide whether Back leaves delete mode or asks before quitting.
	 */
	private boolean mAvoidBackButton = false;

	private long mInterventoID = 0;
	/**
	 * Cached truck stock holding a "ricambi" array. It is filled from the stored "furgone" value
	 * or from an online search made with a null search string, and it is filtered locally while
	 * the source spinner is on position 0.
	 */
	private JSONObject mTruckItems = null;

	private RelativeLayout mProgress;

	private ImageButton mAddButton, mDelButton;
	private ListView mListView;

	/**
	 * Materials of the intervention shown in the main list. After initializeFromJson it is never
	 * null, even when the intervention is not found or has no "compilato" object, because that
	 * method assigns an empty list first.
	 */
	private ArrayList<MaterialiListItem> mMaterialiItems = null;
	/**
	 * Item the quantity dialog works on. In edit mode it is the list entry itself, so the contract
	 * popup changes it directly; in add mode it is the search result from which a new entry is
	 * built on OK.
	 */
	private MaterialiListItem mSelectedListItem = null;

	/**
	 * Root views of the two dialogs, stored in onDialogShow and read later by listeners, by the
	 * searches and by onDialogClose.
	 */
	private View mMaterialiDialog = null;
	private View mQuantityDialog = null;

	/**
	 * -1 means the quantity dialog adds a new material, and a value of 0 or more is the main list
	 * position being edited. onItemClick sets it to the tapped row, and a pick in the search list
	 * resets it to -1.
	 */
	private int mEditItemPosition = -1;
	/**
	 * VAT percent last applied to the price field. It is -1 until the VAT spinner reports a
	 * selection, and it becomes 0 when the placeholder entry is chosen.
	 */
	private int mLastIvaValue = -1;

	private String mLastListino = "";


	/**
	 * Restores the intervention id from a saved bundle and rebuilds the list from the stored
	 * intervention. It then writes that list back into the same bundle under "materialiItems". A
	 * null bundle leaves everything untouched.
	 */
	public void activityCreated(Bundle savedInstanceState) {
		if( savedInstanceState == null) {
			return;
		}

		mInterventoID = savedInstanceState.getLong("idInte");

		if( app != null ) {
			initializeFromJson(mInterventoID);
		}

		onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		me = this;

		// il context dell'app è la MainActivity
		FragmentActivity activity = this.getActivity();
		// Without a MainActivity host no view is created and null is returned, so every later
		// callback that uses myActivity relies on this check having passed.
		if( !(activity instanceof MainActivity) )
			return null;

		myActivity = (MainActivity) activity;

		Bundle extras = me.getArguments();
		assert extras != null;
		// The arguments supply the intervention id and, optionally, an already built list; the
		// list is rebuilt from the stored JSON only when it is absent.
		mInterventoID = extras.getLong("idInte");

		// lista con i codici da visualizzare
		mMaterialiItems = extras.getParcelableArrayList("materialiItems");
		if( mMaterialiItems == null ) {
			initializeFromJson(mInterventoID);
		}

		// usa il layout specificato nell'xml
		vFragment = inflater.inflate(R.layout.fragment_compila_tab2, container, false);

		mAddButton = vFragment.findViewById(R.id.btn_add);
		mDelButton = vFragment.findViewById(R.id.btn_del);

		mListView = vFragment.findViewById(R.id.listMateriali);
		assert mListView != null;
		mListView.setOnItemClickListener(this);

		mAddButton.setOnClickListener(new View.OnClickListener() {
			public void onClick( View view ) {
				// The add button stays hidden while the search dialog is open. onDialogClose for
				// "list_materiali" shows it again, or it is shown here at once when no dialog
				// could be created.
				showAddButton(false);

				DialogInputFragment dialog = DialogInputFragment.newInstance("list_materiali", R.layout.fragment_magazzino_ref, "", me.getTag(), true);
				if( dialog == null ) {
					showAddButton(true);
					return;
				}

				dialog.show();
			}
		});

		mDelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Deletion runs through the adapter. Once it reports onDeleted, delete mode ends
				// and every checked item is removed from mMaterialiItems through the iterator,
				// which permits removal while looping without a ConcurrentModificationException.
				final CustomListAdapter adapter = (CustomListAdapter) mListView.getAdapter();
				adapter.deleteChecked(new CustomListAdapter.AdapterEvents() {
					@Override
					public void onDeleted() {
						adapter.setCheckable(null, false);
						showDelButton(false);
						showAddButton(true);

						Iterator<MaterialiListItem> iterator = mMaterialiItems.iterator();
						while( iterator.hasNext() ) {
							MaterialiListItem tListaItem = iterator.next();
							if( tListaItem.mChecked ) {
								iterator.remove();
							}
						}

						adapter.notifyDataSetChanged();
					}
				});
			}
		});

		mAddButton.setElevation(12.0f);
		mDelButton.setElevation(12.0f);

		// The map pairs names such as mID, mDesc and getFormattedPrice with the view ids of each
		// row. The LinkedHashMap keeps the pairs in insertion order.
		CustomListAdapter materialiAdapter = new CustomListAdapter(getActivity(),
		                                                           "com.BraviMex.MaterialiListItem",
		                                                           R.layout.magazzino_list_item,
		                                                           new LinkedHashMap<String, Integer>() {
			                                                           {
				                                                           put("mID", R.id.textCodice);
				                                                           put("mBarcode", R.id.textBarcode);
				                                                           put("mDesc", R.id.textDesc);
				                                                           put("getFormattedPrice", R.id.textPrice);
				                                                           put("mQta", R.id.textQta);
				                                                           put("(inc. IVA ", R.id.textIva1);
				                                                           put("getIvaPercent", R.id.textIva);
			                                                           }
		                                                           },
		                                                           mMaterialiItems,
		                                                           new CustomListAdapterCallbacks(){
			                                                           // Runs for each row. It hides the available-quantity
			                                                           // text and shows the truck icon when mFromDepot is
			                                                           // 0, otherwise the warehouse icon. It hides the
			                                                           // barcode row when mBarcode is empty, and tints the
			                                                           // tag with the warranty colour when the item is
			                                                           // under warranty or contract.
			                                                           @Override
			                                                           public void onViewCreated(View view, Object item, int position) {
				                                                           // elimina l'oggetto relativo alla quantità disponibile
				                                                           TextView textQta = view.findViewById(R.id.qta_text);
				                                                           assert textQta != null;
				                                                           textQta.setVisibility(View.GONE);

				                                                           // cambia l'icona in base al luogo da cui prendere il materiale
				                                                           ImageView iconData = view.findViewById(R.id.icon_data);
				                                                           assert iconData != null;

				                                                           MaterialiListItem tRicambio = (MaterialiListItem)item;

				                                                           iconData.setImageResource((tRicambio.mFromDepot == 0) ? R.drawable.ic_furgone1 :
					                                                                                     R.drawable.ic_magazzino);

				                                                           // nasconde il codice a barre se vuoto
				                                                           View layoutBarcode = view.findViewById(R.id.layoutBarcode);
				                                                           assert layoutBarcode != null;
				                                                           if( tRicambio.mBarcode.isEmpty() )
					                                                           layoutBarcode.setVisibility(View.GONE);
				                                                           else
					                                                           layoutBarcode.setVisibility(View.VISIBLE);

				                                                           // imposta il colore del tag
				                                                           ImageView iconTag = view.findViewById(R.id.icon_tag);
				                                                           int iColorTag = (tRicambio.mGaranzia || tRicambio.mContratto) ? ContextCompat.getColor(myActivity, R.color.tag_garanzia) :
					                                                                           ContextCompat.getColor(myActivity, R.color.tag_normal);
				                                                           assert iconTag != null;
				                                                           iconTag.setColorFilter(iColorTag, PorterDuff.Mode.MULTIPLY);
			                                                           }
		                                                           }
		);

		mListView.setAdapter(materialiAdapter);

		// The empty view replaces the list whenever the adapter has no rows.
		mListView.setEmptyView(vFragment.findViewById(R.id.emptyText));

		registerForContextMenu(mListView);

		// The root view takes focus so that its key listener receives Back. manageBackButton
		// consumes every Back key-down, and key-up events are passed on unhandled.
		vFragment.setFocusableInTouchMode(true);
		vFragment.requestFocus();
		vFragment.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey( View view, int keyCode, KeyEvent event ) {
				if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
					return manageBackButton();
				}
				return false;
			}
		});

		return vFragment;
	}


	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// A long press makes the adapter checkable, starting from the pressed row. It also swaps
		// the add button for the delete button, and through showDelButton this puts
		// manageBackButton into delete mode.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		((CustomListAdapter) mListView.getAdapter()).setCheckable(info.targetView, true);

		showAddButton(false);
		showDelButton(true);
	}


	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// Only R.id.delete is consumed here, with no action of its own; the actual removal happens
		// through the delete button.
		if( item.getItemId() != R.id.delete ) {
			return super.onContextItemSelected(item);
		}

		return true;
	}


	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);

		// The list is saved under "materialiItems", the same key name that onCreateView reads from
		// the fragment arguments.
		outState.putParcelableArrayList("materialiItems", mMaterialiItems);
	}


	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		// Opens the quantity dialog in edit mode. The row position and its item are stored first,
		// because onDialogShow and onDialogClose read them once the dialog appears and closes.
		MaterialiListItem tMaterialeItem = (MaterialiListItem) mListView.getAdapter().getItem(position);
		assert tMaterialeItem != null;

		showAddButton(false);

		mEditItemPosition = position;
		mSelectedListItem = tMaterialeItem;

		DialogInputFragment dialog = DialogInputFragment.newInstance("ask_quantity", R.layout.dialog_materiale, "", me.getTag());
		if( dialog == null )
			return;

		dialog.show();
	}


	private void initializeFromJson( long idInte ) {
		// The list is replaced before any lookup, so a missing intervention or a missing
		// "compilato" object leaves an empty list rather than null or the previous contents.
		mMaterialiItems = new ArrayList<>();

		InterventiManager tManager = new InterventiManager();
		if( !tManager.find(idInte) )
			return;

		JSONObject tInte = tManager.mIntervento;

		try {
			if( !tInte.has("compilato") ) {
				return;
			}

			// Each entry needs codice, desc, prezzo_list, prezzo, qta, iva and depot. A missing
			// one throws into the outer catch, which ends the loop and keeps the entries already
			// added; a missing "materiali" array ends it the same way before any entry is read.
			JSONArray tArray = tInte.getJSONObject("compilato").getJSONArray("materiali");
			for( int iI = 0; iI < tArray.length(); iI++ ) {

				JSONObject tObject = tArray.getJSONObject(iI);

				// A VAT id missing from the stored table gives 0%, and the material stays in the list.
				String tTempStr = tObject.getString("iva");
				int tIvaPercent = app.getIvaPercent(tTempStr);

				// Optional fields fall back to defaults: an empty barcode and defect text, and
				// false for warranty, return and contract.
				String tBar = "";
				try {
					tBar = tObject.getString("codbarre");
				}
				catch( JSONException e ) {
				}

				boolean tGaranzia = false;
				try {
					tGaranzia = tObject.getBoolean("garanzia");
				}
				catch( JSONException e ) {
				}

				boolean tReso = false;
				try {
					tReso = tObject.getBoolean("reso");
				}
				catch( JSONException e ) {
				}

				boolean tContratto = false;
				try {
					tContratto = tObject.getBoolean("contratto");
				}
				catch( JSONException e ) {
				}

				String tDifetto = "";
				try {
					tDifetto = tObject.getString("difetto");
				}
				catch( JSONException e ) {
				}

				MaterialiListItem tElement = new MaterialiListItem(tObject.getString("codice"),
				                                                   tBar,
				                                                   tObject.getString("desc"),
				                                                   tObject.getString("prezzo_list"),
				                                                   tObject.getString("prezzo"),
				                                                   tObject.getString("qta"),
				                                                   tTempStr,
				                                                   tIvaPercent,
				                                                   tObject.getInt("depot"),
				                                                   tGaranzia,
				                                                   tReso,
				                                                   tContratto,
				                                                   tDifetto);

				// cerca di recuperare anche le informazioni dei listini se disponibili
				try {
					// The three price-list fields are read in a single try, so a failure keeps
					// whatever was set before it. For example, a listino_desc with no listino_id
					// sets only the description. "listini" is stored as a string, and an empty
					// string becomes null.
					tElement.mListinoDesc = tObject.getString("listino_desc");
					tElement.mListinoID = tObject.getLong("listino_id");

					String tListiniStr = tObject.getString("listini");
					tElement.mListini = tListiniStr.isEmpty() ? null : new JSONArray(tListiniStr);
				}
				catch( JSONException e ) {
				}

				mMaterialiItems.add(tElement);
			}
		}
		catch( JSONException e ) {
			e.printStackTrace();
		}
	}


	// gestisce la pressione del tasto indietro del dispositivo
	private boolean manageBackButton() {
		// annulla la modalità di eliminazione dei materiali
		if( mAvoidBackButton ) {
			// In delete mode Back only leaves that mode, restoring the add button, and only when
			// the delete button is visible; no confirmation dialog is shown.
			CustomListAdapter a = (CustomListAdapter) mListView.getAdapter();
			assert a != null;

			if( mDelButton.getVisibility() == View.VISIBLE ) {
				a.setCheckable(null, false);
				showDelButton(false);
				showAddButton(true);
			}
		}
		// chiede conferma prima di tornare alla pagina precedente
		else {
			// Outside delete mode a dialog asks before leaving. The root view stops being
			// focusable in touch mode while it is open, and choosing to stay restores focus so the
			// key listener works again. Choosing to leave forwards Back to the activity.
			AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
			alert.setTitle("Attenzione...");
			alert.setMessage("Eventuali modifiche all'intervento potrebbero non essere state salvate!\n\nUscire dall'intervento senza salvare?");
			alert.setPositiveButton("Si, non salvare", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					myActivity.onBackPressed();
				}
			});
			alert.setNegativeButton("No, rimani", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					vFragment.setFocusableInTouchMode(true);
					vFragment.requestFocus();
				}
			});

			vFragment.setFocusableInTouchMode(false);
			alert.show();
		}

		// stoppa l'evento per evitare di chiudere l'app
		return true;
	}


	/**
	 * The enabled state changes at once, while visibility is set only when the fade animation
	 * ends.
	 */
	private void showAddButton( boolean show ) {
		mAddButton.setEnabled(show);

		if( show ) {
			Animation fadeIn = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_in);
			assert fadeIn != null;
			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart( Animation animation ) {
				}

				@Override
				public void onAnimationRepeat( Animation animation ) {
				}

				@Override
				public void onAnimationEnd( Animation animation ) {
					mAddButton.setVisibility(View.VISIBLE);
				}
			});

			mAddButton.startAnimation(fadeIn);
		}
		else {
			Animation fadeOut = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_out);
			assert fadeOut != null;
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart( Animation animation ) {
				}

				@Override
				public void onAnimationRepeat( Animation animation ) {
				}

				@Override
				public void onAnimationEnd( Animation animation ) {
					mAddButton.setVisibility(View.GONE);
				}
			});

			mAddButton.startAnimation(fadeOut);
		}
	}


	/**
	 * Uses the same fade handling as showAddButton, and also sets mAvoidBackButton to match, so
	 * Back treats the list as in delete mode exactly while the delete button is meant to be shown.
	 */
	private void showDelButton( boolean show ) {
		mDelButton.setEnabled(show);

		if( show ) {
			mAvoidBackButton = true;

			Animation fadeIn = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_in);
			assert fadeIn != null;
			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart( Animation animation ) {
				}

				@Override
				public void onAnimationRepeat( Animation animation ) {
				}

				@Override
				public void onAnimationEnd( Animation animation ) {
					mDelButton.setVisibility(View.VISIBLE);
				}
			});

			mDelButton.startAnimation(fadeIn);
		}
		else {
			mAvoidBackButton = false;

			Animation fadeOut = AnimationUtils.loadAnimation(myActivity, androidx.appcompat.R.anim.abc_fade_out);
			assert fadeOut != null;
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart( Animation animation ) {
				}

				@Override
				public void onAnimationRepeat( Animation animation ) {
				}

				@Override
				public void onAnimationEnd( Animation animation ) {
					mDelButton.setVisibility(View.GONE);
				}
			});

			mDelButton.startAnimation(fadeOut);
		}
	}


	@Override
	public void onDialogClose( DialogInputFragment caller, Dialog dialog, String tag, View page ) {
		// Closing the search dialog only restores the add button. Closing the quantity dialog
		// restores it too and, when OK stored true in the page tag, either updates the edited item
		// or appends a new one, then refreshes the list.
		switch( tag ) {
			case "list_materiali":
				showAddButton(true);
				break;

			case "ask_quantity":
				showAddButton(true);

				// The page tag is set to false in onDialogShow and becomes true only through the
				// OK button after its checks, so any other way of closing discards the input.
				if( page == null )
					return;
				
				// premuto OK
				if( (Boolean) page.getTag(R.id.DIALOG_SAVED_TAG_ID) ) {
					// iva 
					Iva tIva = (Iva) ((Spinner) page.findViewById(R.id.spinnerIva)).getSelectedItem();
					assert tIva != null;
					long tIvaID = tIva.mID;
					int tIvaPerc = tIva.mValue;

					// listino
					String tPriceListino = ((TextView) page.findViewById(R.id.tfPriceList)).getText().toString();
					
					// dati
					String tPrice = ((EditText) page.findViewById(R.id.fieldPrice)).getText().toString();
					String tQta = ((EditText) page.findViewById(R.id.fieldQta)).getText().toString();
					String tDesc = ((EditText) page.findViewById(R.id.fieldDesc)).getText().toString();
					String tDifetto = ((EditText) page.findViewById(R.id.fieldDifetto)).getText().toString();
					
					// garanzie
					boolean tGaranzia = ((CheckBox) page.findViewById(R.id.chkGaranzia)).isChecked();
					boolean tContratto = ((CheckBox) page.findViewById(R.id.chkContratto)).isChecked();
					// Return is kept only together with warranty; with warranty unchecked it is
					// saved as false, whatever the return box shows.
					boolean tReso = (tGaranzia && ((CheckBox) page.findViewById(R.id.chkReso)).isChecked());

					// aggiorna l'elemento della lista dei materiali da utilizzare
					if( mEditItemPosition >= 0 ) {
						// Editing keeps the item's source (mFromDepot). The VAT id is stored as
						// text, so id 4 becomes "4".
						mSelectedListItem.modifyItem(tDesc, tPrice, tQta, tIvaID + "", tIvaPerc, mSelectedListItem.mFromDepot, tGaranzia, tReso, tContratto, tDifetto);
					}
					// aggiunge un elemento nella lista
					else {
						// For a new item the source is the current position of the search dialog's
						// source spinner, 0 for truck and 1 for catalog, which the list row later
						// maps to its icon.
						int mFrom = ((Spinner) mMaterialiDialog.findViewById(R.id.from_menu)).getSelectedItemPosition();

						MaterialiListItem tLItem = new MaterialiListItem(mSelectedListItem.mID,
						                                                 mSelectedListItem.mBarcode,
						                                                 tDesc,
						                                                 mSelectedListItem.mPriceListino,
						                                                 tPrice,
						                                                 tQta,
						                                                 tIvaID + "",
						                                                 tIvaPerc,
						                                                 mFrom,
						                                                 tGaranzia,
						                                                 tReso,
						                                                 tContratto,
						                                                 tDifetto);

						// Price-list data is copied from the picked search result, including any
						// contract chosen in the popup, which wrote into that same object.
						tLItem.mListinoDesc = mSelectedListItem.mListinoDesc;
						tLItem.mListinoID = mSelectedListItem.mListinoID;
						tLItem.mListini = mSelectedListItem.mListini;

						mMaterialiItems.add(tLItem);
					}

					((CustomListAdapter) mListView.getAdapter()).notifyDataSetChanged();
				}
				break;
		}
	}


	@Override
	public void onDialogShow( DialogInputFragment caller, Dialog dialog, String tag, View page ) {
		// Wires each dialog when it appears. The search dialog gets a header with the source
		// spinner, its search box moved below that header, and its results loaded. The quantity
		// dialog gets its checkbox rules, contract popup, VAT spinner, field values, input filters
		// and OK check.
		switch( tag ) {
			case "list_materiali":
				mMaterialiDialog = page;

				ListView tList = page.findViewById(android.R.id.list);
				assert tList != null;

				// carica l'intestazione della lista dei materiali
				LayoutInflater inflater = (LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				assert inflater != null;
				View inflatedLayout = inflater.inflate(R.layout.fragment_materiali_header, null, false);
				assert inflatedLayout != null;


				// inserisce le sorgenti dei materiali all'interno del menu
				ArrayList<FromSpinnerItem> tItems = new ArrayList<>();
				// The spinner position, not the item values, selects the source:
				// materiali_changeSearchType and onDialogClose read 0 as truck and 1 as catalog.
				tItems.add(new FromSpinnerItem(0, "...da furgone"));
				tItems.add(new FromSpinnerItem(0, "...da anagrafica"));
				Spinner tSpinner = inflatedLayout.findViewById(R.id.from_menu);
				FromListAdapter fromAdapter = new FromListAdapter(myActivity, tItems);
				tSpinner.setAdapter(fromAdapter);
				tSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected( AdapterView<?> adapterView, View view, int iI, long iL ) {
						// Changing the source clears the search text and reloads with an empty
						// filter.
						if( mMaterialiDialog == null )
							return;

						EditText tSearch = mMaterialiDialog.findViewById(R.id.searchText);
						assert tSearch != null;
						tSearch.setText("");

						materiali_changeSearchType(iI, "");
					}

					@Override
					public void onNothingSelected( AdapterView<?> adapterView ) {
					}
				});

				((TextView) inflatedLayout.findViewById(R.id.textFldQta)).setText("Materiali");
				((RelativeLayout) page.findViewById(R.id.layoutContent)).addView(inflatedLayout);

				// sposta sotto l'intestazione dell'app il sottomenu di ricerca
				RelativeLayout mSearchTabLayout = page.findViewById(R.id.searchBox);
				assert mSearchTabLayout != null;

				RelativeLayout.LayoutParams tParams = (RelativeLayout.LayoutParams) mSearchTabLayout.getLayoutParams();
				assert tParams != null;

				tParams.addRule(RelativeLayout.BELOW, R.id.layoutHeaderContent);
				mSearchTabLayout.setLayoutParams(tParams);
				mSearchTabLayout.setElevation(6);

				EditText tSearch = page.findViewById(R.id.searchText);
				assert tSearch != null;

				tSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction( TextView textView, int actionId, KeyEvent keyEvent ) {
						// IME_NULL covers the Enter key of a hardware keyboard. Both actions hide
						// the keyboard and search the currently selected source for the typed
						// text.
						if( actionId == EditorInfo.IME_ACTION_SEARCH ||
							actionId == EditorInfo.IME_NULL ) {
							app.showIME(false, mMaterialiDialog.findFocus());
							materiali_doSearch(textView.getText().toString());

							return true;
						}

						return false;
					}
				});

				// compila la lista con gli elementi del furgone
				// i materiali in furgone sono locali e pertanto non esiste la necessità di interrogare il backend
				if( mTruckItems == null ) {
					// An empty or "{}" stored truck list switches the source to catalog and clears
					// the results. Otherwise the parsed JSON is cached, and the list is filled
					// through the source spinner's callback for position 0. A parse failure leaves
					// the cache null, so the truck source then shows nothing.
					String tTemp = app.getStoredValue("furgone", "");
					if( tTemp.isEmpty() || tTemp.equals("{}") ) {
						tSpinner.setSelection(1);
						materiali_doOnlineSearch("");
					}
					else {
						try {
							mTruckItems = new JSONObject(tTemp);
						}
						catch( JSONException e ) {
							e.printStackTrace();
						}
					}
				}
				else {
					materiali_fillList(mTruckItems, "");
				}

				tList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
						// Picking a result closes the search dialog and opens the quantity dialog
						// in add mode. mEditItemPosition is reset to -1 before show because
						// onDialogShow reads it.
						mSelectedListItem = (MaterialiListItem) parent.getAdapter().getItem(position);

						// chiude la dialog corrente e apre quella relativa alla quantità da utilizzare
						dialog.dismiss();

						mEditItemPosition = -1;

						DialogInputFragment tDialog = DialogInputFragment.newInstance("ask_quantity", R.layout.dialog_materiale, "", me.getTag());
						if( tDialog == null )
							return;

						tDialog.show();
					}
				});
				break;

			case "ask_quantity":
				// Reset on every opening: no VAT has been applied yet, and the saved flag stays
				// false until OK succeeds.
				mQuantityDialog = page;
				mLastIvaValue = -1;

				page.setTag(R.id.DIALOG_SAVED_TAG_ID, false);

				boolean isNew = mEditItemPosition < 0;

				((TextView) page.findViewById(R.id.tfTitle)).setText("Materiale");
				((TextView) page.findViewById(R.id.tfSubTitle)).setText(isNew ? "nuovo" : "in modifica");
				
				CheckBox tGaranzia = page.findViewById(R.id.chkGaranzia);
				
				CheckBox tReso = page.findViewById(R.id.chkReso);
				
				CheckBox tContratto = page.findViewById(R.id.chkContratto);

				// Warranty and contract exclude each other. Checking warranty enables return and
				// disables contract; checking contract disables warranty and enables return only
				// if warranty is checked. Setting the boxes in edit mode further down runs these
				// listeners too.
				tGaranzia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked ) {
						tReso.setEnabled(isChecked);
						tContratto.setEnabled(!isChecked);
					}
				});
				
				tContratto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked ) {
						tGaranzia.setEnabled(!isChecked);
						tReso.setEnabled(tGaranzia.isChecked());
					}
				});

				// compila il popup dei contratti se il dispositivo è supportato (e se ci sono contratti)

				final ImageButton btnListino = page.findViewById(R.id.btnListino);

				if( !app.deviceCan("USE_LISTINI") ) {
					btnListino.setVisibility(View.GONE);
				}
				else {
					// Without the USE_LISTINI capability the contract button is hidden. With it,
					// the button is enabled only when the item has a non-empty listini array.
					btnListino.setEnabled((mSelectedListItem.mListini != null) && (mSelectedListItem.mListini.length() > 0));
					btnListino.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// se ci sono contratti gli fa fare la scelta
							final JSONArray tContratti = mSelectedListItem.mListini;
							if( (tContratti == null) || (tContratti.length() == 0) )
								return;

							ContextThemeWrapper tCW = new ContextThemeWrapper(app, R.style.APePopups);

							final PopupMenu tPopupMenu = new PopupMenu(tCW, btnListino);

							// prepara il menu con l'elenco dei listini
							tPopupMenu.getMenu()
							          .add(app.renderText("{B}{COLOR:#000000}-- Seleziona un contratto -- {/}"))
							          .setEnabled(false);

							// The first menu entry is a disabled heading. Each contract uses its
							// array index as item id, so the click handler can read the contract
							// back through getItemId, and the contract currently in use is
							// disabled.
							for( int iI = 0; iI < tContratti.length(); iI++ ) {
								try {
									JSONObject tTemp = tContratti.getJSONObject(iI);
									MenuItem tItem = tPopupMenu.getMenu().add(0,
									                                          iI,
									                                          0,
									                                          tTemp.getString("desc") + " (\u20ac" + tTemp.getString("prezzo") + ")");

									// imposta una descrizione piu compatta quando si seleziona l'elemento
									tItem.setTitleCondensed(tTemp.getString("desc"));

									// disabilita il menu dell'elemento attualmente selezionato
									if( tTemp.getLong("id") == mSelectedListItem.mListinoID ) {
										tItem.setEnabled(false);
									}
								}
								catch( JSONException e ) {
									e.printStackTrace();
								}
							}

							tPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick( MenuItem item ) {
									try {
										// Choosing a contract copies its id, description and price
										// into mSelectedListItem and recomputes the gross price
										// with the last VAT value. It then refreshes the
										// price-list label, which shows the description only when
										// the id is above 0.
										JSONObject tTemp = tContratti.getJSONObject(item.getItemId());

										mSelectedListItem.mListinoID = tTemp.getLong("id");
										mSelectedListItem.mListinoDesc = tTemp.getString("desc");
										mSelectedListItem.mPriceListino = tTemp.getString("prezzo");

										// imposta il valore col prezzo che riguarda il listino scelto
										((EditText) mQuantityDialog.findViewById(R.id.fieldPrice)).setText(priceToLordo(mSelectedListItem.mPriceListino, mLastIvaValue));

										// aggiorna tutti i testi relativi ad ogni listino
										String tTextPre = (mSelectedListItem.mListinoID > 0) ? "{SIZE:14dp}" + mSelectedListItem.mListinoDesc + "{/}\n" : "";
										((TextView) page.findViewById(R.id.tfPriceList)).setText(app.renderText(tTextPre + mSelectedListItem.mPriceListino));
									}
									catch( JSONException e ) {
										e.printStackTrace();
									}

									return false;
								}
							});

							tPopupMenu.show();
						}
					});
				}

				// imposta l'elenco delle iva
				try {
					ArrayList<Iva> tIvaItems = new ArrayList<>();

					// The stored VAT table is a JSON object: each key is parsed as an id after
					// dropping its first character, and each value holds desc and value. A
					// placeholder with id 0 and value -1 comes first, and the OK button refuses
					// it. A parse error skips the whole VAT setup, including the spinner listener.
					JSONObject tIvaList = new JSONObject(app.getStoredValue("iva", ""));
					Iterator<String> keys = tIvaList.keys();

					// aggiunge un elemento di default
					tIvaItems.add(new Iva(0, "- SELEZIONA IVA -", -1));
					while( keys.hasNext() ) {
						String key = keys.next();
						JSONObject tMember = tIvaList.getJSONObject(key);

						Iva t = new Iva(Long.parseLong(key.substring(1)), tMember.getString("desc"), tMember.getInt("value"));
						tIvaItems.add(t);
					}

					// lista delle iva (da il via caricando gli elementi nell'adapter)
					Spinner spinner = page.findViewById(R.id.spinnerIva);
					CustomListAdapter tIvaAdapter = new CustomListAdapter(getActivity(),
					                                                      "com.BraviMex.Iva",
					                                                      R.layout.from_spinner_item,
					                                                      new LinkedHashMap<String, Integer>() {
						                                                      {
							                                                      put("mDesc", R.id.tfTitle);
						                                                      }
					                                                      },
					                                                      tIvaItems,
					                                                      new CustomListAdapterCallbacks(){
						                                                      @Override
						                                                      public void onViewCreated(View view, Object item, int position) {
							                                                      view.setPadding(0, 0, 0, 0);
							                                                      view.findViewById(androidx.loader.R.id.icon).setVisibility(View.GONE);
							                                                      view.findViewById(R.id.tfTitle).setPadding(50,20,50,20);
						                                                      }
					                                                      }
					);

					spinner.setAdapter(tIvaAdapter);

					// seleziona l'iva quando si apre la finestra di modifica
					if( mSelectedListItem.mIva.length() > 0 ) {
						// In edit mode the stored VAT id selects its entry; the adapter looks up
						// the position from the numeric id.
						spinner.setSelection(tIvaAdapter.getItemPosition(Long.parseLong(mSelectedListItem.mIva)));
					}

					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@SuppressLint("SetTextI18n")
						@Override
						public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id ) {
							// toglie i margini di troppo dall'oggetto che contiene il riquadro con la situazione attuale
							view.setPadding(0, 0, 0, 0);
							View v = view.findViewById(R.id.tfTitle);
							v.setPadding(0, 0, 0, 0);
							ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
							marginLayoutParams.setMargins(0, 0, 0, 0);
							v.requestLayout();

							Iva t = (Iva) adapterView.getAdapter().getItem(position);

							((TextView) v).setTextColor((t.mValue < 0) ? Color.RED : Color.BLACK);

							((TextView) mQuantityDialog.findViewById(R.id.tfTitleIva)).setText((t.mValue < 0) ? "IVA" : ("IVA (" + t.mValue + "%)"));

							// se è stato modificato il prezzo manualmente allora non è necessario cambiarlo di nuovo
							int tLastIVA = mLastIvaValue;
							// The placeholder counts as 0%. The manual-price check uses the VAT
							// that was in force before this selection, or the new one on the first
							// selection. A price reported as manual is left alone; otherwise it
							// becomes the gross of mPriceListino, so "10.00" at 22% gives
							// "12.2000".
							mLastIvaValue = t.mValue >= 0 ? t.mValue : 0;

							EditText tFldPrice = mQuantityDialog.findViewById(R.id.fieldPrice);
							if( mSelectedListItem.isManualPrice(tFldPrice.getText().toString(), (tLastIVA < 0 ? mLastIvaValue : tLastIVA)) )
								return;

							// modifica il prezzo sulla base all'iva applicata
							((EditText) mQuantityDialog.findViewById(R.id.fieldPrice)).setText(priceToLordo(mSelectedListItem.mPriceListino, mLastIvaValue));
						}

						@Override
						public void onNothingSelected( AdapterView<?> adapterView ) {
						}
					});

				}
				catch( JSONException e ) {
					e.printStackTrace();
				}

				// imposta il listino e la descrizione
				if( isNew ) {
					// For a new item the quantity defaults to 1 and the label shows the list price
					// with commas turned into points. The price field is not set here; the VAT
					// spinner callback writes it.
					String tPrice = mSelectedListItem.mPriceListino.replace(",", ".");
					String tTextPre = (mSelectedListItem.mListinoID > 0) ? "{SIZE:14dp}" + mSelectedListItem.mListinoDesc + "{/}\n" : "";
					((TextView) page.findViewById(R.id.tfPriceList)).setText(app.renderText(tTextPre + tPrice));

					((EditText) page.findViewById(R.id.fieldQta)).setText("1");
					((EditText) page.findViewById(R.id.fieldDesc)).setText(mSelectedListItem.mDesc);
				}
				else {
					// Edit mode reads the row at mEditItemPosition and copies its stored values
					// into the fields and checkboxes.
					MaterialiListItem tListItem = (MaterialiListItem) mListView.getAdapter().getItem(mEditItemPosition);
					assert tListItem != null;

					String tTextPre = (tListItem.mListinoID > 0) ? "{SIZE:14dp}" + tListItem.mListinoDesc + "{/}\n" : "";
					((TextView) page.findViewById(R.id.tfPriceList)).setText(app.renderText(tTextPre + tListItem.mPriceListino));
					((EditText) page.findViewById(R.id.fieldPrice)).setText(tListItem.mPrice);
					((EditText) page.findViewById(R.id.fieldQta)).setText(tListItem.mQta);
					((EditText) page.findViewById(R.id.fieldDesc)).setText(tListItem.mDesc);
					
					((CheckBox) page.findViewById(R.id.chkGaranzia)).setChecked(tListItem.mGaranzia);
					((CheckBox) page.findViewById(R.id.chkReso)).setChecked(tListItem.mReso);
					((CheckBox) page.findViewById(R.id.chkContratto)).setChecked(tListItem.mContratto);

					((EditText) page.findViewById(R.id.fieldDifetto)).setText(tListItem.mDifetto);
				}

				Button tButton = page.findViewById(R.id.btnOk);
				tButton.setElevation(0f);
				tButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						// OK does nothing, leaving the dialog open, when quantity or price is
						// empty or the VAT placeholder is selected. Otherwise it marks the page as
						// saved and dismisses it, and onDialogClose does the rest.
						String tQta = ((EditText) mQuantityDialog.findViewById(R.id.fieldQta)).getText().toString();
						String tPrice = ((EditText) mQuantityDialog.findViewById(R.id.fieldPrice)).getText().toString();
						if( tQta.isEmpty() || tPrice.isEmpty() ) return;

						// controlla se l'iva è stata scelta correttamente
						Iva tIva = (Iva) ((Spinner) mQuantityDialog.findViewById(R.id.spinnerIva)).getSelectedItem();
						assert tIva != null;
						if( tIva.mValue < 0 ) return;

						mQuantityDialog.setTag(R.id.DIALOG_SAVED_TAG_ID, true);
						dialog.dismiss();
					}
				});

				EditText tFldPrice = page.findViewById(R.id.fieldPrice);
				assert tFldPrice != null;

				tFldPrice.setFilters(new InputFilter[]{new InputFilter() {
					@Override
					public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) {
						// Builds the text the field would hold after the edit. The pattern accepts
						// up to six integer digits, an optional point and up to four decimals, an
						// empty string, or a lone point. Inserting "5" after "12.3456" gives
						// "12.34565", which fails and is dropped by returning "". Returning null
						// keeps the edit, and deletions always pass.
						String tTemp = dest.toString();
						String newVal = tTemp.substring(0, dstart) + source + tTemp.substring(dend);
						Matcher tMatcher = Pattern.compile("[0-9]{0,6}+((\\.[0-9]{0,4})?)||(\\.)?").matcher(newVal);
						if( (source.length() > 0) && !tMatcher.matches() ) {
							return "";
						}

						// cambia la visibilità del simbolo se il prezzo è stato impostato manualmente
						mQuantityDialog.findViewById(R.id.imgManual).setVisibility(mSelectedListItem.isManualPrice(newVal, mLastIvaValue) ? View.VISIBLE : View.GONE);

						return null;
					}
				}});

				// mostra il simbolo per l'impostazione del prezzo manuale solo se il prezzo è stato modificato
				mQuantityDialog.findViewById(R.id.imgManual).setVisibility(mSelectedListItem.isManualPrice(tFldPrice.getText().toString(), mLastIvaValue) ? View.VISIBLE : View.GONE);

				EditText tFldQta = page.findViewById(R.id.fieldQta);
				assert tFldQta != null;

				tFldQta.setFilters(new InputFilter[]{new InputFilter() {
					@Override
					public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) {
						String tTemp = dest.toString();
						// The quantity accepts up to three integer digits and two decimals, so
						// "999.99" passes and "1000" is rejected.
						String newVal = tTemp.substring(0, dstart) + source + tTemp.substring(dend);
						Matcher tMatcher = Pattern.compile("[0-9]{0,3}+((\\.[0-9]{0,2})?)||(\\.)?").matcher(newVal);
						if( (source.length() > 0) && !tMatcher.matches() ) {
							return "";
						}

						return null;
					}
				}});

				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				break;
		}
	}


	/**
	 * Source 0 filters the cached truck JSON locally and does nothing when no cache exists. Source
	 * 1 queries the backend, and any other value is ignored.
	 */
	private void materiali_changeSearchType( int type, String search ) {
		switch( type ) {
			// dal furgone
			case 0:
				if( mTruckItems == null )
					return;

				materiali_fillList(mTruckItems, search);
				break;

			// dall'anagrafica
			case 1:
				materiali_doOnlineSearch(search);
				break;
		}
	}


	private void materiali_doSearch( String search ) {
		app.showIME(false);

		// seleziona la pagina in base al tipo di ricerca e cambia la pagina
		int mFrom = ((Spinner) mMaterialiDialog.findViewById(R.id.from_menu)).getSelectedItemPosition();
		materiali_changeSearchType(mFrom, search);
	}


	// esegue la ricerca online dei ricambi
	// (search null viene convertito in *)
	private void materiali_doOnlineSearch( String search ) {
		// evita la ricerca se il parametro di ricerca è vuoto
		if( (search != null) && search.isEmpty() ) {
			materiali_fillList(null, "");

			return;
		}

		// mostra il cerchio progresso
		View tProgress = mMaterialiDialog != null ? mMaterialiDialog.findViewById(R.id.progress_rp) : null;
		if( tProgress != null ) {
			tProgress.setVisibility(View.VISIBLE);
		}

		// prepara la richiesta
		JSONObject tRequest = new JSONObject();
		try {
			tRequest.put("operazione", "RICAMBI");
			tRequest.put("search", (search == null) ? "*" : search);
		}
		catch( JSONException e ) {
			e.printStackTrace();
		}

		// Both the result and the error callback hide the progress indicator, but only when
		// mMaterialiDialog is set.
		app.sendCommand("@RICAMBI", tRequest.toString(), true, new RelayerCallbacks(){

			@Override
			public void onResult( byte[] result ) throws IOException {
				if( mMaterialiDialog != null ) {
					mMaterialiDialog.findViewById(R.id.progress_rp).setVisibility(View.GONE);
				}

				try {
					// prepara la stringa json
					String tResponse = Utils.array2string(result, result.length);
					JSONObject tJResult = new JSONObject(tResponse);

					// salva i valori nella cache se è stata richiesta la ricerca completa
					if( search == null ) {
						mTruckItems = tJResult;
					}

					// compila la pagina con il nuovo set di dati
					materiali_fillList(tJResult, "");
				}
				catch( JSONException e ) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError( int errCode, String errText ) {
				if(mMaterialiDialog != null) {
					mMaterialiDialog.findViewById(R.id.progress_rp).setVisibility(View.GONE);
				}

				// registra il messaggio di errore
				app.log(Log.ASSERT, "Relayer", ">>> MAGAZZINO: errore " + String.valueOf(errCode) + " (" + errText + ")");

				// Every error is logged, but code 16 shows no toast; any other code shows its
				// error text in a toast.
				if( errCode != 16 ) {
					app.showToast(errText, 5000);
				}
			}
		});
	}


	// compila la lista con gli elementi che non sono già presenti nella lista dei materiali e che rispettino l'eventuale filtro di ricerca
	private void materiali_fillList( JSONObject data, String search ) {
		// Builds a fresh adapter on each call. It needs the search dialog and the stored
		// intervention, and without either it returns and the current results stay.
		if(mMaterialiDialog == null) return;

		ListView tList = mMaterialiDialog.findViewById(android.R.id.list);
		assert tList != null;

		// recupera l'oggetto intervento e ritorna se non esiste
		InterventiManager tMgr = new InterventiManager();
		if( !tMgr.find(mInterventoID) )
			return;

		JSONObject tInte = tMgr.mIntervento;
		assert tInte != null;

		ArrayList<MaterialiListItem> tItems = new ArrayList<>();

		// Null data gives an empty list, which then switches the source to catalog.
		if( data != null ) {
			try {
				// se il documento recuperato ha la mappa allora inizia a leggere ogni elemento
				JSONArray tArray = data.getJSONArray("ricambi");

				for( int iI = 0, iSize = tArray.length(); iI < iSize; iI++ ) {
					JSONObject tObject = tArray.getJSONObject(iI);

					// imposta il prezzo di listino in base all'id che è settato in intervento
					// dopo aver recuperato la mappa dei listini che sono disponibili per il prodotto
					String tPriceListino = "";
					String tListinoDesc = "";
					long tListinoID = 0;
					JSONArray tListini = null;

					// recupera l'id del contratto base specificato in intervento e cerca il relativo prezzo
					try {
						// The intervention's base price list (idlisven) is looked up in the item's
						// listini. When it is found, its price becomes the entry's price, and also
						// its list price when USE_LISTINI is allowed; otherwise the plain prezzo
						// is used. Since listini is read first, a missing idlisven still keeps
						// that array.
						tListini = tObject.getJSONArray("listini");
						long tIdListino = tInte.getLong("idlisven");
						if( tIdListino > 0 ) {
							for( int iJ = 0; iJ < tListini.length(); iJ++ ) {
								JSONObject tListino = tListini.getJSONObject(iJ);
								if( tListino.getLong("id") == tIdListino ) {
									tListinoID = tListino.getLong("id");
									tPriceListino = tListino.getString("prezzo");
									tListinoDesc = tListino.getString("desc");
									break;
								}
							}
						}
					}
					catch( JSONException ignored ) {
					}

					// compila il codice di partenza
					String tCode = tObject.getString("codice");

					// recupera l'eventuale codice a barre
					String tBar = "";
					try {
						tBar = tObject.getString("codbarre");
					}
					catch( JSONException ignored ) {
					}

					String tDesc = tObject.getString("desc");

					// se è presente una stringa di ricerca allora continua solo se si verificano le condizioni
					if( !search.isEmpty() ) {
						// Matching ignores case: the search "abc" keeps an item whose code is
						// "XABCY" or whose description contains "Abc".
						String tSearchU = search.toUpperCase();

						// ignora l'elemento se non cade nell'evenienza
						if( !tCode.toUpperCase().contains(tSearchU) && !tDesc.toUpperCase().contains(tSearchU) )
							continue;
					}

					// cerca i dettagli per l'iva dell'elemento
					String tTempStr = tObject.getString("iva");
					// An empty VAT id, or one missing from the stored table, gives 0%.
					int tIvaPercent = app.getIvaPercent(tTempStr);

					// crea l'elemento da inserire nella lista
					MaterialiListItem tElement = new MaterialiListItem(tCode,
					                                                   tBar,
					                                                   tDesc,
					                                                   app.deviceCan("USE_LISTINI") && !tPriceListino.isEmpty() ? tPriceListino : tObject.getString("prezzo"),
					                                                   tPriceListino.isEmpty() ? tObject.getString("prezzo") : tPriceListino,
					                                                   tObject.getString("qta"),
					                                                   tTempStr,
					                                                   tIvaPercent,
					                                                   -1,
					                                                   false,
					                                                   false,
					                                                   false,
					                                                   "");

					// inserisce l'elemento nella lista se non c'è già
					if( !mMaterialiItems.contains(tElement) ) {
						// Reached only for items not already in the intervention list, compared
						// with MaterialiListItem's equals. The source stays -1 here; onDialogClose
						// sets it from the spinner when a new entry is built.
						tElement.mListinoID = tListinoID;
						tElement.mListinoDesc = tListinoDesc;
						tElement.mListini = tListini;
						
						tItems.add(tElement);
					}
				}
			}
			catch( JSONException e ) {
				e.printStackTrace();
			}
		}

		// compila l'adapter con gli elementi da mostrare
		CustomListAdapter a = new CustomListAdapter(getActivity(),
		                                            "com.BraviMex.MaterialiListItem",
		                                            R.layout.magazzino_list_item,
		                                            new LinkedHashMap<String, Integer>() {
			                                            {
				                                            put("mID", R.id.textCodice);
				                                            put("mBarcode", R.id.textBarcode);
				                                            put("getFormattedPrice", R.id.textPrice);
				                                            put("getIvaPercent", R.id.textIva);
				                                            put("mDesc", R.id.textDesc);
				                                            put("mQta", R.id.textQta);
				                                            
				                                            // The price-list icon is mapped only when the device
				                                            // has USE_LISTINI.
				                                            if(app.deviceCan("USE_LISTINI")) {
					                                            put("mListinoID.visibility", R.id.icon_listino);
				                                            }
			                                            }
		                                            },
		                                            tItems,
		                                            null
		);
		tList.setAdapter(a);

		// se non è stato compilato nulla passa alla modalità e-commerce
		if( a.isEmpty() ) {
			// An empty result switches the source spinner to catalog. Setting a position the
			// spinner already has does not fire its listener, so an empty catalog does not start
			// another reload.
			Spinner tSpinner = mMaterialiDialog.findViewById(R.id.from_menu);
			assert tSpinner != null;
			tSpinner.setSelection(1);
		}
	}


	/**
	 * Adds VAT to a net price given as text with a point or a comma, and returns four decimals
	 * with a point whatever the locale. For example, "10,50" at 22 gives 10.50 + 2.31 = 12.81,
	 * returned as "12.8100". A non-numeric string makes parseDouble throw NumberFormatException.
	 */
	private String priceToLordo( String netPrice, int ivaValue ) {
		Double tPrice = Double.parseDouble(netPrice.replace(",", "."));

		// calcola l'iva e la somma al prezzo netto
		Double tIva = tPrice * ivaValue / 100d;
		tPrice += tIva;

		DecimalFormat tDecimal = new DecimalFormat("0.0000");
		return tDecimal.format(tPrice).replace(",", ".");
	}
}

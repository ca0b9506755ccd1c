/*
 * Runs the app's main screen: a navigation drawer whose five entries swap fragments into one frame
 * container, and an action bar icon that shows whether the server is reachable. Setup waits for
 * application initialization, then appLoaded restores the technician id and intervention counters,
 * builds the drawer and shows the main fragment. Intervention fragments call back here to view,
 * move, fill in or save an intervention, and the counters held in fields feed the first drawer
 * entry. Fragment transactions share the back-stack names "main", "interventi" and "intervento",
 * so popping by name returns to a known earlier screen.
 */
package com.BraviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.bN.controls.bNProgressDialog;
import com.bN.logger.Log;
import com.bN.relayer.CustomListAdapter;
import com.bN.relayer.CustomListAdapterCallbacks;
import com.bN.relayer.MessageParams;
import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;
import com.bN.relayer.getURL;
import com.DraleBex.APeService;
import com.iesse.APeMobile.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fragment listener so that InterventiFragment commands such as "view" and "move"
 * arrive at onFragmentInteraction.
 */
public class MainActivity extends AppCompatActivity implements InterventiFragment.OnFragmentInteractionListener {
	/**
	 * Application singleton, taken once when the activity is constructed and used for stored
	 * values, server commands, dialogs and logging.
	 */
	private final APeApplication app = APeApplication.get();

	FragmentManager fragmentManager;

	/**
	 * Updated only by the drawer slide listener: it becomes true at the first positive offset and
	 * false when the offset returns to 0, and the options menu is invalidated at each change.
	 */
	public boolean mDrawerIsOpen = false;
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBar actionBar;
	/**
	 * A value of -1 means unknown and leaves that line of the first drawer entry blank; the total
	 * is the sum of the other three.
	 */
	public int nInterventiTot, nInterventiOggi, nInterventiNext, nInterventiOld;
	/**
	 * Restored in appLoaded, passed to InterventiFragment as an argument, and written to stored
	 * values on every pause.
	 */
	private long idTecnico;

	/**
	 * Lets the nested anonymous listeners in moveIntervento pass the activity as a Context,
	 * because inside them `this` is the listener.
	 */
	private Activity myself = this;

	/**
	 * True only between onResume and onPause; appLoaded, displayView and onNewIntent test it
	 * before touching the back stack.
	 */
	private Boolean mIsResumed = false;
	/**
	 * Reacts only to the "ape-server-status" action and forwards the int extra "message" (0 when
	 * absent) to setAPEState, which ignores values other than SERVER_ON and SERVER_OFF.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			if (intent.getAction() == null) return;
			if (intent.getAction().equals("ape-server-status")) {
				int message = intent.getIntExtra("message", 0);
				setAPEState(message);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.getInstance().toFile("(ACTIVITY) Main created!");
		// Paired with the unregistration in onDestroy, so status broadcasts reach only a live
		// activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("ape-server-status"));

		// When the "pref_screen" preference is set, the screen stays on while this activity is
		// shown.
		boolean mantieniAccesoMenu = PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("pref_screen", false);
		if (mantieniAccesoMenu) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		fragmentManager = getSupportFragmentManager();
		setContentView(R.layout.activity_main_ref);
		actionBar = getSupportActionBar();

		// All work that needs loaded app data is deferred to appLoaded, which runs only after
		// initialization completes and so may run after the activity has finished.
		app.waitForInitialization(new RelayerCallbacks() {
			@Override
			public void onResult(String result) throws IOException {
				appLoaded(savedInstanceState);
			}
		});
	}

	@Override
	protected void onDestroy() {
		app.releaseAllDialogs();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saving the counters and id lets a recreated activity restore them in appLoaded without
		// parsing the stored JSON again.
		savedInstanceState.putInt("nInterventiTot", nInterventiTot);
		savedInstanceState.putInt("nInterventiOggi", nInterventiOggi);
		savedInstanceState.putInt("nInterventiNext", nInterventiNext);
		savedInstanceState.putInt("nInterventiOld", nInterventiOld);
		savedInstanceState.putLong("idTecnico", idTecnico);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		mIsResumed = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		mIsResumed = false;
		super.onPause();
		// idTecnico is persisted on each pause, and saveStoringTransaction commits the stored
		// values.
		app.putStoredValue("idTecnico", idTecnico);
		app.saveStoringTransaction();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer; before initDrawer has run, mDrawerLayout is null and
		// the default handling applies.
		if (mDrawerLayout != null) {
			boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
			switch (item.getItemId()) {
				case android.R.id.home:
					if (drawerOpen)
						mDrawerLayout.closeDrawer(Gravity.LEFT);
					else
						mDrawerLayout.openDrawer(Gravity.LEFT);

					return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void appLoaded(Bundle savedInstanceState) {
		// The initialization callback can arrive after the activity was closed, in which case
		// nothing is built.
		if (isFinishing() || isDestroyed()) return;
		boolean needRestart = false;

		// If initialization completes while the activity is already in the foreground, the app is
		// unpaused and tracking is turned on only when the device has the "GPS" capability.
		if (mIsResumed) {
			// L'app è tornata in primo piano
			app.setPause(false);
			app.setTracking(app.deviceCan("GPS"));
		}

		try {
			// Asks the server whether this device's push token is known; a reply beginning with
			// "-" makes the app register a new token, and a failure is only logged.
			String args = "tk=test" +
				"&id=" + URLEncoder.encode(app.getDeviceID(), "utf-8");
			new getURL(new MessageParams(
				"https://" + app.getStoredValue("serverName", "servizi") + ".mobile-host.example/mobile/message_fcm.php?" + args,
				new RelayerCallbacks() {
					@Override
					public void onResult(String result) {
						if (result.startsWith("-")) {
							app.registerNewToken();
						}
					}

					@Override
					public void onError(int code, String error) {
						Log.getInstance().toFile("(x) Impossibile verificare il token FCM");
					}
				}
			));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Sets the logo from the current service state before any status broadcast arrives.
		setAPEState(app.getServiceState(APeService.SERVER_ON));
		actionBar.setDisplayOptions(
			ActionBar.DISPLAY_HOME_AS_UP |
			ActionBar.DISPLAY_SHOW_TITLE
		);
		actionBar.setElevation(6);

		// Saved instance state takes precedence; the stored "tecnico" JSON is read only on a fresh
		// start.
		if (savedInstanceState != null) {
			app.log(android.util.Log.ASSERT, "Relayer", ">>> Data taken from savedInstanceState!!!!!!!!");
			idTecnico = savedInstanceState.getLong("idTecnico");
			nInterventiTot = savedInstanceState.getInt("nInterventiTot");
			nInterventiOggi = savedInstanceState.getInt("nInterventiOggi");
			nInterventiNext = savedInstanceState.getInt("nInterventiNext");
			nInterventiOld = savedInstanceState.getInt("nInterventiOld");
		} else {
			app.log(android.util.Log.ASSERT, "Relayer", ">>> Data taken from StoredValue!!!!!!!!");
			try {
				// Example: a stored
				// {"idtecn":7,"interventi":5,"interventioggi":2,"interventinext":1,"interventiold":2}
				// gives id 7 and those counts; a missing key or an unparsable value throws, and
				// the fallback sets id 0 and every counter to -1.
				JSONObject jTecnico = new JSONObject(app.getStoredValue("tecnico", ""));

				idTecnico = jTecnico.getLong("idtecn");
				nInterventiTot = jTecnico.getInt("interventi");
				nInterventiOggi = jTecnico.getInt("interventioggi");
				nInterventiNext = jTecnico.getInt("interventinext");
				nInterventiOld = jTecnico.getInt("interventiold");
			} catch (JSONException e) {
				idTecnico = 0;
				nInterventiTot = -1;
				nInterventiOggi = -1;
				nInterventiNext = -1;
				nInterventiOld = -1;

				e.printStackTrace();
			}
		}

		// Must come after the counters are set, because the first drawer entry builds its text
		// from them.
		initDrawer();

		// A restored "main" fragment means the activity was recreated with its fragments, so the
		// stack is popped back to it instead of adding a second copy.
		if (fragmentManager.findFragmentByTag("main") != null) {
			app.log(android.util.Log.ASSERT, "Relayer", ">>> MAIN POPPED BACK!!!!!!!!");

			try {
				// Popping immediately throws IllegalStateException once state is saved; that case
				// and a failed commit both end in an app restart.
				fragmentManager.popBackStackImmediate("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (IllegalStateException e) {
				app.log(android.util.Log.ERROR, "Relayer", "(x) Illegal state exception!");
				needRestart = true;
			}
		} else {
			try {
				// Added without a back-stack entry, so pressing back on the main screen reaches
				// super.onBackPressed and leaves the activity.
				fragmentManager.beginTransaction().replace(R.id.frame_container, new MainFragment(), "main").commit();
			} catch (IllegalStateException e) {
				needRestart = true;
			}
		}

		if (needRestart) {
			app.restart();
		}
	}

	/**
	 * Fetches the action bar lazily in case this runs before onCreate has stored it, and sets the
	 * display options again so the new indicator shows.
	 */
	public void changeApeLogo(int resId) {
		if (actionBar == null)
			actionBar = getSupportActionBar();

		actionBar.setHomeAsUpIndicator(resId);
		actionBar.setDisplayOptions(
			ActionBar.DISPLAY_HOME_AS_UP |
			ActionBar.DISPLAY_SHOW_TITLE
		);
	}

	/**
	 * Positions follow the drawer order built in initDrawer: 0 interventions, 1 warehouse, 2
	 * customers, 3 utilities, 4 settings. Each case first queues a pop back to the main screen
	 * while resumed, so sections do not pile up on the stack, then commits the new fragment under
	 * back-stack name "main". A later pop of "main" inclusive therefore returns to the main
	 * fragment.
	 */
	private void displayView(int position) {
		// Update the main content by replacing fragments
		switch (position) {
			case 0: {
				if (mIsResumed && fragmentManager.findFragmentByTag("main") != null)
					fragmentManager.popBackStack("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);

				Fragment interventiFragment = new InterventiFragment();
				Bundle args = new Bundle();
				// The intervention list receives the technician id restored in appLoaded.
				args.putLong("idTecnico", idTecnico);
				interventiFragment.setArguments(args);
				fragmentManager.beginTransaction().replace(R.id.frame_container, interventiFragment, "interventi").addToBackStack("main").commit();
				break;
			}
			case 1:
				if (mIsResumed && fragmentManager.findFragmentByTag("main") != null)
					fragmentManager.popBackStack("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);

				fragmentManager.beginTransaction().replace(R.id.frame_container, new MagazzinoFragment(), "magazzino").addToBackStack("main").commit();
				break;
			case 2:
				if (mIsResumed && fragmentManager.findFragmentByTag("main") != null)
					fragmentManager.popBackStack("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);

				fragmentManager.beginTransaction().replace(R.id.frame_container, new ClientiFragment(), "clienti").addToBackStack("main").commit();
				break;
			case 3:
				if (mIsResumed && fragmentManager.findFragmentByTag("main") != null)
					fragmentManager.popBackStack("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);

				fragmentManager.beginTransaction().replace(R.id.frame_container, new UtilityFragment(), "utilities").addToBackStack("main").commit();
				break;
			case 4:
				if (mIsResumed && fragmentManager.findFragmentByTag("main") != null)
					fragmentManager.popBackStack("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);

				fragmentManager.beginTransaction().replace(R.id.frame_container, new SettingsFragment(), "settings").addToBackStack("main").commit();
				break;
		}
	}

	/**
	 * Returns false when no intervention has this id. oldState 1 clears the certain end time and
	 * sets the start time from orario when that text is non-empty; oldState 2 sets the end time,
	 * e.g. orario "10:30" gives orafine_certa "10:30". Other states change nothing, but update
	 * still runs and true is returned.
	 */
	public boolean cambiaStatoIntervento(long idIntervento, int oldState, String orario) {
		InterventiManager ai = new InterventiManager();
		if (!ai.find(idIntervento)) return false;

		Calendar c = Calendar.getInstance();
		int ore = c.get(Calendar.HOUR_OF_DAY);
		int minuti = c.get(Calendar.MINUTE);
		int secondi = c.get(Calendar.SECOND);

		switch (oldState) {
			case 1:
				try {
					ai.mIntervento.put("orafine_certa", "");
					if (!orario.isEmpty()) ai.mIntervento.put("orainizio_certa", orario);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.getInstance().toFile("- {ERR} cambiaStatoIntervento() - " + e.getMessage());
				}
				break;

			case 2:
				try {
					ai.mIntervento.put("orafine_certa", orario);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.getInstance().toFile("- {ERR} cambiaStatoIntervento() - " + e.getMessage());
				}
				break;
		}

		// Runs for every intervention that was found, even when the switch left it unchanged.
		ai.update();

		return true;
	}

	private void initDrawer() {
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.list_slidermenu);

		// Both resource arrays are read at indexes 0 to 4, so each needs at least five entries in
		// drawer order.
		String[] navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		// The utilities entry counts as available only when the stored "jsonUtils" value is
		// non-empty.
		boolean showMenuUtility = !app.getStoredValue("jsonUtils", "").isEmpty();

		ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();

		// Example: old 3, today 2, next -1 gives "3 precedenti\n2 oggi\n"; unknown counts keep
		// their newline, so the text stays at three lines.
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1), true,
			(nInterventiOld >= 0 ? nInterventiOld + " precedenti" : "") + "\n" +
			(nInterventiOggi >= 0 ? nInterventiOggi + " oggi" : "") + "\n" +
			(nInterventiNext >= 0 ? nInterventiNext + " successivi" : ""))
		);
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
		// Passes !showMenuUtility and "(vuoto)" in the positions the first entry uses for its
		// counter flag and text.
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1), !showMenuUtility, "(vuoto)"));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
		// The typed array is recycled once every icon id has been read.
		navMenuIcons.recycle();

		// The map binds the item keys "icon" and "title" to view ids in drawer_list_item; the
		// callback below finishes each row.
		CustomListAdapter adapter_menu = new CustomListAdapter(getApplicationContext(), "com.BraviMex.NavDrawerItem", R.layout.drawer_list_item, new LinkedHashMap<String, Integer>() {{
			put("icon", R.id.icon);
			put("title", R.id.tfTitle);
		}}, navDrawerItems,
		new CustomListAdapterCallbacks() {
			@Override
			public void onViewCreated(View v, Object item, int position) {
				NavDrawerItem ndi = (NavDrawerItem) item;
				TextView progCounter = v.findViewById(R.id.progressivo);

				// Counter text is written only while the view is empty, so text already present,
				// such as counts set by refreshIntCount, is kept.
				if (ndi.getCounterVisibility()) {
					progCounter.setVisibility(View.VISIBLE);
					if (progCounter.getText().toString().isEmpty()) {
						progCounter.setText(ndi.getCount());
					}
				} else {
					progCounter.setVisibility(View.GONE);
				}

				// Availability is computed each time a row is built and stored on the item, so the
				// click listener can read isEnabled; disabled rows are drawn grey.
				boolean enabled = true;
				switch (position) {
					case 1: // Magazzino
						enabled = app.deviceCan("MAGAZ");
						break;
					case 2: // Clienti
						enabled = app.deviceCan("CLIE");
						break;
					case 3: // Utility
						enabled = !app.getStoredValue("jsonUtils", "").isEmpty();
						break;
					default:
				}
				ndi.setEnabled(enabled);

				TextView menuVoiceTitle = v.findViewById(R.id.tfTitle);
				menuVoiceTitle.setTextColor(Color.parseColor(enabled ? "#ffffff" : "#666666"));

				TextView subTitle = v.findViewById(R.id.progressivo);
				subTitle.setTextColor(Color.parseColor(enabled ? "#ffffff" : "#666666"));
			}
		});

		mDrawerList.setAdapter(adapter_menu);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NavDrawerItem item = (NavDrawerItem) mDrawerList.getAdapter().getItem(position);
				// Clicks on disabled entries do nothing; otherwise the drawer closes before the
				// fragment is swapped.
				if (!item.isEnabled)
					return;

				if (mDrawerLayout != null)
					mDrawerLayout.closeDrawer(Gravity.LEFT);

				displayView(position);
			}
		});

		if (mDrawerLayout != null) {
			// Only the slide offset is used to track open and closed; the other callbacks are left
			// empty.
			mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
				@Override
				public void onDrawerSlide(@NonNull View view, float slideOffset) {
					if (mDrawerIsOpen && slideOffset == 0) {
						mDrawerIsOpen = false;
						invalidateOptionsMenu();
					}

					if (!mDrawerIsOpen && slideOffset > 0) {
						mDrawerIsOpen = true;
						invalidateOptionsMenu();
					}
				}

				@Override
				public void onDrawerOpened(@NonNull View view) {
				}

				@Override
				public void onDrawerClosed(@NonNull View view) {
				}

				@Override
				public void onDrawerStateChanged(int newState) {
				}
			});
		}
	}

	@Override
	public void onFragmentInteraction(String command, Fragment fragment, long idIntervento) {
		// Unknown command strings are ignored.
		switch (command) {
			case "view":
				viewIntervento(idIntervento);
				break;
			case "move":
				moveIntervento(fragment, idIntervento);
				break;
		}
	}

	public void viewIntervento(long idIntervento) {
		try {
			Fragment interventoFragment = new InterventoFragment();
			Bundle args = new Bundle();

			args.putLong("id", idIntervento);
			interventoFragment.setArguments(args);
			// Pushed under back-stack name "interventi"; an IllegalStateException from committing
			// after state is saved is only printed, and the intervention is not opened.
			fragmentManager.beginTransaction().replace(R.id.frame_container, interventoFragment, "intervento").addToBackStack("interventi").commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a yes/no confirmation; on yes, a progress dialog appears whose cancellation aborts
	 * "MOVEINTE", and the move command is sent with the intervention id. The byte reply decides
	 * the final message shown in that same dialog.
	 */
	private void moveIntervento(Fragment fragmentInterventi, long idInte) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();

						bNProgressDialog dialog_wait = new bNProgressDialog(myself,
							"move_wait",
							"Spostamento intervento",
							"Attendere...",
							-1, 0,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									app.abortCommand("MOVEINTE");
								}
							});
						app.sendCommand("@MOVEINTE", "{operazione:\"MOVEINTE\", id:" + idInte + "}", true,
							new RelayerCallbacks() {
								@Override
								public void onResult(String result) throws IOException {
									super.onResult(result);
								}

								@Override
								public void onResult(byte[] buffer) throws IOException {
									String msgContent;
									int iconId = 0;

									// On "OK" with the intervention list visible, the dialog is
									// released and the list reloaded with no message; otherwise
									// the intervention is removed from the given list fragment and
									// a success message is shown. "CANT" and any other reply show
									// failure messages.
									switch (Utils.array2string(buffer, buffer.length)) {
										case "OK":
											Fragment interventoAttivo = getSupportFragmentManager().findFragmentByTag("interventi");
											if (interventoAttivo != null && interventoAttivo.isVisible()) {
												dialog_wait.release();
												((InterventiFragment) interventoAttivo).forceRefreshList();
												return;
											} else {
												((InterventiFragment) fragmentInterventi).removeInterventoFromList();
											}

											iconId = R.drawable.ic_action_tick;
											msgContent = "{SIZE:18dp}Intervento spostato.{SEP}{/}" +
														 "{SIZE:12dp}Ricordati di aggiornare la lista interventi.{/}";

											break;
										case "CANT":
											iconId = R.drawable.ic_action_cancel;

											msgContent = "{SIZE:18dp}Impossibile spostare l'intervento. {SEP}{/}" +
														 "{SIZE:12dp}Prova ad aggiornare la lista interventi.{/}";
											break;
										default:
											iconId = R.drawable.ic_action_cancel;
											msgContent = "{SIZE:18dp}Intervento non spostato.{SEP}{/}" +
														 "{SIZE:12dp}Un errore generico ha impedito lo spostamento dell'intervento.{/}";
									}

									if (iconId > 0) {
										dialog_wait.setIcon(iconId);
									}
									// The Ok button is the only way this path releases the
									// progress dialog once a message is shown.
									dialog_wait.setButton(
										AlertDialog.BUTTON_POSITIVE,
										" Ok ",
										new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												dialog_wait.release();
											}
										}
									);
									dialog_wait.setMessage(app.renderText(msgContent, app.convertDpToPixel(18)));
								}

								@Override
								public void onError(int code, String error) {
									app.log(android.util.Log.ASSERT, "Relayer", ">>> MOVEINTE: errore " + String.valueOf(code) + " (" + error + ")");
									// Any code except 16 shows the error text in a toast; the
									// progress dialog is released for every error.
									if (code != 16) app.showToast(error, 5000);

									dialog_wait.release();
								}
							});
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
			}
		};

		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setMessage(app.renderText("{SIZE:18dp}Sposto l'intervento ad oggi,{/}\n" +
										  "{SIZE:25dp}{B}in GIORNATA?{/} " +
										  "{SEP}{/}" +
										  "{SIZE:12dp}Se confermato, aggiorna la lista interventi.\n" +
										  "L'intervento sarà disponibile nell'agenda di oggi.{/}", app.convertDpToPixel(18))).
			setPositiveButton("Si", dialogClickListener).
			setNegativeButton("No", dialogClickListener).
			show();
	}

	public void compilaIntervento(String args, long idInte) {
		Fragment compilaInterventoFragment = new CompilaInterventoFragment();

		Bundle intArgs = new Bundle();

		intArgs.putLong("idInte", idInte);
		compilaInterventoFragment.setArguments(intArgs);
		// Pushed under back-stack name "intervento", which savedIntervento pops inclusive to leave
		// this screen.
		fragmentManager.beginTransaction().replace(R.id.frame_container, compilaInterventoFragment, "compila").addToBackStack("intervento").commit();
	}

	/**
	 * Example: oggi 2, next 1, old 4 gives a total of 7 and the text "4 precedenti\n2 oggi\n1
	 * successivi". The fields are always updated; the row is changed only when the drawer list and
	 * its first child view exist, otherwise initDrawer uses the fields later.
	 */
	public void refreshIntCount(int oggi, int next, int old) {
		nInterventiTot = oggi + next + old;
		nInterventiOggi = oggi;
		nInterventiNext = next;
		nInterventiOld = old;

		String counterText =
			(old >= 0 ? old + " precedenti" : "") + "\n" +
			(oggi >= 0 ? oggi + " oggi" : "") + "\n" +
			(next >= 0 ? next + " successivi" : "");

		if (mDrawerList == null)
			if ((mDrawerList = findViewById(R.id.list_slidermenu)) == null)
				return;

		View v = mDrawerList.getChildAt(0);
		if (v == null) {
			return;
		}

		TextView tfCounter = v.findViewById(R.id.progressivo);
		tfCounter.setText(counterText);
	}

	public void savedIntervento(String operazione, String sql, long idIntervento) {
		// Sent without waiting for a reply (no callback), and the screen is left at once.
		app.sendCommand(operazione, sql, false, null);

		fragmentManager.popBackStack("intervento", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Back handling runs in order: close an open drawer, then let a current InterventiFragment
	 * stop an active refresh and consume the press, then pop the back stack, and finish only when
	 * the stack is empty. Any other current fragment type throws ClassCastException, which is
	 * ignored.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			return;
		}

		boolean isStopped = false;

		try {
			InterventiFragment interventiFragment = (InterventiFragment) fragmentManager.findFragmentById(R.id.frame_container);
			if (interventiFragment != null) isStopped = interventiFragment.stopRefreshing();
		} catch (ClassCastException ignored) {}

		if (isStopped) return;

		if (fragmentManager.getBackStackEntryCount() == 0) super.onBackPressed();
		else fragmentManager.popBackStackImmediate();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null) return;
		super.onNewIntent(intent);

		// A new intent arriving while the activity is in the foreground returns to the main screen
		// by popping "main" inclusive.
		if (mIsResumed) {
			if (fragmentManager.getBackStackEntryCount() > 0)
				fragmentManager.popBackStack("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Any state other than SERVER_ON or SERVER_OFF leaves the logo unchanged.
	 */
	private void setAPEState(int state) {
		switch (state) {
			case APeService.SERVER_ON:
				changeApeLogo(R.drawable.ape_logo_menu3);
				break;
			case APeService.SERVER_OFF:
				changeApeLogo(R.drawable.ape_logo_menu_dis3);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Every activity result is also handed to the application.
		app.processActivityResult(this, requestCode, resultCode, intent);
	}
}

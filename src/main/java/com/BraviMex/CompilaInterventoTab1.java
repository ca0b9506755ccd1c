/*
 * Edits the description, notes and programmed operations of one intervento, as the tab registered
 * first by the compile screen. onCreateView loads the record by "idInte", prefills the fields from
 * its stored "compilato" data and then from any saved_ values in the arguments, and builds one
 * toggleable row per entry of "op". onSaveInstanceState writes the saved_desc, saved_note and
 * saved_ops keys that the parent fragment's saveData reads. A back-key listener on the root view
 * asks for confirmation before leaving with possibly unsaved edits.
 */
package com.BraviMex;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.iesse.APeMobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompilaInterventoTab1 extends Fragment {
	private final APeApplication app = APeApplication.get();
	private View vFragment;
	private MainActivity myActivity = null;
	private long interventoID = 0;
	private EditText mDescInte = null;
	private EditText mNote = null;
	private LinearLayout mLayoutOPS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	FragmentActivity fa = getActivity();
    	// A null view is returned when the host is not MainActivity or the record is missing.
    	if (!(fa instanceof MainActivity)) return null;
    	myActivity = (MainActivity)fa;
    	Bundle args = getArguments();
    	interventoID = args.getLong("idInte");
    	InterventiManager im = new InterventiManager();
    	if (!im.find(interventoID)) return null;
        JSONObject mIntervento = im.mIntervento;
		vFragment = inflater.inflate(R.layout.fragment_compila_tab1, container, false);
		mLayoutOPS = vFragment.findViewById(R.id.ops);
		mDescInte = vFragment.findViewById(R.id.descrizione);
		mNote = vFragment.findViewById(R.id.note);
		try {
			JSONObject jo;
			JSONArray ops = null;
			String compilatoOps = "";
			// Values from a previous save are applied first, so saved_ values from the arguments
			// below override them.
			if (mIntervento.has("compilato")) {
				jo = mIntervento.getJSONObject("compilato");
				if (jo != null) {
					if (jo.has("desc")) mDescInte.setText(jo.getString("desc"));
					if (jo.has("note")) mNote.setText(jo.getString("note"));
					if (jo.has("ops")) ops = (jo.has("ops")) ? jo.getJSONArray("ops") : null;
					// The stored codes are flattened into a quoted list string that is searched
					// with quoted codes below.
					if (ops != null) compilatoOps = stringFromJSONArray(ops);
				}
			}
			String strData = args.getString("saved_desc", null);
			if (strData != null) mDescInte.setText(strData);
			strData = args.getString("saved_note", null);
			if (strData != null) mNote.setText(strData);
			// savedOps is null when nothing was saved; then only compilatoOps decides the initial
			// selection.
			ArrayList<String> savedOps = args.getStringArrayList("saved_ops");
	    	LayoutInflater li = (LayoutInflater)myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	JSONObject op;
        	if (mIntervento.has("op")){
				JSONArray ja = mIntervento.getJSONArray("op");
		    	for (int a = 0; a < ja.length(); a++) {
		    		op = ja.getJSONObject(a);
		    		View theView = li.inflate(R.layout.fragment_checkbox , null);
		    		((TextView) theView.findViewById(R.id.tfTitle)).setText(op.getString("codice"));
		    		((TextView) theView.findViewById(R.id.desc)).setText(op.getString("descrizione"));
		    		// The code is kept as a tag so onSaveInstanceState can read it back from each
		    		// row.
		    		theView.setTag(R.id.TAG_CODICE, op.getString("codice"));
					ImageView chk = theView.findViewById(R.id.check);
					// make the check icon square once its height is known
					chk.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself so the sizing runs once, at the first
							// layout where the height is known.
							chk.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							int height = chk.getHeight();
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chk.getLayoutParams();
							// Width set to height makes the icon square; it becomes visible only
							// after that.
							params.width = height;
							chk.setLayoutParams(params);
							chk.setVisibility(View.VISIBLE);
						}
					});
					boolean wasSelected = false;
					if (savedOps != null) {
						wasSelected = savedOps.contains(op.getString("codice"));
					}
                    if (op.getBoolean("eseguire")) {
                        // TAG_TIPO marks operations flagged "eseguire": unselected, they show the
                        // mid-check icon instead of the empty one, and the click handler uses the
                        // tag to restore the right icon.
                        theView.setTag(R.id.TAG_TIPO, 1);
                        // A row starts selected if its code is in the saved state or the stored
                        // list; the quotes prevent partial matches, so "A1" does not match
                        // ["A10"].
                        if (!wasSelected && !compilatoOps.contains("\"" + op.getString("codice") + "\"")){
							chk.setImageResource(R.drawable.ic_midcheck);
                            theView.setSelected(false);
                        } else {
							chk.setImageResource(R.drawable.ic_check);
							theView.setSelected(true);                            
                        }
                    } else {
                        theView.setTag(R.id.TAG_TIPO, 0);
                        if (!wasSelected && !compilatoOps.contains("\"" + op.getString("codice") + "\"")){
							chk.setImageResource(R.drawable.ic_uncheck);
							theView.setSelected(false);
                        } else {
							chk.setImageResource(R.drawable.ic_check);
							theView.setSelected(true);                            
                        }
                    }
					theView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ImageView chk = view.findViewById(R.id.check);
							// The selected state, not the icon, is what onSaveInstanceState reads.
							if (view.isSelected()){
								int tipo = (Integer)view.getTag(R.id.TAG_TIPO);
								chk.setImageResource((tipo == 1) ? R.drawable.ic_midcheck : R.drawable.ic_uncheck);
								view.setSelected(false);
							} else {
								chk.setImageResource(R.drawable.ic_check);
								view.setSelected(true);
	               			}
						}
					});
					mLayoutOPS.addView(theView);
		    		// Margins are set after addView because the row was inflated without a parent
		    		// and gets LinearLayout params only when added; the 40 bottom margin is in
		    		// pixels.
		    		LinearLayout.LayoutParams tvViewParams = (LinearLayout.LayoutParams)theView.getLayoutParams();
		    		tvViewParams.setMargins(0, 0, 0, 40);
		    		theView.setLayoutParams(tvViewParams);
		    	}                
        	} else {
            	((TextView) vFragment.findViewById(R.id.textOP)).setText("Nessuna Operazione Programmata!!");
        	}
        } catch (JSONException e) {
			e.printStackTrace();
        }
        // The root view takes focus so its key listener receives the back key.
        vFragment.setFocusableInTouchMode(true);
        vFragment.requestFocus();
        vFragment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {            	
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    // Only the press, not the release, opens the dialog.
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    	return manageBackButton();
                    }
                }
                return false;
            }
        });
		return vFragment;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fields are null when onCreateView returned early, and then no saved_ keys are
        // written.
        if ((outState == null) || (mDescInte == null) || (mNote == null) || (mLayoutOPS == null)) return;
        outState.putString("saved_desc", mDescInte.getText().toString());
        outState.putString("saved_note", mNote.getText().toString());
		ArrayList<String> ops = new ArrayList<>();
		for (int a = 0; a < mLayoutOPS.getChildCount(); a++){
			View sub = mLayoutOPS.getChildAt(a);
			String codice = (String) sub.getTag(R.id.TAG_CODICE);
			// Only selected rows are saved, as their codes.
			if (sub.isSelected()) ops.add(codice);
        }
        outState.putStringArrayList("saved_ops", ops);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	// Unlike the parent fragment, this adds the menu without checking the drawer state.
    	inflater.inflate(R.menu.compila_intervento_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
	@Override
	public void onDetach() {
		if (myActivity != null) app.showIME(false);
		super.onDetach();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Always consumes the back press; leaving happens only through the positive button calling the
	 * activity's onBackPressed.
	 */
	private boolean manageBackButton() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(myActivity);
        dialog.setTitle("Attenzione...");
        dialog.setMessage("Eventuali modifiche all'intervento potrebbero non essere state salvate!\n\n" + 
    						"Uscire dall'intervento senza salvare?");
        dialog.setPositiveButton("Si, non salvare", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                myActivity.onBackPressed();
            }
        });
        dialog.setNegativeButton("No, rimani", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// rimani...
            	vFragment.setFocusableInTouchMode(true);
            	// Restoring focus lets the key listener catch the next back press again.
            	vFragment.requestFocus();
            }
        });
    	// Focus is dropped so later back presses are not caught here again, until the user stays.
    	vFragment.setFocusableInTouchMode(false);        
        dialog.show();
        return true;
	}
		
	/**
	 * Builds a quoted list string: codes A1 and B2 give ["A1","B2"], and an empty array gives [].
	 */
	private String stringFromJSONArray(JSONArray ja){
		int len = ja.length();
		String q = "\"";		
		String strJA = "[";
		for (int a = 0; a < len; a++){
			strJA += ((a > 0)?",":"") + q + ja.optString(a) + q;
		}
		strJA += "]";
		return strJA;
	}
	
}

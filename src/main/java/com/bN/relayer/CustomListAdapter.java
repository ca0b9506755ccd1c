package com.bN.relayer;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iesse.APeMobile.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public class CustomListAdapter extends BaseAdapter {
    // riceve una mappa delle chiavi (campi da sostituire nel layout) e una lista con i dati
    // con la classe richiesta
    private Context mContext;
    private String mItemClass;  //classe dei menu items (x determinare correttamente i tipi questi nel layout, e l'elemento XML corrispondente)
    private LinkedHashMap<String,Integer> mFieldsMap;   //nome campo (+ attributo) dell'oggetto da mostrare e ID del corrispondente elemento View del layout dove inserirlo
    private int mItemResourceID;    //layout dove inserire i valori passati
    private ArrayList<?> mItems;              //valori da mostrare (con la classe "mItemClass")
    private CustomListAdapterCallbacks mCallbacks;
    private ListView mListView;
    //
    private boolean mCheckable; //Modalità con Checkbox (selectable) abilitata
    private boolean mAnimateChanges;
    //
    public CustomListAdapter(Context contesto,String itemClass,int itemResourceID,LinkedHashMap<String,Integer> mappaCampi,ArrayList<?> oggetti,CustomListAdapterCallbacks callbacks) {
        mContext=contesto;
        mItemClass = itemClass;
        mFieldsMap = mappaCampi;
        mItems = oggetti;
        mItemResourceID = itemResourceID;
        mCallbacks = callbacks;
        mCheckable = false;
        mAnimateChanges = true; //default
    }

    @Override
    public int getCount() {
        if( mItems==null ) return 0;
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        if( mItems==null ) return null;
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The ListView is captured on the first bind so that setCheckable() can later reach the
        // rows on screen.
        if( mListView==null ) {
            if( parent instanceof ListView ) {
                mListView=(ListView) parent;
            }
        }
        boolean flagInflateLayout=false;
        if( convertView==null ) {
            //Layout inflater...
            LayoutInflater layoutInflater=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView=layoutInflater.inflate(mItemResourceID,null);
            // This flag marks a freshly inflated view, so the checkbox listener is attached only
            // once per view rather than on every rebind.
            flagInflateLayout=true;     //Layout ricreato... Inizializza gli altri componenti
        }
        //
        for(Map.Entry<String,Integer> entryCampo:mFieldsMap.entrySet()) {
            Object value=entryCampo.getKey();
            int campoID=entryCampo.getValue();
            //Assegnazione valori nei containers del layout (Id campo)
            String nomeCampo=entryCampo.getKey();
            String attributoCampo="";
            String attributo="";
            // "icon.visibility" splits into field "icon" and attribute "visibility". Any part
            // after the second dot is ignored.
            if( value.toString().contains(".") ) {
                String[] campoAttributo=((String) value).split("\\.") ;
                nomeCampo = campoAttributo[0];  //nome campo
                attributoCampo = campoAttributo[1];  //attributo (visibility, src..)
            }
            // When nothing is found, the key string itself becomes the value and the attribute is
            // cleared. A key "title" with no such member shows the text "title".
            Object valoreLetto=getItemValue(position,nomeCampo);   //Se valoreLetto = null, value resta la chiave della mappa (stringa) e l'attributo viene ignorato
            if( valoreLetto!=null ) {
                attributo=attributoCampo;
                value=valoreLetto;
            }
            //
            View viewContainer=convertView.findViewById(campoID);   //componente in cui inserire i dati
            if( viewContainer!=null ) { //esiste
                if( !attributo.equals("visibility") ) {
                    // The exact class simple name is matched, so views of any other class are left
                    // untouched.
                    switch( viewContainer.getClass().getSimpleName() ) {
                        case "TextView":
                        case "AppCompatTextView":
                            // A value bound to a TextView must be a String.
                            if( !((String) value).isEmpty() ) {
                                // imposta visibile se opportuno
                                if( viewContainer.getVisibility()==View.GONE ) {
                                    viewContainer.setVisibility(View.VISIBLE);
                                }
                                // An empty string never hides the view or its parent here. It only
                                // leaves them as they are.
                                if( ((View) viewContainer.getParent()).getVisibility()==View.GONE ) {
                                    ((View) viewContainer.getParent()).setVisibility(View.VISIBLE);
                                }
                            }
                            ((TextView) viewContainer).setText((String) value); //Inserisci il testo
                            break;
                        case "ImageView":   //ID immagine
                        case "AppCompatImageView":
                            ((ImageView) viewContainer).setImageResource((int) value);
                            break;
                    }
                } else {
                    // Deve abilitare/disabilitare il container
                    Boolean esiste=false;
                    // The view is shown for a non-empty String, a positive Integer, Long or
                    // Double, or true. Any other type hides it.
                    switch( value.getClass().getSimpleName() ) {
                        case "String":
                            esiste=((String) value).length() > 0;
                            break;
                        case "Integer":
                            esiste=((int) value) > 0;
                            break;
                        case "Long":
                            esiste=((long) value) > 0;
                            break;
                        case "Boolean":
                            esiste=(boolean) value;
                            break;
                        case "Double":
                            esiste=((double) value) > 0;
                            break;
                    }
                    viewContainer.setVisibility(esiste ? View.VISIBLE:View.GONE);
                }
            }
        }
        //Layouts CheckBox con ID = R.id.layoutControls
        View checkBoxLayout=convertView.findViewById(R.id.layoutControls);
        if(checkBoxLayout!=null) {
            int visibility;
            visibility=mCheckable ? View.VISIBLE : View.GONE;
            checkBoxLayout.setVisibility(visibility);
            //
            CheckBox checkbox=checkBoxLayout.findViewById(R.id.checkBox);
            if(checkbox!=null) {
                // A row that has R.id.checkBox needs a boolean mChecked field on its item.
                checkbox.setChecked((boolean) getItemValue(position,"mChecked"));    //Checked
                // The position is retagged on every bind because a recycled view keeps its first
                // listener. The listener reads this tag, so it always updates the item currently
                // shown.
                checkbox.setTag(R.id.TAG_POSITION,position);    //posizione nella lista
                if( flagInflateLayout ) {
                    // Imposta callback per i checkbox
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setItemValue((int) view.getTag(R.id.TAG_POSITION), "mChecked", ((CheckBox) view).isChecked());
                        }
                    });
                }
            }
        }
        //Callbacks
        if( mCallbacks!=null ) {
            // length is refreshed before every callback, so it follows changes to the list.
            mCallbacks.length = getCount();
            mCallbacks.onViewCreated(convertView,mItems.get(position),position);
        }
        //
        convertView.setTag(R.id.TAG_POSITION,position);  //posizione della riga
        convertView.setTag(R.id.TAG_TIPO,9224);  //voce lista? (puoi verificare ad es. se il tocco proviene da una voce)
        return convertView;
    }   //getview

    // Returns the index of the first item equal to oggetto, or -1 when not found or when
    // mItemClass is empty.
    public int getItemPosition(Object oggetto) {
        // In breve "return mItems.indexOf(oggetto)"
        if (mItemClass.isEmpty()) {
            return -1;
        }
        int posizione=-1;
        //Controlla se l'oggetto è presente nella lista
        int listLength=mItems.size();
        //
        for(int cont=0;cont<listLength;cont++) {
            Object oggettoInLista=mItems.get(cont);
            try {
                // If the class cannot be loaded, the exception is printed and that item is
                // skipped.
                Class<?> thisClass=Class.forName(mItemClass);
                oggettoInLista=thisClass.cast(oggettoInLista);
                if( oggettoInLista.equals(oggetto) ) {
                    posizione=cont;
                    break;  //trovato, esci dal ciclo
                }
            } catch( final ClassNotFoundException e ) {
                e.printStackTrace();
            }
        }
        return posizione;
    }

    // Only the items change; rows on screen show the new state at their next bind. mChecked must
    // be declared directly on each item's own class.
    public void checkAll(boolean checkValue) {
        if (mItemClass.isEmpty()) {
            return;
        }
        int listLength=mItems.size();
        //
        for(int cont=0;cont<listLength;cont++) {
            Object oggettoInLista=mItems.get(cont);
            try {
                Class<?> thisClass=Class.forName(mItemClass);
                oggettoInLista=thisClass.cast(oggettoInLista);
                //Setta la variabile
                Field f=oggettoInLista.getClass().getDeclaredField("mChecked");
                f.setAccessible(true);
                f.set(oggettoInLista,checkValue);
            } catch( final ClassNotFoundException e ) {
                e.printStackTrace();
            } catch( IllegalAccessException e ) {
                e.printStackTrace();
            } catch( NoSuchFieldException e ) {
                e.printStackTrace();
            }
        }
    }

    public boolean isCheckable() {
        return mCheckable;
    }

    public void setAnimateChanges(boolean animate) {
        mAnimateChanges=animate;
    }

    public void setCheckable(View selectedView, boolean checkable) {
        // The selected view's position is read from the tag that getView() sets.
        int selectedPosition=selectedView==null ? -1 : (int) selectedView.getTag(R.id.TAG_POSITION);
        mCheckable=checkable;
        // Entering checkable mode clears every check, so only the selected row starts checked.
        if( mCheckable ) {
            //reset checks
            checkAll(false);
        }
        //
        if( mListView!=null ) {
            //Trova il layout dei controlli e aggiorna la visibilità dei checkbox in funzione del flag 'mCheckable'
            int visibility;
            int childCount=mListView.getChildCount();
            // Only rows currently on screen are updated here. Off-screen rows pick up mCheckable
            // when next bound.
            for(int cont=0;cont<childCount;cont++) {
                // Seleziona il layout fila corrente
                View localView=mListView.getChildAt(cont);
                //
                View controlLayout=localView.findViewById(R.id.layoutControls);
                if( controlLayout!=null ) {
                    visibility=mCheckable ? View.VISIBLE : View.GONE;
                    controlLayout.setVisibility(visibility);
                    if( mCheckable ) {
                        CheckBox checkbox=controlLayout.findViewById(R.id.checkBox);
                        if( checkbox!=null ) {
                            int position=(int) localView.getTag(R.id.TAG_POSITION);
                            //Imposta il valore nei dati items
                            if( selectedView!=null && position==selectedPosition ) {
                                //
                                setItemValue(position,"mChecked",true);
                                checkbox.setChecked(true);
                                // The selected view is cleared after the first match, so at most
                                // one row gets checked.
                                selectedView=null;  //ora non è più necessario
                            } else {
                                checkbox.setChecked(false);
                            }
                            //
                            if( mAnimateChanges ) {
                                //Anima cambiamenti...
                                View animatingView=localView.findViewById(R.id.layoutData);
                                if( animatingView!=null ) {
                                    RelativeLayout relativeLayout= (RelativeLayout) animatingView;
                                    LayoutTransition layoutTransition=relativeLayout.getLayoutTransition();
                                    if( layoutTransition==null ) {
                                        Log.i("Relayer","CustomListAdapter >> android:animateLayoutChanges=\"true\" needed in the layout!");
                                    } else {
                                        // CHANGING is enabled only until the transition ends, so
                                        // only this mode switch is animated.
                                        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
                                        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                                            @Override
                                            public void startTransition(LayoutTransition layoutTransition,ViewGroup viewGroup,View view,int i) {
                                            }

                                            @Override
                                            public void endTransition(LayoutTransition layoutTransition,ViewGroup viewGroup,View view,int i) {
                                                layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
                                                layoutTransition.removeTransitionListener(this);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }   //setCheckable

    // This only triggers the callback. Removing checked items and refreshing the list are left to
    // the caller.
    public void deleteChecked(AdapterEvents callbacks) {
        callbacks.onDeleted();  //dovrai cancellare i menu check=true dai dati
    }

    public interface AdapterEvents {
        void onDeleted();   //elimina i checked
    }

    //
    private Object getItemValue(int position, String fieldName) {
        // Restituisce il valore 'fieldName' dell'oggetto di classe mItemClass
        // fieldName può essere un campo o un metodo di accesso
        //
        if (mItemClass.isEmpty()) {
            return null;
        }

        // Fields are tried first. A missing field, or a field holding null, falls back to a
        // no-argument method of the same name. Only members declared on the item's own class are
        // found, and null is returned when neither exists.
        Object valore=null;
        try {
            //Controlla se la classe è presente nell' oggetto ricevuto
            Object oggettoInLista=mItems.get(position);
            Class<?> thisClass=Class.forName(mItemClass);
            oggettoInLista=thisClass.cast(oggettoInLista);

            //Controlla se esiste il campo richiesto
            Field field=oggettoInLista.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);

            //Legge il valore...
            valore=field.get(oggettoInLista);
        } catch( final ClassNotFoundException e ) {
            e.printStackTrace();
        } catch( IllegalAccessException e ) {
            e.printStackTrace();
        } catch( NoSuchFieldException e ) {
            //nessuna eccezione in caso di NoSuchFieldException (cerca il metodo dopo...)
        }

        //se il campo non esiste (o è null), potrebbe essere un metodo...
        if( valore==null ) {
            try {
                //Controlla se la classe è presente nell' oggetto ricevuto
                Object oggettoInLista=mItems.get(position);
                Class<?> thisClass=Class.forName(mItemClass);
                oggettoInLista=thisClass.cast(oggettoInLista);

                //Controlla se esiste il metodo richiesto
                Method method=oggettoInLista.getClass().getDeclaredMethod(fieldName);
                method.setAccessible(true);

                //esegue il metodo
                valore=method.invoke(oggettoInLista);
            } catch( final ClassNotFoundException e ) {
                e.printStackTrace();
            } catch( IllegalAccessException e ) {
                e.printStackTrace();
            } catch( NoSuchMethodException e ) {
                //nessuna eccezione in caso di NoSuchMethodException
            } catch( InvocationTargetException e ) {
                e.printStackTrace();
            }
        }
        return valore;
    }

    // Always returns null. Only fields can be written, and failures are printed and otherwise
    // ignored.
    private Object setItemValue(int position, String name, Object value) {
        // Scrive il valore 'name' dell'oggetto di classe mItemClass
        // name può essere un campo
        //
        if (mItemClass.isEmpty()) {
            return null;
        }
        try {
            //Controlla se la classe è presente nell' oggetto ricevuto
            Object oggettoInLista=mItems.get(position);
            Class<?> thisClass=Class.forName(mItemClass);
            oggettoInLista=thisClass.cast(oggettoInLista);

            //Controlla se esiste il campo richiesto
            Field field=oggettoInLista.getClass().getDeclaredField(name);
            field.setAccessible(true);

            //Scrive il valore...
            field.set(oggettoInLista,value);
        } catch( IllegalAccessException e ) {
            e.printStackTrace();
        } catch( NoSuchFieldException e ) {
            e.printStackTrace();
        } catch( ClassNotFoundException e ) {
            e.printStackTrace();
        }
        return null;
    }
}

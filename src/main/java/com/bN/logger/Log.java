/*
 * Appends timestamped event lines to one log file in the app's private files directory, through a
 * single lazily created shared instance, and also reads or deletes that file. Building the
 * instance resolves the file and, if it is already larger than the size limit, starts a background
 * thread that rewrites it keeping only today's lines while showing a progress notification. While
 * that thread runs, toFile queues messages in memory instead of writing them, and the thread
 * writes the queue out when it finishes. The static v/d/i/e/w/println methods pass messages to
 * logcat only when the compile-time flag is on.
 */
package com.bN.logger;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.BraviMex.APeApplication;
import com.iesse.APeMobile.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings({"SameParameterValue", "WeakerAccess", "unused"})
public class Log {
    // Single shared instance, created on the first getInstance call and then reused.
    private static Log sInstance;
    private final APeApplication mApp = APeApplication.get();
    // log
    public final static int VERBOSE=2;
    // These, with VERBOSE above, hold the same priority numbers as android.util.Log (2 to 7), so
    // println can pass them on unchanged.
    public final static int DEBUG=3;
    public final static int INFO=4;
    public final static int WARN=5;
    public final static int ERROR=6;
    public final static int ASSERT=7;
    //
    private static final boolean FLAG_LOG=false;    // per lo sviluppo
    private static final String LOG_FILE="ape.log";
    // Size threshold in bytes: a longer file is trimmed when the instance is built, and the trim
    // reads only about this much of the file's tail before filtering by date.
    private final long MAX_LOGSIZE=2000000;   //2 MB max
    private File mLogFile=null;
    // Messages queued while mFlagCleaning is set, each already timestamped and ending with a line
    // separator; emptied once toFile writes them.
    private String mLogsToFileTmp="";
    // Set by the cleanup thread for its whole run; volatile so toFile, running on other threads,
    // sees the change.
    private volatile boolean mFlagCleaning=false;

    /* Costruttore */
    private Log() {
        // Resolves mLogFile and may start the trimming thread, so the first getInstance call can
        // trigger a cleanup.
        createFile();
    }

    // Synchronized so two first calls at the same time cannot build two instances, each with its
    // own cleanup thread.
    public static synchronized Log getInstance(){
        if( sInstance == null ) {
            sInstance = new Log();
        }
        return sInstance;
    }

    /* Funzioni */
    private boolean createFile() {
        // mLogFile is set before anything can fail, so later readLog and toFile calls have a path
        // even when creation does not succeed.
        mLogFile = new File(mApp.getApplicationContext().getFilesDir().getPath().toString(), LOG_FILE);
        if( !mLogFile.exists() ) {
            boolean creazioneOk;
            try {
                // Returns true only when a new file is made; an IOException or a false result
                // falls through to return false.
                creazioneOk = mLogFile.createNewFile();  // crea il file
                if( creazioneOk ) {
                    // Readable by the owner only.
                    mLogFile.setReadable(true,true);
                    return true;
                }
            } catch( IOException e ) {
                e.printStackTrace();
            }
        } else {
            // Se il file esiste, controlla la dimensione
            if( mLogFile.length() > MAX_LOGSIZE ) {
                // Esegui la pulizia in thread separato
                Thread cleanupLogThread= new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Set under the instance lock so it cannot change while a synchronized
                        // toFile call is writing; toFile calls after this point queue their
                        // messages instead.
                        synchronized( Log.this ) { mFlagCleaning = true; }  // per prevenire che il metodo toFile tenti di riaprire il file
                        int idNotifica=1192250;
                        NotificationCompat.Builder notifyBuilder=new NotificationCompat.Builder(mApp);
                        // Ongoing, so the user cannot swipe it away before it is cancelled at the
                        // end.
                        notifyBuilder.setOngoing(true);   //persistente
                        notifyBuilder.setSmallIcon(R.drawable.ape_logo_dis3);
                        notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(mApp.getResources(), R.drawable.ape_logo_dis3));
                        notifyBuilder.setProgress(100,0,false);  //initialize with no progress
                        notifyBuilder.setContentTitle("APeMobile");
                        notifyBuilder.setContentText("Pulizia log files in corso...");
                        NotificationManager mNotifyMgr=(NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.notify(idNotifica,notifyBuilder.build());
                        String buff="";
                        String lineaLetta;
                        try {
                            Calendar calendario=Calendar.getInstance();
                            SimpleDateFormat format1=new SimpleDateFormat("dd-MM-yyyy");
                            // Formatting today and parsing it back gives today's date at midnight;
                            // any line dated before it is dropped.
                            Date dataMinimaLog=format1.parse(format1.format(calendario.getTime()));
                            FileInputStream fis=new FileInputStream(mLogFile);
                            InputStreamReader in=new InputStreamReader(fis);
                            BufferedReader reader=new BufferedReader(in);
                            long posAttuale;
                            // Skips as many characters as the file's excess over MAX_LOGSIZE.
                            // Example: a 2,500,000-byte file skips 500,000, and the line read
                            // there is thrown away because it may start mid-line.
                            reader.skip(mLogFile.length()-MAX_LOGSIZE);    // Tengo solo MAX_LOGSIZE alla volta...
                            reader.readLine();      //scarto la riga (incompleta) iniziale
                            lineaLetta=reader.readLine();   //leggo la prima riga complete...
                            long posInizio=mLogFile.length()-MAX_LOGSIZE; // prendo il marker di quando ho iniziato, x notifica percentuale
                            // One percent of the whole file; a progress update is posted each time
                            // more characters than this have been counted since the last one.
                            // Example: for 2,500,000 bytes the count starts at 500,000 with a step
                            // of 25,000, so the first update comes past 525,000 and shows 21
                            // percent.
                            long dim100=mLogFile.length()/ 100; // prendo la dimensione massima del file / 100	(x notifica percentuale)
                            posAttuale=posInizio; // valore iniziale
                            while( lineaLetta!=null ) {
                                posAttuale+=lineaLetta.length();
                                // Notifica progresso ?
                                if( (posAttuale-posInizio)>dim100 ) {
                                    long perc=posAttuale*100/mLogFile.length();
                                    notifyBuilder.setProgress(100,Math.round(perc),false);
                                    mNotifyMgr.notify(idNotifica,notifyBuilder.build());
                                    posInizio=posAttuale;
                                }
                                //Se le date sono più nuove della data minima, copia .
                                try {
                                    // The first ten characters must be the dd-MM-yyyy date that
                                    // toFile writes; a line that is too short or has no date there
                                    // throws, the exception is caught, and the line is left out.
                                    Date dataLog=format1.parse(lineaLetta.substring(0,10));
                                    if( !dataLog.before(dataMinimaLog) ) {
                                        // La linea va aggiunta
                                        buff=buff.concat(lineaLetta).concat(System.getProperty("line.separator"));
                                    }
                                } catch( Exception e ) {
                                    e.printStackTrace();
                                }
                                lineaLetta = reader.readLine();
                            }
                            reader.close();
                            //
                            //Salva e chiudi j file...
                            mLogFile.delete();  //elimina il file precedente
                            createFile();       // creane uno nuovo
                            // Writes all kept lines in one call, encoded with the platform default
                            // charset.
                            FileOutputStream os=new FileOutputStream(mLogFile);
                            try {
                                os.write(buff.getBytes());
                            } finally {
                                os.close(); // Se riesce o fallisce, chiudi.
                            }
                        } catch( IOException| ParseException e ) {
                            // A failure before the delete leaves the old file as it was; in every
                            // case the code goes on to clear the flag below.
                            e.printStackTrace();
                        }
                        // finito...
                        mFlagCleaning=false;    // sblocca
                        // Messages queued during the cleanup are written by calling toFile with an
                        // empty event, which appends the queue without adding a new timestamped
                        // line.
                        if( !mLogsToFileTmp.isEmpty() ) {
                            toFile(""); //Apri il file e scrivi i messaggi
                        }
                        // Cancella la notifica
                        mNotifyMgr.cancel(idNotifica);
                    }   // Runnable
                });
                // Returns at once; trimming goes on in the background.
                cleanupLogThread.start();
                return true;
            }
            // An existing file within the size limit is used as it is.
            return true;
        }
        return false;
    }

    // Synchronized with the cleanup thread's flag change. Null events are ignored, and an empty
    // event with an empty queue writes nothing. Each line written is "dd-MM-yyyy HH:mm:ss -
    // event", which puts the date in the first ten characters that the cleanup parses.
    public synchronized void toFile(String Evento) {
        // Apre il file per scrivere Evento
        if( mLogFile==null ) {
            // Non riesco ad aprire il file di log...
            createFile();   // creane uno nuovo
        }
        if( Evento!=null ) {
            if( !Evento.isEmpty() || !mLogsToFileTmp.isEmpty() ) {
                Calendar calendario=Calendar.getInstance();
                SimpleDateFormat format1=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                String dataOra=format1.format(calendario.getTime());
                //
                if( mFlagCleaning ) {
                    // Stiamo pulendo il file di log; memorizza i messaggi in una variabile temporanea
                    mLogsToFileTmp+=dataOra.concat(" - ").concat(Evento).concat(System.getProperty("line.separator"));
                } else {
                    try {
                        // Opened in append mode and closed on each call; FileWriter creates the
                        // file again if removeLog deleted it.
                        BufferedWriter buf=new BufferedWriter(new FileWriter(mLogFile,true));
                        // aggiungi la parte temporanea
                        buf.append(mLogsToFileTmp.concat(Evento.isEmpty() ? "" : dataOra.concat(" - ").concat(Evento)));
                        buf.newLine();
                        buf.flush();
                        buf.close();
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                    // azzera la parte temporanea
                    mLogsToFileTmp="";
                }
            }
        }
    }

    public String getFilename() {
        // Same path that createFile and removeLog build.
        return mApp.getApplicationContext().getFilesDir().getPath().toString()+File.separator+LOG_FILE;
    }

    // Reads the whole file into memory at its current length; returns null on any IOException,
    // including a file that got shorter before it was fully read.
    public byte[] readLog() {
        // Legge il file e lo restituisce come byte[]
        byte[] data=new byte[(int) mLogFile.length()];
        try {
            DataInputStream dis=new DataInputStream(new FileInputStream(mLogFile));
            dis.readFully(data);
            dis.close();
        } catch( IOException e ) {
            e.printStackTrace();
            data=null;
        }
        return data;
    }

    public boolean removeLog() {
        // Cancella il log
        if( mLogFile==null ) {
            mLogFile = new File(mApp.getApplicationContext().getFilesDir().getPath().toString(), LOG_FILE);
        }
        // True when no file is left, either because none existed or because the delete worked.
        // mLogFile still points at the path, so later writes create the file again.
        return !mLogFile.exists() || mLogFile.delete();
    }

    // Logcat forwarders; with FLAG_LOG false they do nothing.
    public static void v(String tag,String msg) {
        if( FLAG_LOG ) android.util.Log.v(tag,msg);
    }
    public static void d(String tag,String msg) {
        if( FLAG_LOG ) android.util.Log.d(tag,msg);
    }
    public static void i(String tag,String msg) {
        if( FLAG_LOG ) android.util.Log.i(tag,msg);
    }
    public static void e(String tag,String msg) {
        if( FLAG_LOG ) android.util.Log.e(tag,msg);
    }
    public static void w(String tag,String msg) {
        if( FLAG_LOG ) android.util.Log.w(tag,msg);
    }
    public static void println(int prio,String tag,String msg) {
        if( FLAG_LOG ) android.util.Log.println(prio,tag,msg);
    }

}   // Log

/*
 * Insertion-ordered map of pending commands keyed by string. abortAll reports the given error to
 * each command's callbacks in insertion order, skipping commands without callbacks, and then
 * empties the map.
 */
package com.bN.relayer;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandsLinkedList extends LinkedHashMap<String,MessageParams> {

    public void abortAll(int errorCode,String errorString) {
        if( isEmpty() ) return;
        //
        for( Map.Entry<String,MessageParams> entryParams: entrySet() ) {
            // chiama callback errore x ogni comando nella coda
            MessageParams messagePar=entryParams.getValue();
            if( messagePar.callbacks!=null ) {
                messagePar.callbacks.onError(errorCode,errorString);
            }
        }
        //
        clear();
    }
}

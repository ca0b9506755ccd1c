/*
 * Builds the titled paragraphs for the consent screen's expandable list, each title mapped to a
 * one-item list. Whether the storage and notification entries appear depends on the API level, and
 * the battery text depends on the manufacturer. When the activity is in battery mode, every entry
 * except the battery one is dropped. Titles live in a HashMap, so callers get no fixed group
 * order.
 */
package com.DraleBex;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class ExpandableListViewData
{
   /**
    * activity must not be null, since its mNeedBatterySettings flag is read.
    */
   public static HashMap<String, List<String>> getData(requestGPSConsent activity)
   {
      HashMap<String, List<String>> dataList = new HashMap<>();
   
      List<String> gps = new ArrayList<>();
      gps.add("conoscere la tua esatta posizione per consentire a te e alla tua azienda di svolgere il proprio lavoro nel miglior modo possibile.");
   
      List<String> call = new ArrayList<>();
      call.add("poter chiamare i numeri dei clienti.");
   
      List<String> storage = new ArrayList<>();
      storage.add("necessario ad esempio per poter salvare le stampe in PDF.");
   
      List<String> camera = new ArrayList<>();
      camera.add("l'accesso alla fotocamera consente di scattare foto direttamente dall'app e salvarle nella cartella cliente.");
   
      List<String> notifica = new ArrayList<>();
      notifica.add("le notifiche sono importanti per ricevere aggiornamenti sui propri interventi e messaggi direttamente dalla sede.");
   
      List<String> battery = new ArrayList<>();
      String text;
      
      // Lower-cased with Locale.ROOT so matching does not depend on the device language.
      String brand = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
      switch (brand)
      {
         // Both brands share one settings path. The {B}, {LI} and {/} tokens are kept verbatim in
         // the string.
         case "oppo":
         case "realme":
            text = "Consente all'app di rimanere attiva in background evitando che {B}Android{/} la chiuda senza motivo.\n" +
                   "Si prega quindi di {B}disabilitare{/} l'ottimizzazione batteria per questa applicazione.\n\n" +
                   "{LI}Entrare nelle impostazioni del telefono, poi selezionare {B}Batteria{/}\n" +
                   "{LI}Selezionare {B}Impostazioni Avanzate{/}{/}\n" +
                   "{LI}Selezionare {B}Ottimizza l'utilizzo della batteria{/B}{/}\n" +
                   "{LI}Cliccare su {B}APe Mobile{/}\n" +
                   "{LI}Selezionare l'opzione {B}Non ottimizzare{/}\n" +
                   "{LI}Tornare ad {B}APe Mobile{/}.";
            break;
         
         // Every other manufacturer gets the generic steps, which start from the CONCEDI prompt.
         default:
            text = "consente all'app di rimanere attiva in background evitando che {B}Android{/} la chiuda senza motivo.\n" +
                   "Si prega quindi di {B}disabilitare{/} l'ottimizzazione batteria per questa applicazione.\n\n" +
                   "{LI}Cliccare {B}CONCEDI{/}\n" +
                   "{LI}Cercare {B}APe Mobile{/}\n" +
                   "{LI:#00ffffff}Se non in lista, dal menu a tendina selezionare {B}TUTTI/E{/}{/}\n" +
                   "{LI}Disattivare l'opzione{/}\n" +
                   "{LI}Cliccare indietro per tornare a questa applicazione.{/}";
            break;
      }
   
      battery.add(text);
   
      dataList.put("Rilevamento posizione GPS", gps);
      dataList.put("Eseguire telefonate", call);
      
      // The storage entry is listed only up to API 28, where the permission is asked.
      if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
         dataList.put("Salvare files nel dispositivo", storage);
   
      dataList.put("Scattare foto", camera);
      
      // Listed from API 33 onward, the same gate requestGPSConsent uses for the notification
      // permission.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
         dataList.put("Ricevere notifiche", notifica);
   
      // Clearing before the battery entry is added leaves one entry in battery mode. Otherwise the
      // list has four or five entries: for example, five on API 33 (GPS, calls, camera,
      // notifications, battery) and four on API 30.
      if (activity.mNeedBatterySettings)
         dataList.clear();
   
      dataList.put("Ottimizzazione batteria", battery);
      
      return dataList;
   }
   
}

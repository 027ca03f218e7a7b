import java.util.Vector;

import javax.microedition.rms.RecordStore;

// Setting store using simple string key/value table
public final class SettingStore {

   // current record store
   private RecordStore store;

   // record store name
   private String recordName = "";

   // key array
   private Vector keys = new Vector();

   // value array
   private Vector values = new Vector();

   /** Constructor, name is name of record store */
   public SettingStore(String name) {
      // Nothing is read here; load() fills the table.
      recordName = name;
   }

   /** Release resourcess */
   public final void release() {
      // Leaves both tables null, so the object cannot be used afterwards.
      closeStore();
      keys.removeAllElements();
      keys = null;
      values.removeAllElements();
      values = null;
   }

   /** remove all settings stores */
   public static void deleteAllStores() {
      // Deletes every record store of the suite, not only this one. A null list counts as none.
      String[] list = RecordStore.listRecordStores();
      for (int i = 0, max = list == null ? 0 : list.length; i < max; i++) {
         try {
            // A store that fails to delete is skipped so the rest are still removed.
            RecordStore.deleteRecordStore(list[i]);
         }
         catch (Exception ignore) {
         }
      }
   }

   /** Open store, returns true if success */
   private boolean openStore(boolean created) {
      // With created true the store is made when missing. On any failure store is null and false
      // is returned.
      boolean rs = true;
      try {
         store = RecordStore.openRecordStore(recordName, created);
         rs = true;
      }
      catch (Exception e) {
         store = null;
         rs = false;
      }
      return rs;
   }

   /** Delete store */
   private void deleteStore() {
      try {
         RecordStore.deleteRecordStore(recordName);
      }
      catch (Exception e) {
      }
   }

   // Load all settings, returns true if success
   public final boolean load() {
      // Cleared first, so a failed open leaves an empty table rather than stale values.
      keys.removeAllElements();
      values.removeAllElements();
      // open/create storage
      boolean ok = openStore(false);
      if (!ok) {
         // Second try creates the store, so a first run returns true with no settings.
         ok = openStore(true);
      }
      // load data
      if (ok) {
         // read records
         try {
            int iMax = store.getNumRecords();
            for (int i = 0; i < iMax; i++) {
               // Record IDs start at 1 and are read as 1..n. save() keeps them contiguous in key
               // order.
               byte[] rawData = store.getRecord(i + 1);
               String record = Utils.stringFrom(Utils.encodeBytes(rawData));
               int separator = record.indexOf("=");
               // Records with no "=" or an empty key are skipped. The value may itself contain
               // "=", since only the first one splits.
               if (separator > 0) {
                  String key = record.substring(0, separator).toLowerCase();
                  String value = record.substring(separator + 1);
                  // If a key repeats, the first record wins.
                  if (indexOfKey(key) == -1) {
                     keys.addElement(key);
                     values.addElement(value);
                  }
               }
            } //for
         }
         catch (Exception e) {
            // A read error keeps the keys loaded so far, and load still returns true.
            Utils.print("Error " + toString() + ",LoadAllSetting:" + e.getMessage());
         }
         closeStore();
      }
      return ok;
   }// LoadAllSetting

   /** Save all settings, returns true if success */
   public final boolean save() {
      // If the record count equals the key count, records are overwritten in place by ID.
      // Otherwise the store is deleted and rewritten. Example: 5 records and 6 keys gives delete,
      // then 6 adds.
      boolean ok = openStore(false);
      try {
         boolean recreate = false;
         if (!ok) {
            //open/create storage
            ok = openStore(true);
            recreate = true;
         }
         else {
            // if record count is different, recreate it
            recreate = (store.getNumRecords() != keys.size());
            if (recreate) {
               closeStore();
               deleteStore();
               ok = openStore(true);
            }
         }
         if (ok) {
            // save all records
            int iMax = keys.size();
            for (int i = 0; i < iMax; i++) {
               String s = (String) keys.elementAt(i) + "=" + (String) values.elementAt(i);
               // Must stay the inverse of the conversion in load(), or saved settings read back
               // differently.
               byte[] Data = Utils.decodeBytes(Utils.bytesFrom(s));
               if (recreate) {
                  store.addRecord(Data, 0, Data.length);
               }
               else {
                  // In-place update relies on key i being record i+1, as the last full rewrite
                  // laid them out.
                  store.setRecord(i + 1, Data, 0, Data.length);
               }
            } // for
            closeStore();
         }
      }
      catch (Exception e) {
         // Any failure closes the store and returns false. Records already written stay.
         Utils.print("Error " + toString() + ",SaveAllSetting:" + e.getMessage());
         closeStore();
         ok = false;
      }
      return ok;
   }// SaveAllSetting

   // close current store
   private void closeStore() {
      try {
         if (store == null) {
            return;
         }
         store.closeRecordStore();
         store = null;
      }
      catch (Exception e) {
      }
   }

   // get index of given key, -1 if not found
   private int indexOfKey(String keyToFind) {
      // Linear, case-insensitive search. Keys are stored lowercase by load and setString.
      int index = -1;
      keyToFind = keyToFind.toLowerCase();
      int iMax = keys.size();
      for (int i = 0; i < iMax; i++) {
         String s = (String) keys.elementAt(i);
         if (s.equals(keyToFind)) {
            index = i;
            break;
         }
      }
      return index;
   }

   /** Get string value, default is value if not found */
   public final String getString(String key, String defaultValue) {
      String v = defaultValue;
      // get record
      int iIndex = indexOfKey(key);
      if (iIndex >= 0) {
         v = (String) values.elementAt(iIndex);
      }
      return v;
   }

   /** Get integer value, default is value to use if not found  */
   public final int getInt(String key, int defaultValue) {
      int value = defaultValue;
      // A missing key or a value that is not a number gives defaultValue.
      String s = getString(key, String.valueOf(defaultValue));
      try {
         value = Integer.parseInt(s);
      }
      catch (Exception e) {
      }
      return value;
   }

   /** Get boolean value, default is value to use if not found  */
   public final boolean getBoolean(String key, boolean defaultValue) {
      boolean value = defaultValue;
      String s = getString(key, String.valueOf(defaultValue));
      try {
         // When the key is present, anything but "true" in any case reads as false, including "1".
         value = s.toLowerCase().equals("true");
      }
      catch (Exception e) {
      }
      return value;
   }

   /** Set boolean value, returns index of value */
   public final int setBoolean(String key, boolean value) {
      return setString(key, String.valueOf(value));
   }

   /** Set integer value, returns index of value  */
   public final int setInt(String key, int value) {
      return setString(key, String.valueOf(value));
   }

   /** Set string value, return index of value  */
   public final int setString(String key, String value) {
      // Keys are case-insensitive. The returned position is also the record ID minus one after the
      // next full rewrite.
      key = key.toLowerCase();
      int index = 0;
      int i = indexOfKey(key);

      // overwrite data
      if (i >= 0) {
         keys.setElementAt(key, i);
         values.setElementAt(value, i);
         index = i;
      }
      else {
         // add new record
         keys.addElement(key);
         values.addElement(value);
         index = values.size() - 1;
      }
      // success
      return index;
   }// setString

}// Class

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Each record is writeUTF(key) followed by writeUTF(value) or writeBoolean(value). String and
 * boolean records share one store and one key format, so a key should hold only one kind of value.
 */
public final class RecordStoreHelper {
    
    private static final String storeName =  "DEAPQRS_record";
    
    /**
     * Creates the store if it is absent and returns null on any failure; the helpers below check
     * for null. MIDP counts opens, so every open needs a matching close.
     */
    public static RecordStore openStore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName,  true);
        } catch (Exception e) {
        }
        return store;
    }
    
    public static void closeStore(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    public static void saveString(String datakey, String datavalue) {
        RecordStore store = openStore();
        writeStringRecord(store, datakey, datavalue);
        closeStore(store);
    }    
    
    public static void writeStringRecord(RecordStore store, String datakey, String datavalue) {
        if (datakey != null && datavalue != null && store != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(datakey);
                // Deleting before adding keeps at most one record per key, and the new value gets
                // a new record id. If addRecord then fails, the old value is already gone and the
                // error is swallowed.
                String writestring = loadStringFrom(store, datakey, "");
                if (writestring != null) deleteStringRecord(store, datakey, "");
                dos.writeUTF(datavalue);
                
                dos.flush();
                dos.close();
                byte [] b = bos.toByteArray();
                store.addRecord ( b , 0 , b.length ) ;
            } catch (Exception e) {
            }
            return;
        }
    }

    public static void saveBoolean(String datakey, boolean datavalue) {
        RecordStore store = openStore();
        writeBooleanRecord(store, datakey, datavalue);
        closeStore(store);
    }    
    
    public static void writeBooleanRecord(RecordStore store, String datakey, boolean datavalue) {
        if (datakey != null && store != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(datakey);
                // remove any earlier record of this key, whatever its value
                boolean writebool = findBooleanRecord(store, datakey, true) != null;
                if (writebool) deleteBooleanRecord(store, datakey, true);
                dos.writeBoolean(datavalue);
                
                dos.flush();
                dos.close();
                byte [] b = bos.toByteArray();
                store.addRecord ( b , 0 , b.length ) ;
            } catch (Exception e) {
            }
            return;
        }
    }
    
    public static String loadString(String datakey, String option) {
        RecordStore store = null;
        String datavalue = null;
        try {
            store = openStore();
            Object[] dataresult = findStringRecord(store, datakey, option);
            // Null when the key is absent, the store cannot be opened, or reading fails.
            datavalue = (dataresult==null) ? null : dataresult[1].toString();
            return datavalue;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }
    
    public static String loadStringFrom(RecordStore store, String datakey, String option) {
        String datavalue = null;
        try {
            Object[] dataresult = findStringRecord(store, datakey, option);
            datavalue = (dataresult==null) ? null : dataresult[1].toString();
            return datavalue;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns {Integer recordId, value string}, or null if nothing matches. Any exception ends the
     * scan and the result is null.
     */
    public static Object[] findStringRecord(RecordStore store, String datakey, String option) {
        if (store != null && datakey != null) {
            Object[] result = null;
            try {
                // There is no filter or comparator, so records arrive in no fixed order.
                RecordEnumeration re = store.enumerateRecords(null,null, true);
                while (re.hasNextElement()) {
                    int recordId = re.nextRecordId();
                    byte[] b = store.getRecord(recordId);
                    // The first two bytes are the key's big-endian writeUTF length. A 5-byte
                    // record starting 00 07 claims 7 key bytes with only 3 left, so it is skipped.
                    if (b.length < 2 || ((b[0] & 0xff) << 8 | b[1] & 0xff) > b.length - 2) continue; // not a key and value
                    ByteArrayInputStream bis = new ByteArrayInputStream(b);
                    DataInputStream dis = new DataInputStream(bis);
                    String curdatakey  = dis.readUTF();

                    if (curdatakey.equals(datakey)) {
                        String curdatavalue = dis.readUTF();
                        
                        result = new Object[]{new Integer(recordId), curdatavalue};
                        dis.close();
                        bis.close();
                        break;
                    }
                }
            } catch (InvalidRecordIDException ire) {
            } catch (Exception e) {
            }
            return result;
        }
        return null;
    }

    public static boolean loadBoolean(String datakey, boolean option) {
        RecordStore store = null;
        boolean datavalue = false;
        try {
            store = openStore();
            Object[] dataresult = findBooleanRecord(store, datakey, option);
            // A missing key reads as false, just like a stored false.
            datavalue = (dataresult==null) ? false : dataresult[1].equals("true");
            return datavalue;
        } catch (Exception e) {
            e.printStackTrace();	
            return false;
        } finally {
            closeStore(store);
        }
    }
    
    public static boolean loadBooleanFrom(RecordStore store, String datakey, boolean option) {
	boolean datavalue = false;
	try {
            Object[] dataresult = findBooleanRecord(store, datakey, option);
            datavalue = (dataresult==null) ? false : dataresult[1].equals("true");
            return datavalue;
        } catch (Exception e) {
            return false;
        }
    }
        
    public static Object[] findBooleanRecord(RecordStore store, String datakey, boolean option) {
        if (store != null && datakey != null) {
            Object[] result = null;
            try {
                RecordEnumeration re = store.enumerateRecords(null,null, true);
                while (re.hasNextElement()) {
                    int recordId = re.nextRecordId();
                    byte[] b = store.getRecord(recordId);
                    if (b.length < 2 || ((b[0] & 0xff) << 8 | b[1] & 0xff) > b.length - 2) continue; // not a key and value
                    ByteArrayInputStream bis = new ByteArrayInputStream(b);
                    DataInputStream dis = new DataInputStream(bis);
                    String curdatakey  = dis.readUTF();
                    if (curdatakey.equals(datakey)) {
                        // Under a string record this reads the first byte of the value's length
                        // prefix as the boolean.
                        boolean curdatavalue = dis.readBoolean();
                        
                        result = new Object[]{new Integer(recordId), String.valueOf(curdatavalue)};
                        dis.close();
                        bis.close();
                        break;
                    }
                }
            } catch (InvalidRecordIDException ire) {
            } catch (Exception e) {
            }
            return result;
        }
        return null;
    }
    
    public static void deleteString(String datakey, String option) {
        RecordStore store = openStore();
        deleteStringRecord(store, datakey, option);
        closeStore(store);
    }
    
    public static void deleteStringRecord(RecordStore store, String datakey, String option) {
        if (store != null && datakey != null) {
            Object[] result = findStringRecord(store, datakey, option);
            if (result != null) {
                try {
                    // result[0] holds the Integer record id from findStringRecord.
                    store.deleteRecord(Integer.parseInt(result[0].toString()));
                } catch (Exception e) {
                }
            }
            return;
        }
    }     
    
    public static void deleteBoolean(String datakey, boolean option) {
        RecordStore store = openStore();
        deleteBooleanRecord(store, datakey, option);
        closeStore(store);
    }
    
    public static void deleteBooleanRecord(RecordStore store, String datakey, boolean option) {
        if (store != null && datakey != null) {
            Object[] result = findBooleanRecord(store, datakey, option);
            if (result != null) {
                try {
                    store.deleteRecord(Integer.parseInt(result[0].toString()));
                } catch (Exception e) {
                }
            }
            return;
        }
    }    
    
    public static void deleteStore() {
        try {
            // MIDP refuses to delete a store that is still open. That error, like a missing store,
            // is swallowed.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }
}

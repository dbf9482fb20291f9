/*
 * Keeps the password and last directory in static fields and persists them as one record in the
 * RecordStore "SLockData". The record is written with two writeUTF calls, password first and then
 * last directory, and is read back in the same order. The getters load the record once through
 * openData and close the store again. Each setter rewrites the whole record from its new value
 * plus the cached other value, so the two fields stay in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Mem class is a static class that stores Passwords and last URL used
 */
public class Mem {
    private Mem() {
    }

    /**
     * Cached values stay null until openData loads or initializes them.
     */
    private static String Password;
    private static String LastURL;

    private static RecordStore myStore;

    /**
     * Set once the record has been read or created, so that later openData calls only reopen the
     * store.
     */
    private static boolean dataInit = false;

    /**
     * Sets the variables to initial values
     */
    private static void initializeData() {
        // Runs only when the store has no records, so this first addRecord gets record ID 1, which
        // the readers and setters address directly. If it fails, the store is closed and the
        // cached values stay unset.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bOut);
        byte[] data;
        try {
            try {
                dOut.writeUTF("");
                dOut.writeUTF("/");
                data = bOut.toByteArray();
                dOut.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }
            myStore.addRecord(data, 0, data.length);
            Password = "";
            LastURL = "/";
        } catch (RecordStoreException r) {
            closeData();
        }
    }

    /**
     * Changes initial values to values read fom memory
     * This method sets dataInit to true
     */
    static void openData() {
        try {
            myStore = RecordStore.openRecordStore("SLockData", true);
            // When data is already loaded, the call still leaves myStore open, which lets the
            // setters write.
            if (dataInit) {
                return;
            }
            if (myStore.getNumRecords() == 0) {
                initializeData();
            } else {
                byte[] data;
                data = myStore.getRecord(1);
                if (data != null) {
                    try {
                        ByteArrayInputStream bIn = new ByteArrayInputStream(data);
                        DataInputStream dIn = new DataInputStream(bIn);
                        Password = dIn.readUTF();
                        LastURL = dIn.readUTF();
                        dIn.close();
                    } catch (IOException e) {
                    }
                }
            }

            dataInit = true;
        } catch (RecordStoreException r) {
        }
    }

    static void closeData() {
        if (myStore != null) {
            try {
                myStore.closeRecordStore();
            } catch (RecordStoreException r) {
            }
            myStore = null;
        }
    }

    static void setPassword(String password) {
        try {
            byte[] data;
            try {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                DataOutputStream dOut = new DataOutputStream(bOut);
                dOut.writeUTF(password);
                dOut.writeUTF(LastURL);
                data = bOut.toByteArray();
                dOut.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }
            // With no open store, the setter opens it, writes record 1 and closes it again; an
            // open store is written directly.
            if (myStore == null) {
                openData();
                myStore.setRecord(1,data,0,data.length);
                closeData();
            } else {
                myStore.setRecord(1,data,0,data.length);
            }
        } catch (RecordStoreException e) {
        }
        // The cached value changes even if the record write failed, so memory and storage can
        // differ until the next successful write.
        Password = password;
    }

    static void setLastURL(String lastURL) {
        try {
            byte[] data;
            try {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                DataOutputStream dOut = new DataOutputStream(bOut);
                dOut.writeUTF(Password);
                dOut.writeUTF(lastURL);
                data = bOut.toByteArray();
                dOut.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }
            if (myStore == null) {
                openData();
                myStore.setRecord(1,data,0,data.length);
                closeData();
            } else {
                myStore.setRecord(1,data,0,data.length);
            }
        } catch (RecordStoreException e) {
        }
        LastURL = lastURL;
    }

    static String getPassword() {
        // The first call loads the record and closes the store, and later calls return the cached
        // value.
        if (!dataInit) {
            openData();
            closeData();
        }
        return Password;
    }

    static String getLastURL() {
        if (!dataInit) {
            openData();
            closeData();
        }
        return LastURL;
    }

}

/*
 * Wraps one open MIDP record store and keeps a single setting in it as a typed record: a 4-byte
 * type tag of 0 followed by either an int or a UTF string. The setters find the tag-0 record
 * through matches(), which this class supplies as the enumeration filter, and either overwrite
 * that record or add one. The getters read the first enumerated record past its tag. Raw bytes are
 * stored by replacing all records with one. filterValue is static, so every instance shares the
 * tag being matched, and each setter sets it before enumerating.
 */
package com.selralio.Meteo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RecordStoreHelper - Pomožne funkcije za delo z RecordStore.
 * 
 */
public class RecordStoreHelper implements RecordFilter {

  /**
   * Names for separate record stores; being public, static and non-final, they can be reassigned
   * from any class.
   */
  public static String countryStoreName = "/DRZAVE";
  public static String cityStoreName = "/MESTA";
  public static String unitStoreName = "/ENOTE";

  /**
   * Stays null when openRecordStore throws, since the constructor only prints the error.
   */
  private RecordStore store = null;
  /**
   * Record type tag that matches() accepts; -1 makes it reject every record. Shared by all
   * instances.
   */
  public static int filterValue = -1;

  /**
   * Accepts a record whose first four bytes, read as a big-endian int, equal filterValue. A record
   * shorter than four bytes leaves recValue at 0, so it matches when filterValue is 0.
   */
  public boolean matches(byte[] record) throws IllegalArgumentException {
    if ((filterValue == -1) || (record == null))
      return false;
    ByteArrayInputStream bais = new ByteArrayInputStream(record);
    DataInputStream dis = new DataInputStream(bais);
    int recValue = 0;
    try {
      recValue = dis.readInt();
    } catch (EOFException e) {
    } catch (IOException e) {
    }
    return (filterValue == recValue);
  }

  public RecordStoreHelper(String recordStoreName) {
    try {
      // Passing true creates the store when it does not exist, so a first run starts with an empty
      // store instead of failing.
      store = RecordStore.openRecordStore(recordStoreName, true);// odpri RS
                                                                 // recordStoreName
    } catch (RecordStoreException e) {
      System.out.println(e);
      e.printStackTrace();
    }
  }

  public int getStoredInt() {
    int retInt = -1;
    try {
      // return first stored Integer, or -1 if empty or corrupt RMS
      // preberi 1.shranjen int ali vrni -1,če je prazen ali neveljaven RMS
      filterValue = 0;
      // The enumeration has no filter, so the first record it yields is read whatever its tag;
      // with an empty store retInt stays -1.
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      if (re.hasNextElement()) {
        int rid = re.nextRecordId();
        ByteArrayInputStream bais = new ByteArrayInputStream(store
            .getRecord(rid));
        DataInputStream dis = new DataInputStream(bais);
        try {
          // Skips the 4-byte type tag written by setStoredInt; a record too short for the
          // following int lands in the IOException branch and gives -1.
          dis.skip(4);
          retInt = dis.readInt();
        } catch (IOException e) {
          retInt = -1;
        }
      }
    } catch (RecordStoreException e) {
      retInt = -1;
    }
    return retInt;
  }

  public void setStoredInt(int numericValue) {
    // store 1 Integer
    // zapakiraj nastavljeno vrednost v baos
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    try {
      // Record layout is tag 0 then the value, so setStoredInt(5) produces eight bytes: four zero
      // bytes, then 0, 0, 0, 5.
      out.writeInt(0);
      out.writeInt(numericValue);
    } catch (IOException e) {
    }
    byte[] arr = baos.toByteArray();
    int rid = 0;
    int foundFlag = 0;
    try {
      if (store.getNumRecords() > 0) { // ni prazen
        filterValue = 0; // tip 0
        // matches() limits the enumeration to tag-0 records; the loop stops at the first one whose
        // tag reads as 0 and leaves its id in rid for overwriting.
        RecordEnumeration re = store.enumerateRecords(this, null, false);
        while (re.hasNextElement() && (foundFlag == 0)) {
          rid = re.nextRecordId();
          ByteArrayInputStream bais = new ByteArrayInputStream(store
              .getRecord(rid));
          DataInputStream dis = new DataInputStream(bais);
          try {
            int recType = dis.readInt();
            if (recType == 0)
              foundFlag = 1;
          } catch (IOException e) {
          }
        }
      }
      // Overwriting keeps a single tag-0 record instead of adding a new one on each call.
      if (foundFlag == 1) {
        store.setRecord(rid, arr, 0, arr.length);
      } else {
        store.addRecord(arr, 0, arr.length);
      }
    } catch (RecordStoreException e) {
    }
  }// setStoredInt

  public String getStoredString() {
    String retStr = null;
    try {
      // return first stored String, or null if empty or corrupt RMS
      // preberi 1.shranjen String ali vrni null,če je prazen ali neveljaven RMS
      filterValue = 0; // tip 0
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      if (re.hasNextElement()) {
        int rid = re.nextRecordId();
        ByteArrayInputStream bais = new ByteArrayInputStream(store
            .getRecord(rid));
        DataInputStream dis = new DataInputStream(bais);
        try {
          // Skips the tag; readUTF then expects the 2-byte length prefix that writeUTF puts in
          // front of the string in setStoredString.
          dis.skip(4);
          retStr = dis.readUTF();
        } catch (IOException e) {
          retStr = null;
        }
      }
    } catch (RecordStoreException e) {
      retStr = null;
    }
    return retStr;
  }

  public void setStoredString(String inputText) {
    // store 1 String
    // zapakiraj nastavljeno vrednost v baos
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(0);
      // Same layout as setStoredInt with a UTF string after the tag; both search for tag 0, so a
      // string and an int stored through one store replace each other.
      dos.writeUTF(inputText);
    } catch (IOException e) {
    }
    byte[] bytes = baos.toByteArray();
    int rid = 0;
    int foundFlag = 0;
    try {
      if (store.getNumRecords() > 0) { // ni prazen
        filterValue = 0; // tip 0
        RecordEnumeration re = store.enumerateRecords(this, null, false);
        while (re.hasNextElement() && (foundFlag == 0)) {
          rid = re.nextRecordId();
          ByteArrayInputStream bais = new ByteArrayInputStream(store
              .getRecord(rid));
          DataInputStream dis = new DataInputStream(bais);
          try {
            int recType = dis.readInt();
            if (recType == 0)
              foundFlag = 1;
          } catch (IOException e) {
          }
        }// while
      }// if
      if (foundFlag == 1) {
        store.setRecord(rid, bytes, 0, bytes.length);
      } else {
        store.addRecord(bytes, 0, bytes.length);
      }
    } catch (RecordStoreException e) {
    }
  }// setStoredString

  public void close() {
    try {
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
  }

  /**
   * Deletes every record and then adds inputBytes as the sole record, so readFirstRecord
   * afterwards returns these bytes.
   */
  public void setStoredBytes(byte[] inputBytes) {
    // pobriši vse zapise in dodaj nov
    try {
      if (store.getNumRecords() > 0) { // ni prazen
        RecordEnumeration re = store.enumerateRecords(null, null, false);
        while (re.hasNextElement()) {
          int nextId = re.nextRecordId();
          store.deleteRecord(nextId); // brisi
        }
      }
      store.addRecord(inputBytes, 0, inputBytes.length);
    } catch (RecordStoreException e) {
    }

  }// setStoredBytes

  /**
   * Copies the first enumerated record into a new array sized by the stream's available() count;
   * retBytes stays null when the store is empty or a store call fails.
   */
  public byte[] readFirstRecord() {
    byte[] retBytes = null;
    try {// pridobi 1.zapis, ki je kodiran meteo podatek
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      if (re.hasNextElement()) {// obstaja vsaj en zapis
        int nextId = re.nextRecordId();
        ByteArrayInputStream weatherStream = new ByteArrayInputStream(store
            .getRecord(nextId));
        if (weatherStream.available() > 0) {
          retBytes = new byte[weatherStream.available()];
          weatherStream.read(retBytes, 0, weatherStream.available());
        }// if
      }// if
    } catch (RecordStoreException e) {
      retBytes = null;
    }
    return retBytes;
  }// readFirstRecord

  public void deleteStore(String storePath) {
    // Izbriše izbrani Store
    boolean searching = true; // Ali iscem še kak store
    // Repeats the delete until listRecordStores no longer contains storePath, comparing trimmed
    // names; a null list, meaning no stores exist, ends the loop at once.
    while (searching) {
      try {
        RecordStore.deleteRecordStore(storePath);
      } catch (RecordStoreException rex) {
      }
      // Ali izbrani Store še vedno obstaja
      String[] recordStores = RecordStore.listRecordStores();
      if (recordStores != null) {
        searching = false; // ustavi while
        for (int r = 0; r < recordStores.length; r++) {
          if (recordStores[r].trim().equals(storePath.trim())) {
            // še vedno obstaja kak Store
            searching = true; // še naprej preveri
          }// if
        } // for
      } else searching = false;
    }// while
  }// deleteStore

}// RecordStoreHelper

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Named files kept in the phone's record store. The store (mfs.bin) holds a fixed number of
 * records, one a file: the file's name (UTF) followed by its bytes. A record holding no name is a
 * free one.
 */
public final class SaveData {

   private static String storeName = "mfs.bin";
   /** Kept open from load() to release(). */
   private static RecordStore loaded;

   private String name;
   private RecordStore store;
   private int record;
   private byte[] data;
   private ByteArrayOutputStream written;

   /** True once the store exists, made in this run or an earlier one. */
   public static boolean isReady() {
      return RecordStore.listRecordStores() != null;
   }

   /** Makes the store with room for the given number of files. */
   public static void create(String name, int files) throws Exception {
      storeName = name;
      RecordStore store = RecordStore.openRecordStore(name, true);
      for(int index = store.getNumRecords(); index < files; ++index) {
         store.addRecord(null, 0, 0);
      }

      store.closeRecordStore();
   }

   public static void load() throws Exception {
      if(loaded == null) {
         loaded = RecordStore.openRecordStore(storeName, false);
      }
   }

   public static void release() {
      try {
         if(loaded != null) {
            loaded.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      loaded = null;
   }

   public SaveData(String name) {
      this.name = name;
   }

   /**
    * Opens the file, or the first free record if no file has that name yet. Throws where there is
    * no store, or no room for the file.
    */
   public final void open() throws Exception {
      this.store = RecordStore.openRecordStore(storeName, false);
      this.record = 0;

      for(int id = this.store.getNextRecordID() - 1; id > 0; --id) {
         byte[] bytes = this.store.getRecord(id);
         if(bytes == null) {
            this.record = id;
         } else if(new DataInputStream(new ByteArrayInputStream(bytes)).readUTF().equals(this.name)) {
            this.record = id;
            this.data = bytes;
            return;
         }
      }

      if(this.record == 0) {
         this.close();
         throw new IOException(this.name);
      }
   }

   /** Reads the file; fails where nothing was written to it yet. */
   public final DataInputStream reader() throws IOException {
      if(this.data == null) {
         throw new IOException(this.name);
      }

      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.data));
      stream.readUTF();
      return stream;
   }

   /** Writes the file anew; what is written is kept on close(). */
   public final DataOutputStream writer() throws IOException {
      this.written = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(this.written);
      stream.writeUTF(this.name);
      return stream;
   }

   public final void close() throws Exception {
      if(this.written != null) {
         byte[] bytes = this.written.toByteArray();
         this.store.setRecord(this.record, bytes, 0, bytes.length);
         this.written = null;
      }

      this.store.closeRecordStore();
   }
}

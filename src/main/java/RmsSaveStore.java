/*
 * Keeps a single save as record 1 of one named RMS record store, opening and closing the store on
 * every call through a shared static handle. The first save creates the store via saveNew, where
 * the first added record gets ID 1; later saves overwrite record 1, and load reads it back.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RmsSaveStore {
	private static String storeName = "shuihu";
	private static RecordStore store;
	
	public static boolean exists() {
		try {
			// Opening without create raises not-found only when the store is absent; any other
			// exception still reports true.
			RecordStore.openRecordStore(storeName, false).closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			return false;
		} catch (Exception e) {
			
		}
		
		return true;
	}
	
	public static void saveNew(byte []data) {
		try {
			store = RecordStore.openRecordStore(storeName , true);
			store.addRecord(data , 0 , data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("[RmsSaveStore.java]save error:" + e);
		}
	}
	
	public static void save(byte [] data) {
		try {
			if (exists() == false) {
				saveNew(data);
			} else {
				store = RecordStore.openRecordStore(storeName , false);
				store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("[RmsSaveStore.java]save error:" + e);
		}
	}
	
	public static byte[] load() {
		byte[] readRecordBytes = null;
		try {
			store = RecordStore.openRecordStore(storeName , false);
			readRecordBytes = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("[RmsSaveStore.java]save error:" + e);
		}
		// Stays null when the store or record cannot be read.
		return readRecordBytes;
	}
	
}

import javax.microedition.rms.RecordStore;

public class rms {
	
	public static RecordStore store;
	static 	{
		createStore();
	}
	
	public static void save(String s) {
		try {
			// Opens without creating, so it relies on the store createStore made, and overwrites
			// record 1.
			store = RecordStore.openRecordStore("my", false);
			store.setRecord(1, toBytes(s), 0, toBytes(s).length);
			store.closeRecordStore();
		} catch(Exception e1) {
			
		}
	}
	// creates the store with the root path as its first record
	public static void createStore() {
		try {
			store = RecordStore.openRecordStore("my", true);
			if(store.getNumRecords() == 0){
				store.addRecord(toBytes("file:///"), 0, toBytes("file:///").length);
			}
			store.closeRecordStore();
		} catch(Exception e1) {
			
		}
	}
	public static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch(Exception e) {
		}
		return null;
	}
	public static String fromBytes(byte[]  b) {
		try {
			return new String(b,"UTF-8");
		} catch(Exception e) {
		}
		return null;
	}
	public static String read(int id) {
		try {
			// Opens or creates the store; an id with no record ends in the catch and gives null.
			store = RecordStore.openRecordStore("my",true);
			String res = fromBytes(store.getRecord(id));
			store.closeRecordStore();
			return res;
		}catch (Exception e) { return null;}
	}
	public static String readPath() {
		return read(1);
	}
}

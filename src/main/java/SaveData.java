/*
 * Persists game data in two MIDP record stores: "states" keeps one two-byte record, and "game"
 * keeps a 16-byte attribute record (id 1) plus a world/stage pair (id 2) that is loaded into
 * LevelProgress. Each method opens its store, creating it if absent, works by fixed record id and
 * closes it. Store errors are printed and swallowed, so the load methods then return null.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveData {
	private static RecordStore store;
	
	/**
	 * Returns record 1 of "states", or null when the store has no records yet or a store error
	 * occurs.
	 */
	public static byte[] loadState(){
		byte[] result = null;
		try{
			store = RecordStore.openRecordStore("states", true);
			if (store.getNumRecords() != 0) {
				result = store.getRecord(1);
			}
			store.closeRecordStore();
			return result;
		} 
		catch (RecordStoreNotOpenException ex) {
		    ex.printStackTrace();
		} 
		catch (RecordStoreException ex) {
		    ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Only the first two bytes of states are written, so the array needs at least two elements;
	 * the first save adds record 1 and later saves overwrite it.
	 */
	public static void saveState(byte[] states){
		try{
			store = RecordStore.openRecordStore("states", true);
			if(store.getNumRecords() == 0){
				store.addRecord(states, 0, 2);
			}
			else{
				store.setRecord(1, states, 0, 2);
			}
			store.closeRecordStore();
		} 
		catch (RecordStoreNotOpenException ex) {
		    ex.printStackTrace();
		} 
		catch (RecordStoreException ex) {
		    ex.printStackTrace();
		}
	}
	public static byte[] loadGame(){
		byte[] result = null;
		try{
			store = RecordStore.openRecordStore("game", true);
			// An empty store is seeded with default attributes (byte 0 at both ends, -1 in the
			// fourteen between) and progress world 1, stage 1, so the reads below find records 1
			// and 2.
			if (store.getNumRecords() == 0) {
				byte[] initial = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};
				store.addRecord(initial, 0, initial.length);
				initial = new byte[]{1, 1};
				LevelProgress.loadState(initial);
				store.addRecord(initial, 0, initial.length);
			}
			result = store.getRecord(1);
			LevelProgress.loadState(store.getRecord(2));
			store.closeRecordStore();
		} 
		catch (RecordStoreNotOpenException ex) {
		    ex.printStackTrace();
		} 
		catch (RecordStoreException ex) {
		    ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Uses setRecord only, so records 1 and 2 must already exist, as they do after loadGame or
	 * saveGame.
	 */
	public static void resetGame(){
		byte[] attrs = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};
		try{
			store = RecordStore.openRecordStore("game", true);
			store.setRecord(1, attrs, 0, attrs.length);
			
			attrs = new byte[]{1, 1};
			LevelProgress.loadState(attrs);
			store.setRecord(2, attrs, 0, attrs.length);

			store.closeRecordStore();
		} 
		catch (RecordStoreNotOpenException ex) {
		    ex.printStackTrace();
		} 
		catch (RecordStoreException ex) {
		    ex.printStackTrace();
		}
	}
	
	public static void saveGame(byte[] attrs){
		try{
			store = RecordStore.openRecordStore("game", true);
			if(store.getNumRecords() == 0){
				store.addRecord(attrs, 0, 16);
				attrs = new byte[]{LevelProgress.getWorld(), LevelProgress.getStage()};
				store.addRecord(attrs, 0, attrs.length);
			}
			else{
				store.setRecord(1, attrs, 0, 16);
				attrs = new byte[]{LevelProgress.getWorld(), LevelProgress.getStage()};
				store.setRecord(2, attrs, 0, attrs.length);
			}
			store.closeRecordStore();
		} 
		catch (RecordStoreNotOpenException ex) {
		    ex.printStackTrace();
		} 
		catch (RecordStoreException ex) {
		    ex.printStackTrace();
		}
	}
	
}

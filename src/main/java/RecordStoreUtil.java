import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {

	/**
	 * Saves the array as a record.
	 * 
	 * @param record_id
	 *			  Record id.
	 * @param level
	 *			  Unused.
	 * @param data
	 *			  Byte array to be saved.
	 * @return Whether or not the operation was successful.
	 */
	public static boolean saveRecord(int record_id, int level, byte[] data) {
		boolean record_saved = false;
		RecordStore savegame_rms = null;
		String record_store_name = recordStoreName(record_id);
		try {
			try {
				/*
				 * Try to open the data file.
				 */
				savegame_rms = RecordStore.openRecordStore(
						record_store_name, false);
			} catch (Exception e) {
				/*
				 * If the data file couldn't be opened, create it.
				 */
				closeStore(savegame_rms);
				savegame_rms = RecordStore.openRecordStore(
						record_store_name, true);
			}
			try {
				/*
				 * Save the record to the data file.
				 */
				savegame_rms.setRecord(1, data, 0,
						data.length);
			} catch (InvalidRecordIDException irie) {
				/*
				 * Record #1 doesn't exist yet, add it.
				 */
				savegame_rms.addRecord(data, 0, data.length);
			}
			record_saved = true;
		} catch (Exception e) {
		}
		closeStore(savegame_rms);
		return record_saved;
	}

	/**
	 * Loads the array from the record store.
	 * 
	 * @param record_id
	 *			  Record id.
	 * @param level
	 *			  Unused.
	 * @return Byte array loaded.
	 */
	public static byte[] loadRecord(int record_id, int level) {
		byte[] data = null;
		RecordStore savegame_rms = null;
		try {
			/*
			 * Open the data file.
			 */
			savegame_rms = RecordStore.openRecordStore(
					recordStoreName(record_id), false);
			/*
			 * The data we need is stored in record #1.
			 */
			data = savegame_rms.getRecord(1);
		} catch (Exception e) {
		}
		closeStore(savegame_rms);
		return data;
	}

	/**
	 * Removes a record store.
	 * 
	 * @param record_id
	 *			  Record id.
	 */
	public static void deleteStore(int record_id) {
		try {
			/*
			 * Delete the data file.
			 */
			RecordStore.deleteRecordStore(recordStoreName(record_id));
		} catch (Exception e) {
		}
	}
	/**
	 * Checks wether or not a record exists.
	 * 
	 * @param record_id
	 *			  Record id.
	 * @return True if the record store for record_id holds any records, otherwise false.
	 */
	public static boolean hasStore(int record_id) {
		RecordStore savegame_rms = null;
		int num_records = 0;
		try {
			/*
			 * Open the data file.
			 */
			savegame_rms = RecordStore.openRecordStore(
					recordStoreName(record_id), false);
			/*
			 * Get the number of records.
			 */
			num_records = savegame_rms.getNumRecords();
		} catch (Exception e) {
		}
		closeStore(savegame_rms);
		/*
		 * If there are more than 0 records, it means that the record exists.
		 */
		return num_records != 0;
	}

	/**
	 * Returns the name for a given record store.
	 * 
	 * @param record_id
	 *			 Record id.
	 * @return String in the form of: "template.1p_[record_id]".
	 */
	private static String recordStoreName(int record_id) {
		return new StringBuffer().append("template.1p").append("_").append(
				String.valueOf(record_id)).toString();
	}

	/**
	 * Closes a given record store.
	 * 
	 * @param savegame_rms
	 *			  Record store.
	 */
	private static void closeStore(RecordStore savegame_rms) {
		if (savegame_rms != null) {
			try {
				/*
				 * Close the record store.
				 */
				savegame_rms.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

}

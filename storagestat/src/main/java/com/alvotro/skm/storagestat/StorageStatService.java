/*
 * Contract for counting missed chunks of an object within a timestamp range.
 */
package com.alvotro.skm.storagestat;

public interface StorageStatService {
	public int getMissedChunks(int objid, int startTS, int endTS) throws Exception;
}

package com.altatro.paycontrol.sdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * <p> A class for Internal use. </p>
 * This class is used to cache handles along with their associated data in a map. Handles are provided to the user
 * instead of exposing the underlying byte array data.
 */
class HandleCache {

	/**
	 * A single static map is shared by all keys and threads with no locking.
	 */
	private static HashMap<Long, HandleEntry> entries = new HashMap<Long, HandleEntry>();	

	/**
	 * @return A map of handles and their associated data.
	 */
	protected static HashMap<Long, HandleEntry> getEntries() {
		if (entries == null)
			entries = new HashMap<Long, HandleEntry>();
		return entries;
	}

	/**
	 * Returns the data of both handles, concatenated.
	 * 
	 * @param handle
	 *            The first handle to retrieve data for.
	 * @param handle2
	 *            The second handle to retrieve data for.
	 * @return The concatenated data; <code>null</code> if either handle has no data.
	 */
	protected static byte[] concatData(long handle, long handle2) {
		// Returns null if either handle is missing. Otherwise the first handle's bytes come first.
		byte[] value1 = HandleCache.getData(handle);
		byte[] value2 = HandleCache.getData(handle2);

		if (value1 == null || value2 == null)
			return null;

		byte[] result = new byte[value1.length + value2.length];

		System.arraycopy(value1, 0, result, 0, value1.length);
		System.arraycopy(value2, 0, result, value1.length, value2.length);

		return result;
	}

	/**
	 * Returns the data associated with the provided handle.
	 * 
	 * @param handle
	 *            The handle to retrieve data for.
	 * @return The data associated with the handle.
	 */
	protected static byte[] getData(long handle) {
		if (getEntries().containsKey(handle))
			return getEntries().get(handle).getData();

		return null;
	}

	/**
	 * Removes the provided handle from the cache.
	 * 
	 * @param handle
	 *            The handle to be removed.
	 */
	protected static void removeHandle(long handle) {
		if (getEntries().containsKey(handle))
			getEntries().remove(Long.valueOf(handle));
	}

	/**
	 * Removes all handles associated with the provided key.
	 * 
	 * @param key
	 *            The PCKey object to whose handles should be removed.
	 */
	protected static void removeKeyHandles(PCKey key) {
		// Only the key's three handles are removed. Entries owned by other keys stay in the map.
		if (getEntries().containsKey(key.getHandle_hmac()))
			getEntries().remove(Long.valueOf(key.getHandle_hmac()));
		
		if (getEntries().containsKey(key.getHandle_auth() ))
			getEntries().remove(Long.valueOf(key.getHandle_auth() ));
		
		if (getEntries().containsKey(key.getHandle_ecdsa()))
			getEntries().remove(Long.valueOf(key.getHandle_ecdsa()));		
	}

	/**
	 * Returns the long value associated with the provided handle.
	 * 
	 * @param handle
	 *            The handle to query.
	 * @return The long value associated with the handle.
	 */
	protected static long getLongValue(long handle) {
		// A missing handle and a stored 0 both return 0, so the two cannot be told apart.
		if (getEntries().containsKey(handle))
			return getEntries().get(handle).getLongValue();
		else
			return 0;
	}

	/**
	 * Removes expired handles from the cache.
	 */
	protected static void pruneExpired(long offset) {
		try {
		Set<Long> keys = getEntries().keySet();

		ArrayList<Long> pruneKeys = new ArrayList<Long>();

		for (Long key : keys) {
			HandleEntry entry = getEntries().get(key);
			if (entry != null && !isFresh(entry, offset))
				pruneKeys.add(key);
		}

		for (Long pruneKey : pruneKeys)
			removeHandle(pruneKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calculates whether the entry is still valid based on the configured timeout.
	 * 
	 * @param entry
	 *            The entry to check.
	 * @return <code>true</code> if the entry is still valid; <code>false</code> otherwise.
	 */
	private static boolean isFresh(HandleEntry entry, long offset) {
		// When the difference is negative, as when offset is behind the timestamp, the entry still
		// counts as fresh.
		return entry != null && (offset - entry.getTimestamp()) < PayControlHelper.TIMEOUT;
	}

	/**
	 * Maps the given data to the provided handle. If the handle already exists in the map, the existing value is
	 * overwritten.
	 * 
	 * @param handle
	 *            The handle to use as the key.
	 * @param data
	 *            The data to map to the handle.
	 */
	protected static void putData(long handle, byte[] data) {
		getEntries().put(handle, new HandleEntry(data));
	}

	/**
	 * Maps the given long value to the provided handle. If the handle already exists in the map, the existing value is
	 * overwritten.
	 * 
	 * @param handle
	 *            The handle to use as the key.
	 * @param value
	 *            The long value to map to the handle.
	 */
	protected static void putLong(long handle, long value) {
		getEntries().put(handle, new HandleEntry(value));
	}
	

	/**
	 * Touches every cached entry with the provided time value.
	 * 
	 * @param offset
	 *            The time value passed to each entry.
	 */
	protected static void touchAll(long offset) {
		// Any exception, including one from concurrent changes, stops touching the remaining
		// entries without a report.
		try {
			for (Long key : getEntries().keySet()) {
				HandleEntry entry = getEntries().get(key);
				entry.touch(offset);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Checks whether the provided handle exists in the cache, based on whether
	 * it has data or a long value.
	 * 
	 * @param handle
	 *            The handle to query.
	 * @param type_sys
	 *            The system type deciding which kind of value is checked.
	 * @return <code>true</code> if the handle has data (Regular) or a non-zero long value (otherwise).
	 */
	protected static boolean isValid(long handle, PayControl.TypeSystem type_sys) {
		// Regular entries hold byte data. Any other system type holds a native long handle, where
		// 0 means no handle.
		if (type_sys == PayControl.TypeSystem.Regular)
			return getData(handle) != null;
		else
			return getLongValue(handle) != 0;
	}
	
	/**
	 * Calculates a SHA-256 digest of the given string.
	 * 
	 * @param data
	 *            The string to digest.
	 * @return A SHA-256 digest of the given string.
	 */
	protected static byte[] sha256(String data) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// If SHA-256 cannot be obtained, digest is null and this line throws NullPointerException.
		digest.reset();

		// Uses the platform default charset.
		return digest.digest(data.getBytes());
	}

}

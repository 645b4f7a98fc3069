package com.altatro.paycontrol.sdk;

import java.util.Arrays;

/** 
 * A class used for encapsulating information about payment keys loaded with the DSS software implementation.
 * 
 */
class DssPCKey extends PCKey {

	public DssPCKey() {
	}

	/**
	 * Exports the current key pair.
	 *
	 * @param password The password to encrypt key data with.
	 * @return An error code; 0 if successful.
	 */
	@Override
	public int exportKeys(String password) {	
		PCLog.logInfo("PCKey", "=== dss: exportKeys");
		// Returns 1 when there is no HMAC handle.
		if (getHandle_hmac() == 0)
			return 1; 
		
		// The native export writes into a 224-byte buffer and reports the used length in
		// keys_len[0].
		byte[] keys = new byte[224];
		int[] keys_len = new int[1];
		
		// The native calls receive the auth and HMAC handles looked up in HandleCache, not the
		// cache keys themselves.
		int result = DssMobileLibraryWrapper.exportKeys(HandleCache.getLongValue(getHandle_hmac()), HandleCache.getLongValue(getHandle_auth()), getUserId().getBytes(), getUserId().getBytes().length, password.getBytes(), password.getBytes().length, -2146861052, keys, keys_len);
	
		if(result != 0){
			PCLog.logError("PCKey", "=== dss: Error in exportKeys result = "+result);
			PCLog.logError("PCKey", "=== dss: returned encrypted_keys_len = "+keys_len[0]);
			return result;
		}else if(keys_len[0] <= 0){
			PCLog.logError("PCKey", "=== dss: Error in exportKeys. Export returned " + keys_len[0] + " bytes len");
			return 255;
		}

		byte[] truncated = new byte[keys_len[0]];
		System.arraycopy(keys, 0, truncated, 0, keys_len[0]);
		
		setEncryptedKeyValue(truncated);
		
		PCLog.logInfo("PCKey", "=== dss: exportKeys keys length = " + keys_len[0]);
		PCLog.logInfo("PCKey", "=== dss: exportKeys keys = " + truncated.length + " bytes, encrypted");
		    	
		return result;
	}

	/**
	 * Not supported by this implementation.
	 * 
	 * @param password
	 *            The password to encrypt key data with.
	 * @return Always 25.
	 */
	@Override
	protected int exportECDSAKey( String password ) {
        return 25;

	}
	
	/**
	 * Reads the provided key data into memory and assigns key handles to the current key.
	 *
	 * @param keyValue The key data to read.
	 * @param password The password to decrypt key data with.
	 * @return 0 if successful; 8 if the import failed.
	 */
	@Override
	protected int importEncryptedKeys(byte[] keyValue, String password) {
		PCLog.logInfo("PCKey", "=== dss: importEncryptedKeys");

		long[] handle_hmac = new long[1];
		long[] handle_auth = new long[1];
				
		// The length arguments count bytes, as the native code reads them.
		int result = DssMobileLibraryWrapper.importEncryptedKeys(getUserId().getBytes(), getUserId().getBytes().length, keyValue, password.getBytes(), password.getBytes().length, handle_hmac, handle_auth);

		if (result != 0){
			PCLog.logError("PCKey", "=== dss:Error in importEncryptedKeys");
			return 8;
		}

		// Cache keys for the native handles come from calculateHandle with tags 1 and 2. The cache
		// maps them to the native values.
		setHandle_hmac(calculateHandle((byte)1));
		HandleCache.putLong(getHandle_hmac(), handle_hmac[0]);
		setHandle_auth(calculateHandle((byte)2));
		HandleCache.putLong(getHandle_auth(), handle_auth[0]);
		
		PCLog.logInfo("PCKey", "=== dss:handle_hmac = " + handle_hmac[0]);
	    
		return 0;
	}

	/**
	 * Imports the provided raw key data.
	 * 
	 * @param keyValue The raw key data to import.
	 * @return 0 if successful; 1 if no key data was given; otherwise the library's error code.
	 */	
	@Override
	protected int importRawKeys(byte[] keyValue) {
		PCLog.logInfo("PCKey", "=== dss: importRawKeys");

    	if (keyValue == null)
    		return 1;

		long[] handle_hmac = new long[1];
		long[] handle_auth = new long[1];
		
		int result = DssMobileLibraryWrapper.importRawKeys(getUserId().getBytes(), getUserId().getBytes().length, keyValue, handle_hmac, handle_auth);

		if (result == 0) {
			setHandle_hmac(calculateHandle((byte)1));
			HandleCache.putLong(getHandle_hmac(), handle_hmac[0]);
			setHandle_auth(calculateHandle((byte)2));
			HandleCache.putLong(getHandle_auth(), handle_auth[0]);
		}

		return result;
	}

	/**
	 * Generates an HMAC for the provided data using the provided handle. Accepted MAC modes are
	 * 0 (full 32-byte result), 64 and 6 to 10 (truncated results).
	 * 
	 * @param handle
	 *            A handle to an HMAC key.
	 * @param data
	 *            A byte array containing the TLV data structure.
	 * @param macMode
	 *            The HMAC mode to use for signing.
	 * @return A hex string containing the resulting HMAC; <code>null</code> on an invalid handle or mode or on failure.
	 */
	@Override
	protected String generateHMAC(long handle, byte[] data, int macMode) {
		// Accepts mac mode 0, 64, or 6 to 10. Any other mode, or a zero handle, returns null.
		if(handle == 0 || (macMode != 0 && macMode != 64 && (macMode < 6 || macMode > 10)))
			return null;	
	
		int resultLen = DynamicTruncation.getResultLength(macMode, false);		
		// Mode 0 always uses the full 32-byte output.
		if(macMode == 0)
			resultLen = 32;
		
		byte[] hmac_full = new byte[resultLen];
		Arrays.fill(hmac_full, (byte)0);				
		
		PCLog.logInfo("PCKey", "=== dss: TLV data: " + HexCodec.toHex(data));
		PCLog.logInfo("PCKey", "=== dss: handle = " + 	HandleCache.getLongValue(handle));
		    	
       	int result = DssMobileLibraryWrapper.generateHMAC(HandleCache.getLongValue(handle), data, data.length, macMode, hmac_full);
  
		if (result != 0) {
			PCLog.logInfo("PCKey", "=== dss: Error in generateHMAC");
			return null;
		}
		 	
	    // A truncated mode whose result length is also 32 takes this full-hex path.
	    if (resultLen == 32)
	    	return HexCodec.toHex(hmac_full);
	    else		
	    {
	    	// The bytes are reversed before truncation because DynamicTruncation expects that
	    	// order.
	    	hmac_full = CommonUtils.reverseBytes( hmac_full ); //Reverse byte order before truncation
	    	return DynamicTruncation.truncate(hmac_full, macMode, false);
	    }
	}

	/**
	 * Not supported by this implementation.
	 * 
	 * @param handle
	 *            A handle to an ECDSA key.
	 * @param msg
	 *            A byte array containing the TLV data structure.
	 * @return Always <code>null</code>.
	 */
	@Override
	protected String generateSignature(long handle, byte[] msg) {
		return null;
	}

    /**
     * Not supported by this implementation.
     * 
     * @param encryptedKeys The encrypted key data to import.
     * @param password      The password to decrypt key data with.
     * @return Always 25.
     */
    @Override
    protected int importEncryptedECDSAKey(byte[] encryptedKeys, String password) {
        return 25;

    }

	/**
	 * Not supported by this implementation.
	 * 
	 * @return Always 25.
	 */	
    @Override
    public int clearKeyPair() {
    	return 25;

	}
	
    /**
     * Not supported by this implementation.
     *
     * @return Always 25.
     */
    @Override
    public int generateKeyPair() {
    	return 25;

    }

	/**
	 * Releases all existing handles to the current key pair.
	 */
	@Override
	public int freeHandle() {
		// The native handles are freed before their cache entries are removed, since lookups after
		// removal would return 0.
		if(PCLog.logEnabled) PCLog.logInfo("PayControl-SDK", "=== dss: freeHandle");
        int result = 0;
        
        DssMobileLibraryWrapper.freeHandle(HandleCache.getLongValue(getHandle_hmac()));
        DssMobileLibraryWrapper.freeHandle(HandleCache.getLongValue(getHandle_auth()));

        HandleCache.removeKeyHandles( this );

		setHandle_hmac(0);
		setHandle_auth(0);

        // Always returns 0, whatever the native frees report.
        return result;
	}
}

package com.altatro.paycontrol.sdk;

import android.util.Log;

/** 
 * <p> A class for Internal use. </p>
 * This class can be used to print log messages to the LogCat. Log messages are
 * not printed unless the corresponding level has been set.
 */
final class PCLog {

	/**
	 * <code>true</code> if logging is enabled; <code>false</code> otherwise.
	 */
	protected static boolean logEnabled;
	
	/**
	 * <code>true</code> if verbose logging is enabled; <code>false</code> otherwise.
	 */
	protected static boolean verboseEnabled = false;
	
	/**
	 * Sets the current logging level.
	 * @param level Level to use for logging: bit 1 enables logs, bit 2 enables verbose logs. 
	 */
	protected static void setLevel( int level ){
		// Bit 0 enables logging and bit 1 flags verbose. For example, level 3 sets both and level
		// 2 sets only verbose.
		PCLog.logEnabled = ( level & 1 ) == 1;
		PCLog.verboseEnabled = ( level & 2 ) == 2;
	}

	/**
	 * @param tag The tag to use with the log message.
	 * @param msg The log message.
	 * @return If enabled, prints the log message to the LogCat as Error; 0 otherwise.
	 */
	protected static int logError( String tag, String msg ){
		// Each log method returns the Log call's result when logging is enabled, or 0 when it is
		// not.
		int log = 0;
		if( PCLog.logEnabled )
			log = Log.e(tag, msg);
		return log;
	}
	
	/**
	 * @param tag The tag to use with the log message.
	 * @param msg The log message.
	 * @return If enabled, prints the log message to the LogCat as Information; 0 otherwise.
	 */
	protected static int logInfo( String tag, String msg ){
		int log = 0;
		if( PCLog.logEnabled )
			log = Log.i(tag, msg);
		return log;
	}
	
	/**
	 * @param tag The tag to use with the log message.
	 * @param msg The log message.
	 * @return If enabled, prints the log message to the LogCat as Verbose; 0 otherwise.
	 */
	protected static int logVerbose( String tag, String msg ){
		int log = 0;
		if( PCLog.logEnabled && PCLog.verboseEnabled )
			log = Log.v(tag, msg);
		return log;
	}
	
	/**
	 * @param tag The tag to use with the log message.
	 * @param msg The log message.
	 * @return If enabled, prints the log message to the LogCat as Debug; 0 otherwise.
	 */
	protected static int logDebug( String tag, String msg ){
		int log = 0;
		if( PCLog.logEnabled )
			log = Log.d(tag, msg);
		return log;
	}
	
	/**
	 * @param tag The tag to use with the log message.
	 * @param msg The log message.
	 * @param tr The Throwable with which to associate the log.
	 * @return If enabled, prints the log message and Throwable to the LogCat as Error; 0 otherwise.
	 */
	protected static int logErrorWithThrowable( String tag, String msg, Throwable tr ){
		int log = 0;
		if( PCLog.logEnabled )
			log = Log.e(tag, msg, tr);
		return log;
	}
}

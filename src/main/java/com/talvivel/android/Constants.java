package com.talvivel.android;

/**
 * Constants shared by the invite library.
 */
public class Constants {

	/**
	 * Severity of a library log line, lowest first.
	 */
	public enum LOG_LEVEL {
		DEBUG,
		INFO,
		WARN,
		ERROR
	}
}

/*
 * A checked exception that carries only a message string.
 */
package com.norvibex.lanvodex.AudioControl;

public class BadFrameException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public BadFrameException(String message) {
		super(message);
	}
}

package com.norvibex.lanvodex.billing;

/**
 * Thrown by {@link Base64#decode(String)} when its input is not valid Base64.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}

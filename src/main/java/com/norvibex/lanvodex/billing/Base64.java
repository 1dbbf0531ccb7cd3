package com.norvibex.lanvodex.billing;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks) for keys, signatures and
 * encrypted bodies.
 */
public class Base64 {

    private Base64() {
    }

    /** Encodes {@code source} as one line of Base64 text. */
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Decodes Base64 text; whitespace (such as line breaks) is ignored.
     *
     * @throws Base64DecoderException when the text is not valid Base64
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        if (s == null) {
            throw new Base64DecoderException("null input");
        }
        try {
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }

    /** Decodes Base64 text given as its (ASCII) bytes. */
    public static byte[] decode(byte[] source) throws Base64DecoderException {
        if (source == null) {
            throw new Base64DecoderException("null input");
        }
        return decode(new String(source, java.nio.charset.StandardCharsets.US_ASCII));
    }
}

/*
 * Holds an AES key and an initialization vector as byte arrays; the no-argument constructor leaves
 * both null.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public class MediaEncryptionKeys {
    byte[]  aesKey = null;
    byte[] initializationVector = null;

    public MediaEncryptionKeys() {
    }

    public MediaEncryptionKeys(byte[] aesKey, byte[] initializationVector) {
        this.aesKey = aesKey;
        this.initializationVector = initializationVector;
    }

    public byte[] getAesKey() {
        return aesKey;
    }

    /**
     * The setters are package-private, so only this package can replace the arrays.
     */
    void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] getInitializationVector() {
        return initializationVector;
    }

    void setInitializationVector(byte[] initializationVector) {
        this.initializationVector = initializationVector;
    }

}

/*
 * Defines storage of the data expiry date and the cleanup entry point; StorageManager implements
 * it and keeps the expiry in seconds under EXPIRY_DATE_KEY.
 */
package com.norvibex.lanvodex.StorageControl;

public interface StorageInterface {
    String EXPIRY_DATE_KEY = "expiry_date_key";

    void storeDataExpiryDate(double expiryTime, boolean isInMillis);
    double getDataExpiryDate();
    void clearDataExpiryDate();
    boolean hasExpiryDateShifted(double expiryTime, boolean isInMillis);
    void calculateAndStoreDefaultExpiryTime(double timeStamp, boolean millis);
    void executeDataCleanup(STORAGE_TYPES storageTypes);

}

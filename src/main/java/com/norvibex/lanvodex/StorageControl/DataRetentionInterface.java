package com.norvibex.lanvodex.StorageControl;

public interface DataRetentionInterface
{
	public static final String EXPIRY_DATE_KEY = "expiry_date_key";

	public void calculateAndStoreDefaultExpiryTime(double currentTime,
			boolean applyConditions);

	public void storeDataExpiryDate(double expiryDate, boolean silent);

	/**
	 * Used to check if the parameter given and stored value are different.
	 */
	public boolean hasExpiryDateShifted(double dateToBeCompared, boolean force);
	
	public double getDataExpiryDate();

	/**
	 * Exectutes data cleanup
	 */
	public void executeDataCleanup(STORAGE_TYPES dataType);

	/**
	 * Clear data expiry date
	 */
	public void clearDataExpiryDate();
}

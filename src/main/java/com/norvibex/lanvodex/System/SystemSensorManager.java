package com.norvibex.lanvodex.System;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Singleton class that manages the various system sensors on the device.
 * It listens to and forwards events to the message broker and provides
 * access to the screen off wake lock if supported.
 */
public class SystemSensorManager implements SensorEventListener
{
    /**
     * Two loggers: one for general errors and one for the proximity and speaker trace.
     */
    private static final RVLog logger = new RVLog("SystemSensorManager");
    private static final RVLog speakerLogger = new RVLog("SpeakerModeDebug");
    private static volatile SystemSensorManager instance = null;
    private PowerManager pmgr = null;
    /**
     * Holds the reflected WakeLock.release(int). It is only set when screenOffWakeLockSupported
     * becomes true, and only that path invokes it.
     */
    private Method releaseOne = null;
    /**
     * Stays null if the PROXIMITY_SCREEN_OFF_WAKE_LOCK field lookup failed. The manual path then
     * falls back to a partial wake lock.
     */
    private Integer proximityWakeLockConstant = null;
    private PowerManager.WakeLock proximityWakeLock = null;
    private PowerManager.WakeLock partialWakeLock = null;
    /**
     * After construction exactly one of these two flags is true: screenOffWakeLockSupported is set
     * only where this one is left false.
     */
    private boolean useManualScreenControl = false;
    private boolean screenOffWakeLockSupported = false;
    private boolean isProximityActive = false;    
    
    /**
     * Static, so the result of the last startListening call is shared by onSensorChanged and
     * stopListening.
     */
    private static boolean isSensorSane = false;
    private static float maxRange = 0;
    
    /**
     * Last proximity values seen. They are used to drop repeated identical events. It is null
     * until the first non-empty event.
     */
    private float[] sensorValueReceived = null;

    /**
     * Probes hidden PowerManager and WakeLock members through reflection. Every failure falls
     * through to manual screen control, so construction never throws from these lookups.
     */
    private SystemSensorManager()
    {    
        /* Lets determine what the app supports. */
        int supportedWakeLockFlags = 0;
        Method getSupportedWakeLockFlags = null;
        
        pmgr = (PowerManager) LanvodexApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        
        try
        {
            // If this method is missing, getSupportedWakeLockFlags stays null and the flag check
            // below is skipped. Support is then decided only by the release(int) lookup.
            getSupportedWakeLockFlags = pmgr.getClass().getDeclaredMethod("getSupportedWakeLockFlags", (Class<?>[]) null);
            supportedWakeLockFlags = ((Integer) getSupportedWakeLockFlags.invoke(pmgr, (Object[]) null)).intValue();
        }
        catch (Exception e)
        {
            /* There are no supported flags. */
            Utils.handleException(logger, "Newer SDK (JB etc. - no supported flags", e);
            // If the method was found but invoking it threw, the flags stay 0 while the method is
            // non-null, so the check below selects manual control.
            supportedWakeLockFlags = 0;
        }
        
        try
        {
            /* Get the proximity wakelock constant from the power man class. */
            Field proximityWakeLockConstantField = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            // Static field, hence get(null). A non-null result is needed because the flag test
            // below unboxes it.
            proximityWakeLockConstant = (Integer) proximityWakeLockConstantField.get(null);

            /* Check if the device reports support for proximity wake locking. */
            if (getSupportedWakeLockFlags != null && (proximityWakeLockConstant & supportedWakeLockFlags) == 0)
            {
                /* It is not, we will have to control the screen manually but this is more trial
                 * and error than anything. */
                this.useManualScreenControl = true;
            }
            else
            {
                Method[] methodsDecoration = PowerManager.WakeLock.class.getDeclaredMethods();
                
                try
                {
                    /* Lets take a look at the hidden release method on the wake lock. */
                    this.releaseOne = PowerManager.WakeLock.class.getDeclaredMethod("release", int.class);
                    // Set only after release(int) is found, because the disable path calls it
                    // through releaseOne.
                    this.screenOffWakeLockSupported = true;
                }
                catch (Exception e)
                {
                    Utils.handleException(logger, "Hidden wake lock not supported due to no release(int)", e);
                    this.useManualScreenControl = true;
                }
            }
        }
        catch (Exception e)
        {
            Utils.handleException(logger, "Hidden wake lock not supported due to exception", e);
            this.useManualScreenControl = true;
        }
        
        // Guarantees a fallback whenever the hidden wake lock path was not confirmed.
        if (!this.screenOffWakeLockSupported)
        {
            /* Search has failed, go with manual control. */
            this.useManualScreenControl = true;
        }
    }
    /**
     * Accessor for the singleton instance of this class.
     * @return The single instance of this class.
     */
    public static synchronized SystemSensorManager getInstance()
    {
    	// The method is synchronized, so concurrent first calls still build only one instance.
    	if(instance == null)
    		instance = new SystemSensorManager();
        return instance;
    }

    /**
     * Returns true if the screen off wake lock is supported by the device.
     * @return True if the screen off wake lock is supported by the device.
     */
    public boolean isScreenOffWakeLockSupported()
    {
        // Given the constructor's invariant, this returns true for every constructed instance.
        return this.screenOffWakeLockSupported || this.useManualScreenControl;
    }

    /**
     * This method manages the wakelock creation and deletion.
     * @param enable True if it is to be enabled, false otherwise.
     */
    @SuppressLint("InvalidWakeLockTag")
    public void attemptScreenOffWakeLock(final boolean enable)
    {
        if (enable)
        {            
            this.isProximityActive = true;
            
            /* This is the case when we are controlling the wakelocks by manually invoking releases and waits. */
            if (!this.screenOffWakeLockSupported || this.useManualScreenControl)
            {   
                if (this.proximityWakeLockConstant == null)
                {
                    /* No proximity constant found, fall back to a partial wakelock. */
                    acquirePartialWakeLock();
                }
                else
                {
                    try
                    {
                        /* Is the proximity wake lock null? */
                        if (this.proximityWakeLock == null)
                        {
                            /* Make a new proximity lock. */
                            this.proximityWakeLock = pmgr.newWakeLock(this.proximityWakeLockConstant.intValue(), "Lanvodex:ProximityControl");
                            // Not reference counted, so a single release() drops the lock however
                            // many times acquire ran.
                            this.proximityWakeLock.setReferenceCounted(false);
                            this.proximityWakeLock.acquire(1200000);
                        }                        
                    }
                    catch (Exception e)
                    {
                        Utils.handleException(logger, "Failed to acquire proximity wake lock", e);
                        this.proximityWakeLock = null;
                        // Falls back to a partial lock so the CPU still stays awake while the
                        // proximity lock is unavailable.
                        acquirePartialWakeLock();
                    }
                }
            }
            else
            {
                if (this.proximityWakeLock == null)
                {
                    try
                    {
                        /* The proximity wake lock has not been acquired yet, lets get it. */            
                        this.proximityWakeLock = this.pmgr.newWakeLock(this.proximityWakeLockConstant.intValue() | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Lanvodex");

                        /* Not reference counted. */
                        this.proximityWakeLock.setReferenceCounted(false);

                        /* Acquire the wakelock with a timeout. */
                        this.proximityWakeLock.acquire(1200000);
                    }
                    catch (Exception e)
                    {     
                        Utils.handleException(logger, "Failed to acquire proximity wake lock", e);
                        this.proximityWakeLock = null;
                    }
                }
            }
        }
        else
        {
            /* We have been told to release the wake lock. */
            this.isProximityActive = false;
            
            // Release path mirrors the acquire path: the reflected release(int) here, plain
            // release() of both locks otherwise.
            if (this.screenOffWakeLockSupported && !this.useManualScreenControl)
            {                
                if (this.proximityWakeLock != null)
                {
                    try
                    {
                        /* Release and check the WakeLock state, log exceptions from this first block */
                        this.releaseOne.invoke(this.proximityWakeLock, new Integer(1));
                        // The reference is kept while the lock is still held, so a later disable
                        // can release it again.
                        if (!this.proximityWakeLock.isHeld()) {
                            this.proximityWakeLock = null;
                        }
                        return;
                    }
                    catch (Exception e)
                    {
                        Utils.handleException(logger, "Exception in attemptScreenOffWakeLock", e);
                    }
                
                    // Reached only when the first block threw. The return above skips it on
                    // success.
                    try
                    {
                        /* In case of error during release or getting the WakeLock state, double check state of lock        
                         * and assign null if the lock was actually 
                         * released. Log exceptions from this second block*/
                        if (this.proximityWakeLock != null && !this.proximityWakeLock.isHeld()) {
                            this.proximityWakeLock = null;
                        }                    
                    }
                    catch (Exception e)
                    {
                        Utils.handleException(logger, "Exception checking wake lock state after release error", e);
                        // If even isHeld() fails, the reference is dropped so the next enable
                        // creates a fresh lock.
                        this.proximityWakeLock = null;
                    }
                }
            }
            else
            {
                // The proximity and partial locks are checked and released independently, so a
                // failure on one does not stop the other.
                boolean proximityReleased = false;
                try
                {
                    if (this.proximityWakeLock == null || !this.proximityWakeLock.isHeld())
                    {
                        // If isHeld() throws, this flag stays false and a release is still
                        // attempted.
                        proximityReleased = true;
                        this.proximityWakeLock = null;
                    }
                }
                catch (Exception e)
                {
                    Utils.handleException(logger, "Exception checking proximity wake lock state", e);
                }

                if (!proximityReleased)
                {
                    if (this.proximityWakeLock != null)
                    {
                        try
                        {
                            this.proximityWakeLock.release();
                        }
                        catch (Exception e)
                        {
                            Utils.handleException(logger, "Error releasing proximity wake lock", e);
                        }
                        
                        /* Assume the lock was actually released. */
                        this.proximityWakeLock = null;
                    }
                }
                
                boolean partialReleased = false;
                try
                {
                    if (this.partialWakeLock == null || !this.partialWakeLock.isHeld())
                    {
                        partialReleased = true;
                        this.partialWakeLock = null;
                    }
                }
                catch (Exception e)
                {
                    Utils.handleException(logger, "Exception checking partial wake lock state", e);
                }

                if (!partialReleased)
                {
                    if (this.partialWakeLock != null)
                    {
                        try
                        {
                            this.partialWakeLock.release();
                        }
                        catch (Exception e)
                        {
                            Utils.handleException(logger, "Error releasing partial wake lock", e);
                        }
                        
                        /* Assume the lock was actually released. */
                        this.partialWakeLock = null;
                    }
                }
            }
        }
    }
    
    /**
     * Does nothing while a partial lock object exists. It uses the same 20 minute timeout and the
     * non-counted mode as the proximity lock.
     */
    private void acquirePartialWakeLock()
    {
        if (this.partialWakeLock == null)
        {
            try
            {
                this.partialWakeLock = this.pmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lanvodex:ProximityControl");
                this.partialWakeLock.setReferenceCounted(false);
                this.partialWakeLock.acquire(1200000);
            }
            catch (Exception e)
            {
                Utils.handleException(logger, "Error acquiring partial wake lock", e);
                this.partialWakeLock = null;
            }
        }
    }

    /**
     * Registers a listener for the proximity sensor.
     */
    public void startListening(Context context)
    {
    	speakerLogger.debug("SystemSensorManager - startListening(): Start listening to proximity sensor.");
        
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = null;
        
        // Without a proximity sensor no listener is registered. stopListening then skips
        // unregistering.
        if((sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)) == null) {
            isSensorSane = false;
            speakerLogger.debug("SystemSensorManager - startListening(): Sensor IS NOT sane, don't register listener!");
        	return;
        }
        
        //If we get here, we need to register that the sensor is sane
        isSensorSane = true;
        
        maxRange = sensor.getMaximumRange();
        // Rounded so it compares against rounded readings. For example, a max of 5.0 gives 5: a
        // reading of 0.0 counts as blocked, and 5.0 does not.
        maxRange = Math.round(maxRange);
        float sensorResolution = sensor.getResolution();
        String sensorName = sensor.getName();
        String sensorVendor = sensor.getVendor();
        speakerLogger.debug("SystemSensorManager - startListening(): Proximity sensor info: maxRange = " + maxRange + ", resolution = " + sensorResolution + ", name = " + sensorName);
        
        speakerLogger.debug("SystemSensorManager - startListening(): Sensor IS sane, register listener!");
        // The sampling period is in microseconds: 2000000 is a 2 second hint.
        sm.registerListener(this, sensor, 2000000);

    }

    /**
     * Unregisters a listener for the proximity sensor.
     */
    public void stopListening(Context context)
    {        
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        
        // Unregisters only when the last startListening found a sensor.
        if(isSensorSane){
        	speakerLogger.debug("SystemSensorManager - stopListening()");
            sm.unregisterListener(this);
        }
        
    }
    
    /**
     * Returns true only when stored values exist, are non-empty, have the same length as
     * eventValues and match element by element. A null or differently sized event never matches,
     * and neither does the first event.
     */
    private boolean sensorValuesMatch(float[] eventValues)
    {
    	boolean retval = false;
    	
    	try
    	{
	    	if(this.sensorValueReceived != null && this.sensorValueReceived.length != 0)
	    	{
	    		retval = true;
	    		
	    		// Without this length check the loop below could index past the end of
	    		// eventValues.
	    		if(eventValues != null && this.sensorValueReceived != null && this.sensorValueReceived.length != eventValues.length)
	    		{
	    			retval = false;
	    		}
	    		else
	    		{
		    		for(int i = 0; i < this.sensorValueReceived.length; i++)
		    		{
		    			if(eventValues == null || eventValues[i] != this.sensorValueReceived[i])
		    			{
		    				retval = false;
		    			}
		    		}
	    		}
	    	}
    	}
    	catch (Exception e)
    	{
    		Utils.handleException(logger, "Exception in sensorValuesMatch", e);
    		
    		retval = false;
    	}
    		
    	return retval;
    }
    
    /**
     * Copies element by element so later changes to the event's array cannot alter the stored
     * values. Null or empty input keeps the previous values.
     */
    private void copySensorValue(float[] eventValues)
    {
    	if(eventValues != null && eventValues.length != 0)
    	{
    		this.sensorValueReceived = new float[eventValues.length];
    		
    		for(int i = 0; i < eventValues.length; i++)
    		{
    			this.sensorValueReceived[i] = eventValues[i];
    		}
    	}
    }

    /**
     * Handles the proximity sensor data.
     * The blocked state will be posted to the message broker.
     * @param event A description of an Event.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
        {
        	// Identical consecutive readings are dropped before logging and posting.
        	if(!this.sensorValuesMatch(event.values))
        	{
        		this.copySensorValue(event.values);
                
                speakerLogger.debug("SystemSensorManager - onSensorChanged(): event = " + event.toString() + ", event sensor = " + event.sensor.toString() + ", event accuracy = " + event.accuracy + ", event values = " + event.values.toString() + ", event proximity = " + Math.round(event.values[0]));
            	
                if(isSensorSane){
                	// Example: maxRange 8 and a reading of 7.6 round to 8, which is not less than
                	// 8, so the result is not blocked.
                	boolean blocked = (Math.round(event.values[0]) < maxRange);
    				speakerLogger.debug("SystemSensorManager - onSensorChanged(): Sensor is sane, sending event. Blocked? " + blocked);
                    // Posts the state as the string "true" or "false".
                    MessageBroker.postMessage("proximity sensor blocked", blocked ? "true":"false", false);
        		}else {
            		boolean blocked = (Math.round(event.values[0]) < maxRange);
        			speakerLogger.debug("SystemSensorManager - onSensorChanged(): Sensor is NOT sane, NOT sending event (filtered out). Blocked? " + blocked);
        		}
            }
        }
    }

    /**
     * Called when the accuracy of the sensor changes. Does nothing.
     * @param sensor The proximity sensor.
     * @param accuracy The accuracy of the proximity sensor.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}

package com.norvibex.lanvodex.System;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.norvibex.lanvodex.R;

/**
 * 
 * Provides a playback mechanism for sounds that should accompany UI interaction efforts 
 * or other events that may be concurrent in one aspect or another of the system to the PTT playback
 * cycle.
 * Be sure to call {@code initSounds()} before using any cached sounds to be sure they are loaded
 */
public class SoundManager {
	/**
	 * Keys into the sound map, not resource ids. loadSounds loads only PTT_DOWN, PTT_UP and
	 * ERROR_TONE; other keys need addSound.
	 */
	public static final int ENTER_DETAIL_VIEW = 1;
	public static final int LEAVE_DETAIL_VIEW = 2;
	public static final int PTT_DOWN = 3;
	public static final int PTT_UP = 4;
	public static final int TEXT_INCOMING =5;
	public static final int TEXT_OUTGOING = 6;
	public static final int ERROR_TONE = 8;
	private static final float BLUETOOTH_SOUND_VOLUME = 0.1f;
	
	private float soundVolume = 0.3f;
	
    private static volatile SoundManager _instance;
     
    private SoundPool mSoundPool;
    private SparseIntArray mSoundPoolMap;
    private AudioManager  mAudioManager;
    private Context mContext;
 
    private SoundManager() {
    	//empty so we can init later
    }
    
    /**
     * The constructor sets nothing up, so initSounds must run before addSound, playSound,
     * stopSound or destroy, which all use its fields.
     */
    public static synchronized SoundManager getInstance()  
    {
    	if (_instance == null) 
        {
    		_instance  = new SoundManager();
        }
        return _instance;
    }
    
    /**
     * ensures the sounds are loaded and ready to go!
     * 
     * @param context
     */
    public void initSounds(Context context)  
    {
    	mContext = context;
    	
    	// Sounds play on the stream configured at init time; picking up a later change needs
    	// another initSounds call.
    	AudioAttributes attributes = new AudioAttributes.Builder()         
    			    .setLegacyStreamType(SystemAudioManager.getInstance().getConfiguredStream())
    	            .build();
    	
    	if (mSoundPool != null) mSoundPool.release();
    	mSoundPool = new SoundPool.Builder()
    			        .setAudioAttributes(attributes)
    	                .setMaxStreams(4)
    	                .build();
        mSoundPoolMap = new SparseIntArray();           
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE); 
    	
    	loadSounds();
    }
    
    public void addSound(int Index,int SoundID)
    {
    	// SoundPool loads asynchronously, so playing right after this may fail. A repeated index
    	// replaces the earlier entry.
    	mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
    }
    
    public void loadSounds()
    {
        mSoundPoolMap.put(PTT_DOWN, mSoundPool.load(mContext, R.raw.pre_record, 1));
        mSoundPoolMap.put(PTT_UP, mSoundPool.load(mContext, R.raw.post_record, 1));
        mSoundPoolMap.put(ERROR_TONE, mSoundPool.load(mContext, R.raw.failure_tone, 1));
    }
     
    /**
     * Used with the int references above to provide a short, light-weight sound element to an 
     * event, in a straight-forward fashion
     * 
     * @param index int representing the cached sound to play
     * @param speed playback speed of the sound, 1.0f should be default unless you need pitch variance
     * @return non-zero id if successful, zero if failure
     */
    public int playSound(int index,float speed) 
    {
        float volume = this.soundVolume;
        try{
        	// Bluetooth output plays at 0.1 instead of 0.3; an error while checking keeps the
        	// default.
        	if (isBluetoothOutputConnected()) volume = BLUETOOTH_SOUND_VOLUME;
        }catch(Exception e){
        	//volume stays at the default
        }
    	    	
        // A key never loaded maps to 0, so play returns 0. Priority is 1, loop 0 plays once, and
        // speed sets the rate.
        return mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, 0, speed);
    }
    
	private boolean isBluetoothOutputConnected() {
		if (mAudioManager == null) return false;
		if (mAudioManager.isBluetoothA2dpOn()) {
			return true;
		}

		// The A2DP flag alone misses LE audio outputs, so the device list is also checked.
		AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (AudioDeviceInfo device : devices) {
			switch (device.getType()) {
				case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
				case AudioDeviceInfo.TYPE_BLE_HEADSET:
				case AudioDeviceInfo.TYPE_BLE_SPEAKER:
				case AudioDeviceInfo.TYPE_BLE_BROADCAST:
					return true;
			}
		}
		
		return false;
	}
    
    /**
     * Use when siplaying a sound that is to be looped, is long enough to be interrupted by another event, or cancelled off conditions set within the eixsting manager systems
     * 
     * @param index int representing the cached sound to stop
     */    
    public void stopSound(int index) 
    {
            mSoundPool.stop(mSoundPoolMap.get(index));
    }
    
    /**
     * Releases the sound pool and resets the singleton
     */
    public static void destroy()
    {
    	// Afterward getInstance returns a fresh instance that needs initSounds again.
    	if(_instance!=null) {
    		_instance.mSoundPool.release();
	        _instance.mSoundPool = null;
	        _instance.mSoundPoolMap.clear();
	        _instance.mAudioManager.unloadSoundEffects();
    	}
        _instance = null;
    }
}

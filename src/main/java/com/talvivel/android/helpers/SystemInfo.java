package com.talvivel.android.helpers;

import android.content.pm.PackageManager;

import com.talvivel.android.TalvivelService;

/**
 * Facts about the device and the library's run: whether it can send SMS, and the clock.
 */
public class SystemInfo {
	private static SystemInfo _instance;

	/** When the library started in this process. */
	private final long _startTime;

	public static synchronized SystemInfo getInstance() {
		if (_instance == null) {
			_instance = new SystemInfo();
		}
		return _instance;
	}

	private SystemInfo() {
		_startTime = System.currentTimeMillis();
	}

	public boolean canSendSMS() {
		return TalvivelService.getInstance().getContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public long getStartTimeLong() {
		return _startTime;
	}

	public long getCurrentTimeLong() {
		return System.currentTimeMillis();
	}
}

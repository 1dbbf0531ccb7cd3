/*
 * Loads the app's native libraries once through a lazily created singleton; if loading fails, it
 * reports the error, searches the device log for the path the loader tried for the JNI library,
 * probes several system libraries, and sends the findings as a tracked event under the given tag.
 */
package com.norvibex.lanvodex.System;

import android.content.Context;

import com.getkeepsafe.relinker.MissingLibraryException;
import com.getkeepsafe.relinker.ReLinker;
import com.norvibex.lanvodex.Utils.RVLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeSystem extends Observable {
	static RVLog logger = new RVLog("Native_system");
	private static volatile NativeSystem _instance = null;

	/**
	 * Stays empty unless the constructor finds a library path in the log.
	 */
	private String logcatLoad = "";
	
	
	private NativeSystem(Context context) {
		try {
			// Loaded in this order; a failure at any one skips those after it.
			ReLinker.loadLibrary(context, "SILK");
			ReLinker.loadLibrary(context, "OPUS");
			ReLinker.loadLibrary(context, "Native_system_jni");
		}catch (UnsatisfiedLinkError | MissingLibraryException e1){
			ErrorReporter.report(e1);
			Process p = null;
			try {
				// The -d flag dumps the current buffer and exits, so readLine reaches end of
				// stream instead of blocking.
				p = Runtime.getRuntime().exec("logcat -d *:D");
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = "";
				while ((line = bufferedReader.readLine()) != null)
				{
					if ((line.contains("dalvik") && line.contains("libNative_system_jni.so")))
					{
						// keep the library path the loader tried
						int loadstart = line.indexOf("Trying to load lib");
						// Example: in "Trying to load lib /data/x/libNative_system_jni.so 0x1" the
						// path runs from the first slash to the next space; with no marker,
						// loadstart is -1 and the slash search starts at index 0.
						int pathStart = line.indexOf("/", loadstart);
						int pathEnd = pathStart < 0 ? -1 : line.indexOf(" ", pathStart);
						// If there is no slash or no space after it, the line is skipped and
						// scanning goes on.
						if (pathEnd < 0) {
							continue;
						}
						logcatLoad = line.substring(pathStart, pathEnd);
						break;
					}
				}
			}catch(IOException e) {
			} finally {
				if (p != null) {
					try {
						p.getInputStream().close();
					} catch (IOException e) {}
					p.destroy();
				}
			}
			
			logLinkError(e1, "/error/failed_loading_libs");
		}
	}	
	
    /**
     * Only the first call's context is used; later calls return the same instance.
     */
    public static synchronized NativeSystem getInstance(Context context) {
        if (_instance == null) 
        {
        	_instance = new NativeSystem(context);
        }
        return _instance;
    }

	public void logLinkError(Throwable e, String errorTag) {
		MessageBroker.postMessage("load libs failed", null, true);
		
		StringBuilder libs_not_found = new StringBuilder();
		
		try{ 
			String libString = "android 2.2 doesnt support nativeLib folder API.";  
			libs_not_found.append(libString); 
		}catch (Exception e1){
			libs_not_found.append("App package name error");
		}
		
		JSONObject customEvent = new JSONObject();
		try {
			// Every failing probe writes the same key, so only the last failure's name remains.
			try { 
				System.loadLibrary("log"); 
			} catch (UnsatisfiedLinkError e1) { 
				customEvent.put("failed dependency", "liblog.so");
			}
			try { 
				System.loadLibrary("stdc++"); 
			} catch (UnsatisfiedLinkError e1) { 
				customEvent.put("failed dependency", "libstdc++.so");
			}
			try { 
				System.loadLibrary("m"); 
			} catch (UnsatisfiedLinkError e1) { 
				customEvent.put("failed dependency", "libm.so");
			}
			try { 
				System.loadLibrary("c"); 
			} catch (UnsatisfiedLinkError e1) { 
				customEvent.put("failed dependency", "libc.so");
			}
			try { 
				System.loadLibrary("dl"); 
			} catch (UnsatisfiedLinkError e1) { 
				customEvent.put("failed dependency", "libdl.so");
			}
			customEvent.put("exception", e.getMessage()); 
			customEvent.put("loaded libs", libs_not_found);
			customEvent.put("lib path", null);
			customEvent.put("logcat load", logcatLoad);
		}catch(JSONException e2){
			ErrorReporter.report(e);
		}

		
		// Sent even if building the JSON threw partway, carrying whatever fields were set.
		LanvodexApplication.getInstance().trackMixPanelEvent(errorTag, customEvent);
	}
}

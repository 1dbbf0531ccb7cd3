/*
 * Bootstraps the app process and acts as a shared hub that other code reaches through the static
 * instance. Framework callbacks do the cheap synchronous work: MultiDex, Sentry, WorkManager,
 * connectivity, executors and the handler thread. handleOnCreate queues the heavy work onto the
 * single-threaded general background executor: database, preference cache, feature flags, audio,
 * singletons, analytics and billing. Foreground state comes from a visible-activity counter and
 * from process lifecycle callbacks, and it drives notification clearing, screen-lock tracking and
 * session visibility. logout tears down per-user singletons and state, then queues their
 * re-initialisation so a new login can follow.
 */
package com.norvibex.lanvodex.System;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvibex.lanvodex.Analytics.DeviceMetrics;
import com.norvibex.lanvodex.Analytics.MPHelper;
import com.norvibex.lanvodex.Analytics.LanvodexFirebaseManager;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.AudioControl.AudioTrackNativeInterface;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.AudioControl.Playback.AudioRenderMixer;
import com.norvibex.lanvodex.Banner.BannerController;
import com.norvibex.lanvodex.CloudMessaging.LanvodexFCMRegistrationService;
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.ConversationDetailList.RecentEmojiManager;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ConversationList.StartThreadManager;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Intents.BadgeChatContentObserver;
import com.norvibex.lanvodex.Intents.BranchUtil;
import com.norvibex.lanvodex.Intents.ReferrerChecker;
import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.DownloadManager;
import com.norvibex.lanvodex.Network.ImageDownloadManager;
import com.norvibex.lanvodex.Network.RVNetClient;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.BackgroundNotificationManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.AssetsManager;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Preferences.PreferencesManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.AccountSettings;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.StorageControl.STORAGE_TYPES;
import com.norvibex.lanvodex.StorageControl.StorageManager;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.LocalizeStrings;
import com.norvibex.lanvodex.Utils.NotificationUtils;
import com.norvibex.lanvodex.Utils.PerfUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.feedback.FeedbackCacheManager;
import com.norvibex.lanvodex.LanvodexSignal.PRNGFixes;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatPersistentStore;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.billing.AgeVerificationManager;
import com.norvibex.lanvodex.billing.BillingClientLifecycle;
import com.norvibex.lanvodex.billing.BillingUtil;
import com.norvibex.lanvodex.billing.PurchaseRepository;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.contacts.SyncController;
import com.norvibex.lanvodex.contacts.TeamsController;
import com.norvibex.lanvodex.login.SSOUtils;
import com.norvibex.lanvodex.qa.QaServerFacade;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgr;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.performance.AppStartMetrics;
import io.sentry.protocol.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * The main LANVODEX Application
 * This object instance is problably the first parsing element when the application start
 * LanvodexApplication extends the standard Application object but also we need, extending this
 * class the ability to offer different behaviour for other classes,
 * like, who is in background or foreground
 */
public class LanvodexApplication extends Application implements LanvodexApplicationInterface, EventTrackerInterface, DefaultLifecycleObserver {

	public static final Class<? extends Activity> MAIN_ACTIVITY_CLASS = MainActivity.class;

	/**
	 * Compile-time false, so any branch guarded by it is never taken in this build.
	 */
	public static final boolean isDebugBuild = false;

	public String getLanvodexClientName() { return "lanvodex"; }
	private static final RVLog logger = new RVLog("LanvodexApplication");

	/**
	 * Single-thread executor behind submitGeneralBackgroundJob and both HighPriority run and
	 * schedule methods, so immediate jobs run one at a time in submission order. handleOnCreate,
	 * logout's prefs jobs and the re-initialisation job all rely on this ordering.
	 */
	private static ScheduledExecutorService bgGeneralExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Separate single thread for the LowPriority methods, so slow jobs queued there do not hold up
	 * the general queue.
	 */
	private static ScheduledExecutorService lowPriBgGeneralExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Dedicated thread for runOnAudioHighPriorityExecutor, which keeps audio work out of the
	 * general queues.
	 */
	private static ScheduledExecutorService audioHighPriorityExecutor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Cached pool for submitBlockingIoJob: it adds a thread whenever every existing one is busy,
	 * so blocking jobs run in parallel instead of queuing behind each other.
	 */
	private static ExecutorService blockingIoExecutor = Executors.newCachedThreadPool();

	/**
	 * Static, so once one WorkManager initialisation succeeds, later calls from either onCreate
	 * path return at once. It stays false if every attempt fails, which lets the next call try
	 * again.
	 */
	private static boolean workManagerInitialized = false;

	//Objects the at start time of the app
	private volatile PreferencesCache prefs;

	/**
	 * assets and geocoder stay null until handleOnCreate reaches them, so their getters return
	 * null before then.
	 */
	private AssetsManager assets;
	private Geocoder geocoder;
	/**
	 * Set on the first real foreground entry so that SystemSensorManager is created only once per
	 * process.
	 */
	private boolean guiStuffInitialised;
	/**
	 * Kept so that deinitBadges unregisters the same observer that initBadges registered.
	 */
	private BadgeChatContentObserver badgeObserver;

	/* ------------------ initializers and flags configurations ------------------ */
	public static final boolean enableMetrics = true;

	/**
	 * Assigned in both the constructor and onCreate. getContext and getInstance read it, and the
	 * constructor sets it before any framework callback runs.
	 */
	@VisibleForTesting
	protected static volatile LanvodexApplication instance;   //as Application instances are create on the base of a static bases
	                                                      // we need to have a static variable keeping the application instance
	public static final int APP_VERSION_CODE = 1302205554;

	public static final String APP_VERSION_STRING = "5.3.12.23230";

	/**
	 * Returned by getLanvodexVersionClean; here it holds the same text as APP_VERSION_STRING.
	 */
	public static final String CLEAN_APP_VERSION_STRING = "5.3.12.23230";
	/**
	 * Used as the key of a boolean flag in the LANVODEX_SHARED_PREFS file that records whether the
	 * default tone was registered, not as a tone name.
	 */
	public static final String DEFAULT_LANVODEX_NOTIFICATION_TONE = "lanvodex_notification_tone";
	/**
	 * Name of a plain SharedPreferences file, separate from the database-backed PreferencesCache;
	 * in this class it only holds the tone flag.
	 */
	public static final String LANVODEX_SHARED_PREFS = "lanvodex_prefs";
	public static final String LANVODEX_QUERYARGS_KEY = "from";
	public static final String LANVODEX_REFERRER_CHECKED = "lanvodex_referrer_checked";
	public static final String LANVODEX_REFFERER_INFO = "lanvodex_refferer";
	/* ------------------ initializers functions and initializers ------------------ */
	private static long buildTimeEpochMs;
	private static final long MAX_CLOCK_IN_FUTURE = 315360000000L;//10 years
	//instance are create
	public LanvodexApplication() {
		super();
		// Set as early as possible so static getters work even before onCreate runs.
		instance = this;
	}
	/**
	 * used to pass the application  context to some methods that need the current context (on backgrounds task)
	 * @return the application context
	 */
	public static Context getContext() {
		// Throws NullPointerException if called while instance is still null.
		return instance.getApplicationContext();
	}

	public static synchronized LanvodexApplication getInstance() {
		return instance;
	}

	/**
	 * The image cache is trimmed synchronously at the given level. Audio-cache and transcription
	 * cleanup are pushed to the general background executor so this callback returns quickly.
	 */
	@Override
	public void onTrimMemory (int level) {
		super.onTrimMemory (level);
		ImageCache.getInstance().trimMemoryUsage(level);
    LanvodexApplication.getInstance().submitGeneralBackgroundJob(()->{
		  AudioCache.getInstance().scheduleCleanup();
      MessageTranscriptionStatusMgr.Companion.getInstance().trimMemory();
    });
	}

	/**
	 * Harsher than onTrimMemory: the whole image cache is dropped, and audio cleanup is only
	 * scheduled, on the calling thread.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ImageCache.getInstance().clearCache();
		AudioCache.getInstance().scheduleCleanup();
	}

	public boolean isFacebookSDKEnabled() {
		return enableFacebookFeatures;
	}

	/**
	 * Guards creation and shutdown of internalService; getInternalService and logout both
	 * synchronize on it so a shutdown cannot interleave with a recreation.
	 */
	private final Object internalServiceLock = new Object();
	private boolean enableFacebookFeatures = true;
	private volatile boolean isBusinessMP = false; // business flag last used for analytics, compared in initMPMetrics

	/**
	 * MultiDex is installed before onCreate so that the startup code that follows can load classes
	 * split into secondary dex files.
	 */
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	/**
	 * Fetches the BillingClientLifecycle singleton on every call rather than holding it in a
	 * field.
	 */
	public BillingClientLifecycle getBillingClientLifecycle() {
		return BillingClientLifecycle.getInstance(this);
	}

	private volatile LanvodexExecutorService internalService;

	/**
	 * Creates the internal executor on demand under internalServiceLock, replacing a null,
	 * shut-down or terminated one; this is how it returns after logout shuts it down. Core threads
	 * start when it is created, so the first task does not wait for thread start-up.
	 */
	public LanvodexExecutorService getInternalService() {
		synchronized (internalServiceLock) {
			if (internalService == null || internalService.isShutdown() || internalService.isTerminated()) {
				//create an internal service
				internalService = initExecutorService();
				internalService.prestartAllCoreThreads();
			}
		}
		return internalService;
	}

	public LanvodexInternalDispatcher getDispatcher() {
		if (dispatcher == null) {
			dispatcher = new LanvodexInternalDispatcher();
		}
		return dispatcher;
	}

	public LanvodexJobScheduler getJobExecutor() {
		if (jobExecutor == null) {
			jobExecutor = new LanvodexJobScheduler();
		}
		return jobExecutor;
	}

	private LanvodexInternalDispatcher dispatcher;
	private LanvodexJobScheduler jobExecutor;
	private LanvodexExecutorService initExecutorService() {
		return new LanvodexExecutorService();
	}

	//Background handler thread
	private volatile Handler bgHandler;
	/**
	 * createBgHandler replaces the handler thread and its Handler together; both fields are
	 * volatile so other threads see the new pair.
	 */
	private volatile HandlerThread mHandlerThread;

	//App visibility state
	private AtomicBoolean inForeground = new AtomicBoolean(false);
	/**
	 * Count of visible activities, kept from going negative by decrementVisibleActivities; the app
	 * leaves foreground only when it reaches zero.
	 */
	private final AtomicInteger visibleActivities = new AtomicInteger(0);

	//control if active the general handler for this application
	private AtomicBoolean invokeRegisteredSystemCallbacks = new AtomicBoolean(true);
	//screens registered by name (BluetoothSettings)
	private final java.util.Map<String, NativeMessageObserver> systemCallbacks = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * feats and prefs are null until handleOnCreate has run on the background executor, so methods
	 * that dereference feats directly assume initialisation has finished.
	 */
	private volatile FeatureManager feats;


	/**
	 * Starts true and is updated by the screen lock receiver and on foreground entry;
	 * isUserPresent returns it.
	 */
	private boolean userPresent = true;
	/**
	 * Non-null only while registered, which makes registerForScreenLock idempotent in both
	 * directions.
	 */
	private ScreenLockReceiver screenLockReceiver = null;

	/**
	 * Relays process-level start and stop to SessionManager visibility. It is given the same
	 * remote flag that setInForeground checks, so one switch selects between the relay and the
	 * activity-counter path.
	 */
	private final AppVisibilityRelay appVisibilityRelay = new AppVisibilityRelay(
			FirebaseRemoteConfigManager::isProcessLifecycleVisibilityEnabled,
			() -> SessionManager.getInstance().applicationIsVisible(),
			() -> SessionManager.getInstance().applicationIsInvisible()
	);

	/**
	 * The handlers and handler thread.
	 */
	private volatile Handler mainHandler;

	/**
	 * Filled in during handleOnCreate; null before then.
	 */
	public volatile NotificationManager mNotificationManager;

    /**
     * Guards for handleOnCreate: together they let its body run at most once, however often it is
     * called.
     */
    private Boolean onCreateInProgress = false;
    private Boolean onCreateCompleted = false;

	/**
	 * Process lifecycle destroy marks the app as background, reports the last notified message id
	 * with the current time to the session, and shuts down the billing client.
	 */
	@Override
	public void onDestroy(@NonNull LifecycleOwner owner) {
		inForeground.set(false);
		SessionManager.getInstance().sendUpdateUserActivity(
				LocalNotificationManager.getInstance().getLastNotifiedMessageId(),
				"App_background", "" + System.currentTimeMillis());
		getBillingClientLifecycle().onDestroy(owner);
	}

	/**
	 * Process lifecycle create retries WorkManager initialisation in case onCreate's attempt
	 * failed, then starts the billing client.
	 */
	@Override
	public void onCreate(@NonNull LifecycleOwner owner) {
		inForeground.set(true);
		initializeWorkManager();
		getBillingClientLifecycle().onCreate(owner);
	}

	/**
	 * onStart and onStop only forward to the relay; setInForeground handles activity-based
	 * foreground tracking separately.
	 */
	@Override
	public void onStart(@NonNull LifecycleOwner owner) {
		appVisibilityRelay.onStart(owner);
	}

	@Override
	public void onStop(@NonNull LifecycleOwner owner) {
		appVisibilityRelay.onStop(owner);
	}

	/**
	 * Each call starts a new looper thread. getBgHandler calls this only when the current thread
	 * is missing or no longer alive, so the returned handler is backed by a live looper.
	 */
	private void createBgHandler() {
		mHandlerThread = new HandlerThread("ConversationDetailAudioController");
		mHandlerThread.start();
		bgHandler = new Handler(mHandlerThread.getLooper());
	}

	public Handler getBgHandler() {
		if (mHandlerThread == null || !mHandlerThread.isAlive()) {
			createBgHandler();
		}
		return bgHandler;
	}

	/**
	 * Makes up to three attempts in order: the custom configuration provider, then a reduced
	 * configuration with INFO logging and a scheduler limit of 50, then library defaults. Each
	 * failure is reported, and workManagerInitialized is set only after an attempt succeeds.
	 */
	private void initializeWorkManager() {
		if (workManagerInitialized) {
			return;
		}
		try {
			WorkManager.initialize(getContext(),
					new LanvodexWorkManagerConfigurationProvider().getWorkManagerConfiguration());
			workManagerInitialized = true;
		} catch (Exception e) {
			ErrorReporter.report(e);
			// Keystore failures leave unusable WorkManager data behind; wipe it in the background
			if (e.getCause() instanceof KeyStoreException
					|| (e.getMessage() != null && e.getMessage().contains("android-keystore"))) {
				// A keystore problem is detected either from a KeyStoreException cause or from a
				// message mentioning android-keystore. The cleanup job swallows its own errors.
				submitGeneralBackgroundJob(() -> {
					try {
						clearWorkManagerData();
					} catch (Exception ignored) {
					}
				});
			}
			// Fall back to simpler configurations
			try {
				Configuration configuration = new Configuration.Builder()
						.setMinimumLoggingLevel(Log.INFO)
						.setMaxSchedulerLimit(50)
						.build();
				WorkManager.initialize(getContext(), configuration);
				workManagerInitialized = true;
			} catch (Exception e1) {
				ErrorReporter.report(e1);
				try {
					WorkManager.initialize(getContext(), new Configuration.Builder().build());
					workManagerInitialized = true;
				} catch (Exception e2) {
					ErrorReporter.report(e2);
				}
			}
		}
	}

	/**
	 * Targets the androidx.work directory under the app's internal files directory; any error is
	 * dropped.
	 */
	private void clearWorkManagerData() {
		try {
			File workDir = new File(getContext().getFilesDir(), "androidx.work");
			if (workDir.exists()) {
				deleteDirectory(workDir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Depth-first: children are removed before their parent because File.delete fails on a
	 * directory that is not empty.
	 */
	private void deleteDirectory(File dir) {
		if (dir != null && dir.exists()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						deleteDirectory(child);
					} else {
						child.delete();
					}
				}
			}
			dir.delete();
		}
	}

	/**
	 * Sentry starts before super.onCreate so that failures in the rest of startup are captured,
	 * and the two AppStartMetrics calls bracket the whole method for start-time measurement.
	 * Registering with ProcessLifecycleOwner routes the lifecycle callbacks above to this object.
	 * The heavy initialisation is left to handleOnCreate.
	 */
	@Override
	public void onCreate() {
		AppStartMetrics.onApplicationCreate(this);
		initializeSentryWithSessionReplay();
		super.onCreate();
		instance = this;
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		EmojiCompatInitializer.initialize(this);

		// Wrapped again even though initializeWorkManager catches its own exceptions, so nothing
		// it throws can stop the rest of startup.
		try {
			initializeWorkManager();
		} catch (Exception e) {
			ErrorReporter.report(e);
		}

		NotificationUtils.initialize(this);
		ConnectivityListener.getInstance().startListening(this);
		// Logging setup runs on the general background executor instead of blocking startup.
		LanvodexApplication.getInstance().submitGeneralBackgroundJob(RVLog::initLogging);
		// Builds the internal executor eagerly so its core threads are running before first use.
		getInternalService();
		// Starts the background handler thread right away instead of waiting for the first
		// getBgHandler call.
		createBgHandler();
		BranchUtil.initBranch(this);
		AppStartMetrics.onApplicationPostCreate(this);
	}

  /**
   * Initialises Sentry with session replay and tracing settings.
   */
	private void initializeSentryWithSessionReplay() {
    // Session replay and profiling are configured but sampled at 0.0, so nothing is recorded for
    // them. Text and images are masked, and screenshots and view hierarchies are not attached. A
    // trace rate of 0.01 keeps about 1 in 100 transactions. Any exception is swallowed so Sentry
    // cannot break startup, and the user context is set right after init.
    try {
      SentryAndroid.init(this, options -> {
        options.setDebug(false);

        options.getSessionReplay().setOnErrorSampleRate(0.0);

        options.getSessionReplay().setSessionSampleRate(0.0);

        options.getSessionReplay().setMaskAllText(true);

        options.getSessionReplay().setMaskAllImages(true);

        options.setAttachScreenshot(false);

        options.setAttachViewHierarchy(false);

        options.setProfileSessionSampleRate(0.0);

        options.setTracesSampleRate(0.01);
      });

      updateSentryUserContext();
    } catch (Exception e) {
      // Don't crash the app if Sentry initialization fails
    }
  }

  /**
   * Set Sentry user context to help with debugging by associating errors with specific users
   * Call this after user login/logout or when user data changes
   */
  public static void updateSentryUserContext() {
    updateSentryUserContext(null);
  }

  /**
   * Set Sentry user context with provided user ID
   * @param userId The user ID to set, or null to use the current session's user
   */
  public static void updateSentryUserContext(String userId) {
    // A null userId falls back to the session's current user; a null or empty result clears the
    // Sentry user instead. Example: updateSentryUserContext("") skips the session lookup and
    // clears the user.
    try {
      if (userId == null && SessionManager.getInstance() != null) {
        userId = SessionManager.getInstance().getUserId();
      }

      if (userId != null && !userId.isEmpty()) {
        User sentryUser = new User();
        sentryUser.setId(userId);
        Sentry.setUser(sentryUser);
      } else {
        Sentry.setUser(null);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Clear Sentry user context (call on logout, etc.)
   */
  public static void clearSentryUserContext() {
    try {
      Sentry.setUser(null);
    } catch (Exception e) {
    }
  }

	/**
	 * True only when handleOnCreate has neither started nor finished.
	 */
	private boolean shouldInvokeOnCreateHandler() {
		return !onCreateInProgress && !onCreateCompleted;
	}

	public String getLanvodexVersion() {
		return APP_VERSION_STRING;
	}

	public String getLanvodexVersionClean() {
		return CLEAN_APP_VERSION_STRING;
	}

	/**
	 * Returns the stored current_version, which handleOnCreate updates to APP_VERSION_STRING;
	 * returns an empty string while prefs is still null.
	 */
	public String getAppVersion() {
		if ( prefs == null) {
			return "";
		}
		return prefs.read("current_version", "");
	}

    /**
     * The whole body runs on the general background executor. The flags are set first, and the
     * finally block marks completion even after an exception, so a later call does not retry a
     * failed initialisation.
     */
    public void handleOnCreate() {
									//onCreateHandler
									runOnGeneralBackgroundExecutorHighPriority(() -> {
											if(!shouldInvokeOnCreateHandler()) {
													return;
											}

											onCreateInProgress = true;
											onCreateCompleted = false;

											ErrorReporter.log("Initializing lanvodex app");

											// The database is opened first because the
											// PreferencesCache built below is backed by it.
											RVDB.getInstance();
											mainHandler = Utils.getMainHandler();
											Preferences.init(getContext());
											//Provide the facility to work asyncronously
											prefs = new PreferencesCache(new PreferencesManager(RVDB.getInstance()));
											// Migration is done before readAll loads the values
											// that the rest of this block reads.
											prefs.migratePrefsIfNecessary();

											prefs.readAll();

											try {
													buildTimeEpochMs = 1794420088909L;

													//Manage with a cache the feature flags
													feats = new FeatureManager(getApplicationContext(), prefs);

													assets = new AssetsManager();
													//Calling the static configuration of the logs
													RVLog.configureLoggingFromPrefs(prefs);
		                  NativeSystem.getInstance(LanvodexApplication.this);

													Utils.populateDevConfig();
													//not to be called from the UI thread
													Utils.getInstallId();
													final String previousVersion = prefs.read("current_version", "");
													final String currentVersion = LanvodexApplication.APP_VERSION_STRING;
													if (!previousVersion.equals(currentVersion)) {
															if (!TextUtils.isEmpty(previousVersion) ||
																	RVDB.getInstance().isOldClientForUpgrade()) {
																	onUpgrade(previousVersion, currentVersion);
															}
															prefs.write("current_version", currentVersion);
															prefs.writeInt("current_version_code", LanvodexApplication.APP_VERSION_CODE);
													}
													mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
													// The Geocoder is bound to the default locale at
													// this moment; later locale changes do not affect
													// this instance.
													geocoder = new Geocoder(instance, Locale.getDefault());
													//for low space issues, but it could be improved
													registerLowSpaceIndicator();

													// The native track is set up before it and the mixer
													// are connected: the track gets the mixer as its
													// render source and the mixer gets the track as its
													// render device.
													AudioTrackNativeInterface.getInstance().setup();
													AudioTrackNativeInterface.getInstance().setRenderSource(AudioRenderMixer.getInstance());
													AudioRenderMixer.getInstance().setRenderDevice(AudioTrackNativeInterface.getInstance());
													SystemAudioManager.getInstance();
													AudioUtils.getInstance();
													ProfilesController.getInstance();
													BackgroundNotificationManager.getInstance();

													// The SSO auth cache is restored only on Android M
													// and newer, and only when the last login used that
													// SSO method.
													if (!BuildConfigUtil.Companion.isLesserThanM()) {
															if (SSOUtils.INSTANCE.isLastLoginMethodOktaSSO()) {
																	SSOUtils.INSTANCE.initializeOktaAuthCache(this);
															}
													}
													// initSingletons needs prefs, read by RVNetClient,
													// and mainHandler, used by initBadges; both are set
													// above.
													initSingletons();
													BluetoothController.getInstance();

													// Analytics start after the singletons because
													// initMPMetrics queries SessionManager.
													initMixPanel();
													initLanvodexMetrics();
													//To check the notification tone every time the application open
													checkToRegisterNotifTone();
													// Token registration is told whether stored login
													// credentials exist.
													LanvodexFCMRegistrationService.registerFCMToken(SessionManager.getInstance().hasLoginCredentials());
													checkForReferrerOnFirstLaunch();

													// Start the Google Play billing client
													getBillingClientLifecycle().onCreate(ProcessLifecycleOwner.get());
													// Called after mainHandler is assigned, because
													// registerForPurchaseListener posts its work through
													// that handler.
													registerForPurchaseListener(BillingUtil.INSTANCE.getDummyPurchaseListener());
													TeamsController.getInstance();
													ProfilesController.getInstance();
													QaServerFacade.install();
													ErrorReporter.log("Lanvodex app initialized successfully");
											} catch(Exception e) {
													// A failure is reported and the remaining steps are
													// skipped, so anything after the failing line stays
													// uninitialised.
													ErrorReporter.report(e);
											} finally {
													onCreateInProgress = false;
													onCreateCompleted = true;
											}
									});
    }


	/**
	 * Attaches one observer to the billing purchases LiveData. If it already has active observers,
	 * nothing is done, and the verification below is skipped too. Otherwise the observer is
	 * attached on the main thread and a second post asks FeatureManager to verify the purchase.
	 * Both posts go to the same main looper, so verification runs after registration.
	 */
	public void registerForPurchaseListener(BillingUtil.DummyPurchaseListenerInterface dpli) {

			if(getBillingClientLifecycle().purchases.hasActiveObservers()) {
					return;
			}

			// LiveData observers have to be registered on the main thread
			mainHandler.post(() -> {
					getBillingClientLifecycle().purchases.observe(ProcessLifecycleOwner.get(), new Observer<List<Purchase>>() {
							@Override
							public void onChanged(List<Purchase> purchases) {

									// Purchases are processed only for a logged-in user. Each SKU
									// is matched by substring against four known products. A match
									// is validated with the network, stored when its state is
									// PURCHASED and cleared otherwise, then acknowledged with the
									// supplied listener.
									if( purchases != null && SessionManager.getInstance().hasLoginCredentials()) {
											for (Purchase purch : purchases) {
													for (String sku : purch.getSkus()) {
																	if (sku.contains("com.lanvodex.yearly.2999")) {
																			com.norvibex.lanvodex.billing.Purchase thismPurchase = new com.norvibex.lanvodex.billing.Purchase(
																							"com.lanvodex.yearly.2999",
																							purch.getOriginalJson(),
																							purch.getOrderId(),
																							purch.getOrderId(), "com.lanvodex.yearly.2999",
																							purch.getPurchaseTime(),
																							purch.getPurchaseState(),
																							purch.getDeveloperPayload(),
																							purch.getPurchaseToken(),
																							purch.getSignature());

																			PurchaseRepository.validatePurchaseWithNetwork(thismPurchase, false);
																			if(purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
																					PurchaseRepository.updatePurchasePreferences(thismPurchase);
																			} else {
																					PurchaseRepository.clearStoredPurchase();
																			}
																			PurchaseRepository.acknowledgePurchase(purch, dpli);

																	} else if (sku.contains("com.lanvodex.monthly.399")) {
																			com.norvibex.lanvodex.billing.Purchase thismPurchase = new com.norvibex.lanvodex.billing.Purchase(
																							"com.lanvodex.monthly.399",
																							purch.getOriginalJson(),
																							purch.getOrderId(),
																							purch.getOrderId(), "com.lanvodex.monthly.399",
																							purch.getPurchaseTime(),
																							purch.getPurchaseState(),
																							purch.getDeveloperPayload(),
																							purch.getPurchaseToken(),
																							purch.getSignature());

																			PurchaseRepository.validatePurchaseWithNetwork(thismPurchase, false);
																			if(purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
																					PurchaseRepository.updatePurchasePreferences(thismPurchase);
																			} else {
																					PurchaseRepository.clearStoredPurchase();
																			}
																			PurchaseRepository.acknowledgePurchase(purch, dpli);

																	} else if (sku.contains("com.lanvodex.proplus.yearly")) {
																			com.norvibex.lanvodex.billing.Purchase thismPurchase = new com.norvibex.lanvodex.billing.Purchase(
																							"com.lanvodex.proplus.yearly",
																							purch.getOriginalJson(),
																							purch.getOrderId(),
																							purch.getOrderId(), "com.lanvodex.proplus.yearly",
																							purch.getPurchaseTime(),
																							purch.getPurchaseState(),
																							purch.getDeveloperPayload(),
																							purch.getPurchaseToken(),
																							purch.getSignature());

																			PurchaseRepository.validatePurchaseWithNetwork(thismPurchase, false);
																			if(purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
																					PurchaseRepository.updatePurchasePreferences(thismPurchase);
																			} else {
																					PurchaseRepository.clearStoredPurchase();
																			}
																			PurchaseRepository.acknowledgePurchase(purch, dpli);

																	} else if (sku.contains("com.lanvodex.proplus.monthly")) {
																			com.norvibex.lanvodex.billing.Purchase thismPurchase = new com.norvibex.lanvodex.billing.Purchase(
																							"com.lanvodex.proplus.monthly",
																							purch.getOriginalJson(),
																							purch.getOrderId(),
																							purch.getOrderId(), "com.lanvodex.proplus.monthly",
																							purch.getPurchaseTime(),
																							purch.getPurchaseState(),
																							purch.getDeveloperPayload(),
																							purch.getPurchaseToken(),
																							purch.getSignature());

																			PurchaseRepository.validatePurchaseWithNetwork(thismPurchase, false);
																			if(purch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
																					PurchaseRepository.updatePurchasePreferences(thismPurchase);
																			} else {
																					PurchaseRepository.clearStoredPurchase();
																			}
																			PurchaseRepository.acknowledgePurchase(purch, dpli);

																	} else if ( !instance.isLanvodexPro()) {
																			PurchaseRepository.showToast(getString(R.string.purchase_not_found));
																			PurchaseRepository.clearStoredPurchase();
																	}
															}
												}
									} else {
											// Reached for null purchases or a logged-out user: the
											// toast needs both credentials and non-pro status,
											// while clearing the stored purchase needs only
											// non-pro status.
											if (SessionManager.getInstance().hasLoginCredentials() && !instance.isLanvodexPro()) {
													PurchaseRepository.showToast(getString(R.string.purchase_not_found));
											}
											if ( !instance.isLanvodexPro()) {
													PurchaseRepository.clearStoredPurchase();
											}
									}
							}
					});
			});

		mainHandler.post(() -> {
				if (feats != null) {
						feats.verifyPurchase();
				} else {
						ErrorReporter.log("Empty feats. Unable to verify");
				}
		});
	}

	/**
	 * Registers the default notification tone in the background.
	 */
	private void checkToRegisterNotifTone(){
		// Reads a flag from plain SharedPreferences; once registerDefaultTone has set it, later
		// launches skip tone registration.
		SharedPreferences settings = getSharedPreferences(LANVODEX_SHARED_PREFS, 0);
		boolean registered = settings.getBoolean(DEFAULT_LANVODEX_NOTIFICATION_TONE, false);
		if (!registered) {
			scheduleExecutorForNotif();
		}
	}

	/**
	 * The tone URI is written to prefs only when the cache exists, but the registered flag is
	 * written in either case; apply saves it asynchronously.
	 */
	private void registerDefaultTone(){
		SharedPreferences settings = getSharedPreferences(LANVODEX_SHARED_PREFS, 0);
		Uri uri = NotificationUtils.defaultNotificationToneUri(this);
		if (prefs != null) prefs.write("notif_ringtone", uri.toString());
		LocalNotificationManager.getInstance().setSoundUri(uri);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(DEFAULT_LANVODEX_NOTIFICATION_TONE, true);
		editor.apply();
	}

	private void scheduleExecutorForNotif(){
		submitGeneralBackgroundJob(new Runnable() {
			@Override
			public void run() {
				registerDefaultTone();
			}
		});
	}

	/**
	 * Copies a raw resource into a new file in the external cache directory. createNewFile returns
	 * false when the file already exists, so an existing file is returned without writing to it.
	 * Null is returned when the external cache directory is missing.
	 */
	private File transferToSD(int fromResource, String filename){
		File file = null;
		try{
			File cacheDir = this.getExternalCacheDir();
			if (cacheDir != null) {
				if (cacheDir.exists()) {
					file = new File(cacheDir, filename);
					if (file.createNewFile()) {
						InputStream is = getResources().openRawResource(fromResource);
						OutputStream os = new FileOutputStream(file);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
							IOUtils.copy(is, os);
						}
						is.close();
						os.close();
					}
				}
			}
		}catch (Exception e){}
		return file;
	}

	/**
	 * Order matters: RVNetClient needs prefs, and SessionManager gets its interfaces before
	 * initDownloadManager and before the avatar cache is set. PRNGFixes is applied before
	 * LanvodexEncryptionCode and PrivateGroupChatPersistentStore are created. Listening starts again
	 * here because logout stops it.
	 */
	private void initSingletons() {
		// Runs at startup and again from logout's re-initialisation job; this call recreates the
		// internal executor that logout shut down.
		getInternalService();
		RVDB.getInstance();
		RVNetClient.getInstance().initRVNetClient(instance, prefs);
		AudioCache.getInstance();
    SyncController.getInstance();
		// Initialize SessionManager with essential dependencies
		SessionManager.getInstance().initSessionManagerInterfaces(
				instance,
				MessageController.getInstance(),
				LocalizeStrings.getInstance(),
				prefs,
				DownloadManager.getInstance(),
				StorageManager.getInstance(),
				ImageDownloadManager.Companion.getInstance()
		);
		ImageCache.getInstance().setAvatarCache();
		SessionManager.getInstance().initDownloadManager();
		ContactsController.getInstance();
		ProfilesController.getInstance();
		ConversationController.getInstance();
		BannerController.getInstance();
		BasicMessagingDefaultImpl.getInstance();
		PRNGFixes.apply();
		FirebaseRemoteConfigManager.INSTANCE.initializeFirebaseRemoteConfig();
    LanvodexEncryptionCode.getInstance();
    PerfUtils.initRemoteConfig();
		PrivateGroupChatPersistentStore.getInstance();
		// Registers a fresh badge observer each time; logout's deinitBadges unregisters the old
		// one before initSingletons runs again.
		initBadges();
		ConnectivityListener.getInstance().startListening(this);
		ErrorReporter.log("LanvodexApplication initSingletons successful");
	}

	/**
	 * Observes thread updates including descendant URIs, then calls onChange once so the badge
	 * reflects the current state without waiting for a change.
	 */
	private void initBadges() {
		badgeObserver = new BadgeChatContentObserver(mainHandler);
		// Init. badges.
		getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_THREAD_UPDATE_URI, true, badgeObserver);
		badgeObserver.onChange(false);
	}

	/**
	 * Unregisters, resets the badge count and drops the reference, so a second call does nothing.
	 */
	private void deinitBadges() {
		if (badgeObserver != null) {
			getContentResolver().unregisterContentObserver(badgeObserver);
			badgeObserver.clearBadgeCount(getApplicationContext());
			badgeObserver = null;
		}
	}

	/**
	 * registerReceiver returns the current sticky broadcast that matches the filter, if there is
	 * one, so that result is handled at once as well as on later broadcasts. Android 13 and newer
	 * receive the export flag. The low-storage receiver uses a second filter without the file data
	 * scheme.
	 */
	private void registerLowSpaceIndicator() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter .addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		intentFilter .addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter .addDataScheme("file");
		//Android 13 requires an explicit export flag
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			Intent firstRun = registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent launchIntent) {
					handleStorageIntent(launchIntent);
				}
			}, intentFilter, Context.RECEIVER_EXPORTED);
			if (firstRun != null) {
				handleStorageIntent(firstRun);
			}
		} else {
			Intent firstRun = registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent launchIntent) {
					handleStorageIntent(launchIntent);
				}
			}, intentFilter);
			if (firstRun != null) {
				handleStorageIntent(firstRun);
			}
		}
		intentFilter  = new IntentFilter();
		intentFilter .addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		Intent lowStorage = registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent launchIntent) {
				handleStorageIntent(launchIntent);
			}
		}, intentFilter);
		if (lowStorage != null) {
			handleStorageIntent(lowStorage);
		}
	}

	private void handleStorageIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
		} else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
		} else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
		}
	}

	/**
	 * Hashes a plaintext password when the previous version qualifies. Sets first-run flags so the
	 * welcome page counts as shown and the what's-new screen as not yet shown. Derives
	 * user_message_hash from the user id and queues the pro feature check.
	 */
	private void onUpgrade(String previousVersion, String currentVersion) {
		if (checkForPlaintextPasswordUpgrade(previousVersion)) {
			String password = prefs.read("user_password", "");
			if (!TextUtils.isEmpty(password)) {
				String hashedPassword = Utils.getDigest(password, "SHA512");
				prefs.write("user_password", hashedPassword);
			}
		}
		prefs.writeBoolean("welcome_page_shown", true);
		prefs.writeBoolean("whats_new_upgrade_shown", false);
		prefs.writeBoolean("force_activate_upon_login_shown", true);
		String userId = prefs.read("user_id", "");
		if (!TextUtils.isEmpty(userId)) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(userId.getBytes());
				byte[] bytes = digest.digest();
				// Only the first 8 characters of the hex digest string are kept as the key.
				String userKey = Utils.getMessageDigestBytesAsHex(bytes).substring(0, 8);
				prefs.write("user_message_hash", userKey);
			} catch (NoSuchAlgorithmException e) {
			}
		}

		// onUpgrade is itself running on the general executor's single thread, so this job runs
		// only after the rest of handleOnCreate has finished.
		submitGeneralBackgroundJob(new Runnable() {
			@Override
			public void run() {
				if (feats.isLanvodexProUser()) {
					feats.setAllFeatures(true);
				}
			}
		});
	}

	public boolean checkForPlaintextPasswordUpgrade(String previousVersion) {
		try{

			// Counts dots by deleting every other character: "5.3.12.23230" leaves "...", length
			// 3.
			int dc = previousVersion.replaceAll("[^.]", "").length();
			String p = null;
			if(dc == 2) {
				p = "(\\d+)\\.(\\d+)\\.(\\d+)";
			} else if(dc == 3) {
				p = "(\\d+)\\.(\\d+)\\.(\\d+)\\..*";
			} else {
				return false;
			}

			// matches requires the whole string to fit, so "1.2.x" fails and returns false.
			Pattern pat = Pattern.compile(p, Pattern.DOTALL);
			Matcher mat = pat.matcher(previousVersion);
			if(!mat.matches()) {
				return false;
			}

			int majorVersion = Integer.parseInt(mat.group(1));
			int minorVersion = Integer.parseInt(mat.group(2));
			int patchVersion = Integer.parseInt(mat.group(3));

			if(majorVersion <= 1) {
				if(majorVersion < 1) {
					return true;
				}
				if(majorVersion == 1 && minorVersion <= 2) {
					if(minorVersion < 2) {
						return true;
					}
					if(minorVersion == 2 && patchVersion < 0) {
						return true;
					}
				}
			}

			return false;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Registers only when no receiver is held and unregisters only when one is, so repeated calls
	 * in either direction are no-ops; framework exceptions are swallowed.
	 */
	private void registerForScreenLock(boolean register) {
		try{
			if (register) {
				IntentFilter screenStateFilter = new IntentFilter();
				screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
				screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
				screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
				if (screenLockReceiver == null) {
					screenLockReceiver = new ScreenLockReceiver();
					if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.TIRAMISU) {
						// Android 13+ requires an explicit export flag
						registerReceiver(screenLockReceiver, screenStateFilter,Context.RECEIVER_EXPORTED);
					} else {
						registerReceiver(screenLockReceiver, screenStateFilter);
					}
				}
			} else if (screenLockReceiver != null) {
				unregisterReceiver(screenLockReceiver);
				screenLockReceiver = null;
			}
		} catch(Exception e) {

		}
	}

	// e2e
	public boolean isE2EEnabledForLanvodexUser() {
			// Dereferences feats directly, so calling this before handleOnCreate creates the
			// FeatureManager throws.
			return feats.isE2EEnabledForLanvodexUser();
	}

	/**
	 * Billing, scheduled work and the session are stopped first. Then the internal executor is
	 * shut down, the network client destroyed and user data cleared, followed by the per-user
	 * singletons. Prefs jobs and the final re-initialisation are queued on the single general
	 * executor, so they run in the order submitted.
	 */
	@WorkerThread
	//executed when the user do logout to the system
	public void logout() {
		// Clear saved Firebase remote configuration
		FirebaseRemoteConfigManager.INSTANCE.clearSavedRemoteConfig();

		AgeVerificationManager.clearForLogout();

		BackgroundNotificationManager.getInstance().resetFirstLastName();

		getBillingClientLifecycle().onDestroy(ProcessLifecycleOwner.get());
		StartThreadManager.getInstance(this).destroy();
		// Cancels all WorkManager work, so nothing scheduled for the old user runs after logout.
		WorkManager.getInstance(this).cancelAllWork();
		// The user id is read before the credentials are cleared and the session stopped.
		String uId = SessionManager.getInstance().getUserId();
		AccountSettings.logoutOfFacebook();
		SessionManager.getInstance().clearLoginCredentials();
		SessionManager.getInstance().stopSession(false);
		// Shut down under the same lock getInternalService uses; the next getInternalService call,
		// made by initSingletons in the re-initialisation job, builds a new executor.
		synchronized (internalServiceLock) {
			if(internalService != null && !internalService.isShutdown())
			{
				internalService.shutdown();
				internalService = null;
			}
		}
		RVNetClient.destroy();
		clearUserData(uId);
		// The general executor has a single thread, so this job runs after the prefs.clearAll job
		// that clearUserData queued just above.
		submitGeneralBackgroundJob(new Runnable() {
			@Override
			public void run() {
				if ( prefs != null) {
					String lastEmail = prefs.read("user_email", Preferences.DEFAULT_USER_EMAIL);
					prefs.writeSync("user_email", lastEmail);
				}
			}
		});
		deinitBadges();
		PrivateGroupChatPersistentStore.destroy();
		LanvodexEncryptionCode.destroy();
		LocationController.destroyInstance();
		MessageController.destroy();
		ProfilesController.destroy();
		ContactsController.destroy();
		BasicMessagingDefaultImpl.getInstance().destroy();
		// Teams teardown reads feats, so feats must exist when logout runs.
		if (feats.isTeamsAvailable()) {
			TeamsController.destroy();
		}
		ConversationController.getInstance().destroy();
		DownloadManager.getInstance().shutdown();
		ImageDownloadManager.Companion.getInstance().shutdown();
		BannerController.getInstance().destroy();
		// SessionManager is destroyed after the controllers wired into it; the re-initialisation
		// job calls SessionManager.getInstance again.
		SessionManager.destroy();      // Resets the session singleton
		ThemeUtils.clearThemeSetting();


		LocalNotificationManager.getInstance().cleanup();
		MessageTranscriptionStatusMgr.Companion.getInstance().destroy();
		ErrorReporter.log("LanvodexApplication logout");
		StorageManager.getInstance().unregisterStorageCache(STORAGE_TYPES.DATA_TYPE_ALL);

		// Reloads the cache and its defaults after the clear job, ahead of the re-initialisation
		// queued below.
		submitGeneralBackgroundJob(new Runnable() {
			@Override
		  public void run() {
				if ( prefs != null) {
					prefs.readAll();
					prefs.loadDefaultValues();
				}
			}
		});
		LanvodexMetrics.stopEventsTimer();
		Utils.turnOffMediaSession(this);
		ConnectivityListener.getInstance().stopListening();
		PerfUtils.stopTrace();
		// Queued last, so on the single general thread it runs after all the prefs jobs above.
		// initSingletons then recreates the internal executor, network client and controllers; a
		// failure is only reported.
		submitGeneralBackgroundJob(() -> {
			// Re-initialise the singletons so the user can log in again
			try {
				getBillingClientLifecycle().onCreate(ProcessLifecycleOwner.get());
				initSingletons();
			} catch (Exception e) {
				ErrorReporter.report(e);
			}
		});
		FeedbackCacheManager.Companion.getInstance().clearAllFeedbackBlocking();
	}

	/**
	 * Database tables are cleared synchronously and prefs on the general executor. Storage cleanup
	 * is scheduled for all data types from timestamp 0, and account contacts, recent emojis and
	 * the image cache are dropped. Any exception ends the sequence silently, so later steps may
	 * not run.
	 */
	private void clearUserData(String uId) {
		try{
			RVDB.getInstance().clearTables();
			Runnable task = new Runnable() {
				@Override
				public void run() {
					if ( prefs != null) {
						prefs.clearAll();
					}
				}
			};
			submitGeneralBackgroundJob(task);
			StorageManager storageManager = StorageManager.getInstance();
			Bundle args = new Bundle();
			args.putInt("remove_from", 3003);
			args.putLong("timestamp", 0L);
			storageManager.scheduleCleanup(STORAGE_TYPES.DATA_TYPE_ALL, args);
			ContactsController.clearLanvodexAccountContacts();
			// Clear all the emoji information associated with the user.
			RecentEmojiManager rEmojiManager = RecentEmojiManager.getInstance(this);
			if (rEmojiManager != null) {
				rEmojiManager.clearRecentEmojis();
			}
			ImageCache.destroy();
		} catch(Exception e) {

		}
	}

	@Override
	public boolean isUserPresent() {
		return userPresent;
	}

	/**
	 * False before prefs and feats exist; business users count as pro whatever the feature flag
	 * says.
	 */
	@Override
	public boolean isLanvodexPro() {
		return isBusinessUser() || (feats !=null && feats.isLanvodexProUser());
	}

	@Override
	public boolean isInForeground() {
		return inForeground.get();
	}

	/**
	 * Returns -1 below Android P, where standby buckets do not exist; otherwise returns the
	 * framework's bucket value.
	 */
	@SuppressLint("WrongConstant")
	private int getStandbyBucket() {
		int bucket = -1;
		if (BuildConfigUtil.Companion.isAndroidVersionGreaterOrEqualThanP()) {
			UsageStatsManager usageStatsManager =
					(UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
			bucket = usageStatsManager.getAppStandbyBucket();
		}
		return bucket;
	}

	/**
	 * Lists the standby bucket of each of this app's usage events from the last 10 seconds, each
	 * followed by a comma, so two events give two values each ending in a comma. Empty below
	 * Android P or when there are no events.
	 */
	private String getStandbyBucketHistory() {
		StringBuilder history = new StringBuilder("");
		if (BuildConfigUtil.Companion.isAndroidVersionGreaterOrEqualThanP()) {
			UsageStatsManager usageStatsManager =
					(UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
			long now = System.currentTimeMillis();
			// Events of the last 10 seconds
			UsageEvents uEvents = usageStatsManager.queryEventsForSelf(now - 10 * 1000L, now);
			while(uEvents.hasNextEvent()) {
				UsageEvents.Event usageEvent = new UsageEvents.Event();
				uEvents.getNextEvent(usageEvent);
				history.append(""+usageEvent.getAppStandbyBucket()).append(",");
			}
		}
		return history.toString();
	}

	/**
	 * After launchingExternalIntent, the next foreground entry only re-arms
	 * invokeRegisteredSystemCallbacks and skips the rest, so returning from an external app leaves
	 * notifications and session visibility untouched. A background transition in that state only
	 * stores inForeground.
	 */
	private void setInForeground(boolean flag) {
		inForeground.set(flag);
		if (!invokeRegisteredSystemCallbacks.get()) {
			if (flag) {
				invokeRegisteredSystemCallbacks.set(true);
			}
		} else if (flag) {
				// Local notifications are cleared on every foreground entry that is not skipped.
				LocalNotificationManager manager = LocalNotificationManager.getInstance();
				manager.clear();
				manager.stopXtrNotification();
				//The user counts as present only if the device is not locked
				KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				if (!keyguard.inKeyguardRestrictedInputMode()) {
					userPresent = true;
				}

				// The first screen-lock registration and SystemSensorManager creation happen once.
				// The call after this block is a no-op while the receiver is held and registers
				// again after a background transition has removed it.
				if (!guiStuffInitialised) {
					registerForScreenLock(true);
					SystemSensorManager.getInstance();
					guiStuffInitialised = true;
				}
				registerForScreenLock(true);

			//count foreground entries; show the pro banner after 30 for non-pro users
				submitGeneralBackgroundJob(new Runnable() {
					@Override
					public void run() {
						// vpro_fg_count counts foreground entries up to 30. Trace from 0: entries
						// 1 to 30 write 1 to 30; from the 31st entry on the count stays at 30, and
						// a non-pro user gets banner_content set to 1.
						if ( prefs != null) {
							int fgCount = prefs.readInt("vpro_fg_count", 0);
							if (30 > fgCount) {
								prefs.writeIntSync("vpro_fg_count", fgCount + 1);
							} else if (!isLanvodexPro()) {
								prefs.writeIntSync("banner_content", 1);
							}
						}
					}
				});
				// Session visibility is reported here only when the process-lifecycle relay flag
				// is off; this mirrors the flag given to appVisibilityRelay.
				if (!FirebaseRemoteConfigManager.isProcessLifecycleVisibilityEnabled()) {
					SessionManager.getInstance().applicationIsVisible();
				}
		} else {
			registerForScreenLock(false);
			// if Project Lifecycle Visibility is enabled, we skip this step,
			// otherwise we need to invoke SessionManager.applicationIsInvisible().
			if (!FirebaseRemoteConfigManager.isProcessLifecycleVisibilityEnabled()) {
				SessionManager.getInstance().applicationIsInvisible();
			}
		}
	}

	/**
	 * Replaces any observer already registered under the same name.
	 */
	public void registerSystemCallback(String name, NativeMessageObserver callback) {
		systemCallbacks.put(name, callback);
	}

	public void incrementVisibleActivities() {
		visibleActivities.incrementAndGet();
		setInForeground(true);
	}

	/**
	 * The counter never drops below zero, and the app leaves foreground whenever the count is zero
	 * after the call. Example: with two visible activities, one stopping leaves 1 and no change;
	 * the second leaves 0 and calls setInForeground(false).
	 */
	public void decrementVisibleActivities() {
		if ( visibleActivities.get() > 0) {
			visibleActivities.decrementAndGet();
		}
		if (visibleActivities.get() == 0) {
			setInForeground(false);
		}
	}

	/**
	 * Makes the next foreground entry skip its usual handling, as described in setInForeground.
	 */
	public void launchingExternalIntent() {
		invokeRegisteredSystemCallbacks.set(false);
	}

	/**
	 * A missing, shut-down or terminated executor is replaced with a new single-thread one on the
	 * next call.
	 */
	private static ScheduledExecutorService getBgGeneralExecutor() {
		if 	(LanvodexApplication.bgGeneralExecutor == null ||
				LanvodexApplication.bgGeneralExecutor.isShutdown() ||
				LanvodexApplication.bgGeneralExecutor.isTerminated()) {
				LanvodexApplication.bgGeneralExecutor = Executors.newSingleThreadScheduledExecutor();
		}
	return LanvodexApplication.bgGeneralExecutor;
	}

	/**
	 * Returns the Future so callers can wait on or cancel the job; an exception thrown by the job
	 * is captured in it.
	 */
	public Future submitGeneralBackgroundJob(Runnable job) {
	return getBgGeneralExecutor().submit(job);
	}

	private static ExecutorService getBlockingIoExecutor() {
		if 	(LanvodexApplication.blockingIoExecutor == null ||
				LanvodexApplication.blockingIoExecutor.isShutdown() ||
				LanvodexApplication.blockingIoExecutor.isTerminated()) {
					LanvodexApplication.blockingIoExecutor = Executors.newCachedThreadPool();
		}
		return LanvodexApplication.blockingIoExecutor;
	}

	public Future submitBlockingIoJob(Runnable job) {
		return getBlockingIoExecutor().submit(job);
	}

	/**
	 * Uses the same single-thread queue as submitGeneralBackgroundJob, so these jobs are ordered
	 * together with those.
	 */
	public void runOnGeneralBackgroundExecutorHighPriority(Runnable job) {
		getBgGeneralExecutor().execute(job);
	}

	/**
	 * Delayed jobs share that one thread, so a long job ahead of them can hold them past their
	 * delay.
	 */
	public ScheduledFuture<?> scheduleOnGeneralBackgroundExecutorHighPriority(Runnable job, long delay, TimeUnit unit) {
		return getBgGeneralExecutor().schedule(job, delay, unit);
	}

	private static ScheduledExecutorService getLowPriBgGeneralExecutor() {
		if 	(LanvodexApplication.lowPriBgGeneralExecutor == null ||
				LanvodexApplication.lowPriBgGeneralExecutor.isShutdown() ||
				LanvodexApplication.lowPriBgGeneralExecutor.isTerminated()) {
					LanvodexApplication.lowPriBgGeneralExecutor = Executors.newSingleThreadScheduledExecutor();
		}
	return LanvodexApplication.lowPriBgGeneralExecutor;
	}

	public void runOnGeneralBackgroundExecutorLowPriority(Runnable job) {
		getLowPriBgGeneralExecutor().execute(job);
	}

	public void resetMainHandler() {
		mainHandler = Utils.getMainHandler();
	}

	/**
	 * Runs inline and returns true on the main thread. Otherwise it posts and returns
	 * Handler.post's result, which is false if the main looper is exiting. mainHandler is filled
	 * on demand for calls made before handleOnCreate.
	 */
	public boolean runOnUiThread(Runnable runnable) {
		if (Utils.checkIfMain()) {
			runnable.run();
			return true;
		}
		if(mainHandler == null) {
			mainHandler = Utils.getMainHandler();
		}
		return mainHandler.post(runnable);

	}

	/**
	 * Unlike runOnUiThread it always posts and never fills mainHandler. handleOnCreate,
	 * runOnUiThread or resetMainHandler must have set the handler first.
	 */
	public void postOnUiThread(@NonNull final Runnable runnable) {
		mainHandler.post(runnable);
	}

	public ScheduledFuture<?> scheduleOnGeneralBackgroundExecutorLowPriority(Runnable job, long delay, TimeUnit unit) {
		return getLowPriBgGeneralExecutor().schedule(job, delay, unit);
	}

	public static void resetAudioExecutor() {
		LanvodexApplication.audioHighPriorityExecutor = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Recreates the audio executor when it is missing, shut down or terminated, then submits; the
	 * returned Future carries any exception from the job.
	 */
	public Future<?> runOnAudioHighPriorityExecutor(Runnable job) {
		if 	(LanvodexApplication.audioHighPriorityExecutor == null ||
				LanvodexApplication.audioHighPriorityExecutor.isTerminated() ||
				LanvodexApplication.audioHighPriorityExecutor.isShutdown()) {
					resetAudioExecutor();
		}
		return LanvodexApplication.audioHighPriorityExecutor.submit(job);
	}


//PreferenceCache
	public PreferencesCache getPreferences() {
		// Null until handleOnCreate builds the cache.
		return prefs;
	}

	@Override
	public FeatureManager getFeatureManager() {
		return feats;
	}

	public  AssetsManager getAssetsManager() {
		return assets;
	}
	//last network type seen by the connectivity listener
	@Override
	public String getLastKnownNetworkType() {
		return ConnectivityListener.getInstance().getLastKnownNetworkType();
	}

	public Geocoder getGeocoder() {
		return geocoder;
	}
	//Preferences
	public boolean isBusinessUser() {
		// Reads biz_user from prefs; false while prefs is not loaded.
		return prefs != null && prefs.readBoolean("biz_user", false);
	}

	private FirebaseAnalytics firebaseAPI;

	/**
	 * Events go to Firebase Analytics: the name is mapped to a Firebase event, and an event is
	 * dropped when the source or mapped name is empty. The JSON props become a Bundle on the
	 * calling thread, then the event and the user-type property are sent through
	 * MPHelper.executeMpEvents using the handle set by initMixPanel.
	 */
	@Override
	public void trackMixPanelEvent(String mpEvent, JSONObject props) {

		LanvodexFirebaseManager firebase = LanvodexFirebaseManager.INSTANCE;

		String firebaseEvent = firebase.mixPanelNameToFirebase(mpEvent);

		if (TextUtils.isEmpty(mpEvent) || TextUtils.isEmpty(firebaseEvent)) {
			return;
		}

		Bundle bundle = firebase.jsonToBundle(props);

		MPHelper.executeMpEvents(() -> {
			firebaseAPI.logEvent(firebaseEvent, bundle);
			firebaseAPI.setUserProperty(MPHelper.userTypeKey, Utils.getUserType());
		});
  }

	public void setMixPanelProfileProperty(String key, Object value) {
	}

	public void setMixPanelSuperProperty(String key, Object value) {
	}

	public void setMixpanelForegroundProperty(String key, String value) {
	}

	/**
	 * Ignores empty keys; a null value is passed on to setUserProperty, which removes that
	 * property in Firebase Analytics.
	 */
	public  void  setFirebaseUserProperty (String key, @Nullable String value) {
			if (TextUtils.isEmpty(key))
					return;
			MPHelper.executeMpEvents(() -> firebaseAPI.setUserProperty(key, value));
	}

	/**
	 * Sends the user type and a fixed set of device capability properties in one queued block; the
	 * application context is taken outside the block for the DeviceMetrics calls that need it.
	 */
	public void setFirebaseUserProperty() {
		Context context = getApplicationContext();
		MPHelper.executeMpEvents(() -> {
			firebaseAPI.setUserProperty(MPHelper.userTypeKey, Utils.getUserType());
			firebaseAPI.setUserProperty("app_flavor", DeviceMetrics.appFlavor());
			firebaseAPI.setUserProperty("os_api_level", DeviceMetrics.osApiLevel());
			firebaseAPI.setUserProperty("device_ram_tier", DeviceMetrics.deviceRamTier(context));
			firebaseAPI.setUserProperty("cpu_abi_64bit", DeviceMetrics.cpuAbi64Bit());
			firebaseAPI.setUserProperty("supports_comm_device", DeviceMetrics.supportsCommDevice());
			firebaseAPI.setUserProperty("supports_ble_audio", DeviceMetrics.supportsBleAudio());
			firebaseAPI.setUserProperty("mic_routing_option", DeviceMetrics.micRoutingOption());
			firebaseAPI.setUserProperty("bt_connect_granted", DeviceMetrics.btConnectGranted(context));
			firebaseAPI.setUserProperty("has_bonded_bt_audio", DeviceMetrics.hasBondedBtAudio(context));
			firebaseAPI.setUserProperty("bt_le_supported", DeviceMetrics.btLeSupported(context));
			firebaseAPI.setUserProperty("bt5_2m_phy", DeviceMetrics.bt5_2mPhy(context));
		});
	}

	@Override
	public void addCrashExtraMapToBugSense(HashMap<String, Object> extras) {
	}

	public void printStandbByBucket() {
	}

	/**
	 * Creates the Firebase Analytics handle, records which business flag it was built for, and
	 * turns on message delivery metrics export; exceptions are swallowed.
	 */
	public void initMixPanel() {
		try {
			firebaseAPI = FirebaseAnalytics.getInstance(this);

			isBusinessMP = isBusinessUser();

			FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
			// initMPMetrics does not call back into initMixPanel here, because isBusinessMP was
			// just set from the same isBusinessUser check it compares against.
			initMPMetrics();
		} catch (Exception e) {
		}
	}

	private void initLanvodexMetrics() {
		LanvodexMetrics.startEventFlushTimer();
	}

	/**
	 * Rebuilds analytics only for a logged-in user whose business flag changed since the last
	 * initMixPanel. Example: the cached value is false and prefs now say true, so initMixPanel
	 * runs and caches true.
	 */
	public void initMPMetrics() {
		if (SessionManager.getInstance().hasLoginCredentials()) {
			boolean isBusinessMP = isBusinessUser();
			if (isBusinessMP != this.isBusinessMP) {
				initMixPanel();
			}
		}
	}

	/**
	 * Checks on first launch whether the app was installed through a referrer.
	 */
	private void checkForReferrerOnFirstLaunch() {
		// The referrer is checked only when ReferrerChecker reports that a check is needed.
		ReferrerChecker referrerChecker = new ReferrerChecker();
		if (referrerChecker.shouldCheckReferrer()) {
			referrerChecker.checkReferrer();
		}
	}

	/**
	 * Inner receiver that updates userPresent from screen events and broadcasts each lock or
	 * unlock through MessageBroker.
	 */
	class ScreenLockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			String action = intent.getAction();
			// Screen off always marks the user absent. Screen on or user present marks them
			// present only when the keyguard no longer restricts input, so turning the screen on
			// at the lock screen leaves userPresent false until unlock.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				userPresent = false;
				MessageBroker.postMessage("locked screen", null, false);
			} else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON)) {
				if (!keyguard.inKeyguardRestrictedInputMode()) {
					userPresent = true;
					MessageBroker.postMessage("unlocked screen", null, false);
				}
			}
		}
	}
}

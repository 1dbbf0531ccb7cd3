/*
 * Filters log messages by level on the calling thread and places accepted ones on a bounded queue;
 * a single background thread started by initLogging takes them off, formats each one and appends
 * it to a per-day file in the app's external cache directory, and also adds warn and error lines
 * to Sentry as breadcrumbs. Levels come from a static table keyed by component name, which can be
 * reset to defaults or overridden from preferences. Each instance registers under its name, so
 * later level changes also reach loggers that already exist. The day's file is reopened when the
 * day of year changes and emptied when it passes the size limit; old files are pruned when a new
 * day's file is first created. prepareCompressedLogFile flushes the writer, then has the shell
 * join all day files and gzip them. setOutputInterface, through initLogging, must run before any
 * file handling or configuration error, since those paths print through outputLogger.
 */
package com.norvibex.lanvodex.Utils;

import com.norvibex.lanvodex.BuildConfig;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.LanvodexApplication;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Instances only hold a component name and a level; the queue, the file writer and the
 * configuration tables are static and shared by all instances.
 */
public class RVLog {
	/**
	 * A message is kept when the logger's level is at or below the message's level. The value is
	 * also the index into level_strings, so levels must stay within 0..4.
	 */
	public final static int TRACE = 0;
	public final static int DEBUG = 1;
	public final static int INFO = 2;
	public final static int WARN = 3;
	public final static int ERROR = 4;

	/**
	 * Thresholds on the Debug scale (trace 0, debug 1, info 2, error 8), for comparing with the
	 * per-component levels in Debug.
	 */
	public final static int LOG_TRACE = Debug.trace;
	public final static int LOG_DBG = Debug.debug;
	public final static int LOG_INFO = Debug.info;
	public final static int LOG_ERR = Debug.error;

	/**
	 * Read once when the class loads and written into every file line.
	 */
	private final static int PROCESS_ID = android.os.Process
			.myPid();
	/**
	 * The bundle name does not start with RVLogUtils.FILE_PREFIX ("LogNet_"). So the cat glob
	 * never includes an earlier bundle, and deleteOutdatedLogFiles never parses it as a day file.
	 */
	private final static String ZIPPED_FILE_PREFIX = "ZippedLogNet_";
	private static final String CONCATENATED_FILE_NAME = ZIPPED_FILE_PREFIX + "final";
	private static final String LOGGER_THREAD_NAME = "RVLog-LoggerThread";
	/**
	 * Once 16384 messages are waiting, offer() returns false and further lines are dropped rather
	 * than blocking the thread that logs.
	 */
	private static final int MAX_LOG_QUEUE_SIZE = 16384;

	/**
	 * Each label is six characters wide, so the timestamps that follow start in the same column.
	 */
	public static final String[] level_strings = new String[] { "TRACE ",
			"DEBUG ", "INFO  ", "WARN  ", "ERROR " };

	// For adding padding to row headers, to make them consistent width
	private static final String blank_padding = "         ";

	/**
	 * Day of year (1..366) of the open file. It starts at 0, a value no day has, so the first
	 * doLog always calls switchFiles and opens a file.
	 */
	private static volatile int lastDayLogged = 0;
	/**
	 * When true, doLog also sends each formatted line through outputLogger; initLogging sets it to
	 * false.
	 */
	private static volatile boolean isDebugBuild = false;
	/**
	 * Null when the cache directory is missing or no file is open; doLog then writes nothing to
	 * disk. It is read from the logger thread and from callers of prepareCompressedLogFile and
	 * flushCurrentLogFile.
	 */
	private static volatile BufferedWriter currentFileWriter = null;

	/**
	 * Only names listed here can be reconfigured; configureLogger rejects any other name with an
	 * error message. The static block below fills the table before any constructor reads it.
	 */
	public static final ConcurrentHashMap<String, LogConfig> configTable = new ConcurrentHashMap<String, RVLog.LogConfig>(50);

	static {loadConfigTable();}

	private String classname;
	/**
	 * Starts at INFO when the table has no entry for the name. It is public so configureLogger can
	 * change it on a live instance.
	 */
	public int level = RVLog.INFO;

	/**
	 * One entry per name. Constructing a second logger with the same name replaces the first here,
	 * so only the newest instance gets later level changes.
	 */
	private static ConcurrentHashMap<String, RVLog> registeredLoggers = new ConcurrentHashMap<String, RVLog>();
	/**
	 * SimpleDateFormat keeps mutable state; it is used only in doLog, which runs only on the
	 * logger thread.
	 */
	private static SimpleDateFormat tsf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Shared without locking for the same reason as tsf; doLog empties it after each line.
	 */
	private static StringBuilder localStringBuilder = new StringBuilder(2048);
	private static OutputLoggerInterface outputLogger;

	/**
	 * Takes its level from the table as it stands now. Changes made through configureLogger before
	 * this point are therefore picked up too, because they are stored in the table.
	 */
	public RVLog(String classname) {
		this.classname = classname;

		LogConfig logConfig = configTable.get(classname);
		if (logConfig != null) {
			level = logConfig.level;
		}
		registeredLoggers.put(this.classname, this);
	}

	/**
	 * Sets the output interface before the consumer thread starts, so messages about the first
	 * file open have somewhere to go.
	 */
	public static void initLogging() {
		isDebugBuild = false;
		setOutputInterface(new LanvodexAndroidOutputLogger());
		startLoggingThread();
	}

	static void setOutputInterface(LanvodexAndroidOutputLogger outputLoggerInterface) {
		outputLogger = outputLoggerInterface;
	}

	/**
	 * Each put replaces an existing entry with a new LogConfig. Running this again restores the
	 * default levels, but it does not remove names added in other ways.
	 */
	private static void loadConfigTable() {
		synchronized (configTable) {

			//Network
			configTable.put("RVNetClient", new LogConfig(RVLog.DEBUG));
			configTable.put("SessionManager", new LogConfig(RVLog.DEBUG));
			configTable.put("DownloadManager", new LogConfig(RVLog.DEBUG));
			configTable.put("NetworkRequestInterceptor", new LogConfig(RVLog.DEBUG));
			configTable.put("PostMessageDropbox", new LogConfig(RVLog.DEBUG));

			// User Conversations and Messages
			configTable.put("MessageController", new LogConfig(RVLog.INFO));
			configTable.put("LanvodexInputStreamEntity", new LogConfig(RVLog.INFO));
			configTable.put("AudioTrackNativeInterface", new LogConfig(RVLog.INFO));

			//UI Classes
			configTable.put("Conversation", new LogConfig(RVLog.INFO));
			configTable.put("ConversationController", new LogConfig(RVLog.INFO));
			configTable.put("ConversationDetailAudioController", new LogConfig(RVLog.INFO));
			configTable.put("ConversationDetailListCursorAdapter", new LogConfig(RVLog.INFO));
			configTable.put("ConversationDetail", new LogConfig(RVLog.INFO));
			configTable.put("ConversationDetailCellUIController", new LogConfig(RVLog.INFO));
			configTable.put("ConversationDetailCursor", new LogConfig(RVLog.INFO));
			configTable.put("ConversationMessageBroadcastReceiver", new LogConfig(RVLog.INFO));
			configTable.put("ActivityUtils", new LogConfig(RVLog.INFO));
			configTable.put("AudioMessageCache", new LogConfig(RVLog.INFO));
			configTable.put("AudioCache", new LogConfig(RVLog.INFO));
			configTable.put("AudioMessagePlayer", new LogConfig(RVLog.INFO));
			configTable.put("AudioMessageRecorder", new LogConfig(RVLog.INFO));
			configTable.put("AudioPlayerService", new LogConfig(RVLog.INFO));

			//Audio Handler Classes
			configTable.put("DefaultFrameCodecImplReader", new LogConfig(RVLog.INFO));
			configTable.put("DefaultFrameCodecImplWriter", new LogConfig(RVLog.INFO));
			configTable.put("DefaultDejittererImpl", new LogConfig(RVLog.INFO));
			configTable.put("DefaultDTXExpanderImpl", new LogConfig(RVLog.INFO));

			//SettingsCategory
			configTable.put("ProfilesController", new LogConfig(RVLog.INFO));

			//BLUETOOTH
			configTable.put("InterruptButtonBroadcastReceiver", new LogConfig(RVLog.DEBUG));
			configTable.put("BluetoothController", new LogConfig(RVLog.DEBUG));

			//AUDIO
			configTable.put("AudioUtils", new LogConfig(RVLog.INFO));
            configTable.put("SystemAudioManager", new LogConfig(RVLog.INFO));

            //SENSOR
            configTable.put("SystemSensorManager", new LogConfig(RVLog.INFO));

			//GENERAL
			configTable.put(Splash.class.getSimpleName(), new LogConfig(RVLog.INFO));
			configTable.put("NewUserSignup", new LogConfig(RVLog.INFO));
			configTable.put("HeaderPlusBodyUploadInputStream", new LogConfig(RVLog.INFO));
			configTable.put("LocalNotificationManager", new LogConfig(RVLog.INFO));
			configTable.put("Batcher", new LogConfig(RVLog.INFO));
			configTable.put("RVDB", new LogConfig(RVLog.INFO));
			configTable.put("MutableMatrixCursor", new LogConfig(RVLog.INFO));
			configTable.put("MessageBroker", new LogConfig(RVLog.INFO));
			configTable.put("MessageContentProvider", new LogConfig(RVLog.INFO));
			configTable.put("PreferencesCache", new LogConfig(RVLog.INFO));

			//Security
			configTable.put("MessageOperationsUIHelper", new LogConfig(RVLog.WARN));
			configTable.put("FeatureManager", new LogConfig(RVLog.ERROR));
			configTable.put("BasicMessagingDefaultImpl", new LogConfig(RVLog.ERROR));
			configTable.put("StorageManager", new LogConfig(RVLog.WARN));

			//GCM
			configTable.put("LanvodexRegistrationIntentService", new LogConfig(RVLog.INFO));
			configTable.put("LanvodexFCMListenerService", new LogConfig(RVLog.INFO));

            //GEAR
            configTable.put("LanvodexWatchAPI", new LogConfig(RVLog.INFO));

            //Bluetooth
            configTable.put("PeerConnection", new LogConfig(RVLog.INFO));
            configTable.put("GearComms", new LogConfig(RVLog.INFO));
            configTable.put("SpeakerModeDebug", new LogConfig(RVLog.ERROR));
            configTable.put("SPPConnectionHandler", new LogConfig(RVLog.INFO));
            
		}
	}

	/**
	 * Reloads the defaults, then pushes each entry's level to the registered instance of that
	 * name, if there is one.
	 */
	public static void resetLoggersToDefaults() {
		loadConfigTable();
		synchronized (configTable) {
			for (String className : configTable.keySet()) {
				configureLogger(className, configTable.get(className).level);
			}
		}
	}

	/**
	 * Only names found in preferences are changed, and the stored int is used as a level on the
	 * RVLog scale (0..4). The final switchFiles call closes any open file and reopens today's one,
	 * which also resets lastDayLogged.
	 */
	public static void configureLoggingFromPrefs(PreferencesCache preferencesCache) {
		synchronized (configTable) {
			for (String className : configTable.keySet()) {
                if (preferencesCache.contains(className)) {
                    int level  = preferencesCache.readInt(className, RVLog.INFO);
                    configureLogger(className, level);
                }
			}
		}
		
		switchFiles(Calendar.getInstance());
	}
	
	/**
	 * Mutable holder; configureLogger changes its level in place.
	 */
	public static class LogConfig {
		LogConfig(int level) {
			this.level = level;
		}
		
		public int level;
	}

	/**
	 * Changes only the in-memory level; preferences are not written.
	 */
	public static void configureLogger(String className, int levelToSet) {
		configureLogger(className, levelToSet, RVLog.ERROR, false);
	}

	/**
	 * The table keeps the new level even when no instance is registered yet, so a logger created
	 * later starts at that level. For a name missing from the table, only an error is printed.
	 */
	public static void configureLogger(String className, int levelToSet, int configureToDefaultIf, boolean updatePrefs) {
		synchronized (configTable) {
			LogConfig logConfig = configTable.get(className);
			if (logConfig != null) {
			logConfig.level = levelToSet;
			configTable.put(className, logConfig);
			RVLog rvLog = registeredLoggers.get(className);
			if (rvLog == null) {
				// This class is not loaded / registered yet.
				return;
			}
			rvLog.level = levelToSet;
			} else {
				outputLogger.println(RVLog.ERROR,"Error! Configuration for this logger does not exist -> needs to be added to configTable. "
						+ ": " + className);
			}
		}

	}

	/**
	 * The level check runs on the caller's thread, so a filtered message costs no allocation;
	 * offer() never blocks and drops the message when the queue is full. The other four level
	 * methods follow the same pattern.
	 */
	public void trace(String message) {
		if (this.level <= RVLog.TRACE) {
			LogMessage logMessage = createLogMessageObject(RVLog.TRACE, message);
			logMessageQueue.offer(logMessage);
		}
	}

	public void debug(String message) {
		if (this.level <= RVLog.DEBUG) {
			LogMessage logMessage = createLogMessageObject(RVLog.DEBUG, message);
			logMessageQueue.offer(logMessage);
		}
	}

	public void info(String message) {
		if (this.level <= RVLog.INFO) {
			LogMessage logMessage = createLogMessageObject(RVLog.INFO, message);
			logMessageQueue.offer(logMessage);
		}
	}

	public void warn(String message) {
		if (this.level <= RVLog.WARN) {
			LogMessage logMessage = createLogMessageObject(RVLog.WARN, message);
			logMessageQueue.offer(logMessage);
		}
	}

	public void error(String message) {
		if (this.level <= RVLog.ERROR) {
			LogMessage logMessage = createLogMessageObject(RVLog.ERROR, message);
			logMessageQueue.offer(logMessage);
		}
	}

	/**
	 * Short forms: D tells whether debug lines of this logger are written, d and dbg write one,
	 * err writes an error line.
	 */
	public boolean D() {
		// Lets callers skip building a costly message when debug output is off.
		return this.level <= RVLog.DEBUG;
	}

	public void d(String message) {
		debug(message);
	}

	public void dbg(String message) {
		debug(message);
	}

	public void err(String message) {
		error(message);
	}

	/**
	 * Starts a debug line that can be extended before it is written with debug().
	 */
	public Line put(String message) {
		// Nothing is queued yet; the text reaches the queue only through Line.debug() or
		// Line.commit().
		return new Line(RVLog.DEBUG, message);
	}

	/**
	 * Writes an error line at once. The returned line's commit() pushes the log file to disk.
	 */
	public Line e(String message) {
		// The line is queued here, so text appended to the returned Line afterwards is not logged.
		// Because the line is marked written, its commit() only requests a flush.
		Line line = new Line(RVLog.ERROR, message);
		line.write();
		return line;
	}

	/**
	 * Writes the exception with its stack trace as an error line at once.
	 */
	public Line e(Throwable throwable) {
		return e(UtilsTrace.toStackTrace(throwable));
	}

	/**
	 * One log line. Lines started with put() are queued by debug() or commit(); lines started
	 * with e() are queued at once.
	 */
	public final class Line {
		private final int lineLevel;
		private final StringBuilder text;
		/**
		 * Set once the text has been queued, and never reset; commit() uses it to choose between
		 * queueing the text and requesting a flush. Calling debug() twice queues the text twice.
		 */
		private boolean written;

		private Line(int lineLevel, String message) {
			this.lineLevel = lineLevel;
			// String.valueOf turns a null message into the text "null" instead of throwing.
			this.text = new StringBuilder(String.valueOf(message));
		}

		/**
		 * Adds the calling thread's stack, without the frames of this class.
		 */
		public Line appendCallStack() {
			// The returned array starts with frames of Thread itself and of the VM, followed by
			// this class; those are filtered out below.
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			text.append(" | call stack:");
			for (StackTraceElement element : stack) {
				String className = element.getClassName();
				// Names of nested classes such as RVLog$Line start with RVLog's name, so the
				// prefix test drops them as well, and the trace begins at the caller.
				if (className.startsWith(RVLog.class.getName()) || className.equals(Thread.class.getName())
						|| className.startsWith("dalvik.system.VMStack")) {
					continue;
				}
				text.append("\n\tat ").append(element);
			}
			return this;
		}

		/**
		 * Marks the line as a heading, so it stands out in the log file.
		 */
		public Line h1() {
			// Wraps the text present now; anything appended later comes after the closing marker.
			text.insert(0, "===== ").append(" =====");
			return this;
		}

		/**
		 * Queues the line at debug level.
		 */
		public void debug() {
			// This passes through the logger's level check, so the text is dropped when debug is
			// off, yet written is still set to true.
			RVLog.this.debug(text.toString());
			written = true;
		}

		/**
		 * Queues the line at the level it was started with; a line already queued is instead
		 * pushed from the file buffer to disk.
		 */
		public void commit() {
			// The flush request uses the same FIFO queue, so the logger thread writes this line
			// before it flushes. When the queue is full, the request is dropped like any other
			// message.
			if (written) {
				logMessageQueue.offer(FLUSH_REQUEST);
			} else {
				write();
			}
		}

		private void write() {
			// WARN and lower map to their own methods; ERROR and any other value go to error().
			switch (lineLevel) {
				case RVLog.TRACE:
					trace(text.toString());
					break;
				case RVLog.DEBUG:
					// RVLog.this is required because Line declares its own debug(). Java picks the
					// innermost class that declares a method with this name, so an unqualified
					// debug(String) would not compile.
					RVLog.this.debug(text.toString());
					break;
				case RVLog.INFO:
					info(text.toString());
					break;
				case RVLog.WARN:
					warn(text.toString());
					break;
				default:
					error(text.toString());
					break;
			}
			written = true;
		}
	}

	/**
	 * Flushes what the logger thread has written so far, as prepareCompressedLogFile does.
	 */
	private static void flushCurrentLogFile() {
		// Copies the volatile field once, so the null check and the flush use the same writer even
		// if switchFiles replaces it in between.
		BufferedWriter writer = currentFileWriter;
		if (writer != null) {
			try {
				writer.flush();
			} catch (IOException e) {
				outputLogger.println(RVLog.ERROR, "RVLog: Exception in flushCurrentLogFile " + UtilsTrace.toStackTrace(e));
			}
		}
	}

	/**
	 * Records the caller's thread now, because the line is formatted later on the logger thread.
	 */
	private LogMessage createLogMessageObject(int logLevel, String message) {
		long currentThreadId = Thread.currentThread().getId();
		String currentThreadName = Thread.currentThread().getName();
		return new LogMessage(this.classname, logLevel, message, currentThreadId, currentThreadName);
	}

	/**
	 * True on the first call, since lastDayLogged starts at 0, and whenever the day of year
	 * changes.
	 */
	private static boolean hasRolledOver(Calendar gc) {
		return (gc.get(Calendar.DAY_OF_YEAR) != lastDayLogged);
	}

	private static void openFileForLogging(String openFilePath) {
		try {
			outputLogger.println(RVLog.DEBUG, "RVLog: openFileForLogging(): Trying to open log file = " + openFilePath);
			// Append mode keeps earlier lines when the same day's file is reopened. With the 32 KB
			// buffer, lines reach disk only when the buffer fills or on flush or close.
			currentFileWriter = new BufferedWriter(new FileWriter(openFilePath,true),32*1024);
			final String startLogString = "START OF LOG file = " + openFilePath;
			// The start and end markers go to outputLogger, not into the file.
			outputLogger.println(RVLog.INFO, startLogString);
		} catch (IOException e) {
			final String errorMessage = "RVLog: Exception in openFileForLogging: " + UtilsTrace.toStackTrace(e);
			outputLogger.println(RVLog.ERROR, errorMessage);
		}
	}

	/**
	 * Synchronized on RVLog.class, the same lock doLog holds while writing. This stops a line from
	 * being written to a writer that is being closed, including when configureLoggingFromPrefs
	 * calls this from another thread.
	 */
	private static synchronized void switchFiles(Calendar gc) {

		File cacheDir = LanvodexApplication.getInstance().getExternalCacheDir();

		if (cacheDir == null) { // Media may not be mounted on this device.
			// With no writer, doLog skips the file write; hasRolledOver then stays false for the
			// rest of the day, so this check is not repeated for every line.
			currentFileWriter = null;
			return;
		}

		final String cachePath = cacheDir.getAbsolutePath();
		// For example, day 45 gives "<cache dir>/LogNet_45".
		final String newFileName = cachePath + "/" + RVLogUtils.FILE_PREFIX + gc.get(Calendar.DAY_OF_YEAR);
		lastDayLogged = gc.get(Calendar.DAY_OF_YEAR);
		closeCurrentlyOpenLogFile(newFileName);

		File createdFile = new File(newFileName);
		// Old files are pruned only when today's file does not exist yet, which means once per new
		// day, not every time the file is reopened.
		if (!createdFile.exists()) {
			deleteOutdatedLogFiles(gc, cachePath);
		}

		openFileForLogging(newFileName);
	}

	private static void deleteOutdatedLogFiles(Calendar gc, String cachePath) {

		int currentDay = gc.get(Calendar.DAY_OF_YEAR);

		File cacheFS = new File(cachePath);
		// listFiles returns null when the path is not a readable directory, and pruning is then
		// skipped.
		File[] logFiles = cacheFS.listFiles();
		if (logFiles != null) {
			for (File file : logFiles) {
				String fileName = file.getName();
				if (fileName.startsWith(RVLogUtils.FILE_PREFIX)) {

					try {
						// A name whose part after the prefix is not a number makes the parse
						// throw; the error is printed and the loop goes on with the next file.
						if (RVLogUtils.shouldLogFileBeDeleted(currentDay, file.getPath())) {
							outputLogger.println(RVLog.INFO, "RVLog: deleteOutdatedLogFiles(): Deleting file name = " + fileName + " as it's too old");
							file.delete();
						}
					} catch (Exception e) {
						outputLogger.println(RVLog.ERROR, "RVLog: Exception in deleteOutdatedLogFiles " + UtilsTrace.toStackTrace(e) + " " + e.toString());
					}
				}
			}
		}
	}

	/**
	 * The path is used only in the end message; switchFiles passes the new file's path here, not
	 * the closed one.
	 */
	private static void closeCurrentlyOpenLogFile(String logFilePath) {
		if (currentFileWriter != null) {
			try {
				final String endLogString = "END OF LOG file = " + logFilePath;
				outputLogger.println(RVLog.INFO, endLogString);
				try {
					// close() runs in the finally block, so the file is released even if flush
					// throws; in either failure the field keeps the old writer until the next open
					// replaces it.
					currentFileWriter.flush();
				} finally {
					currentFileWriter.close();
				}
				currentFileWriter = null;
			} catch (IOException e) {
				outputLogger.println(RVLog.ERROR, "RVLog: Exception in closeCurrentlyOpenLogFile " + UtilsTrace.toStackTrace(e) + " " + e.toString());
			}
		}
	}

	/**
	 * Flushes on the calling thread so buffered lines are in the file before cat reads it;
	 * messages still waiting in the queue are not included. Returns the .gz path, or null if
	 * bundling threw.
	 */
	public static String prepareCompressedLogFile() {
		try {
			outputLogger.println(RVLog.INFO, "RVLog: prepareCompressedLogFile flushing writer");
			BufferedWriter writer = currentFileWriter;
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return concatenateAndCompressDiskLogs();
	}

	/**
	 * Returns 32 lowercase hex digits, or null when MD5 is unavailable or the file cannot be
	 * opened; a read error is rethrown as a RuntimeException.
	 */
	static private String calculateMD5(File updateFile) {

		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			outputLogger.println(RVLog.INFO, "Exception while getting digest\n" + UtilsTrace.printStackTrace(e));
			return null;
		}

		InputStream is;
		byte[] buffer = new byte[8192];
		try {
			is = new FileInputStream(updateFile);
		} catch (FileNotFoundException e) {
			outputLogger.println(RVLog.INFO, "Exception while getting FileInputStream\n" + UtilsTrace.printStackTrace(e));
			return null;
		}
		int read;
		try {
			// read returns -1 at end of stream; with a non-empty buffer it does not return 0, so
			// the loop reads the whole file.
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}

			byte[] md5sum = digest.digest();
			// Signum 1 makes the 16 bytes read as a non-negative number, so no minus sign appears
			// in the hex.
			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);
			// Fill to 32 chars
			output = String.format("%32s", output).replace(' ', '0');
			return output;
		} catch (IOException e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				outputLogger.println(RVLog.INFO, "Exception on closing MD5 input stream\n" + UtilsTrace.printStackTrace(e));
			}
		}
	}

	private static void printFileChecksum(String fileName) {
		File compressedLogFile = new File(fileName);
		// Prints "MD5Checksum = null" when the file is missing.
		final String MD5_Checksum = compressedLogFile.exists() ? calculateMD5(compressedLogFile) : null;
		outputLogger.println(RVLog.INFO, "MD5Checksum = " + MD5_Checksum);
	}

    private static void deleteFile(String filePath) {
        // A null or empty path is ignored.
        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        File file = new File(filePath);
        if (file.exists()) {
            if (!file.delete()) {
                outputLogger.println(RVLog.INFO, "RVLog: failed to delete existing file " + filePath);
            }
        }
    }

	/**
	 * Runs "cat <cache>/LogNet_* > <cache>/ZippedLogNet_final" and then gzip, which replaces that
	 * file with ZippedLogNet_final.gz. The shell sorts the glob as text, so LogNet_100 comes
	 * before LogNet_99. If anything throws, including a missing cache directory, the error is
	 * printed and null is returned.
	 */
	public static String concatenateAndCompressDiskLogs() {
		String testTempFileName;
		try {

			String cachePath = LanvodexApplication.getInstance().getExternalCacheDir().getAbsolutePath() + "/";
			testTempFileName = cachePath + CONCATENATED_FILE_NAME;
			final String concatenatedFileName = testTempFileName;
			final String compressedLogFileName = concatenatedFileName + ".gz";
			final String catString = "cat " + cachePath + RVLogUtils.FILE_PREFIX + "* > " + concatenatedFileName;

            // Both old outputs are removed first, because gzip refuses to overwrite an existing
            // .gz.
            deleteFile(concatenatedFileName);
			deleteFile(compressedLogFileName);

			final String gzipString = "gzip " + concatenatedFileName;
			// Execute the shell commands
			executeShellCommand(catString);
			executeShellCommand(gzipString);
			return compressedLogFileName;
		} catch (Exception e) {
			outputLogger.println(RVLog.ERROR, "RVLog: Exception in concatenateAndCompressDiskLogs " + UtilsTrace.toStackTrace(e) + " " + e.toString());
		}
		return null;
	}

	private static void executeShellCommand(String command) throws IOException {

		// Passing the command through sh -c lets the shell expand the glob and perform the
		// redirect.
		String[] exeCommand = new String[] { "sh", "-c", command };
		Process process = Runtime.getRuntime().exec(exeCommand);
		outputLogger.println(RVLog.DEBUG, "RVLog: executeShellCommand(): Executing command : " + command);

		// Standard output is read to its end before standard error; the error header is printed
		// even when the command writes nothing to stderr.
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		BufferedReader reader2 = null;
		try {
		outputLogger.println(RVLog.DEBUG, "RVLog: executeShellCommand(): Output from command: " + command);
		String line;
		while ((line = reader.readLine()) != null) {
			outputLogger.println(RVLog.DEBUG, line);
		}

		reader2 = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		outputLogger.println(RVLog.ERROR, "RVLog: executeShellCommand(): Error output from command: " + command);
		while ((line = reader2.readLine()) != null) {
			outputLogger.println(RVLog.ERROR, line);
		}
		} finally {
			// Called after both streams are exhausted; the exit code is not read.
			process.destroy();
			reader.close();
			if (reader2 != null) {
				reader2.close();
			}
		}
	}

	//Returns the path of the current log file on device on which logs are being written
	private static String getCurrentLogFilePath(Calendar gc) {
		File cacheDir = LanvodexApplication.getInstance().getExternalCacheDir();

		if (cacheDir == null) { // Media may not be mounted on this device.
			// Also clears the writer, as switchFiles does when the cache directory is missing.
			currentFileWriter = null;
			return null;
		}

		return cacheDir.getAbsolutePath() + "/" + RVLogUtils.FILE_PREFIX + gc.get(Calendar.DAY_OF_YEAR);
	}

	//Used if the size of current log file exceeds the daily limit but is still written to
	private static void deleteCurrentLogFile(Calendar gc) {

		// Closes, deletes and reopens the same path, so logging continues for the same day in an
		// empty file.
		String filePath = getCurrentLogFilePath(gc);
		closeCurrentlyOpenLogFile(filePath);
        deleteFile(filePath);
		openFileForLogging(filePath);
	}

	private static boolean isCurrentLogFileTooBig(Calendar gc) {
		String filePath = getCurrentLogFilePath(gc);
		// Looks at the size on disk for every logged line, so bytes still in the 32 KB buffer do
		// not count toward the limit.
		return RVLogUtils.isLogFileTooBig(filePath);
	}
	
	/**
	 * Immutable snapshot of one call, created on the logging thread and read on the logger thread.
	 */
	private final static class LogMessage {
		final String classname;
		final int logLevel;
		final String message;
		final long threadId;
		final String threadName;

		LogMessage(String classname, int logLevel, String message,
				long threadId, String threadName) {
			this.classname = classname;
			this.logLevel = logLevel;
			this.message = message;
			this.threadId = threadId;
			this.threadName = threadName;
		}
	}
	
	/**
	 * Bounded queue with many producers and one consumer, the logger thread.
	 */
	private static final LinkedBlockingQueue<LogMessage> logMessageQueue = new LinkedBlockingQueue<LogMessage>(MAX_LOG_QUEUE_SIZE);

	// Queued by Line.commit() so the flush runs on the logger thread after earlier lines are written.
	private static final LogMessage FLUSH_REQUEST = new LogMessage("RVLog", RVLog.ERROR, "", 0, LOGGER_THREAD_NAME);

	/**
	 * Submits a single task that never returns, so the executor's thread is dedicated to logging.
	 */
	private static void startLoggingThread() {
		ExecutorService executor = Utils
				.createExecutor(LOGGER_THREAD_NAME);

		LoggerThread loggerThread = new LoggerThread();
		executor.submit(loggerThread);
	}
	
	private final static class LoggerThread implements Runnable {

		@Override
		public void run() {
			// The loop never exits. An interrupt or an exception from one message is printed and
			// the next message is taken.
			while (true) {
				try {
					LogMessage logMessage = RVLog.logMessageQueue.take();
					if (logMessage == FLUSH_REQUEST) {
						flushCurrentLogFile();
					} else {
						doLog(logMessage);
					}
				} catch (InterruptedException e) {
					RVLog.outputLogger.println(RVLog.ERROR, "Logging thread was interrupted while waiting for log messages: " + UtilsTrace.toStackTrace(e));
				} catch (Exception e) {
					RVLog.outputLogger.println(RVLog.ERROR, "Exception occurred in logger thread: " + UtilsTrace.toStackTrace(e));
				}
			}
		}

	}

	/**
	 * Before writing, the file is switched when the day changed; otherwise it is emptied if it has
	 * reached the size limit. The line then goes to the file and, for WARN and ERROR, to Sentry.
	 */
	private static void doLog(LogMessage logMessage) {

		String classname = logMessage.classname;
		String message = logMessage.message;
		int logLevel = logMessage.logLevel;

		Calendar gc = Calendar.getInstance();
		if (hasRolledOver(gc)) {
			switchFiles(gc);
		} else if (isCurrentLogFileTooBig(gc)) {
			deleteCurrentLogFile(gc);
		}

		String padding = "";
		// Pads the class name to nine characters: for example, "RVDB" (4) takes
		// blank_padding.substring(4), five spaces. Names of nine or more characters get no
		// padding.
		if (classname.length() < 9) {
			padding = blank_padding.substring(classname.length());
		}

		long threadId = logMessage.threadId;
		String threadName = logMessage.threadName;
		Date now = gc.getTime();
        String timestamp = tsf.format(now);

		// Layout: level label, timestamp, " | [pid/ thread id/ thread name] ", class name, version
		// code in parentheses, padding, " | ", message.
		localStringBuilder.append(level_strings[logLevel])
				.append(timestamp)
				.append(" | [")
				.append(PROCESS_ID)
				.append("/ ")
				.append(threadId)
				.append("/ ")
				.append(threadName)
				.append("] ")
				.append(classname)
				.append(" ( ")
				.append(BuildConfig.VERSION_CODE)
				.append(" ) ")
				.append(padding)
				.append(" | ")
				.append(message);

		final String line = localStringBuilder.toString();
		// Empties the shared builder so the next line starts fresh.
		localStringBuilder.setLength(0);

		if (isDebugBuild) {
			outputLogger.println(logLevel, line);
		} 

		synchronized (RVLog.class) {
		if (currentFileWriter != null) {
			try {
				currentFileWriter.write(line);
				currentFileWriter.newLine();
				// Records the day the line was written, which hasRolledOver compares against.
				lastDayLogged = gc.get(Calendar.DAY_OF_YEAR);
			} catch (IOException e) {
				outputLogger.println(RVLog.ERROR, "RVLog: Exception in doLog " + UtilsTrace.toStackTrace(e));
			}
		}
		}
		
		// Any exception while building or adding the breadcrumb is swallowed, so a failure in
		// Sentry does not reach the logger loop.
		if (logLevel == WARN || logLevel == ERROR) {
			try {
				Breadcrumb breadcrumb = new Breadcrumb();
				breadcrumb.setCategory("log");
				breadcrumb.setType("default");
				breadcrumb.setLevel(logLevel == ERROR ? SentryLevel.ERROR : SentryLevel.WARNING);
				breadcrumb.setMessage(message);
				breadcrumb.setData("classname", classname);
				breadcrumb.setData("thread_id", String.valueOf(threadId));
				breadcrumb.setData("thread_name", threadName);
				breadcrumb.setData("timestamp", timestamp);
				breadcrumb.setData("version_code", String.valueOf(BuildConfig.VERSION_CODE));
				Sentry.addBreadcrumb(breadcrumb);
			} catch (Exception e) {
				// ignore
			}
		}
	}
}

/*
 * Holds one integer log level for each named component, each in its own nested class as a static
 * field logLevel, on a shared scale from trace (0) through debug, info, warn and error up to noop
 * (16). Every value goes through the identity method logLevel, so each field is set when its class
 * initialises and is not a compile-time constant. Level names two points of the same scale for
 * comparisons. Nothing in this file reads or compares the levels; it only stores them.
 */
package com.norvibex.lanvodex.Utils;

public final class Debug {


    /**
     * After debug the values double (1, 2, 4, 8, 16) rather than counting up by one, so each level
     * above trace is a single distinct bit and trace, being 0, has none. Plain integer comparison
     * still orders them trace < debug < info < warn < error < noop.
     */
    public static final int trace = 0;
    public static final int debug = 1;
    public static final int info = 2;
    public static final int warn = 4;
    public static final int error = 8;
    /**
     * noop, 16, is the largest value on the scale, above error; most components below are set to
     * it, and the rest use warn, info or debug.
     */
    public static final int noop = 0x10;

    /**
     * Returns its argument unchanged. Because a method call is not a constant expression, each
     * logLevel field set through it is a runtime value that readers load from this class, not a
     * number copied into their own compiled code, so a level edited here takes effect without
     * recompiling those readers.
     */
    private static int logLevel(final int level) {
        return level;
    }

    /**
     * Each nested class carries exactly one logLevel under its own name; a new component gets a
     * class of this same shape with a level taken from the constants above.
     */
    public final static class LanvodexMetrics {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class LanvodexMainActivity {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class MainActivity {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class EditProfileFragment {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class StorageManager {
        public static final int logLevel = Debug.logLevel(warn);
    }

    public final static class BasicMessagingDefaultImpl {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class FeatureManager {
        public static final int logLevel = Debug.logLevel(warn);
    }

    public final static class MessageOperationsUIHelper {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class PreferencesCache {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class Picasso {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class MessageContentProvider {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class MessageBroker {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class MutableMatrixCursor {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class RVDB {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class Batcher {
        public static final int logLevel = Debug.logLevel(warn);
    }

    public final static class LocalNotificationManager {
        /**
         * info (2) sits between debug and warn; the components set to it here are
         * LocalNotificationManager, ConversationDetail and PostMessageDropbox.
         */
        public static final int logLevel = Debug.logLevel(info);
    }

    public final static class HeaderPlusBodyUploadInputStream {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class ReferrerReceiver {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class NewUserSignup {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class Splash {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class SystemSensorManager {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class SystemAudioManager {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class AudioUtils {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class BluetoothController {
        /**
         * debug (1) is the lowest level any component here uses; none is set to trace.
         */
        public static final int logLevel = Debug.logLevel(debug);
    }

    public final static class InterruptButtonBroadcastReceiver {
        public static final int logLevel = Debug.logLevel(debug);
    }

    public final static class ProfilesController {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class DefaultDTXExpanderImpl {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class DefaultDejittererImpl {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class DefaultFrameCodecImplWriter {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class DefaultFrameCodecImplReader {
        public static final int logLevel = Debug.logLevel(noop);
    }


    public final static class AudioPlayerService {
        public static final int logLevel = Debug.logLevel(debug);
    }

    public final static class AudioMessageRecorder {
        public static final int logLevel = Debug.logLevel(debug);
    }

    public final static class AudioMessagePlayer {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class AudioCache {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class AudioMessageCache {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class ActivityUtils {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class ConversationListTabsPager {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class ConversationMessageBroadcastReceiver {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class ConversationDetailCursor {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class ConversationDetailCellUIController {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class ConversationDetail {
        public static final int logLevel = Debug.logLevel(info);
    }

    public final static class ConversationDetailListCursorAdapter {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class ConversationDetailAudioController {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class ConversationController {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class Conversation {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class AudioTrackNativeInterface {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class LanvodexInputStreamEntity {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class MessageController {
        public static final int logLevel = Debug.logLevel(warn);
    }

    public final static class PostMessageDropbox {
        public static final int logLevel = Debug.logLevel(info);
    }

    public final static class NetworkRequestInterceptor {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class DownloadManager {
        public static final int logLevel = Debug.logLevel(debug);
    }

    public final static class ContactsController {
        public static final int logLevel = Debug.logLevel(noop);
    }

    public final static class SessionManager {
        public static final int logLevel = Debug.logLevel(debug);
    }

    public final static class RVNetClient {
        public static final int logLevel = Debug.logLevel(debug);
    }

    /**
     * Named thresholds on the same scale as the constants above, for code that compares a
     * component level against a named severity.
     */
    public final static class Level {
        /**
         * Only debug and error get names here; code that needs trace, info, warn or noop must use
         * Debug's lowercase constants directly.
         */
        public static final int DEBUG = debug;
        public static final int ERROR = error;
    }
}

/*
 * Collects counter and histogram metrics and raw JSON log events in two static queues, turns a
 * metric batch into one JSON body and posts it to the metrics endpoint through SessionManager.
 * createLanvodexMetric and createLogEventsJson share the same framing of client name and client
 * version, and the log form also carries the device model. Flushing of both queues is requested
 * from a runnable meant for the single-thread scheduled executor and from a NativeMessageObserver
 * that reacts when contact sync reports completion, in each case metrics first and then logs.
 * Responses go to MetricsDelegate, which marks failed requests as cancelled.
 */
package com.norvibex.lanvodex.Analytics;

import com.jaredrummler.android.device.DeviceName;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.contacts.SyncController;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LanvodexMetrics is used to log custom metrics
 */
final public class LanvodexMetrics {

    private final static    RVLog   logger                = new RVLog("LanvodexMetrics");

    //Event BUCKET CONSTANT
    public static final String AUDIO_MESSAGE_FAILURE_BUCKET = "audio_message_failure|";
    public static final String OVERLIMIT_POST_MESSAGE_BUCKET = "overlimit_post_message|";
    public static final String NOTIF_MESSAGE_USER_MISMATCH = "notification_message_user_mismatch";
    public static final String JOIN_LANVODEX_KILL_BUCKET = "join_lanvodex_kill|";
    public static final String JOIN_LANVODEX_RTT = "join_lanvodex_rtt";
    public static final String JOIN_LANVODEX_TIMEOUT = "join_lanvodex_timeout";
    public static final String JOIN_LANVODEX_DUPE_REQUEST = "/join_lanvodex_dupe_resp";
    public static final String LANVODEX_INTERNAL_SERVICE_TASK_FAIL = "executor_task_fail";
    public static final String UPLOAD_ADRESSBOOK_SUCCESS = "ab_upload_success";
    public static final String UPLOAD_ADRESSBOOK_FAILURE_BUCKET = "ab_upload_failure|";
    public static final String INVOKED_CONVERSATION_DETAIL_FROM = "conversation_detail_from|";
    public static final String REQUEST_FAILED_AFTER_RETRY_BUCKET = "request_failed_after_retry|";
    public static final String REQUEST_FAILED_PER_ENDPOINT_BUCKET = "request_failure_per_endpoint|";
    public static final String REQUEST_PROCESS_WAIT_TIME_BUCKET = "time_in_executor_queue|";
    public static final String REQUEST_SUCCESS_AFTER_RETRY_BUCKET = "request_succeed_after_retry|";
    public static final String GCM_4_LOGGED_OUT_USER = "gcm_for_loggedout_user";
    public static final String CONVERSATION_INIT_LOAD_TIME = "intitialConvLoadTime";
    public static final String SYNC_TIME = "time_taken_to_sync";


    public static final String METRICS = "metrics";
    public static final String LOG_TYPE = "log_type";
    public static final String LOGS = "logs";
    public static final String TYPE = "type";
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String SYSTEM_NAME = "system_name";
    public static final String VERSION = "client_version";
    public static final String NETWORK_TYPE = "network_type";
    public static final String IS_NETWORK_AVAILABLE = "is_network_available";
    public static final String DEVICE_MODEL = "device_model";
    public static final String CLIENT_NAME = "Android";


    private static final int THRESHOLD_EVENT_COUNT = 100;

    private static final boolean         enableMetrics           = false;

    /**
     * Both queues are LinkedBlockingQueue instances, which are thread-safe and unbounded by
     * default, so any thread can enqueue without extra locking.
     */
    private static Queue<LanvodexMetricObject> eventsQueue         = new LinkedBlockingQueue<>();
    private static Queue<JSONObject>        logsEventQueue      = new LinkedBlockingQueue<>();

    /**
     * A single worker thread runs the executor's tasks in order, one at a time.
     */
    private static ScheduledExecutorService scheduledEventsExecutor    = Executors.newSingleThreadScheduledExecutor();
    private static final Runnable eventsFlushRunnable                  = new FlushEventsRunnable();
    /**
     * Volatile, so a write from one thread is seen by readers on other threads; it starts at the
     * time this class is loaded.
     */
    private static volatile long lastSentPostMessageTime               = System.currentTimeMillis();

    public enum LANVODEX_METRIC_TYPE {
        TYPE_COUNTER("counter"),
        TYPE_HISTOGRAM("histogram");
        private String type;
        LANVODEX_METRIC_TYPE(String type) {
            this.type = type;
        }
        /**
         * Returns the wire value written into each metric's type field, either "counter" or
         * "histogram".
         */
        String getString(){
            return this.type;
        }
    }


    public static class LanvodexMetricObject {
        LANVODEX_METRIC_TYPE type;
        String key;
        /**
         * putOpt stores this as-is, so numbers, strings, booleans and org.json objects serialize
         * natively in the metrics array.
         */
        Object value;

        public LANVODEX_METRIC_TYPE getType() {
            return type;
        }

        public void setType(LANVODEX_METRIC_TYPE type) {
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public LanvodexMetricObject(LANVODEX_METRIC_TYPE lanvodexMetricType, String key, Object value){
            setType(lanvodexMetricType);
            setKey(key);
            setValue(value);
        }


    }


    private static class FlushEventsRunnable implements Runnable {
        @Override
        public void run() {
            flushMetricEvents("Timer expired");
            flushLogEvents("Timer expired");
        }
    }


    private static void initExecutor() {
        // Recreates the executor only when it is missing or shut down, so repeated calls keep one
        // live executor without starting extra threads.
        if(scheduledEventsExecutor == null || scheduledEventsExecutor.isShutdown()) {
            scheduledEventsExecutor     = Executors.newSingleThreadScheduledExecutor();
        }
    }

    public static void sendLogEventsToServer(List<JSONObject> jsonLogEventList){

    }

    /**
     * Posts one batch as a single request: the session key travels as a query argument, the body
     * is the JSON from createLanvodexMetric, and results go to MetricsDelegate. Any exception
     * thrown while building or submitting is caught here, so a metrics failure never reaches the
     * caller.
     */
    private static void sendMetricsEventToServer(List<LanvodexMetricObject> vmEventsList){
        try {
            SessionManagerRequest request = new SessionManagerRequest();
            request.setEndpoint( "metrics/send/1");
            request.setRetryLimit(1);
            request.setEphemeral(true);
            request.setDelegate(new MetricsDelegate(true));
            request.addQueryArg("Rv_session_key", SessionManager.getInstance().getSessionKey());
            request.setPostBody(createLanvodexMetric(vmEventsList).toString());
            SessionManager.getInstance().request(request);
        } catch (Exception ex){
        }
    }

    private static class SyncCompleteListener implements NativeMessageObserver {
        @Override
        public void handleMessage(String type, Object message) {
            // Putting the constants on the left keeps a null type or message from throwing; both
            // checks must hold, so other sync statuses are ignored.
            if("syncing status".equals(type) && SyncController.SyncFlags.SYNC_COMPLETE.equals(message)) {
                flushMetricEvents("SYNC_COMPLETE");
                flushLogEvents("SYNC_COMPLETE");
            }
        }
    }


    /**
     * Builds {"metrics":[...],"system_name":"Android","client_version":...}; a counter with key
     * "x" and value 3 becomes {"type":"counter","key":"x","value":3}. putOpt skips a null key or
     * value, so a metric with a null value appears without its value field. On a JSONException,
     * such as from a non-finite double value, the partly built object is returned.
     */
    private static JSONObject createLanvodexMetric(List<LanvodexMetricObject> vmEventsList){
        JSONObject eventJsonObject = new JSONObject();
        try {

            JSONArray metricsArrayList = new JSONArray();
            for(LanvodexMetricObject vmEvent : vmEventsList){
                JSONObject jsEvent = new JSONObject();
                jsEvent.putOpt(TYPE, vmEvent.getType().getString());
                jsEvent.putOpt(KEY, vmEvent.getKey());
                jsEvent.putOpt(VALUE,vmEvent.getValue());
                metricsArrayList.put(jsEvent);
            }

            eventJsonObject.putOpt(METRICS, metricsArrayList);
            eventJsonObject.putOpt(SYSTEM_NAME, CLIENT_NAME);
            eventJsonObject.putOpt(VERSION, "5.3.12.23230");
            return eventJsonObject;
        } catch (JSONException e) {
        }
        return eventJsonObject;
    }

    /**
     * Wraps the given objects unchanged in a logs array and adds the client name, the device model
     * reported by DeviceName and the client version; as in createLanvodexMetric, a JSONException
     * returns what was built so far.
     */
    private static JSONObject createLogEventsJson(List<JSONObject> logEventsList){
        JSONObject eventJsonObject = new JSONObject();
        try {
            JSONArray logsArrayList = new JSONArray();
            for(JSONObject eventObject :logEventsList){
                logsArrayList.put(eventObject);
            }

            eventJsonObject.putOpt(LOGS, logsArrayList);


            eventJsonObject.putOpt(SYSTEM_NAME, CLIENT_NAME);
            eventJsonObject.putOpt(DEVICE_MODEL, DeviceName.getDeviceName());
            eventJsonObject.putOpt(VERSION, "5.3.12.23230");

            return eventJsonObject;
        } catch (JSONException e) {
        }
        return eventJsonObject;
    }



    public static void stopEventsTimer(){

    }

    public static void startEventFlushTimer(){

    }
    public static void addMetrics(List<LanvodexMetricObject> events){

    }
    
    public static void addMetrics(LanvodexMetricObject... events){

    }

    private static class MetricsDelegate extends SimpleRVNetClientDelegate {

        private boolean isMetricsRequest;
        MetricsDelegate(boolean isMetricsRequest) {
            this.isMetricsRequest = isMetricsRequest;
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int respCode, String respBody) {
            // Returns null for every success; the status code and body are not inspected.
            return null;
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String reason, int code) {
            // A failure only flags the request as cancelled; the reason and code are neither
            // logged nor kept.
            request.setCancelled(true);
        }


    }

    public static void addLogEvents(List<JSONObject> vmEvents){

    }
   

    public static void addLogEvents(JSONObject... vmEvents){

    }

    public static void flushMetricEvents(String reason){

    }

    public static void flushLogEvents(String reason){

    }
    public static void reportMessageSent(String msgSent, String from){

    }

}

package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import com.norvibex.lanvodex.Widget.LanvodexWidget;
import com.norvibex.lanvodex.Widget.LanvodexWidgetConfigurationActivity;
import com.norvibex.lanvodex.MessagingUtilities.QuickMessagingActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import androidx.appcompat.app.AlertDialog;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailMenuActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCellUIController;
import com.norvibex.lanvodex.Profile.ViewHolders.BaseViewHolderInterface;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.R;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setup and steps the audio job tests share: "me" is the app against the backend stand-in, the peer a second client
 * over HTTPS. Each job is its own test class, so that it runs in a fresh process with new app singletons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class AudioJobs {
    static final int RATE = 16000, TONE_HZ = 440;
    static final AtomicLong micBytes = new AtomicLong();

    Backend b;
    LanvodexApplication app;
    String myId, peerId, peerKey;

    @Before
    public void setUp() throws Exception {
        // Frames run as the clock moves, so the talk button's endless recording animation can't hold the looper.
        ShadowChoreographer.setPaused(true);
        Backend.http2On();
        b = new Backend();
        app = b.app;
        micTone();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        StubServer.stop();
    }

    static ShadowAudioRecord.AudioRecordSource tone;

    /** The microphone hears a steady tone, in real time. */
    static void micTone() {
        micBytes.set(0);
        ShadowAudioRecord.setSource(tone = new ShadowAudioRecord.AudioRecordSource() {
            long n;
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                try { Thread.sleep(len * 1000L / (RATE * 2)); } catch (InterruptedException ignored) { }
                for (int i = off; i + 1 < off + len; i += 2, n++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * n / RATE));
                    buf[i] = (byte) s;
                    buf[i + 1] = (byte) (s >> 8);
                }
                micBytes.addAndGet(len);
                return len;
            }
        });
    }

    /** The microphone hears the phrase as espeak-ng speaks it (resampled to RATE), in real time, then silence; returns its length in ms. */
    static long micSays(String phrase) throws Exception {
        java.io.File wav = java.io.File.createTempFile("phrase", ".wav");
        assertTrue("espeak-ng speaks", new ProcessBuilder("espeak-ng", "-w", wav.getPath(), phrase).inheritIO().start().waitFor() == 0);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(wav.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.delete();
        int rate = b.getInt(24), n = (b.capacity() - 44) / 2;
        short[] speech = new short[(int) ((long) n * RATE / rate)];
        for (int i = 0; i < speech.length; i++) {
            double at = (double) i * rate / RATE, f = at - (int) at;
            int k = (int) at;
            speech[i] = (short) (b.getShort(44 + 2 * k) * (1 - f) + (k + 1 < n ? b.getShort(46 + 2 * k) : 0) * f);
        }
        micBytes.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                try { Thread.sleep(len * 1000L / (RATE * 2)); } catch (InterruptedException ignored) { }
                for (int i = off; i + 1 < off + len; i += 2, n++) {
                    short s = n < speech.length ? speech[n] : 0;
                    buf[i] = (byte) s;
                    buf[i + 1] = (byte) (s >> 8);
                }
                micBytes.addAndGet(len);
                return len;
            }
        });
        return speech.length * 1000L / RATE;
    }

    /** Two accounts; the peer signs in over HTTPS, "me" through the app's own session code. */
    void twoAccounts() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        myId = b.signup("me" + tag + "@example.com", "pw-me" + tag);
        peerId = b.signup("peer" + tag + "@example.com", "pw-peer" + tag);
        b.signIn("me" + tag + "@example.com", "pw-me" + tag);
        peerKey = b.join("peer" + tag + "@example.com", "pw-peer" + tag);
    }

    /** What the account's timeline replays, one JSON object a line. */
    String timeline(String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + b.server.port()
                + "/3/cs/timeline?Rv_session_key=" + key).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    String peerStartsChat() throws Exception {
        String threadId = "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        b.startThread(peerKey, threadId, myId);
        return threadId;
    }

    /** The main looper's clock moves with real time, so the app's delayed main-thread tasks come due. */
    static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    /** Runs the services the app asked Android to start, as Android would. */
    void runStartedServices() throws Exception {
        for (Intent i; (i = shadowOf((Application) app).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            Service running = services.get(cls);
            // A started service lives on and gets each further start, until it stops itself.
            if (running == null || shadowOf(running).isStoppedBySelf()) {
                running = Robolectric.buildService(cls, i).create().get();
                services.put(cls, running);
            }
            running.onStartCommand(i, 0, ++startId);
        }
    }

    final java.util.Map<Class<?>, Service> services = new java.util.HashMap<>();
    int startId;

    /** Opens the chat screen as the chat list does. */
    ConversationDetail openChat(String threadId) throws Exception {
        Backend.waitFor(() -> conversationStored(threadId), 20_000);
        Intent i = new Intent(app, ConversationDetail.class).putExtra("thread_id", threadId);
        return Robolectric.buildActivity(ConversationDetail.class, i).setup().get();
    }

    static boolean conversationStored(String threadId) {
        try (Cursor c = RVDB.getInstance().query("SELECT thread_id FROM conversations WHERE thread_id = ?", new String[] {threadId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    static void touch(View v, int action) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Holds the chat's talk button for about ms milliseconds; returns the recorded length in ms. */
    long holdTalk(ConversationDetail chat, long ms) throws Exception {
        View talk = chat.findViewById(R.id.ttb_talkButton);
        long before = micBytes.get();
        touch(talk, MotionEvent.ACTION_DOWN);
        runStartedServices();
        for (long t = 0; t < ms; t += 50) idle(50);
        touch(talk, MotionEvent.ACTION_UP);
        runStartedServices();
        for (int i = 0; i < 20; i++) idle(50);
        return (micBytes.get() - before) * 1000 / (RATE * 2);
    }

    /** The body the stand-in holds for a message, read as a member of its thread. */
    byte[] body(String key, String messageId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + b.server.port()
                + "/get_body?message_id=" + messageId + "&Rv_session_key=" + key).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }

    /** The peer posts an audio message: its header line, then the body. */
    String peerPostsAudio(String threadId, byte[] audio, long durationMs) throws Exception {
        String id = "peer_" + UUID.randomUUID();
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + b.server.port()
                + "/2/cs/post_message?Rv_session_key=" + peerKey).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write((new JSONObject().put("content_type", "audio").put("message_id", id)
                .put("thread_id", threadId).put("audio_duration_ms", durationMs) + "\n").getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(audio);
        c.getResponseCode();
        c.disconnect();
        return id;
    }

    static boolean messageStored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /** The play button of a message's cell on the chat screen. */
    static View playButton(View v, String messageId) {
        BaseViewHolderInterface h = ConversationDetailCellUIController.getViewHolder(v);
        if (h != null && messageId.equals(h.getMessageId())) return v.findViewById(R.id.cdl_playButton);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = playButton(((ViewGroup) v).getChildAt(i), messageId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The peer's phone runs the app too: its message is what this app records and uploads. */
    byte[] recordTone(ConversationDetail chat, long[] recordedMs) throws Exception {
        recordedMs[0] = holdTalk(chat, 1500);
        String timeline = "";
        for (int i = 0; i < 100 && !timeline.contains("audio_duration_ms"); i++) {
            idle(100);
            timeline = timeline(peerKey);
        }
        String mine = null;
        for (String line : timeline.split("\n")) {
            JSONObject args = line.trim().startsWith("{") ? new JSONObject(line).optJSONObject("args") : null;
            if (args != null && "audio".equals(args.optString("content_type"))) mine = args.getString("message_id");
        }
        return body(peerKey, mine);
    }

    /** The peer sends the recorded tone as its own message; returns once the app has it. */
    String peerSendsTone(ConversationDetail chat, String thread, long[] recordedMs) throws Exception {
        String theirs = peerPostsAudio(thread, recordTone(chat, recordedMs), recordedMs[0]);
        Backend.waitFor(() -> messageStored(theirs), 20_000);
        return theirs;
    }

    /** What the app writes to its AudioTrack (the speaker), and at what rate. */
    static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        volatile int rate;
        /** A real speaker takes the sound as fast as it plays it: each write then blocks for its length. */
        boolean realTime;

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            synchronized (this) {
                pcm.write(data, 0, data.length);
                rate = format.getSampleRate() * format.getChannelCount();
            }
            if (realTime) {
                try { Thread.sleep(data.length / 2 * 1000L / rate); } catch (InterruptedException ignored) { }
            }
        }

        synchronized int size() {
            return pcm.size();
        }

        long ms() {
            return rate == 0 ? 0 : size() / 2 * 1000L / rate;
        }

        /** Idles until the speaker has had something and then nothing more for half a second. */
        void waitUntilQuiet() throws Exception {
            int last = -1;
            for (int i = 0; i < 200 && (size() == 0 || size() != last); i++) {
                last = size();
                for (int k = 0; k < 10; k++) idle(50);
            }
        }
    }

    /** Taps the play button of a message's cell. */
    void tapPlay(ConversationDetail chat, String messageId) throws Exception {
        View play = null;
        for (int i = 0; i < 100 && (play = playButton(chat.getWindow().getDecorView(), messageId)) == null; i++) idle(100);
        assertTrue("the message shows in the chat", play != null);
        play.performClick();
        runStartedServices();
    }

    byte[] lastTone;

    /**
     * With Pro, the user records a tone into the peer's chat (kept in lastTone), leaves it and sets it to
     * walkie-talkie in its settings; returns the chat's thread.
     */
    String walkieTalkieChat(long[] recordedMs) throws Exception {
        twoAccounts();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StubServer.setProPlusAi(myId, true);
        Backend.waitFor(() -> app.getFeatureManager().isInterruptModeAvailable(), 20_000);
        String thread = peerStartsChat();
        Backend.waitFor(() -> conversationStored(thread), 20_000);
        ActivityController<ConversationDetail> chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(app, ConversationDetail.class).putExtra("thread_id", thread)).setup();
        lastTone = recordTone(chat.get(), recordedMs);
        // The user leaves the chat for its settings.
        chat.pause().stop();

        setWalkieTalkie(thread, "Always on");
        return thread;
    }

    /** The chat's settings: the user picks the walkie-talkie mode that reads label; the settings then show it. */
    void setWalkieTalkie(String thread, String label) throws Exception {
        int sent = b.server.requests("2/cs/mod_thread_tags");
        ConversationDetailMenuActivity menu = Robolectric.buildActivity(ConversationDetailMenuActivity.class,
                new Intent(app, ConversationDetailMenuActivity.class).putExtra("thread_id", thread)).setup().get();
        menu.findViewById(R.id.chm_interrupt_modeLayout).performClick();
        idle(100);
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = 0;
        while (!label.equals(rows.getAdapter().getItem(row))) row++;
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        runStartedServices();
        idle(500);
        Backend.waitFor(() -> b.server.requests("2/cs/mod_thread_tags") > sent, 20_000);
        menu = Robolectric.buildActivity(ConversationDetailMenuActivity.class,
                new Intent(app, ConversationDetailMenuActivity.class).putExtra("thread_id", thread)).setup().get();
        assertEquals(label, ((TextView) menu.findViewById(R.id.chm_interrupt_mode_status)).getText().toString());
    }

    /** The peer posts the tone; returns once the speaker has started on it. */
    String peerPostsToneAndItPlays(String thread, long recordedMs, Speaker speaker) throws Exception {
        String theirs = peerPostsAudio(thread, lastTone, recordedMs);
        Backend.waitFor(() -> messageStored(theirs), 20_000);
        for (int i = 0; i < 200 && speaker.size() == 0; i++) {
            runStartedServices();
            idle(100);
        }
        return theirs;
    }

    /** The audio messages of mine the peer has received. */
    int audioMessagesFromMe() throws Exception {
        int n = 0;
        for (String line : timeline(peerKey).split("\n")) {
            JSONObject args = line.trim().startsWith("{") ? new JSONObject(line).optJSONObject("args") : null;
            if (args != null && "audio".equals(args.optString("content_type")) && myId.equals(args.optString("from"))) n++;
        }
        return n;
    }

    /** Records while the button is down; returns the microphone bytes read, and checks the recording stops after. */
    long pressAndRelease(Runnable down, Runnable up) throws Exception {
        long before = micBytes.get();
        down.run();
        runStartedServices();
        for (int i = 0; i < 30; i++) idle(50);
        up.run();
        runStartedServices();
        for (int i = 0; i < 20; i++) idle(50);
        long recorded = micBytes.get() - before, after = micBytes.get();
        idle(500);
        assertTrue("the release ends the recording", micBytes.get() - after < RATE / 4);
        return recorded;
    }

    interface Count { int get() throws Exception; }

    static int count(Count c) {
        try {
            return c.get();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The launcher places the widget; the user picks the only chat on its configuration screen. Returns the widget's id. */
    int widgetForChat(ShadowAppWidgetManager widgets) throws Exception {
        int widgetId = widgets.createWidget(LanvodexWidget.class, R.layout.widget_mainview);
        ActivityController<LanvodexWidgetConfigurationActivity> screen = Robolectric.buildActivity(LanvodexWidgetConfigurationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, LanvodexWidgetConfigurationActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        LanvodexWidgetConfigurationActivity config = screen.get();
        idle(100);
        config.findViewById(R.id.helper_btn_helperBtn).performClick();
        idle(100);
        ListView chats = config.findViewById(R.id.wdgt_lst_convo_chooser);
        for (int i = 0; i < 50 && chats.getAdapter().getCount() == 0; i++) idle(100);
        assertTrue("the chat is offered", chats.getAdapter().getCount() == 1);
        chats.getAdapter().getView(0, null, chats).performClick();
        idle(100);
        shadowOf(config).clickMenuItem(R.id.menu_ok);
        idle(100);
        assertTrue("the widget is set up", shadowOf(config).getResultCode() == Activity.RESULT_OK);
        // Back on the home screen.
        screen.pause().stop();
        return widgetId;
    }

    /** Taps a button of the widget as the launcher shows it now. */
    void tapWidget(ShadowAppWidgetManager widgets, int widgetId, int buttonId) throws Exception {
        View button = null;
        for (int i = 0; i < 100 && (button = widgets.getViewFor(widgetId).findViewById(buttonId)) == null; i++) idle(50);
        assertTrue("the widget shows its button", button != null);
        button.performClick();
    }

    /**
     * The user places the widget for the thread's chat and taps one of its buttons that opens the quick messaging
     * screen, which is opened as Android would.
     */
    QuickMessagingActivity widgetOpensQuickMessaging(String thread, int button) throws Exception {
        Backend.waitFor(() -> conversationStored(thread), 20_000);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgetForChat(widgets);
        for (int i = 0; i < 200 && !widgets.getViewFor(widgetId).findViewById(button).hasOnClickListeners(); i++) idle(50);
        tapWidget(widgets, widgetId, button);
        Intent opened = null;
        for (int i = 0; i < 100 && opened == null; i++) {
            idle(50);
            for (Intent next; opened == null && (next = shadowOf((android.app.Application) app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && QuickMessagingActivity.class.getName().equals(next.getComponent().getClassName())) opened = next;
            }
        }
        assertTrue("the widget opens the quick messaging screen", opened != null);
        return Robolectric.buildActivity(QuickMessagingActivity.class, opened).setup().get();
    }
}

package com.norvibex.lanvodex.DB;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The database: what the app receives is stored and read back through its content provider. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void receivedMessageAndItsConversationAreReadBackThroughTheProvider() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        String bobId = b.signup("bob@example.com", "secret-b");
        b.signIn("ann@example.com", "secret-a");
        String bob = b.join("bob@example.com", "secret-b");
        b.startThread(bob, "thread-ab", ann);
        String id = b.postText(bob, "thread-ab", "hello ann");

        ContentResolver resolver = b.app.getContentResolver();
        Uri messageUri = Uri.withAppendedPath(MessageContentProvider.CONTENT_MESSAGE_URI, id);
        Backend.waitFor(() -> count(resolver, messageUri) == 1, 20_000);
        try (Cursor c = resolver.query(messageUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("thread-ab", c.getString(c.getColumnIndexOrThrow("thread_id")));
            assertEquals(bobId, c.getString(c.getColumnIndexOrThrow("sender")));
            assertTrue(c.getString(c.getColumnIndexOrThrow("body")), c.getString(c.getColumnIndexOrThrow("body")).contains("hello ann"));
        }
        Backend.waitFor(() -> threads(resolver).contains("thread-ab"), 20_000);
        Uri thread = Uri.withAppendedPath(MessageContentProvider.CONTENT_THREAD_INITIAL_LOAD_NOSTORE_URI, "thread-ab");
        try (Cursor c = resolver.query(thread, null, "1", null, "asc")) {
            assertNotNull(c);
            assertTrue(c.moveToFirst());
            assertEquals(id, c.getString(c.getColumnIndexOrThrow("message_id")));
        }
    }

    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        } catch (Exception e) {
            return 0;
        }
    }

    private static java.util.List<String> threads(ContentResolver resolver) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        try (Cursor c = resolver.query(MessageContentProvider.CONTENT_ALL_THREADS_URI, null, null, null, null)) {
            while (c != null && c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow("thread_id")));
        } catch (Exception e) {
            // not there yet
        }
        return ids;
    }
}

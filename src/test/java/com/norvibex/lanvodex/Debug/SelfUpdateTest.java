package com.norvibex.lanvodex.Debug;

import android.content.Intent;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.UpgradeCheckerBroadcastReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.BuildServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Self-update: the upgrade check finds a newer build on the build server, and BuildDownloader downloads the package and
 * hands it to the installer. The code's download host resolves to the local stand-in through the JDK's hosts file.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    private static final Path HOSTS;

    static {
        try {
            HOSTS = Files.createTempFile("hosts", ".txt");
            Files.write(HOSTS, "127.0.0.1 localhost builds.example\n".getBytes(StandardCharsets.US_ASCII));
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("jdk.net.hosts.file", HOSTS.toString());
    }

    private BuildServerStandIn builds;

    @After
    public void tearDown() {
        if (builds != null) builds.stop();
    }

    @Test
    public void newerBuildIsFoundDownloadedAndHandedToTheInstaller() throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        app.handleOnCreate();
        StartHelp.waitFor(() -> app.getPreferences() != null, 20_000);

        Path root = Files.createTempDirectory("builds");
        Path debug = Files.createDirectories(root.resolve("ConsumerEnterprise/Debug"));
        Files.write(debug.resolve("Lanvodex-Enterprise-apkinfo.json"), "{\"versionCode\": 2781990, \"BuildNumber\": \"990\"}".getBytes(StandardCharsets.UTF_8));
        byte[] apk = new byte[20_000];
        new java.util.Random(7).nextBytes(apk);
        Files.write(debug.resolve("Lanvodex-Enterprise.apk"), apk);
        builds = new BuildServerStandIn(root);
        builds.start(80);

        AtomicReference<Object> announced = new AtomicReference<>();
        MessageBroker.registerObserverForNativeMessage((key, data) -> announced.set(data), "new_app_available", true);
        app.sendBroadcast(new Intent(app, UpgradeCheckerBroadcastReceiver.class));
        StartHelp.waitFor(() -> announced.get() != null, 20_000);
        assertEquals(2781990, announced.get());

        Intent open = new Intent(app, BuildDownloader.class)
                .putExtra(BuildDownloader.KEY_FILE_PATH, "Lanvodex-Enterprise.apk")
                .putExtra(BuildDownloader.KEY_DOWNLOAD_AUTO, true);
        BuildDownloader screen = Robolectric.buildActivity(BuildDownloader.class, open).setup().get();
        Intent[] install = new Intent[1];
        StartHelp.waitFor(() -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null, 20_000);
        assertNotNull("no installer intent", install[0]);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

        // A build the server does not have: the screen says the download failed and nothing goes to the installer.
        Intent missing = new Intent(app, BuildDownloader.class)
                .putExtra(BuildDownloader.KEY_FILE_PATH, "Lanvodex-debug-nightly.apk")
                .putExtra(BuildDownloader.KEY_DOWNLOAD_AUTO, true);
        BuildDownloader failed = Robolectric.buildActivity(BuildDownloader.class, missing).setup().get();
        TextView status = failed.findViewById(R.id.dialog_message);
        StartHelp.waitFor(() -> status.getText().toString().contains("Download Failed"), 20_000);
        assertEquals(" Download Failed ", status.getText().toString());
        assertNull(shadowOf(failed).getNextStartedActivity());
        assertFalse(failed.findViewById(R.id.btn_open).isEnabled());
    }

    /** A build named without its prefix, as in the chooser's "stable", is fetched under its full name. */
    @Test
    public void shortBuildNameIsDownloaded() throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        app.handleOnCreate();
        StartHelp.waitFor(() -> app.getPreferences() != null, 20_000);
        Path root = Files.createTempDirectory("builds");
        Path debug = Files.createDirectories(root.resolve("ConsumerEnterprise/Debug"));
        byte[] apk = "stable build".getBytes(StandardCharsets.US_ASCII);
        Files.write(debug.resolve("Lanvodex-debug-stable.apk"), apk);
        builds = new BuildServerStandIn(root);
        builds.start(80);

        Intent open = new Intent(app, BuildDownloader.class)
                .putExtra(BuildDownloader.KEY_FILE_PATH, "stable")
                .putExtra(BuildDownloader.KEY_DOWNLOAD_AUTO, true);
        BuildDownloader screen = Robolectric.buildActivity(BuildDownloader.class, open).setup().get();
        Intent[] install = new Intent[1];
        StartHelp.waitFor(() -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null, 20_000);
        assertNotNull("no installer intent", install[0]);
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }
}

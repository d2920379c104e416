/*
 * Robolectric tests drive UpdateActivity end to end. Before each test, setUp clears
 * HttpDownloader's singleton and FileProvider's path cache, then starts an HttpServer that serves
 * APK and counts requests. A test steers that server through status, which forces error replies,
 * and halfway, a latch that holds back the second half of the body so the dialog and notification
 * can be checked mid-download. Results arrive from another thread, so the helpers poll with await
 * and read started intents from the shadow application's queue, which each read consumes.
 */
package com.calratix.app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.PandoraEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Each test starts at UpdateActivity, against an update server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /**
     * Serves as the server path, as the name of the file in the app's files directory, and as the
     * tail of the expected content URI.
     */
    private static final String FILE_NAME = "update.apk";
    /* 671,089 bytes: the shortest length whose last chunk a float percentage puts at 99%, not 100% */
    private static final byte[] APK = Arrays.copyOf("update-package ".repeat(44740).getBytes(StandardCharsets.UTF_8), 671_089);

    /**
     * Counts every hit, error replies included; tests expect 0 when a matching file already
     * exists, 1 for a single download and 2 after one retry.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between attempts.
     */
    private volatile int status = 200;
    /**
     * Null sends the body without a pause; each test that wants a pause sets a new latch.
     */
    private volatile CountDownLatch halfway;
    private HttpServer server;
    private Application app;
    private NotificationManager notificationManager;
    private ActivityController<UpdateActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Clearing the static field by reflection keeps a downloader from an earlier test from
        // carrying over into this one.
        Field instance = HttpDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The static map caches path strategies per authority; clearing it makes the content URI
        // be built against this test's application.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        // Port 0 takes any free port, and url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + FILE_NAME, exchange -> {
            requests.incrementAndGet();
            if (status != 200) {
                // A length of -1 sends headers with no body, so the client sees only the code,
                // e.g. 404.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            // The declared Content-Length is fixed, so the two writes below must add up to exactly
            // APK.length.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // Integer halving splits 671,089 bytes into 335,544 and then 335,545; the flush
                // pushes the first part out before the pause.
                body.write(APK, 0, APK.length / 2);
                body.flush();
                if (halfway != null) {
                    // Waits at most 10 seconds, so a latch that is never counted down still lets
                    // the download finish.
                    halfway.await(10, TimeUnit.SECONDS);
                }
                body.write(APK, APK.length / 2, APK.length - APK.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Installs are allowed by default so the tests reach the installer intent directly; the
        // permission test turns this off.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsVerifiesAndInstallsANewUpdate() throws Exception {
        halfway = new CountDownLatch(1);
        start(url(), md5(APK), false);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());

        // Releases the second half only after the dialog has been seen showing mid-download.
        halfway.countDown();
        Intent install = awaitInstallerIntent();

        // The APK length makes a float percentage land on 99% for the last chunk, so this checks
        // the final value reaches 100%.
        assertEquals("100%", ((TextView) progress.findViewById(R.id.progress_text)).getText().toString());
        assertFalse(progress.isShowing());
        assertArrayEquals(APK, Files.readAllBytes(downloadedFile().toPath()));
        assertEquals("下载完成，点击安装", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
        // The installer gets a content URI, not a file path, with read permission granted on it.
        assertEquals("content://com.calratix.app.update.fileprovider/files/" + FILE_NAME,
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installsAFileAlreadyDownloadedWithTheSameMd5WithoutDownloading() throws Exception {
        Files.write(downloadedFile().toPath(), APK);
        start(url(), md5(APK), false);

        awaitInstallerIntent();
        // A file with the expected MD5 is installed without any request reaching the server.
        assertEquals(0, requests.get());
    }

    @Test
    public void downloadsAgainWhenTheFileThereHasAnotherMd5() throws Exception {
        Files.write(downloadedFile().toPath(), new byte[]{1, 2, 3});
        start(url(), md5(APK), false);

        awaitInstallerIntent();
        assertEquals(1, requests.get());
        assertArrayEquals(APK, Files.readAllBytes(downloadedFile().toPath()));
    }

    @Test
    public void retriesAFailedDownloadThenInstalls() throws Exception {
        // The first attempt gets 404, which should bring up an error dialog with a retry button.
        status = 404;
        start(url(), md5(APK), false);
        AlertDialog error = awaitDialog("错误");
        assertEquals("重试", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        status = 200;
        click(error, AlertDialog.BUTTON_POSITIVE);

        awaitInstallerIntent();
        assertEquals(2, requests.get());
        assertArrayEquals(APK, Files.readAllBytes(downloadedFile().toPath()));
    }

    @Test
    public void dropsADownloadWhoseMd5DiffersAndOffersToRetry() throws Exception {
        halfway = new CountDownLatch(1);
        // The MD5 of a single byte never matches APK, so verification fails; true marks the update
        // mandatory.
        start(url(), md5(new byte[]{1}), true);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // A posted notification shows the download is under way before the body is released.
        await(() -> notification() != null);

        halfway.countDown();
        AlertDialog failed = awaitDialog("安装失败");

        assertFalse(downloadedFile().exists());
        assertFalse(progress.isShowing());
        assertNull(notification());
        // The negative button is hidden because the update is mandatory.
        assertEquals(View.GONE, failed.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Null here means no installer was started for the rejected file.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The first Activity is torn down, then a fresh run with the correct MD5 must still
        // install.
        controller.pause().stop().destroy();
        start(url(), md5(APK), true);
        awaitInstallerIntent();
    }

    @Test
    public void asksForTheInstallPermissionThenInstallsOnceGranted() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        start(url(), md5(APK), true);
        AlertDialog permission = awaitDialog("下载已完成");
        // Hidden because the update is mandatory, so the user cannot dismiss the request.
        assertEquals(View.GONE, permission.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        click(permission, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(100, settings.requestCode);

        // Granted before the result is delivered, so onActivityResult finds the permission and
        // goes on to install.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.receiveResult(settings.intent, Activity.RESULT_OK, null);

        awaitInstallerIntent();
    }

    @Test
    public void installsFromTheFinishedNotification() throws Exception {
        start(url(), md5(APK), false);
        // Consumes the installer intent from the download itself, so the queue then holds only
        // what the notification starts.
        awaitInstallerIntent();
        assertTrue(shadowOf(notification().contentIntent).isImmutable());

        notification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Sending the content intent starts two activities in order, the installer first and the
        // host screen second.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        Intent host = shadowOf(app).getNextStartedActivity();
        assertEquals(PandoraEntryActivity.class.getName(), host.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking checks that both flags are set and ignores any others.
        assertEquals(flags, host.getFlags() & flags);
    }

    @Test
    public void destroyingTheActivityClosesTheProgressDialogAndTheNotification() throws Exception {
        halfway = new CountDownLatch(1);
        start(url(), md5(APK), false);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> notification() != null);

        // Destroyed mid-download, while the server is still holding back half the body.
        controller.pause().stop().destroy();

        assertFalse(progress.isShowing());
        assertNull(notification());
        halfway.countDown();
        // The download is not cancelled by the destroy: once released, it still ends at the
        // installer.
        awaitInstallerIntent();
    }

    private void start(String downloadUrl, String newFileMd5, boolean isMandatoryUpdate) {
        Intent intent = new Intent(app, UpdateActivity.class)
                .putExtra("downloadUrl", downloadUrl)
                .putExtra("fileName", FILE_NAME)
                .putExtra("newFileMd5", newFileMd5)
                .putExtra("isMandatoryUpdate", isMandatoryUpdate);
        // setup() runs create, start and resume, so onCreate has already started the update when
        // this returns.
        controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
    }

    private String url() {
        // Builds the URL from the bound address and the port chosen at start.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + FILE_NAME;
    }

    private File downloadedFile() {
        // The downloader reads and writes this path; tests seed it to simulate an earlier
        // download.
        return new File(app.getFilesDir(), FILE_NAME);
    }

    private Notification notification() {
        // Returns null once the notification has been cancelled or before it is posted.
        return shadowOf(notificationManager).getNotification(1);
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            // Masking avoids sign extension and %02x pads, e.g. byte -1 gives 255, "ff", and byte
            // 10 gives "0a", matching the lowercase hex the downloader compares.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the main-thread work queued by the click handler before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog awaitDialog(String title) throws InterruptedException {
        // A one-element array lets the lambda hand the matched dialog back out.
        AlertDialog[] shown = new AlertDialog[1];
        // Only the latest dialog is checked, so this waits until the newest one is showing with
        // the given title.
        await(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0].isShowing()
                && title.equals(String.valueOf(shadowOf(shown[0]).getTitle())));
        return shown[0];
    }

    private Intent awaitInstallerIntent() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Any started activity ends the wait; the check below then requires it to be ACTION_VIEW.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0];
    }

    /* 等待下载线程，期间执行主线程消息 */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checked once up front so a condition already met returns without sleeping.
        boolean met = done.getAsBoolean();
        // At most 1000 rounds of 10 ms, about 10 seconds, before the assertion below fails the
        // test.
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(10);
            // Runs main-thread messages posted by the download thread, such as dialog and progress
            // updates, so the condition can become true.
            shadowOf(Looper.getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }
}

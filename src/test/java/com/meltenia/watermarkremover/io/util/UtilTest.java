/*
 * Checks Util's download, saving, notification and package lookup under Robolectric. Each test
 * starts a local HTTP server on a free port that serves a fixed byte payload for every path. It
 * also registers an in-memory stream as the content of the first MediaStore image entry. On API 29
 * and above the download runs on a worker that posts its result to the main looper, so tests call
 * awaitCallback and then read the latest toast. Below 29 a DownloadManager request is enqueued and
 * inspected instead.
 */
package com.meltenia.watermarkremover.io.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.meltenia.watermarkremover.io.model.ImageDetail;
import com.meltenia.watermarkremover.io.model.NotificationDetail;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * The payload every request gets; tests compare the saved bytes against it exactly.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 42};

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Collects what Util writes into the inserted MediaStore entry.
     */
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    private HttpServer server;

    @Before
    public void serveImageAndMediaStore() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Sends status 200 with the exact body length, then the payload.
            exchange.sendResponseHeaders(200, IMAGE.length);
            exchange.getResponseBody().write(IMAGE);
            exchange.close();
        });
        server.start();
        // The MediaStore host's part: where the inserted entry's content goes.
        shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
    }

    @After
    public void stopServer() {
        // A zero delay stops the server at once; failuresAreToastedNotReportedAsSaved stops it
        // early, and a second stop there is harmless to the test.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    // Runs what the download's worker posts to the main looper until it shows its closing toast.
    static void awaitCallback() throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        // Polls at most 1000 times, 10 ms apart, for about 10 seconds, and leaves as soon as the
        // toast count rises; on timeout it returns quietly and the caller's asserts fail.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<ContentValues> inserts() {
        // The values of each MediaStore insert, in the order they happened.
        return shadowOf(context.getContentResolver()).getInsertStatements().stream().map(s -> s.getContentValues()).toList();
    }

    @Test
    public void downloadSavesTheImageIntoPictures() throws Exception {
        // The name is passed quoted, but the saved DISPLAY_NAME checked below is a.png without
        // quotes.
        Util.getInstance().downloadFileFromUrl(context, url("a.png"), "\"a.png\"");
        // This toast appears before any waiting, while the worker is still fetching.
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
        awaitCallback();

        assertArrayEquals(IMAGE, saved.toByteArray());
        ContentValues values = inserts().get(0);
        assertEquals("a.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Image Downloaded to \"Pictures/\".", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresAreToastedNotReportedAsSaved() throws Exception {
        // Replaces the entry's stream with one that fails on the first write; its message must
        // become the toast.
        shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        Util.getInstance().downloadFileFromUrl(context, url("a.png"), "\"a.png\"");
        awaitCallback();
        assertEquals("No space left on device", ShadowToast.getTextOfLatestToast());

        // Stopping the server makes the next fetch fail with a refused connection.
        server.stop(0);
        Util.getInstance().downloadFileFromUrl(context, url("b.png"), "\"b.png\"");
        awaitCallback();
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());

        // A URL with no scheme fails before any fetch, and its error text is toasted as it stands.
        Util.getInstance().downloadFileFromUrl(context, "not a url", "\"a.png\"");
        awaitCallback();
        // Only the first case inserted an entry, so the refused and malformed fetches add none.
        assertEquals(1, inserts().size());
        assertEquals("no protocol: not a url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void belowApi29DownloadManagerSavesToDownloads() {
        // Pretends to run on API 28 to reach the DownloadManager branch; finally puts 35 back even
        // if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // No awaitCallback is needed here, because the request is enqueued and the toast shown
            // before the call returns.
            Util.getInstance().downloadFileFromUrl(context, url("a.png"), "a.png");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }

        ShadowDownloadManager manager = shadowOf(context.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        var request = shadowOf(manager.getRequest(0));
        assertEquals(Uri.parse(url("a.png")), request.getUri());
        assertEquals("downloading", request.getTitle());
        assertEquals("Downloading file a.png", request.getDescription());
        // Below 29 the file goes to public Downloads under the name passed in.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/a.png", request.getDestination().getPath());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingReturnsEmptyWithoutContextOrName() {
        // Without a context the method returns the empty string.
        assertEquals("", Util.createFileInAppInternalStorage(null, new ImageDetail("", url("a.png"), "\"a.png\""), null));
        // A name that is only a quote character also gives the empty string, and neither call
        // inserts into MediaStore.
        assertEquals("", Util.createFileInAppInternalStorage(context, new ImageDetail("", url("a.png"), "\""), null));
        assertTrue(inserts().isEmpty());
    }

    @Test
    public void notificationOpensTheGallery() {
        Util.getInstance().generateNotification(context, new NotificationDetail("downloads", "Saved", "a.png is in Pictures"));

        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Saved", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a.png is in Pictures", notification.extras.getString(Notification.EXTRA_TEXT));
        // The flag is tested with a mask because other flags may be set too.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification must open the gallery's image list.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, opens.getData());
        assertEquals("image/*", opens.getType());
    }

    @Test
    public void tellsWhetherAnAppIsInstalled() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = Constants.PRODUCT_HUNT_PACKAGE;
        // Registers a package with the shadow package manager, so only this name counts as
        // installed.
        shadowOf(context.getPackageManager()).installPackage(installed);

        assertTrue(Util.appInstalledOrNot(context, Constants.PRODUCT_HUNT_PACKAGE));
        // A package never installed must report false.
        assertFalse(Util.appInstalledOrNot(context, Constants.GOOGLE_CHROME_PACKAGE));
    }
}

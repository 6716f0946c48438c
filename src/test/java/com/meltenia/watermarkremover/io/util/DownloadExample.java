/*
 * Runs one real download outside an app: it binds the Sniffer service and prints its root answer,
 * then fetches the URL given by -Durl through Util.downloadFileFromUrl. The shadow content
 * resolver acts as the MediaStore and writes the inserted image into a file under target/. The
 * test waits for the download's closing toast before checking that something was inserted and
 * written.
 */
package com.meltenia.watermarkremover.io.util;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.valneria.rjsniffer.rjsniffer.IIsolatedService;
import com.valneria.rjsniffer.rjsniffer.Sniffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app's parts in Robolectric as the host and a caller would. Run it with
 * mvn -B -q test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/a.png
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Builds the Sniffer service, binds it and wraps the returned binder in the AIDL
        // interface, so isRooted goes through the stub as a real client's call would.
        IIsolatedService sniffer = IIsolatedService.Stub.asInterface(Robolectric.setupService(Sniffer.class).onBind(new Intent()));
        System.out.println("rooted: " + sniffer.isRooted());

        String url = System.getProperty("url", "http://127.0.0.1:8000/a.png");
        String name = Uri.parse(url).getLastPathSegment();
        // The MediaStore is the host's part: the first inserted image's content goes to target/.
        Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        File written = new File("target", name == null ? "download" : name);
        try (FileOutputStream out = new FileOutputStream(written)) {
            // The stream must be registered before the download starts, or the worker's insert
            // would have nowhere to write.
            shadowOf(context.getContentResolver()).registerOutputStream(entry, out);
            // The name is wrapped in quotes, the form ImageDetail documents; a null name becomes
            // the text "null" inside the quotes.
            Util.getInstance().downloadFileFromUrl(context, url, "\"" + name + "\"");
            // The wait stays inside the try so the file stream is still open while the worker
            // writes to it.
            UtilTest.awaitCallback();
        }
        // Either no MediaStore insert or an empty file counts as a failed fetch.
        if (shadowOf(context.getContentResolver()).getInsertStatements().isEmpty() || written.length() == 0)
            fail("error: nothing could be fetched from " + url);
        System.out.println("MediaStore entry: " + entry.getPath());
        System.out.println("file written: " + written.getPath() + " (" + written.length() + " bytes)");
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }
}

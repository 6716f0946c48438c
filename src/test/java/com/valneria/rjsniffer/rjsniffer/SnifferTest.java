/*
 * Checks that tests load the app's manifest and that the Sniffer binding answers from whatever
 * file IsolatedServiceBinder.MOUNTS names. The test writes a temporary mount table, first with no
 * marker and then with one, and finally points MOUNTS at a missing file. Each check binds a new
 * service and calls isRooted through the AIDL interface.
 */
package com.valneria.rjsniffer.rjsniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SnifferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private boolean isRootedThroughBinding() throws Exception {
        // A new service and binding on each call, so each answer reflects the table as it is then.
        return IIsolatedService.Stub.asInterface(Robolectric.setupService(Sniffer.class).onBind(new Intent())).isRooted();
    }

    @Test
    public void runsWithTheAppsManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.meltenia.watermarkremover", context.getPackageName());
        // The package name and target SDK come from the app's manifest, not Robolectric defaults.
        assertEquals(30, context.getApplicationInfo().targetSdkVersion);
    }

    @Test
    public void bindingAnswersFromTheMountTable() throws Exception {
        File table = folder.newFile("mounts");
        // MOUNTS is static and is changed here directly; every binding made later in this test
        // reads the new path.
        IsolatedServiceBinder.MOUNTS = table.getPath();
        // Neither line contains a marker, so the answer must be false.
        Files.writeString(table.toPath(), "/dev/sda1 / ext4 rw 0 0\nproc /proc proc rw 0 0\n");
        assertFalse(isRootedThroughBinding());

        // The second line is expected to contain one of Sniffer.ROOT_MARKERS, so the answer must
        // be true.
        Files.writeString(table.toPath(), "/dev/sda1 / ext4 rw 0 0\ntmpfs /sbin/.magisk/block tmpfs rw 0 0\n");
        assertTrue(isRootedThroughBinding());

        // A missing file makes the reader throw IOException, which isRooted catches and answers as
        // not rooted.
        IsolatedServiceBinder.MOUNTS = new File(folder.getRoot(), "absent").getPath();
        assertFalse(isRootedThroughBinding());
    }
}

/*
 * Drives RefDataManager taken from the RoboGuice injector: versionAfterStartWith plants a minimal
 * installed refdata.json and reports the version initialize() returns, and the last test feeds
 * installNewRefData a zip stream.
 */
package ch.solvitra.android.refdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The bundled reference data (version 7) replaces only older installed data; a broken download fails. */
@RunWith(RobolectricTestRunner.class)
public class RefDataManagerTest {

    /**
     * The planted file holds only a version and an empty species list, written into the folder
     * initialize() reads; per the two tests, version 6 comes back as 7 and version 8 stays 8.
     */
    private int versionAfterStartWith(int installed) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        RefDataManager manager = RoboGuice.getInjector(app).getInstance(RefDataManager.class);
        File json = new File(manager.getRefDataDir(), "refdata.json");
        Files.write(json.toPath(), ("{\"version\":" + installed + ",\"species\":[]}").getBytes("UTF-8"));
        return manager.initialize().getVersion();
    }

    @Test
    public void olderInstalledDataIsReplacedByTheBundledOne() throws IOException {
        assertEquals(7, versionAfterStartWith(6));
    }

    @Test
    public void newerInstalledDataStays() throws IOException {
        assertEquals(8, versionAfterStartWith(8));
    }

    @Test
    public void brokenDownloadIsReportedAsFailure() throws IOException {
        RefDataManager manager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(RefDataManager.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip holds refdata.json cut off right after its first key, so its JSON can't be
        // parsed; installNewRefData must report that with an IOException rather than return
        // normally.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("refdata.json"));
            zip.write("{\"version\":".getBytes("UTF-8"));
        }
        try {
            manager.installNewRefData(new ByteArrayInputStream(bytes.toByteArray()));
            fail("the broken reference data was taken as installed");
        } catch (IOException expected) {
        }
    }
}

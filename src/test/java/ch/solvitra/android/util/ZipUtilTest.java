/*
 * Checks ZipUtil.extractZipFileToDirectory with one-entry archives built in memory by zip() and
 * extracted into folders made by the TemporaryFolder rule, which JUnit removes after each test.
 */
package ch.solvitra.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Closing the ZipOutputStream in try-with-resources finishes the archive, so its bytes are
     * complete before they are copied into the input stream.
     */
    private static ByteArrayInputStream zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes("UTF-8"));
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void extractsEntriesIntoTheFolder() throws IOException {
        File target = folder.newFolder("refdata");
        ZipUtil.extractZipFileToDirectory(zip("refdata.json", "{}"), target);
        assertEquals("{}", new String(Files.readAllBytes(new File(target, "refdata.json").toPath()), "UTF-8"));
    }

    @Test
    public void extractsFoldersAndFilesInThem() throws IOException {
        File target = folder.newFolder("refdata");
        // Two extractions into one folder: a directory entry creates img, and a later file entry
        // whose parent img/large doesn't exist yet must get it created.
        ZipUtil.extractZipFileToDirectory(zip("img/", ""), target);
        ZipUtil.extractZipFileToDirectory(zip("img/large/a.jpg", "x"), target);
        assertTrue(new File(target, "img").isDirectory());
        assertEquals("x", new String(Files.readAllBytes(new File(target, "img/large/a.jpg").toPath()), "UTF-8"));
    }

    @Test
    public void refusesEntriesOutsideTheFolder() throws IOException {
        File target = folder.newFolder("refdata");
        // refdata2 begins with the target's name refdata, so the second entry checks that a
        // sibling folder with that prefix still counts as outside the target.
        folder.newFolder("refdata2");
        for (String name : new String[] { "../evil.json", "../refdata2/evil.json" }) {
            try {
                ZipUtil.extractZipFileToDirectory(zip(name, "x"), target);
                fail(name + " was extracted");
            } catch (IOException expected) {
                // name.substring(3) drops the leading ../, giving the path relative to the
                // target's parent, where nothing may have been written before the IOException.
                assertFalse(new File(target.getParentFile(), name.substring(3)).exists());
            }
        }
    }
}

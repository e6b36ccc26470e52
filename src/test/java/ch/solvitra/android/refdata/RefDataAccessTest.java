/*
 * Checks two services of RefDataAccess: species thumbnails, read from image files in the folder
 * RefDataManager reports and otherwise a shared placeholder, and sorting of reference-data lists.
 * Both objects come from the RoboGuice injector of the Robolectric application.
 */
package ch.solvitra.android.refdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class RefDataAccessTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RefDataAccess refData = RoboGuice.getInjector(app).getInstance(RefDataAccess.class);

    @Test
    public void speciesThumbnailComesFromTheRefDataFolderElseThePlaceholder() throws IOException {
        // The thumbnail for OTHER serves as the placeholder; HOOPOE must yield that same instance
        // while no image file for it exists.
        Drawable placeholder = refData.getSpeciesThumbnail("OTHER");
        assertSame(placeholder, refData.getSpeciesThumbnail("HOOPOE"));

        File refDataDir = RoboGuice.getInjector(app).getInstance(RefDataManager.class).getRefDataDir();
        // A 20 x 10 JPEG is written as HOOPOE_large.jpg; reading width 20 back shows the thumbnail
        // now comes from that file and that the earlier placeholder answer wasn't kept for HOOPOE.
        try (FileOutputStream out = new FileOutputStream(new File(refDataDir, "HOOPOE_large.jpg"))) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        assertEquals(20, ((BitmapDrawable) refData.getSpeciesThumbnail("HOOPOE")).getBitmap().getWidth());
    }

    @Test
    public void sortsByLocalizedNameWithManualEntryFirstOrByNaturalOrder() {
        List<RefData.Species> byName = refData.getListSortedByLocalizedName(refData.getRefData().getSpecies());
        String names = "";
        for (RefData.Species species : byName) {
            names += species.getId() + " ";
        }
        // OTHER leads the list although it would not come first alphabetically, followed by the
        // rest by name.
        assertEquals("OTHER EAGLEOWL HOOPOE WALLCREEPER ", names);
        List<RefData.Region> byOrder = refData.getListSortedByNaturalOrder(refData.getRefData().getRegion());
        assertEquals("BE", byOrder.get(0).getId());
        assertEquals("ZH", byOrder.get(2).getId());
    }
}

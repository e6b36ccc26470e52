/*
 * Checks how Sighting turns its reference-data ids into display text for species, locality and
 * sighting date, each read through the RefDataAccess that RoboGuice supplies for the Robolectric
 * application. Each test changes one Sighting step by step, so every assertion depends on the
 * fields set by the ones before it.
 */
package ch.solvitra.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;

import ch.solvitra.android.R;
import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.view.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class SightingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The ids used below (WALLCREEPER, TI, FANEL) must be known to the reference data this
     * injected instance reads, or the expected names can't match.
     */
    private final RefDataAccess refData = RoboGuice.getInjector(app).getInstance(RefDataAccess.class);
    private final Resources resources = app.getResources();

    @Test
    public void speciesString() {
        Sighting sighting = new Sighting();
        assertEquals("", sighting.getSpeciesString(refData));
        sighting.setSpeciesId("OTHER");
        // With the id OTHER and no typed name yet, the expected species string is null, not the
        // empty string a fresh Sighting gives.
        assertNull(sighting.getSpeciesString(refData));
        sighting.setSpeciesName("Snowfinch");
        assertEquals("Snowfinch", sighting.getSpeciesString(refData));
        sighting.setSpeciesId("WALLCREEPER");
        // A known id wins over the stored name: Snowfinch is still set, but the name Wallcreeper
        // comes from the reference data.
        assertEquals("Wallcreeper", sighting.getSpeciesString(refData));
        sighting.setSpeciesId("DODO");
        // An id the reference data don't know must throw IllegalArgumentException rather than
        // yield null or empty text.
        try {
            sighting.getSpeciesString(refData);
            fail("unknown species accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void localityString() {
        Sighting sighting = new Sighting();
        assertEquals("", sighting.getLocalityString(refData));
        sighting.setRegionId("TI");
        assertEquals("Ticino", sighting.getLocalityString(refData));
        sighting.setAreaId("FANEL");
        // A known area id replaces the region in the result: Fanel alone, not Fanel Ticino.
        assertEquals("Fanel", sighting.getLocalityString(refData));
        sighting.setAreaName("Riverbank");
        // A typed area name outranks the area id and is joined to the region name by one space.
        assertEquals("Riverbank Ticino", sighting.getLocalityString(refData));
        sighting.setRegionId(null);
        // Without a region only the area name is left, with no trailing space.
        assertEquals("Riverbank", sighting.getLocalityString(refData));
    }

    @Test
    public void sightingDateStringFollowsTheDateType() {
        Sighting sighting = new Sighting();
        assertEquals(resources.getString(R.string.unknown), sighting.getSightingDateString(refData, resources));
        // The same value goes straight to DateUtils for the expected text, so the test doesn't
        // depend on its unit.
        long time = 1700000000L;
        sighting.setSightingTimestamp(time);
        // With no date-type id the timestamp is shown as date and time.
        assertEquals(DateUtils.formatDateTime(time), sighting.getSightingDateString(refData, resources));
        sighting.setSightingTimestampDateTypeId("DATE");
        assertEquals(DateUtils.formatDate(time), sighting.getSightingDateString(refData, resources));
        sighting.setSightingTimestampDateTypeId("DATETIME");
        assertEquals(DateUtils.formatDateTime(time), sighting.getSightingDateString(refData, resources));
        sighting.setSightingTimestampDateTypeId("NOSUCHTYPE");
        // An unknown date-type id falls back to date and time instead of failing.
        assertEquals(DateUtils.formatDateTime(time), sighting.getSightingDateString(refData, resources));
        sighting.setSightingTimestamp(null);
        sighting.setSightingTimestampDateTypeId("DATE");
        // The DATE type is still set, but with the timestamp cleared the unknown text wins.
        assertEquals(resources.getString(R.string.unknown), sighting.getSightingDateString(refData, resources));
    }
}

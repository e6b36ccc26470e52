/*
 * Checks Report's rules without the UI: how its display strings and location are derived from
 * reference data and resources, which fields a plain Jackson ObjectMapper leaves out of its JSON,
 * and which fields fromPreviousSighting carries over from a Sighting. Reference data comes from
 * the Robolectric application's injected RefDataAccess, so species, area and region ids resolve to
 * their localized names.
 */
package ch.solvitra.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import ch.solvitra.android.R;
import ch.solvitra.android.refdata.RefDataAccess;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

    /**
     * Each test instance takes the application, its injected RefDataAccess and its resources once.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final RefDataAccess refData = RoboGuice.getInjector(app).getInstance(RefDataAccess.class);
    private final Resources resources = app.getResources();

    @Test
    public void strings() {
        Report report = new Report();
        // Species: no id gives empty text, and OTHER needs a typed name. A known id's localized
        // name wins over a typed name, as with HOOPOE after Snowfinch.
        assertEquals("", report.getSpeciesString(refData));
        report.setSpeciesId("OTHER");
        assertEquals("", report.getSpeciesString(refData));
        report.setSpeciesName("Snowfinch");
        assertEquals("Snowfinch", report.getSpeciesString(refData));
        report.setSpeciesId("HOOPOE");
        assertEquals("Hoopoe", report.getSpeciesString(refData));

        // Locality: a region alone gives the region's name, and an area id gives the area's name
        // without the region. A typed area name wins over the area id and is followed by the
        // region, as in Pond Zurich.
        report.setRegionId("ZH");
        assertEquals("Zurich", report.getLocalityString(refData));
        report.setAreaId("KLINGNAU");
        assertEquals("Klingnau reservoir", report.getLocalityString(refData));
        report.setAreaName("Pond");
        assertEquals("Pond Zurich", report.getLocalityString(refData));

        // All three strings are empty on a report without a comment, photo or coordinates.
        assertEquals("", report.getCommentString(resources) + report.getPhotoString(resources) + report.getGPSLocationString(resources));
        report.setComment("abc");
        assertEquals(resources.getString(R.string.nchars_fmt, 3), report.getCommentString(resources));
        // 2048 characters give 2.0 KB, that is, the length divided by 1024.
        report.setThumbnail(new String(new char[2048]));
        assertEquals(resources.getString(R.string.imagesize_kb_fmt, 2.0f), report.getPhotoString(resources));
        // The GPS text needs both coordinates, so latitude alone still gives empty text.
        report.setLatitude(47.0);
        assertEquals("", report.getGPSLocationString(resources));
        report.setLongitude(8.0);
        assertEquals(resources.getString(R.string.gps_lon_lat_fmt, 47.0, 8.0), report.getGPSLocationString(resources));
    }

    @Test
    public void locationPrefersTheChosenArea() {
        Report report = new Report();
        // With no coordinates and no area there is no location.
        assertNull(report.getLocation(refData));
        report.setLatitude(47.0);
        report.setLongitude(8.0);
        assertEquals(8.0, report.getLocation(refData).getLongitude(), 1e-9);
        // A chosen area's location replaces the report's own coordinates: longitude 7.042 instead
        // of 8.0.
        report.setAreaId("FANEL");
        assertEquals(7.042, report.getLocation(refData).getLongitude(), 1e-9);
    }

    @Test
    public void jsonLeavesOutNullsWhereAnnotated() throws Exception {
        Report report = new Report();
        report.setSourceId(null);
        JsonNode json = new ObjectMapper().valueToTree(report);
        // A new report's plumage defaults to ANY. A sourceId set to null is still written, as a
        // JSON null.
        assertEquals("ANY", json.get("plumageId").asText());
        assertTrue(json.has("sourceId"));
        assertTrue(json.get("sourceId").isNull());
        // These fields are absent from the tree while they are null.
        for (String left : new String[] { "speciesId", "speciesName", "areaId", "areaName", "regionId", "sightingTimestamp",
                "comment", "latitude", "longitude", "thumbnail", "speciesString" }) {
            assertFalse(left, json.has(left));
        }
    }

    @Test
    public void fromPreviousSightingCopiesAllButSourceDateCommentAndPhoto() {
        Sighting sighting = new Sighting();
        sighting.setSpeciesId("HOOPOE");
        sighting.setAreaName("Pond");
        sighting.setCountId("2");
        sighting.setSourceId("OTHER");
        sighting.setComment("old");
        sighting.setSightingTimestamp(1700000000L);
        sighting.setLatitude(46.5);
        // Species, area name, count and latitude are copied. Plumage and confidence come back
        // null, and plumage is not the ANY a new report starts with. Source becomes OWN and the
        // date NOW, whatever the sighting had. The comment and timestamp are dropped.
        Report report = Report.fromPreviousSighting(sighting);
        assertEquals("HOOPOE Pond 2 46.5", report.getSpeciesId() + " " + report.getAreaName() + " " + report.getCountId()
                + " " + report.getLatitude());
        assertNull(report.getPlumageId());
        assertNull(report.getConfidenceId());
        assertEquals("OWN NOW", report.getSourceId() + " " + report.getSightingDateId());
        assertNull(report.getComment());
        assertNull(report.getSightingTimestamp());
    }
}

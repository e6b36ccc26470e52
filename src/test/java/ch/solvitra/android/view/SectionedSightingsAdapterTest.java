/*
 * Checks SectionedSightingsAdapter, which lays sightings out as list rows: a header per report
 * day, the sightings under it, and a closing load-more row. Rows are checked through their view
 * type, enabled state, item and view.
 */
package ch.solvitra.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import ch.solvitra.android.R;
import ch.solvitra.android.model.Sighting;
import ch.solvitra.android.refdata.RefDataAccess;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class SectionedSightingsAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Report timestamps are in seconds, hence millis divided by 1000; the species and area ids
     * give each row known reference-data names.
     */
    private static Sighting reportedDaysAgo(int days) {
        Sighting sighting = new Sighting();
        sighting.setSpeciesId("HOOPOE");
        sighting.setAreaId("FANEL");
        sighting.setReportTimestamp(DateTime.now().minusDays(days).getMillis() / 1000);
        return sighting;
    }

    @Test
    public void groupsRowsUnderTodayYesterdayAndTheDate() {
        SectionedSightingsAdapter adapter = new SectionedSightingsAdapter(app, RoboGuice.getInjector(app).getInstance(RefDataAccess.class));
        assertEquals(1, adapter.getCount());

        adapter.addSightings(Arrays.asList(reportedDaysAgo(0), reportedDaysAgo(0), reportedDaysAgo(1), reportedDaysAgo(5)), true);
        String fiveDaysAgo = DateUtils.formatDate(DateTime.now().minusDays(5).getMillis() / 1000);
        // Type 0 is a disabled header, 1 a sighting and 2 the load-more row: four sightings from
        // three days give three headers, four sightings and one load-more row, eight in all, and
        // days before yesterday are headed by their formatted date.
        int[] types = { 0, 1, 1, 0, 1, 0, 1, 2 };
        Object[] headers = { "Today", null, null, "Yesterday", null, fiveDaysAgo, null, "Load more…" };
        assertEquals(types.length, adapter.getCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals("type of row " + i, types[i], adapter.getItemViewType(i));
            assertEquals("enabled row " + i, types[i] != 0, adapter.isEnabled(i));
            if (headers[i] != null) {
                assertEquals(headers[i], adapter.getItem(i));
            } else {
                assertTrue(adapter.getItem(i) instanceof Sighting);
            }
        }
        assertEquals("Yesterday", ((TextView) adapter.getView(3, null, null)).getText());
        assertEquals("Fanel", ((TextView) adapter.getView(4, null, null).findViewById(android.R.id.text2)).getText());
        // A sighting reported just now shows the just_now text as its report time.
        assertEquals(app.getString(R.string.just_now), ((TextView) adapter.getView(1, null, null).findViewById(R.id.report_timestamp)).getText());

        // After adding with false the count stays 8: the new yesterday sighting sits under the
        // existing Yesterday header at row 5, the dated section moves down, row 7 holds a sighting
        // instead of the load-more text, and a row past the end gives null.
        adapter.addSightings(Arrays.asList(reportedDaysAgo(1)), false);
        assertEquals(8, adapter.getCount());
        assertEquals(1, adapter.getItemViewType(5));
        assertFalse(adapter.getItem(7) instanceof String);
        assertNull(adapter.getItem(8));
    }
}

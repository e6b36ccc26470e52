/*
 * Drives the signed-in app through the sightings screens in Robolectric. Each test first uploads
 * reports through the injected SBAService so the service holds known sightings, then refreshes the
 * list and checks what it shows. The list holds a date header, up to 20 sightings and a load-more
 * row. A row click opens SightingFragment, whose rows start the photo and map activities, and
 * whose copy menu hands the sighting to ReportComposer. Robolectric only records started
 * activities, so the tests take them from the shadow activity's queue and build them by hand from
 * their intents.
 */
package ch.solvitra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.solvitra.android.controller.RefDataUpdateFragment;
import ch.solvitra.android.controller.ReportFragment;
import ch.solvitra.android.controller.ShowLocationActivity;
import ch.solvitra.android.controller.ShowPreviewPhotoActivity;
import ch.solvitra.android.controller.SightingFragment;
import ch.solvitra.android.controller.SightingsFragment;
import ch.solvitra.android.controller.LoginFragment;
import ch.solvitra.android.model.Report;
import ch.solvitra.android.model.ReportComposer;
import ch.solvitra.android.model.Sighting;
import ch.solvitra.android.service.SBAService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

/** Jobs 7 to 9: the sightings list, a sighting's details with photo and location, copying it. */
@RunWith(RobolectricTestRunner.class)
public class SightingsTest extends AppHarness {

    /**
     * Builds a report for area BOLLE and uploads it straight through the app's injected
     * SBAService, so it shows up in the next list load without going through the report screens.
     * With withPhotoAndLocation it also carries a 40 by 30 JPEG as a Base64 thumbnail without line
     * breaks, and the coordinates 46.16, 8.85. The details test later checks exactly this width
     * and these numbers.
     */
    private void report(String speciesId, boolean withPhotoAndLocation) throws Exception {
        Report report = new Report();
        report.setSpeciesId(speciesId);
        report.setAreaId("BOLLE");
        if (withPhotoAndLocation) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            report.setThumbnail(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            report.setLatitude(46.16);
            report.setLongitude(8.85);
        }
        RoboGuice.getInjector(activity).getInstance(SBAService.class).uploadReport(report);
    }

    /**
     * Taps refresh and waits until the list holds a different adapter instance than before. A
     * refresh that only updated the old adapter in place would never end this wait.
     */
    private SightingsFragment refresh(SightingsFragment list) {
        ListAdapter before = list.getListAdapter();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor("the refreshed list", () -> list.getListAdapter() != null && list.getListAdapter() != before);
        return list;
    }

    /**
     * Reads the second text line of the row at position, built fresh with no view to reuse.
     */
    private String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void listShowsPagesOf20UnderTodayAndLoadsMore() throws Exception {
        startApp();
        SightingsFragment list = loginToSightings("anna", "birdwatch");
        // Reaching the list asks for fine location before any refresh.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 21 uploads are one more than a page. The last one, EAGLEOWL, is the newest and must sort
        // first.
        for (int i = 0; i < 21; i++) {
            report(i == 20 ? "EAGLEOWL" : "HOOPOE", false);
        }

        // The click and the pause/resume run while this thread holds cloud's monitor, so any code
        // that synchronizes on cloud waits until both are done.
        synchronized (cloud) {
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            // the location prompt pauses and resumes the list before the page arrives
            controller.pause().resume();
        }
        // Here the end of loading is taken from the progress indicator going away, not from an
        // adapter change.
        waitFor("the refreshed list", () -> !progressShowing());
        ListAdapter adapter = list.getListAdapter();
        // 22 rows: the today header at 0, the 20 sightings of the first page at 1 to 20, and the
        // load-more row at 21.
        assertEquals(22, adapter.getCount());
        assertEquals(activity.getString(R.string.today), adapter.getItem(0));
        assertEquals("EAGLEOWL", ((Sighting) adapter.getItem(1)).getSpeciesId());
        assertEquals(activity.getString(R.string.load_more), adapter.getItem(21));

        // Clicking the load-more row fetches the remaining sighting. The count stays 22 because
        // that one sighting takes position 21 and no load-more row follows, as only 21 exist.
        list.getListView().performItemClick(null, 21, 21);
        waitFor("the second page", () -> adapter.getCount() == 22 && adapter.getItem(21) instanceof Sighting);
    }

    @Test
    public void refusedListShowsError() {
        startApp();
        enterLogin("beat", "hoopoe7");
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForFragment(RefDataUpdateFragment.class);
        view(R.id.update_refdata).performClick();
        waitForFragment(LoginFragment.class);
        enterLogin("beat", "hoopoe7");
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitForFragment(SightingsFragment.class);
        waitFor("the error", () -> activity.getString(R.string.error_load_sightings_failed).equals(message(waitForDialog())));
    }

    @Test
    public void detailsOpenPhotoAndLocationAndCopy() throws Exception {
        startApp();
        SightingsFragment list = loginToSightings("anna", "birdwatch");
        report("HOOPOE", false);
        report("EAGLEOWL", true);
        // Position 1 is the first row under the today header: the newest upload, EAGLEOWL with
        // photo and location.
        refresh(list).getListView().performItemClick(null, 1, 1);

        SightingFragment details = waitForFragment(SightingFragment.class);
        ListView rows = details.getListView();
        // Twelve detail rows: 0 is the species, 3 the area's localized name, 4 the location, 8 the
        // reporting user, 10 a field the report left unset, and 11 the photo.
        assertEquals(12, rows.getAdapter().getCount());
        assertEquals("Eagle owl", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text2)).getText());
        assertEquals("Bolle di Magadino", rowText(rows, 3));
        assertEquals("anna", rowText(rows, 8));
        assertEquals(activity.getString(R.string.not_set), rowText(rows, 10));
        // Passes row 0's view as the view to reuse for row 11, which must come back with an empty
        // second line instead of the species text.
        View recycled = rows.getAdapter().getView(0, null, rows);
        assertEquals("", ((TextView) rows.getAdapter().getView(11, recycled, rows).findViewById(android.R.id.text2)).getText().toString());

        rows.performItemClick(null, 11, 11);
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowPreviewPhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The recorded intent is not run, so the photo activity is built from it by hand.
        ShowPreviewPhotoActivity photoActivity = Robolectric.buildActivity(ShowPreviewPhotoActivity.class, photo).setup().get();
        ImageView image = photoActivity.findViewById(R.id.previewPhoto);
        waitFor("the photo", () -> image.getDrawable() instanceof BitmapDrawable);
        // Width 40 is that of the bitmap uploaded in report().
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        rows.performItemClick(null, 4, 4);
        Intent location = shadowOf(activity).getNextStartedActivity();
        ShowLocationActivity map = Robolectric.buildActivity(ShowLocationActivity.class, location).setup().get();
        // Lets the map activity's queued work run before the markers are read.
        idle();
        Marker marker = markers((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).get(0);
        assertEquals("Eagle owl", marker.getTitle());
        assertEquals(46.16, marker.getPosition().latitude, 1e-9);

        // Copy turns the sighting into a new report held by ReportComposer, keeping its species
        // and coordinates.
        shadowOf(activity).clickMenuItem(R.id.menu_copy);
        waitForFragment(ReportFragment.class);
        Report copy = RoboGuice.getInjector(activity).getInstance(ReportComposer.class).getReport();
        assertEquals("EAGLEOWL", copy.getSpeciesId());
        assertEquals(Double.valueOf(8.85), copy.getLongitude());
    }

    @Test
    public void photoAndLocationRowsOpenNothingWithoutData() throws Exception {
        startApp();
        SightingsFragment list = loginToSightings("anna", "birdwatch");
        report("HOOPOE", false);
        refresh(list).getListView().performItemClick(null, 1, 1);

        ListView rows = waitForFragment(SightingFragment.class).getListView();
        // Empties the queue of started activities, so the final assertion sees only what the two
        // clicks start.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the location permission's request
        }
        // Row 11 is the photo and row 4 the location. This sighting has neither, so both clicks
        // start nothing.
        rows.performItemClick(null, 11, 11);
        rows.performItemClick(null, 4, 4);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(SupportMapFragment fragment) throws Exception {
        // A one-element array lets the callback lambda hand back the map; idle() then runs the
        // callback.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        assertNotNull(map[0]);
        // Reads GoogleMap's declared field markers by reflection to get the markers placed on this
        // map.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map[0]);
    }
}

/*
 * Robolectric tests of composing and uploading a report. Each test logs in as a subscribed account
 * until the sightings list shows, then opens a new report from the menu. Report rows are opened by
 * position, and a choice list is checked for the entry name and the checked position before an
 * entry is picked. Values are read back both from the rendered rows and from the Report that
 * ReportComposer holds. The tests cover choice rows, manual species, area and date entry, the map
 * location, comment and photo, a successful and a failed upload, and the completeness check before
 * sending.
 */
package ch.solvitra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.solvitra.android.controller.AbstractChoiceFragment;
import ch.solvitra.android.controller.ManualAreaEntryFragment;
import ch.solvitra.android.controller.ManualDateEntryFragment;
import ch.solvitra.android.controller.ManualSpeciesEntryFragment;
import ch.solvitra.android.controller.ReportFragment;
import ch.solvitra.android.controller.SelectLocationActivity;
import ch.solvitra.android.controller.SelectSightingDateFragment;
import ch.solvitra.android.controller.SelectSpeciesFragment;
import ch.solvitra.android.controller.SightingFragment;
import ch.solvitra.android.controller.SightingsFragment;
import ch.solvitra.android.model.Report;
import ch.solvitra.android.model.ReportComposer;
import ch.solvitra.android.model.Sighting;

import java.io.File;
import java.io.FileOutputStream;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import roboguice.RoboGuice;

/** Jobs 10 and 11: compose a report row by row, and upload it. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends AppHarness {

    /**
     * The sightings list from the login flow, kept so tests can wait on it after leaving a report.
     */
    private SightingsFragment list;

    /**
     * Runs the full login flow every time, so each test starts from a subscribed account with the
     * newer reference data installed.
     */
    private ReportFragment newReport() {
        startApp();
        list = loginToSightings("anna", "birdwatch");
        shadowOf(activity).clickMenuItem(R.id.menu_new_report);
        return waitForFragment(ReportFragment.class);
    }

    private Report report() {
        // The report being composed is held by ReportComposer from the activity's injector, the
        // same object the report screens use.
        return RoboGuice.getInjector(activity).getInstance(ReportComposer.class).getReport();
    }

    /**
     * Clicks the row with its index as both position and id; idle lets the resulting screen change
     * run.
     */
    private void openRow(int row) {
        ((ReportFragment) currentFragment()).getListView().performItemClick(null, row, row);
        idle();
    }

    /**
     * Builds the row view fresh from the adapter and reads text2, the value line of the row.
     */
    private String rowValue(int row) {
        ListView rows = waitForFragment(ReportFragment.class).getListView();
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(android.R.id.text2)).getText().toString();
    }

    /** Picks the entry of the open choice list, after checking its place and checked state. */
    private void pick(int position, String name, int checked) {
        AbstractChoiceFragment choices = waitForFragment(AbstractChoiceFragment.class);
        ListView listView = choices.getListView();
        // The name at the position is checked first, so a change in the list's order fails here
        // instead of picking the wrong entry.
        assertEquals(name, ((TextView) listView.getAdapter().getView(position, null, listView)).getText());
        // The checked position is the current value, and INVALID_POSITION means nothing is chosen
        // yet; for example, after Eagle owl is picked at 1, the next open shows 1 checked.
        assertEquals(checked, listView.getCheckedItemPosition());
        listView.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void choiceRowsWriteIntoTheReport() {
        newReport();
        View noBreeding = view(R.id.no_breeding);
        // The no-breeding control is hidden while no species is chosen.
        assertEquals(View.GONE, noBreeding.getVisibility());

        openRow(0);
        pick(1, "Eagle owl", ListView.INVALID_POSITION);
        assertEquals("Eagle owl", rowValue(0));
        assertEquals(View.VISIBLE, view(R.id.no_breeding).getVisibility());
        openRow(0);
        pick(3, "Wallcreeper", 1);
        assertEquals(View.GONE, view(R.id.no_breeding).getVisibility());

        openRow(1);
        pick(2, "3-5", 0);
        openRow(2);
        pick(2, "Juvenile", 0);
        openRow(3);
        pick(1, "Bolle di Magadino", ListView.INVALID_POSITION);
        openRow(5);
        pick(2, "Yesterday", 0);
        openRow(6);
        pick(1, "Heard only", 0);
        openRow(7);
        pick(2, "Possible", 0);
        openRow(8);
        pick(1, "Reported by others", 0);

        // Row 4, the map location, stays empty because no location was picked.
        String[] expected = { "Wallcreeper", "3-5", "Juvenile", "Bolle di Magadino", "", "Yesterday", "Heard only",
                "Possible", "Reported by others" };
        for (int row = 0; row < expected.length; row++) {
            assertEquals("row " + row, expected[row], rowValue(row));
        }
        // The report stores ids, not names; for example, Possible becomes confidence id 2 and
        // Juvenile becomes JUV.
        assertEquals("WALLCREEPER JUV BOLLE YESTERDAY HEARD 2 OTHER", report().getSpeciesId() + " " + report().getPlumageId()
                + " " + report().getAreaId() + " " + report().getSightingDateId() + " " + report().getConditionId() + " "
                + report().getConfidenceId() + " " + report().getSourceId());
    }

    private void enterManualSpecies(String name, int checked) {
        openRow(0);
        pick(0, "Other species", checked);
        // The keyboard's done action submits the name and returns to the report.
        EditText speciesName = waitForFragment(ManualSpeciesEntryFragment.class).getView().findViewById(R.id.species_name);
        speciesName.setText(name);
        speciesName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForFragment(ReportFragment.class);
    }

    /**
     * The name is entered with a space on each side; the row later shows it trimmed and followed
     * by the region name, for example Riverbank Ticino for region 1.
     */
    private void enterManualArea(String name, int region, int checked) {
        openRow(3);
        pick(0, "Other area", checked);
        ManualAreaEntryFragment entry = waitForFragment(ManualAreaEntryFragment.class);
        ((EditText) entry.getView().findViewById(R.id.area_name)).setText(" " + name + " ");
        ((Spinner) entry.getView().findViewById(R.id.region)).setSelection(region);
        // Save returns to the report.
        entry.getView().findViewById(R.id.save).performClick();
        waitForFragment(ReportFragment.class);
    }

    @Test
    public void manualSpeciesAndAreaReturnToTheReport() throws Exception {
        newReport();
        // In a new report, nothing is checked in either choice list.
        enterManualSpecies("Snowfinch", ListView.INVALID_POSITION);
        enterManualArea("Riverbank", 1, ListView.INVALID_POSITION);
        assertEquals("Snowfinch", rowValue(0));
        assertEquals("Riverbank Ticino", rowValue(3));

        // the same from a copied sighting, whose report lies one entry deeper in the back stack
        activity.onBackPressed();
        waitForFragment(SightingsFragment.class);
        // A sighting with a known area is uploaded directly through SBAService, without the upload
        // dialog, so the refreshed list has an entry to copy.
        report().setAreaId("FANEL");
        RoboGuice.getInjector(activity).getInstance(ch.solvitra.android.service.SBAService.class).uploadReport(report());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Waits until the refreshed list holds a Sighting at position 1.
        waitFor("the sighting", () -> list.getListAdapter() != null && list.getListAdapter().getItem(1) instanceof Sighting);
        list.getListView().performItemClick(null, 1, 1);
        waitForFragment(SightingFragment.class);
        // Copying opens a report filled from the sighting, so its lists come up with the copied
        // values checked: the manual species at 0 and Fanel, the area, at 2.
        shadowOf(activity).clickMenuItem(R.id.menu_copy);
        waitForFragment(ReportFragment.class);
        enterManualSpecies("Alpine accentor", 0);
        // Region 0 gives Bern here, as region 1 gave Ticino above.
        enterManualArea("Pass", 0, 2);
        assertEquals("Alpine accentor", rowValue(0));
        assertEquals("Pass Bern", rowValue(3));
    }

    @Test
    public void locationIsPickedOnTheMap() {
        newReport();
        openRow(4);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectLocationActivity.class.getName(), request.getComponent().getClassName());

        // Builds the map picker from the intent the report started, as the host would.
        SelectLocationActivity picker = Robolectric.buildActivity(SelectLocationActivity.class, request).setup().get();
        idle();
        View map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Gives the map a 720 by 1280 size, so the touch coordinates fall inside it.
        map.layout(0, 0, 720, 1280);
        long now = SystemClock.uptimeMillis();
        float overlay = activity.getResources().getDimension(R.dimen.select_location_map_overlay_height);
        // x is the middle of the width and y the middle of the part below the overlay; for
        // example, a 100 px overlay gives y = 100 + (1280 - 100) / 2 = 690.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360, overlay + (1280 - overlay) / 2, 0));
        map.performLongClick();
        picker.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed to the report activity by hand, because the two activities
        // were built separately.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(46.80121, report().getLatitude(), 1e-6);
        assertEquals(8.22669, report().getLongitude(), 1e-6);
        assertEquals(activity.getString(R.string.gps_lon_lat_fmt, 46.80121, 8.22669), rowValue(4));
    }

    @Test
    public void manualSightingDateFromThePickers() {
        newReport();
        openRow(5);
        pick(3, "Choose date and time", 0);
        ManualDateEntryFragment entry = waitForFragment(ManualDateEntryFragment.class);

        entry.getView().findViewById(R.id.date).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 1 is February, shown below as 28.02.2025.
        date.updateDate(2025, 1, 28);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        entry.getView().findViewById(R.id.time).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("28.02.2025", ((TextView) entry.getView().findViewById(R.id.date)).getText());
        assertEquals("06:45", ((TextView) entry.getView().findViewById(R.id.time)).getText());
        DateTime chosen = new DateTime(report().getSightingTimestamp());
        assertEquals("2025-02-28 06:45", chosen.toString("yyyy-MM-dd HH:mm"));
        // A date from the pickers sets the sighting date id to MANUAL.
        assertEquals("MANUAL", report().getSightingDateId());

        // Opens the date picker again, then recreates the activity while it is showing; confirming
        // the restored picker must leave the timestamp as it was.
        entry.getView().findViewById(R.id.date).performClick();
        idle();
        // a rotation brings the picker back without its listener
        activity = controller.recreate().get();
        idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Compared with the timestamp taken before the recreation.
        assertEquals(chosen.getMillis(), (long) report().getSightingTimestamp());
    }

    @Test
    public void commentAndPreviewPhoto() throws Exception {
        newReport();
        openRow(9);
        View comment = currentFragment().getView();
        ((EditText) comment.findViewById(R.id.comment)).setText("Two birds");
        comment.findViewById(R.id.save).performClick();
        // nchars_fmt gets 9, the length of "Two birds".
        assertEquals(activity.getString(R.string.nchars_fmt, 9), rowValue(9));

        File image = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 1600 by 1200 JPEG, larger than the preview, so the scaling can be checked.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        openRow(10);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the content request with a file URI pointing at the picture.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        byte[] jpeg = Base64.decode(report().getThumbnail(), Base64.NO_WRAP);
        Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 800 is half of the 1600 source width; the height is not checked.
        assertEquals(800, scaled.getWidth());
        // The row shows the length of the Base64 thumbnail in KiB; for example, 40960 characters
        // give 40.0.
        assertEquals(activity.getString(R.string.imagesize_kb_fmt, report().getThumbnail().length() / 1024f), rowValue(10));
    }

    /**
     * Confirms the upload prompt and returns the dialog that follows it, either the success or the
     * error message.
     */
    private AlertDialog upload() {
        shadowOf(activity).clickMenuItem(R.id.menu_upload);
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return waitForDialog();
    }

    @Test
    public void uploadedReportComesBackInTheList() {
        newReport();
        openRow(0);
        pick(2, "Hoopoe", ListView.INVALID_POSITION);
        openRow(3);
        pick(2, "Fanel", ListView.INVALID_POSITION);

        assertEquals(activity.getString(R.string.upload_success), message(upload()));
        waitForFragment(SightingsFragment.class);
        // After the reload the list has two items, with the uploaded sighting at position 1.
        waitFor("the reloaded list", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        Sighting sighting = (Sighting) list.getListAdapter().getItem(1);
        // The date type id is DATETIME even though row 5 was never touched.
        assertEquals("HOOPOE FANEL DATETIME", sighting.getSpeciesId() + " " + sighting.getAreaId() + " "
                + sighting.getSightingTimestampDateTypeId());
    }

    @Test
    public void failedUploadKeepsTheData() {
        newReport();
        openRow(0);
        pick(2, "Hoopoe", ListView.INVALID_POSITION);
        openRow(3);
        pick(2, "Fanel", ListView.INVALID_POSITION);
        // Stopped after composing, so only the upload fails.
        cloud.stop();

        assertEquals(activity.getString(R.string.error_upload_failed), message(upload()));
        // After a failed upload the report screen and its values remain.
        assertTrue(currentFragment() instanceof ReportFragment);
        assertEquals("HOOPOE", report().getSpeciesId());
    }

    @Test
    public void incompleteReportIsNotSent() {
        newReport();
        String[] required = { "species", "locality", "plumage", "confidence", "condition", "count", "source" };
        for (String missing : required) {
            Report report = new Report();
            report.setSpeciesId("HOOPOE");
            report.setAreaName("Somewhere");
            switch (missing) {
                case "species": report.setSpeciesId(null); break;
                case "locality": report.setAreaName(null); break;
                case "plumage": report.setPlumageId(null); break;
                case "confidence": report.setConfidenceId(null); break;
                case "condition": report.setConditionId(null); break;
                case "count": report.setCountId(null); break;
                default: report.setSourceId(null);
            }
            RoboGuice.getInjector(activity).getInstance(ReportComposer.class).setReport(report);
            AlertDialog error = upload();
            // The case name is the assertion message, so a failure names the value that was left
            // out.
            assertEquals(missing, activity.getString(R.string.error_incomplete_data), message(error));
            // Dismissed so that the next upload's waitForDialog finds the new dialog instead of
            // this one.
            error.dismiss();
        }
        // A species together with either an area id or a region id is accepted; each pass uploads
        // one sighting.
        for (String locality : new String[] { "area", "region" }) {
            waitForFragment(ReportFragment.class);
            Report report = new Report();
            report.setSpeciesId("HOOPOE");
            if (locality.equals("area")) report.setAreaId("FANEL"); else report.setRegionId("TI");
            RoboGuice.getInjector(activity).getInstance(ReportComposer.class).setReport(report);
            upload().dismiss();
            // A successful upload returns to the list, and a new report is opened for the next
            // pass.
            waitForFragment(SightingsFragment.class);
            shadowOf(activity).clickMenuItem(R.id.menu_new_report);
        }
        // The service holds two sightings, one for each locality, so none of the incomplete
        // reports reached it.
        assertEquals(2, cloud.getSightingCount());
    }
}

/*
 * Screen for editing the sighting timestamp of the report in the shared ReportComposer. The
 * timestamp defaults to now when the screen is created. Its two buttons open date and time picker
 * dialogs seeded with that timestamp. Each picker callback replaces only its own fields, writes
 * the result back as epoch milliseconds and refreshes the button labels through updateUI, which
 * onResume also calls.
 */
package ch.solvitra.android.controller;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ch.solvitra.android.R;
import ch.solvitra.android.model.ReportComposer;
import ch.solvitra.android.util.FluentBundleBuilder;
import ch.solvitra.android.view.DateUtils;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ManualDateEntryFragment extends RoboFragment {

    /*
     * Injected SBA dependencies:
     */
    @Inject
    private ReportComposer reportComposer;

    /*
     * UI controls (injected):
     */
    @InjectView(R.id.date)
    private Button dateView;

    @InjectView(R.id.time)
    private Button timeView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After this default the timestamp is never null here, so the pickers and updateUI can
        // unbox it.
        if (reportComposer.getReport().getSightingTimestamp() == null) {
            reportComposer.getReport().setSightingTimestamp(DateTime.now().getMillis());
        }

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manual_date_entry_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final DatePickerDialogFragment datePicker = new DatePickerDialogFragment();

                final DateTime initialDate = new DateTime(reportComposer.getReport().getSightingTimestamp());
                // The picker receives the current timestamp as a serializable DateTime, so it
                // opens on the stored date.
                datePicker.setArguments(new FluentBundleBuilder().setSerializable(DatePickerDialogFragment.ARG_INITIAL_DATE,
                        initialDate).bundle());

                datePicker.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {

                    @Override
                    public void onDateSet(final int year, final int monthOfYear,
                                          final int dayOfMonth) {
                        final long ts = reportComposer.getReport().getSightingTimestamp();
                        // The listener's month is zero-based, so 0 becomes Joda month 1 (January).
                        // Setting the month before the day keeps clamping from mattering: on Jan
                        // 31, picking Feb 15 first clamps to Feb 28 or 29, then withDayOfMonth
                        // gives Feb 15.
                        final DateTime dt = new DateTime(ts).withYear(year)
                                .withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
                        reportComposer.getReport().setSightingTimestamp(dt.getMillis());
                        updateUI();
                    }
                });
                datePicker.show(getFragmentManager(), "pickdate");
            }
        });

        timeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final TimePickerDialogFragment timePicker = new TimePickerDialogFragment();

                final DateTime initialTime = new DateTime(reportComposer.getReport().getSightingTimestamp());
                timePicker.setArguments(new FluentBundleBuilder().setSerializable(TimePickerDialogFragment.ARG_INITIAL_TIME,
                        initialTime).bundle());

                timePicker.setListener(new TimePickerDialogFragment.TimePickerDialogFragmentListener() {

                    @Override
                    public void onTimeSet(final int hourOfDay, final int minute) {
                        final long ts = reportComposer.getReport().getSightingTimestamp();
                        // Only the hour and minute change; the date, seconds and milliseconds of
                        // the old timestamp are kept.
                        final DateTime dt = new DateTime(ts).withHourOfDay(hourOfDay)
                                .withMinuteOfHour(minute);
                        reportComposer.getReport().setSightingTimestamp(dt.getMillis());
                        updateUI();
                    }
                });
                timePicker.show(getFragmentManager(), "picktime");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            /*
             * User pressed app icon on top left, go 'back' to previous screen:
             */
            getFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateUI() {
        final long ts = reportComposer.getReport().getSightingTimestamp();
        final Date date = new Date(ts);

        // Both formatters and the DateTime arithmetic use the device's default time zone, so the
        // labels match what the pickers set.
        dateView.setText(new SimpleDateFormat(DateUtils.DATE_FORMAT).format(date));
        timeView.setText(new SimpleDateFormat(DateUtils.TIME_FORMAT).format(date));
    }

}

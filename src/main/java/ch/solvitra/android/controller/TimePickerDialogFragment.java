package ch.solvitra.android.controller;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import org.joda.time.DateTime;

import roboguice.fragment.RoboDialogFragment;

/**
 * Dialog for selecting a time.
 */
public class TimePickerDialogFragment extends RoboDialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Argument in the dialog's `arguments` bundle containing a DateTime (only relevant
     * to the time part of the DateTime) as the initial time the dialog is showing.
     */
    public static final String ARG_INITIAL_TIME = "initialTime";

    /**
     * Callback listener for events in the dialog fragment.
     */
    public interface TimePickerDialogFragmentListener {

        /**
         * Invoked when a time is selected in the dialog.
         *
         * @param hourOfDay hour of the day (0-23)
         * @param minuteOfHour minute of the hour (0-59)
         */
        public void onTimeSet(int hourOfDay, int minuteOfHour);
    }

    private TimePickerDialogFragmentListener listener;

    public void setListener(TimePickerDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // ARG_INITIAL_TIME must be set before showing the dialog. Only hour and minute are read;
        // the date part is ignored.
        DateTime initialTime = (DateTime) getArguments().getSerializable(ARG_INITIAL_TIME);
        int hourOfDay = initialTime.getHourOfDay();
        int minuteOfHour = initialTime.getMinuteOfHour();

        // true forces the 24-hour picker, consistent with the 0-23 hour passed to the listener.
        return new TimePickerDialog(getActivity(), this, hourOfDay, minuteOfHour, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
        // The listener is a plain field and is not restored if the dialog is recreated, so then
        // the time is dropped.
        if (listener != null) {
            listener.onTimeSet(hourOfDay, minuteOfHour);
        }
    }
}

package ch.solvitra.android.controller;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import org.joda.time.DateTime;

import roboguice.fragment.RoboDialogFragment;

public class DatePickerDialogFragment extends RoboDialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String ARG_INITIAL_DATE = "initialDate";

    public interface DatePickerDialogFragmentListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    private DatePickerDialogFragmentListener listener;

    public void setListener(DatePickerDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ARG_INITIAL_DATE is required and must hold a serialized DateTime.
        DateTime initialDate = (DateTime) getArguments().getSerializable(ARG_INITIAL_DATE);
        // Joda months run 1 to 12, while DatePickerDialog expects 0 to 11. March is 3 in Joda and
        // 2 here.
        return new DatePickerDialog(getActivity(), this, initialDate.getYear(), initialDate.getMonthOfYear() - 1, initialDate.getDayOfMonth());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is passed on zero-based, 0 to 11, as the dialog delivers it. The listener is
        // not restored when the dialog is recreated, so then the date is dropped.
        if (listener != null) {
            listener.onDateSet(year, monthOfYear, dayOfMonth);
        }
    }
}

/*
 * Screen for entering an area by hand for the report held in the shared ReportComposer. The user
 * types an area name and picks a region from a spinner; regions are sorted and shown by their
 * localized names through RegionAdapter. Saving checks that the trimmed name is not empty, then
 * writes the name and the region id into the report and pops the back stack back to the report
 * screen. onResume refills the name field from the report, so a name entered earlier shows again.
 */
package ch.solvitra.android.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.solvitra.android.R;
import ch.solvitra.android.model.ReportComposer;
import ch.solvitra.android.refdata.RefData;
import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.view.DialogUtils;

import com.google.inject.Inject;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ManualAreaEntryFragment extends RoboFragment {

    /*
     * Injected Android dependencies:
     */
    @Inject
    private LayoutInflater inflater;

    /*
     * Injected SBA dependencies:
     */
    @Inject
    private ReportComposer reportComposer;

    @Inject
    private RefDataAccess refData;

    /*
     * UI controls (injected):
     */
    @InjectView(R.id.area_name)
    private EditText areaNameText;

    @InjectView(R.id.region)
    private Spinner regionSpinner;

    @InjectView(R.id.save)
    private Button saveButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manual_area_entry_fragment, container, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast needs the host activity to be an AppCompatActivity that has a support action
        // bar.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without setHasOptionsMenu, onOptionsItemSelected would not receive the home (up) button
        // press.
        setHasOptionsMenu(true);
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

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*
         * Make sure keyboard is shown when entering area name:
         */
        areaNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                onSaveClicked();
            }
        });

        // The list comes from the currently loaded reference data, sorted by the helper's natural
        // order.
        final List<RefData.Region> regions = refData.getListSortedByNaturalOrder(refData.getRefData()
                .getRegion());
        // The layout id is 0 because both getView and getDropDownView inflate choice_list_item
        // themselves, so ArrayAdapter never inflates from this id.
        final RegionAdapter<RefData.Region> adapter = new RegionAdapter<RefData.Region>(getActivity(),
                0, regions);
        regionSpinner.setAdapter(adapter);
        // The first region in sorted order is selected; the region id already stored in the report
        // is not read back here.
        regionSpinner.setSelection(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The field is only filled when the report already has a name, so a new report shows an
        // empty field.
        if (reportComposer.getReport().getAreaName() != null) {
            areaNameText.setText(reportComposer.getReport().getAreaName());
        }
    }

    private void onSaveClicked() {
        // Trimming makes an input of only spaces count as empty, so it is rejected below.
        final String areaName = areaNameText.getText().toString().trim();

        if (areaName.length() == 0) {
            DialogUtils.showErrorDialog(getActivity(), R.string.error_incomplete_data);
        }
        else {
            reportComposer.getReport().setAreaName(areaName);

            // The cast holds because the adapter was filled only with Region objects.
            final RefData.Region region = (RefData.Region) regionSpinner.getSelectedItem();
            reportComposer.getReport().setRegionId(region.getId());

            // Pops the area list's entry (the one under this screen's) inclusively, returning to the
            // report, whether it was opened from the list or from a copied sighting.
            final int backStackId = getFragmentManager().getBackStackEntryAt(
                    getFragmentManager().getBackStackEntryCount() - 2).getId();

            getFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * ArrayAdapter that shows each choice by its localized name from RefDataAccess instead of its
     * toString. The closed spinner and its drop-down rows use the same layout and text.
     */
    private class RegionAdapter<T extends RefData.Choice> extends ArrayAdapter<T> {

        public RegionAdapter(final Context context, final int layoutResourceId,
                             final List<T> objects) {
            super(context, layoutResourceId, objects);
        }

        @Override
        public View getDropDownView(final int position, final View convertView,
                                    final ViewGroup parent) {
            View effectiveConvertView = convertView;

            // A recycled row is reused when the spinner passes one in; otherwise a new
            // choice_list_item is inflated.
            if (effectiveConvertView == null) {
                effectiveConvertView = inflater.inflate(R.layout.choice_list_item, parent, false);
            }

            final T item = getItem(position);
            final TextView choiceTextView = (TextView) effectiveConvertView
                    .findViewById(android.R.id.text1);
            // choice_list_item must contain a TextView with the id android.R.id.text1, or this
            // lookup yields null.
            choiceTextView.setText(refData.getLocalizedName(item));

            return effectiveConvertView;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View effectiveConvertView = convertView;

            if (effectiveConvertView == null) {
                effectiveConvertView = inflater.inflate(R.layout.choice_list_item, parent, false);
            }

            final T item = getItem(position);
            final TextView choiceTextView = (TextView) effectiveConvertView
                    .findViewById(android.R.id.text1);
            choiceTextView.setText(refData.getLocalizedName(item));

            return effectiveConvertView;
        }

    }

}

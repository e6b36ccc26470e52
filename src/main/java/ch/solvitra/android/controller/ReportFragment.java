/*
 * Edits one report and uploads it. The report belongs to the injected ReportComposer and is shown
 * as a fixed list of eleven rows, one per field. Tapping a row either opens a choice or comment
 * fragment in place of this one, or starts an activity for the location or the photo. Fragment
 * listeners write the picked value into the shared report, and onActivityResult handles the two
 * activity results. After each change the adapter is notified. It reads the report afresh for
 * every row, so the list always shows the current values. The upload menu item asks for
 * confirmation, checks the required fields, uploads on a background task and leaves the screen on
 * success.
 */
package ch.solvitra.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.solvitra.android.R;
import ch.solvitra.android.model.Report;
import ch.solvitra.android.model.ReportComposer;
import ch.solvitra.android.refdata.RefData;
import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.service.SBAService;
import ch.solvitra.android.util.FluentBundleBuilder;
import ch.solvitra.android.view.DialogUtils;

import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import roboguice.fragment.RoboListFragment;
import roboguice.util.Ln;
import roboguice.util.SafeAsyncTask;

public class ReportFragment extends RoboListFragment {

    /**
     * These row constants are list positions and must keep the same order in onListItemClick and
     * in ReportAdapter.getView. To add a row, raise NUM_ROWS and add a case to both switches;
     * otherwise getView throws IllegalArgumentException for the new position.
     */
    private static final int ROW_SPECIES = 0;
    private static final int ROW_COUNT = 1;
    private static final int ROW_PLUMAGE = 2;
    private static final int ROW_AREA = 3;
    private static final int ROW_LOCATION = 4;
    private static final int ROW_SIGHTINGDATE = 5;
    private static final int ROW_CONDITIONS = 6;
    private static final int ROW_CONFIDENCE = 7;
    private static final int ROW_SOURCE = 8;
    private static final int ROW_COMMENT = 9;
    private static final int ROW_PHOTO = 10;
    /**
     * ReportAdapter.getCount returns this value, so it must equal the number of row constants (0
     * to 10 gives 11).
     */
    private static final int NUM_ROWS = 11;

    /**
     * These request codes tell the two startActivityForResult calls apart when onActivityResult
     * receives their results.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0;
    private static final int REQUEST_CODE_SELECT_LOCATION = 1;

    @Inject
    private LayoutInflater inflater;

    @Inject
    private SBAService service;

    @Inject
    private RefDataAccess refData;

    @Inject
    private ReportComposer reportComposer;

    /**
     * Shown only while the selected species has its no_breeding flag set; onResume updates it.
     */
    private View noBreedingView;

    /**
     * The selection fragment calls this when a species is picked. The id goes into the shared
     * report, and the refresh redraws the species row.
     */
    private AbstractChoiceFragment.OnChoiceSelectListener speciesOnChoiceListener = new AbstractChoiceFragment.OnChoiceSelectListener() {
        @Override
        public void onChoiceSelected(RefData.Choice choice) {
            reportComposer.getReport().setSpeciesId(choice.getId());
            // only a manual entry keeps the species name
            if (!choice.isManual_entry()) {
                reportComposer.getReport().setSpeciesName(null);
            }
            getReportAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Count, plumage, conditions, confidence and source all follow the same pattern: they store
     * the chosen id and redraw. None of them has a free-text companion field to clear.
     */
    private AbstractChoiceFragment.OnChoiceSelectListener countOnChoiceListener = new AbstractChoiceFragment.OnChoiceSelectListener() {
        @Override
        public void onChoiceSelected(RefData.Choice choice) {
            reportComposer.getReport().setCountId(choice.getId());
            getReportAdapter().notifyDataSetChanged();
        }
    };

    private AbstractChoiceFragment.OnChoiceSelectListener plumageOnChoiceListener = new AbstractChoiceFragment.OnChoiceSelectListener() {
        @Override
        public void onChoiceSelected(RefData.Choice choice) {
            reportComposer.getReport().setPlumageId(choice.getId());
            getReportAdapter().notifyDataSetChanged();
        }
    };

    /**
     * The area name is cleared for preset areas, so a name typed for an earlier manual entry is
     * not kept next to a preset id.
     */
    private AbstractChoiceFragment.OnChoiceSelectListener areaOnChoiceListener = new AbstractChoiceFragment.OnChoiceSelectListener() {
        @Override
        public void onChoiceSelected(RefData.Choice choice) {
            reportComposer.getReport().setAreaId(choice.getId());
            // only a manual entry keeps the area name
            if (!choice.isManual_entry()) {
                reportComposer.getReport().setAreaName(null);
            }
            getReportAdapter().notifyDataSetChanged();
        }
    };

    /**
     * The timestamp is cleared for preset choices, so only a manual date entry carries a stored
     * timestamp.
     */
    private AbstractChoiceFragment.OnChoiceSelectListener sightingDateOnChoiceListener = new AbstractChoiceFragment.OnChoiceSelectListener() {
        @Override
        public void onChoiceSelected(RefData.Choice choice) {
            reportComposer.getReport().setSightingDateId(choice.getId());
            // only a manual entry keeps the custom date
            if (!choice.isManual_entry()) {
                reportComposer.getReport().setSightingTimestamp(null);
            }
            getReportAdapter().notifyDataSetChanged();
        }
    };

    private AbstractChoiceFragment.OnChoiceSelectListener conditionsOnChoiceListener = new AbstractChoiceFragment.OnChoiceSelectListener() {
        @Override
        public void onChoiceSelected(RefData.Choice choice) {
            reportComposer.getReport().setConditionId(choice.getId());
            getReportAdapter().notifyDataSetChanged();
        }
    };

    private AbstractChoiceFragment.OnChoiceSelectListener confidenceOnChoiceListener = new AbstractChoiceFragment.OnChoiceSelectListener() {
        @Override
        public void onChoiceSelected(RefData.Choice choice) {
            reportComposer.getReport().setConfidenceId(choice.getId());
            getReportAdapter().notifyDataSetChanged();
        }
    };

    private AbstractChoiceFragment.OnChoiceSelectListener sourceOnChoiceListener = new AbstractChoiceFragment.OnChoiceSelectListener() {
        @Override
        public void onChoiceSelected(RefData.Choice choice) {
            reportComposer.getReport().setSourceId(choice.getId());
            getReportAdapter().notifyDataSetChanged();
        }
    };

    /**
     * The entered text is stored as given and replaces any earlier comment.
     */
    private EnterCommentFragment.OnCommentEntryListener commentOnEntryListener = new EnterCommentFragment.OnCommentEntryListener() {
        @Override
        public void onCommentEntered(String comment) {
            reportComposer.getReport().setComment(comment);
            getReportAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The line above turns on the action bar's up arrow, whose click reaches
        // onOptionsItemSelected as android.R.id.home. The cast requires the host to be an
        // AppCompatActivity with a support action bar. Enabling the options menu makes
        // onCreateOptionsMenu add the upload item.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notice starts hidden; onResume, which runs after this, decides whether to show it.
        noBreedingView = view.findViewById(R.id.no_breeding);
        noBreedingView.setVisibility(View.GONE);
        // getReportAdapter relies on the list adapter being this ReportAdapter.
        setListAdapter(new ReportAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        Report report = reportComposer.getReport();
        // onResume also runs when a selection fragment is popped and this fragment comes back, so
        // the notice follows a species that was just picked. With no species chosen, the notice
        // stays hidden.
        if (report.getSpeciesId() != null) {
            RefData.Species species = refData.getSpeciesById(report.getSpeciesId());
            noBreedingView.setVisibility(species.isNo_breeding() ? View.VISIBLE : View.GONE);
        } else {
            noBreedingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.report_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The upload runs only from the positive button. The negative button has no listener and
        // just closes the dialog.
        if (R.id.menu_upload == item.getItemId()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.upload_confirm_title)
                    .setMessage(R.string.upload_confirm)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            doUploadReport();
                        }
                    }).setNegativeButton(android.R.string.no, null)
                    .create().show();
            return true;
        } else if (android.R.id.home == item.getItemId()) {
            // The up arrow returns to the previous back-stack entry, the same as the back key.
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cast holds only after onViewCreated has set the adapter.
     */
    public ReportAdapter getReportAdapter() {
        return (ReportAdapter) getListAdapter();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Report report = reportComposer.getReport();
        switch (position) {
            // Each choice row follows one pattern. It creates the selection fragment and passes
            // the current id as ARG_PRESELECTED_CHOICE_ID only when one is set. It registers the
            // listener through a setter rather than the bundle, then replaces this fragment and
            // adds the transaction to the back stack, so Back returns to the report.
            case ROW_SPECIES:
                SelectSpeciesFragment selectSpeciesFragment = new SelectSpeciesFragment();
                if (report.getSpeciesId() != null) {
                    selectSpeciesFragment.setArguments(new FluentBundleBuilder().setString(AbstractChoiceFragment.ARG_PRESELECTED_CHOICE_ID, report.getSpeciesId()).bundle());
                }
                selectSpeciesFragment.setListener(speciesOnChoiceListener);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, selectSpeciesFragment)
                        .addToBackStack("selectSpecies")
                        .commit();
                break;
            case ROW_COUNT:
                SelectCountFragment selectCountFragment = new SelectCountFragment();
                if (report.getCountId() != null) {
                    selectCountFragment.setArguments(new FluentBundleBuilder().setString(AbstractChoiceFragment.ARG_PRESELECTED_CHOICE_ID, report.getCountId()).bundle());
                }
                selectCountFragment.setListener(countOnChoiceListener);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, selectCountFragment)
                        .addToBackStack("selectCount")
                        .commit();
                break;
            case ROW_PLUMAGE:
                SelectPlumageFragment selectPlumageFragment = new SelectPlumageFragment();
                if (report.getPlumageId() != null) {
                    selectPlumageFragment.setArguments(new FluentBundleBuilder().setString(AbstractChoiceFragment.ARG_PRESELECTED_CHOICE_ID, report.getPlumageId()).bundle());
                }
                selectPlumageFragment.setListener(plumageOnChoiceListener);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, selectPlumageFragment)
                        .addToBackStack("selectPlumage")
                        .commit();
                break;
            case ROW_AREA:
                SelectAreaFragment selectAreaFragment = new SelectAreaFragment();
                if (report.getAreaId() != null) {
                    selectAreaFragment.setArguments(new FluentBundleBuilder().setString(AbstractChoiceFragment.ARG_PRESELECTED_CHOICE_ID, report.getAreaId()).bundle());
                }
                selectAreaFragment.setListener(areaOnChoiceListener);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, selectAreaFragment)
                        .addToBackStack("selectArea")
                        .commit();
                break;
            case ROW_LOCATION:
                // Starting coordinates are sent only when the report can resolve a location; the
                // picked point comes back through onActivityResult under
                // REQUEST_CODE_SELECT_LOCATION.
                Intent intent = new Intent(getActivity().getApplicationContext(), SelectLocationActivity.class);
                Location location = report.getLocation(refData);
                if (location != null) {
                    intent.putExtra(SelectLocationActivity.EXTRA_INITIAL_LATITUDE, location.getLatitude());
                    intent.putExtra(SelectLocationActivity.EXTRA_INITIAL_LONGITUDE, location.getLongitude());
                }
                startActivityForResult(intent, REQUEST_CODE_SELECT_LOCATION);
                break;
            case ROW_SIGHTINGDATE:
                SelectSightingDateFragment selectSightingDateFragment = new SelectSightingDateFragment();
                if (report.getSightingDateId() != null) {
                    selectSightingDateFragment.setArguments(new FluentBundleBuilder().setString(AbstractChoiceFragment.ARG_PRESELECTED_CHOICE_ID, report.getSightingDateId()).bundle());
                }
                selectSightingDateFragment.setListener(sightingDateOnChoiceListener);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, selectSightingDateFragment)
                        .addToBackStack("selectSightingDate")
                        .commit();
                break;
            case ROW_CONDITIONS:
                SelectConditionsFragment selectConditionsFragment = new SelectConditionsFragment();
                if (report.getConditionId() != null) {
                    selectConditionsFragment.setArguments(new FluentBundleBuilder().setString(AbstractChoiceFragment.ARG_PRESELECTED_CHOICE_ID, report.getConditionId()).bundle());
                }
                selectConditionsFragment.setListener(conditionsOnChoiceListener);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, selectConditionsFragment)
                        .addToBackStack("selectConditions")
                        .commit();
                break;
            case ROW_CONFIDENCE:
                SelectConfidenceFragment selectConfidenceFragment = new SelectConfidenceFragment();
                if (report.getConfidenceId() != null) {
                    selectConfidenceFragment.setArguments(new FluentBundleBuilder().setString(AbstractChoiceFragment.ARG_PRESELECTED_CHOICE_ID, report.getConfidenceId()).bundle());
                }
                selectConfidenceFragment.setListener(confidenceOnChoiceListener);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, selectConfidenceFragment)
                        .addToBackStack("selectConfidence")
                        .commit();
                break;
            case ROW_SOURCE:
                SelectSourceFragment selectSourceFragment = new SelectSourceFragment();
                if (report.getSourceId() != null) {
                    selectSourceFragment.setArguments(new FluentBundleBuilder().setString(AbstractChoiceFragment.ARG_PRESELECTED_CHOICE_ID, report.getSourceId()).bundle());
                }
                selectSourceFragment.setListener(sourceOnChoiceListener);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, selectSourceFragment)
                        .addToBackStack("selectSource")
                        .commit();
                break;
            case ROW_COMMENT:
                EnterCommentFragment enterCommentFragment = new EnterCommentFragment();
                // The comment screen opens pre-filled with the existing comment when there is one,
                // so the user edits it instead of retyping.
                if (report.getComment() != null) {
                    enterCommentFragment.setArguments(new FluentBundleBuilder().setString(EnterCommentFragment.ARG_PREENTERED_COMMENT, report.getComment()).bundle());
                }
                enterCommentFragment.setListener(commentOnEntryListener);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, enterCommentFragment)
                        .addToBackStack("enterComment")
                        .commit();
                break;
            case ROW_PHOTO:
                onPreviewPhotoItemClicked();
                break;
            default:
                super.onListItemClick(l, v, position, id);
        }
    }

    private void onPreviewPhotoItemClicked() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * Handles the results of the image picker and the location selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Report report = reportComposer.getReport();
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            // If the picker is cancelled or returns no Uri, the report is left unchanged.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Bitmap bitmap = loadBitmapFromUri(data.getData());
                if (bitmap != null) {
                    processPreviewBitmap(bitmap);
                }
                // The list is refreshed even when decoding failed; the photo row then shows
                // whatever the report held before.
                getReportAdapter().notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_CODE_SELECT_LOCATION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing extra falls back to 0, so a result without coordinates stores 0 for
                // that value.
                double latitude = data.getDoubleExtra(SelectLocationActivity.EXTRA_SELECTED_LATITUDE, 0);
                double longitude = data.getDoubleExtra(SelectLocationActivity.EXTRA_SELECTED_LONGITUDE, 0);
                report.setLatitude(latitude);
                report.setLongitude(longitude);
                getReportAdapter().notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Decodes the image in two passes so that a large photo is never fully loaded into memory. The
     * first pass reads only the bounds, and the second decodes a downsampled bitmap. Any exception
     * is logged and turns into null, which the caller skips.
     */
    private Bitmap loadBitmapFromUri(Uri uri) {
        try {
            // peek at the image bounds
            InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
            // allocating pixels. The stream is consumed by this pass, so it is opened again below.
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            Ln.d("Got bitmap bounds: %d x %d", options.outWidth, options.outHeight);

            // determine the sample size
            int sampleSize = 1;
            int maxSize = 640;
            // The loop doubles the sample size until both sides divided by it fit within maxSize.
            // The halving below then takes one step back. Example: a 3000 x 2000 image stops at 8
            // (375 x 250), which is halved to 4, giving about 750 x 500. The result can therefore
            // exceed 640 by less than a factor of two.
            while (options.outWidth / sampleSize > maxSize || options.outHeight / sampleSize > maxSize) {
                sampleSize *= 2;
            }
            // For an image already within 640 the loop never runs, and 1 / 2 gives 0;
            // BitmapFactory treats any inSampleSize of 1 or less as no downsampling.
            sampleSize = sampleSize / 2;
            Ln.d("Using sample size: %d", sampleSize);

            // now get and downsample the real bitmap
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            // A fresh stream is needed because the bounds pass read the first one to its end.
            inputStream = getActivity().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            return bitmap;
        } catch (Exception e) {
            Ln.e(e, "Error picking preview photo");
            return null;
        }
    }

    private void processPreviewBitmap(Bitmap bitmap) {
        // 128 KB is only the initial buffer capacity; the stream grows if the JPEG is larger.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(128 * 1024);
        // The JPEG is written at quality 60, which trades image detail for a smaller thumbnail
        // string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
        byte[] bitmapData = outputStream.toByteArray();
        // NO_WRAP keeps the Base64 text on a single line with no line breaks.
        String b64 = Base64.encodeToString(bitmapData, Base64.NO_WRAP);
        reportComposer.getReport().setThumbnail(b64);
        Ln.d("Got " + bitmapData.length + " bytes of JPEG data");
    }

    private void doUploadReport() {
        // Only these fields are required. The place counts as present if any one of area id,
        // region id or free-text area name is set. Sighting date, GPS location, comment and photo
        // may be empty.
        Report report = reportComposer.getReport();
        // check if all required parameters are available
        if (report.getSpeciesId() == null ||
                (report.getAreaId() == null && report.getRegionId() == null && report.getAreaName() == null) ||
                report.getPlumageId() == null ||
                report.getConfidenceId() == null ||
                report.getConditionId() == null ||
                report.getCountId() == null ||
                report.getSourceId() == null) {
            DialogUtils.showErrorDialog(getActivity(), R.string.error_incomplete_data);
        } else {
            // The progress dialog is indeterminate and is dismissed in both onSuccess and
            // onException.
            final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getString(R.string.upload_progress), true);
            // call runs off the UI thread and re-reads the report from the composer. onSuccess and
            // onException run on the UI thread, where the dialogs and the fragment transaction are
            // allowed.
            SafeAsyncTask<Void> task = new SafeAsyncTask<Void>() {
                @Override
                public Void call() throws Exception {
                    service.uploadReport(reportComposer.getReport());
                    return null;
                }

                @Override
                protected void onSuccess(Void ignore) throws Exception {
                    // The service is marked invalidated only after a successful upload, before
                    // this screen pops itself.
                    service.setInvalidated(true);
                    pd.dismiss();
                    DialogUtils.showInfoDialog(getActivity(), R.string.upload_success);
                    getFragmentManager().popBackStack();
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // On failure the report is kept, so the user can try the upload again from the
                    // menu.
                    pd.dismiss();
                    DialogUtils.showErrorDialog(getActivity(), R.string.error_upload_failed);
                }
            };
            task.execute();
        }
    }

    /**
     * Fixed-size adapter: rows have no item objects, and their ids are just their positions. The
     * text shown comes from the composer's report each time a row is bound.
     */
    private class ReportAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return NUM_ROWS;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Both text views are set on every call, so no stale value
            // carries over from another position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.report_list_item, parent, false);
            }
            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
            // The report is read on each bind, which is why notifyDataSetChanged alone is enough
            // to show edits.
            Report report = reportComposer.getReport();
            switch(position) {
                case ROW_SPECIES:
                    text1.setText(getString(R.string.species));
                    text2.setText(report.getSpeciesString(refData));
                    break;
                case ROW_COUNT:
                    text1.setText(getString(R.string.count));
                    text2.setText(refData.getLocalizedName(refData.getCountById(report.getCountId())));
                    break;
                case ROW_PLUMAGE:
                    text1.setText(getString(R.string.plumage));
                    text2.setText(refData.getLocalizedName(refData.getPlumageById(report.getPlumageId())));
                    break;
                case ROW_AREA:
                    text1.setText(getString(R.string.area));
                    text2.setText(report.getLocalityString(refData));
                    break;
                case ROW_LOCATION:
                    text1.setText(getString(R.string.location));
                    text2.setText(report.getGPSLocationString(getResources()));
                    break;
                case ROW_SIGHTINGDATE:
                    text1.setText(getString(R.string.time));
                    text2.setText(refData.getLocalizedName(refData.getSightingDateById(report.getSightingDateId())));
                    break;
                case ROW_CONDITIONS:
                    text1.setText(getString(R.string.conditions));
                    text2.setText(refData.getLocalizedName(refData.getConditionById(report.getConditionId())));
                    break;
                case ROW_CONFIDENCE:
                    text1.setText(getString(R.string.confidence));
                    text2.setText(refData.getLocalizedName(refData.getConfidenceById(report.getConfidenceId())));
                    break;
                case ROW_SOURCE:
                    text1.setText(getString(R.string.source));
                    text2.setText(refData.getLocalizedName(refData.getSourceById(report.getSourceId())));
                    break;
                case ROW_COMMENT:
                    text1.setText(getString(R.string.comment));
                    text2.setText(report.getCommentString(getResources()));
                    break;
                case ROW_PHOTO:
                    text1.setText(getString(R.string.preview_photo));
                    text2.setText(report.getPhotoString(getResources()));
                    break;
                default:
                    // Reached only if getCount and the row constants fall out of step.
                    throw new IllegalArgumentException("Bad position " + position);
            }
            return convertView;
        }
    }
}

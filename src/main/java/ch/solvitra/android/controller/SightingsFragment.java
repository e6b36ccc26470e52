/*
 * Shows a paged list of sightings fetched in the background from SBAService, and sends menu
 * actions and item taps to other fragments placed in R.id.fragment_container. Each refresh call
 * loads one page of up to 20 rows and appends it to both the sightings list and the
 * SectionedSightingsAdapter. forceRefresh drops both first, so the next response builds a fresh
 * adapter. The loading flag and the service's invalidated flag, checked in onResume, decide
 * whether a new load starts when the fragment becomes visible again.
 */
package ch.solvitra.android.controller;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ch.solvitra.android.R;
import ch.solvitra.android.model.ReportComposer;
import ch.solvitra.android.model.Sighting;
import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.service.SBAService;
import ch.solvitra.android.service.SightingsResponse;
import ch.solvitra.android.util.FluentBundleBuilder;
import ch.solvitra.android.view.DialogUtils;
import ch.solvitra.android.view.SectionedSightingsAdapter;

import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.fragment.RoboListFragment;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * Fragment showing the submitted sightings.
 */
public class SightingsFragment extends RoboListFragment {

    /**
     * Request code matched in onRequestPermissionsResult; any other code is handed to the
     * superclass.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 42;

    @Inject
    private SBAService service;
    @Inject
    private RefDataAccess refDataAccess;
    @Inject
    private ReportComposer reportComposer;

    /**
     * Every entry loaded so far, in arrival order; its size is the offset for the next page. It is
     * null before the first page arrives and after forceRefresh.
     */
    private ArrayList<Sighting> sightings;
    /**
     * Null until the first successful response; onSuccess then creates and attaches it, and later
     * pages are appended to the same instance.
     */
    private SectionedSightingsAdapter sectionedAdapter;
    /**
     * True from the start of refresh until onSuccess or onException runs, so onResume does not
     * start a second load in between.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sightings_fragment, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The adapter holds Sighting rows and other rows; any row that is not a Sighting is
        // handled as the load-more row.
        Object selectedItem = sectionedAdapter.getItem(position);

        if (selectedItem instanceof Sighting) {
            Sighting s = (Sighting) selectedItem;
            onSelectSighting(s);
        } else {
            onLoadMoreClicked();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sightings_options_menu, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null adapter means nothing is loaded yet, either on first resume or after
        // forceRefresh. Otherwise the list kept on the back stack is reused unless the service
        // flagged its data as stale. Nothing new starts while a load is still running.
        if (!loading && (sectionedAdapter == null || service.isInvalidated())) {
            Ln.d("Service reports invalidated data, refreshing...");
            forceRefresh();
        }
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // This list is the top screen, so no Up arrow is shown; screens pushed from here may turn
        // it back on.
        ab.setDisplayHomeAsUpEnabled(false);
        // Runs on every resume; the system prompt only appears while fine location is not yet
        // granted.
        requestLocationPermission();
    }

    // for Android 6+
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_LOCATION_PERMISSION: {
                // The result array can be empty when the request is interrupted, so its length is
                // checked before index 0 is read; a denial is only ignored.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Ln.i("Location permission granted");
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_report:
                onComposeReportClicked();
                return true;
            case R.id.menu_about:
                onAboutClicked();
                return true;
            case R.id.menu_refresh:
                forceRefresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onSelectSighting(Sighting s) {
        SightingFragment sf = new SightingFragment();
        // The whole Sighting is serialized into the arguments bundle under
        // SightingFragment.ARG_SIGHTING.
        sf.setArguments(new FluentBundleBuilder()
                .setSerializable(SightingFragment.ARG_SIGHTING, s)
                .bundle());
        // Pushed under the name "sightings", so Back returns to this list with its loaded pages
        // kept.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, sf)
                .addToBackStack("sightings")
                .commit();
    }

    private void onComposeReportClicked() {
        // The shared composer is cleared first so ReportFragment starts from an empty report.
        reportComposer.clearReport();
        ReportFragment rf = new ReportFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, rf)
                .addToBackStack("sightings")
                .commit();
    }

    private void onAboutClicked() {
        AboutFragment af = new AboutFragment();
        af.setListener(new AboutFragment.AboutFragmentListener() {
            @Override
            public void onClearLogin() {
                // clean up back stack again
                getFragmentManager().popBackStackImmediate();

                // Added without addToBackStack after the About entry was popped, so Back from the
                // login screen does not lead back to this list.
                LoginFragment lf = new LoginFragment();
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, lf)
                        .commit();
            }
        });
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, af)
                .addToBackStack("sightings")
                .commit();
    }

    private void onLoadMoreClicked() {
        // The next page starts at the number already loaded: after one full page of 20, this asks
        // for 20 rows starting at offset 20.
        refresh(sightings.size(), 20);
    }

    private void forceRefresh() {
        // With both null, onSuccess builds a new list and adapter instead of appending to the old
        // ones.
        sightings = null;
        sectionedAdapter = null;
        refresh(0, 20);
    }

    private void refresh(final int from, final int numRows) {
        // Cleared before the request starts, so an invalidation signalled while this load runs is
        // still seen on a later onResume.
        service.setInvalidated(false);
        loading = true;
        // Indeterminate dialog (last argument true); both onSuccess and onException dismiss it and
        // reset loading.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
        new RoboAsyncTask<SightingsResponse>(getActivity()) {
            @Override
            public SightingsResponse call() throws Exception {
                // Runs off the UI thread and passes the reference data version as an int along
                // with the page bounds.
                return service.getSightings(from, numRows, refDataAccess.getRefData().getVersion().intValue());
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Ln.e(e, "Failed to load sightings");
                // Pages loaded earlier and the adapter are kept, so a failed page leaves the list
                // as it was.
                loading = false;
                pd.dismiss();
                DialogUtils.showErrorDialog(getActivity(), R.string.error_load_sightings_failed);
            }

            @Override
            protected void onSuccess(SightingsResponse response) throws Exception {
                loading = false;
                pd.dismiss();

                // a full page means more entries may be available
                boolean hasMore = response.getEntries().size() == 20;
                // The same entries go into the list and the adapter, keeping the list size in step
                // with the offset used for load more.
                if (sightings != null) {
                    sightings.addAll(response.getEntries());
                }
                else {
                    sightings = new ArrayList<Sighting>(response.getEntries());
                }
                if (sectionedAdapter == null) {
                    // first time a response is received -> create adapter
                    sectionedAdapter = new SectionedSightingsAdapter(getActivity(), refDataAccess);
                    sectionedAdapter.addSightings(response.getEntries(), hasMore);
                    setListAdapter(sectionedAdapter);
                } else {
                    sectionedAdapter.addSightings(response.getEntries(), hasMore);
                }
            }
        }.execute();
    }

}

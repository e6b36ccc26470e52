/*
 * Lets the user fetch and install newer reference data in the background and then leaves the
 * screen once it succeeds. A click on the update button starts a RoboAsyncTask. Its onPreExecute
 * disables the button and shows the progress bar. Its call downloads data for the currently loaded
 * version, installs it and re-initializes the shared RefDataAccess. On success the fragment pops
 * itself off the back stack. On failure an error dialog appears and the button is enabled again.
 * In both cases onFinally hides the progress bar.
 */
package ch.solvitra.android.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import ch.solvitra.android.R;
import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.refdata.RefDataManager;
import ch.solvitra.android.service.SBAService;
import ch.solvitra.android.view.DialogUtils;

import com.google.inject.Inject;

import java.io.BufferedInputStream;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class RefDataUpdateFragment extends RoboFragment {

    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;

    @InjectView(R.id.update_refdata)
    private Button updateButton;

    @Inject
    private RefDataManager refDataManager;

    @Inject
    private RefDataAccess refDataAccess;

    @Inject
    private SBAService sbaService;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.refdata_update_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is made for each click; after onPreExecute has disabled the button,
                // further clicks cannot start a second download.
                new RefDataUpdateAsyncTask(getActivity()).execute();
            }
        });
    }

    private class RefDataUpdateAsyncTask extends RoboAsyncTask<Void> {

        public RefDataUpdateAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
            updateButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void call() throws Exception {
            // The version of the data that is loaded now goes with the download request, and the
            // stream is buffered before it is handed to the installer.
            BufferedInputStream inputStream = new BufferedInputStream(sbaService.downloadNewRefData(refDataAccess.getRefData().getVersion()));
            refDataManager.installNewRefData(inputStream);
            refDataAccess.initialize();  // reinitialize the ref data access instance
            return null;
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            DialogUtils.showErrorDialog(getContext(), R.string.error_download_failed);
            // The button is re-enabled only on failure so the user can retry; on success the
            // fragment is popped, so it stays disabled.
            updateButton.setEnabled(true);
        }

        @Override
        protected void onSuccess(Void ignore) throws Exception {
            // The version is read after call has re-initialized the access object, so the log
            // shows the version just installed.
            Ln.i("Successfully updated reference data to version: %d", refDataAccess.getRefData().getVersion());
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after both onSuccess and onException, so the progress bar is hidden on either
            // path.
            progressBar.setVisibility(View.GONE);
        }
    }
}

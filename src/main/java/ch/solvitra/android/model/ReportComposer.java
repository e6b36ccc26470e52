package ch.solvitra.android.model;

import com.google.inject.Singleton;

/** Helper class to hold the state of a {@link Report} that the user is filling out. Activities can then access the cached report. */
@Singleton
public class ReportComposer {

    private Report report;

    public ReportComposer() {
        initializeEmptyReport();
    }

    public synchronized void setReport(Report report) {
        this.report = report;
    }

    /**
     * This is not synchronized on its own. It runs from the constructor and from the synchronized
     * clearReport.
     */
    private void initializeEmptyReport() {
        report = new Report();
    }

    public synchronized Report getReport() {
        return report;
    }

    /**
     * Replaces the cached report. Anyone still holding the previous instance keeps editing an
     * object no longer cached here.
     */
    public synchronized Report clearReport() {
        initializeEmptyReport();
        return getReport();
    }
}

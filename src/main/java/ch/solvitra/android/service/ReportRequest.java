package ch.solvitra.android.service;

/**
 * A report to send to the sba cloud.
 */
public class ReportRequest {
}

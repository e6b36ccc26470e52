/*
 * A bean for one page of sightings, given by start and rows, together with the reference data
 * version the app holds.
 */
package ch.solvitra.android.service;

/**
 * Request DTO for a page of sightings.
 */
public class SightingsRequest {

	/**
	 * Primitive ints, so any value that is never set reads 0.
	 */
	private int start;

	private int rows;

	private int refDataVersion;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getRefDataVersion() {
		return refDataVersion;
	}

	public void setRefDataVersion(int refDataVersion) {
		this.refDataVersion = refDataVersion;
	}
}

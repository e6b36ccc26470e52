package ch.solvitra.android.refdata;

import android.app.Application;

import ch.solvitra.android.util.ZipUtil;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import roboguice.util.Ln;

/**
 * Manages the refdata files. Note: Normal components should not use instances of this class but
 * instead use RefDataAccess.java.
 * 
 */
@Singleton
public class RefDataManager {

	private static final int REFDATA_BUNDLED_VERSION = 7;

	private static final String REFDATA_DIRNAME = "refdata";
	private static final String REFDATA_JSON_NAME = "refdata.json";

	@Inject
	private Application application;

	private RefData refData;

	public RefData initialize() {
		try {
			if (!hasRefData()) {
				Ln.i("Refdata directory does not exist, extracting bundled refdata");
				extractBundledRefData();
			}
			File refDataJSON = new File(getRefDataDir(), REFDATA_JSON_NAME);
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			refData = mapper.readValue(refDataJSON, RefData.class);
			Ln.i("Finished parsing ref data version: " + refData.getVersion());

			if (refData.getVersion() < REFDATA_BUNDLED_VERSION) {
				Ln.i("Bundled refdata version " + REFDATA_BUNDLED_VERSION + " is newer, extracting...");
				extractBundledRefData();
				refData = mapper.readValue(refDataJSON, RefData.class);
			}

			return refData;
		} catch (Exception e) {
			Ln.e(e, "Failed to initialize reference data");
			return null;
		}
	}

	/**
	 * Get the reference data. Caution: This method should be avoided and RefDataAccess instead
	 * should be used, because that class provides access to the refdata by ID and matches the
	 * localized name based on the user's locale.
	 */
	RefData getRefData() {
		return this.refData;
	}

	public void installNewRefData(InputStream refdataStream) throws IOException {
		Ln.i("Attempting to install new reference data...");
		File refdataDir = getRefDataDir();
		refdataDir.mkdirs();
		try {
			Ln.i("Extracting zip file...");
			ZipUtil.extractZipFileToDirectory(refdataStream, refdataDir);
			Ln.i("Re-initializing reference data...");
			if (this.initialize() == null) {
				throw new IOException("Failed to re-initialize reference data");
			}
			Ln.i("Successfully installed new reference data");
		} finally {
			IOUtils.closeQuietly(refdataStream);
		}
	}

	public File getRefDataDir() {
		return new File(application.getFilesDir(), REFDATA_DIRNAME);
	}

	private boolean hasRefData() {
		return getRefDataDir().exists();
	}

	private void extractBundledRefData() throws IOException {
		getRefDataDir().mkdirs();
		ZipUtil.extractZipFileToDirectory(application.getAssets().open("refdata_bundled.zip"), getRefDataDir());
	}

}

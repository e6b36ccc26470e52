/*
 * Indexes the reference data loaded by RefDataManager into one id-keyed map per category and
 * resolves the device language once, then serves lookups, localized names, sorted copies of lists
 * and cached species thumbnails. initialize must run before use: it builds every map, the
 * language, the image cache and the placeholder together. Almost every public method calls
 * ensureInitialized, which throws IllegalStateException until then. Calling initialize again
 * rebuilds all of this from whatever RefData the manager holds at that moment.
 */
package ch.solvitra.android.refdata;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import ch.solvitra.android.R;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.util.Ln;

/**
 * Provides access to the reference data. This class allows access to items by ID and also takes
 * the current user's locale into account when fetching localized names.
 * 
 */
@Singleton
public class RefDataAccess {

	/**
	 * Supported languages for which the GUI contains translations.
	 */
	public static enum SupportedLanguage {
		/**
		 * The lower-case codes match what Locale.getLanguage returns. Lookup by locale goes
		 * through the upper-cased constant name, not through this field.
		 */
		DE("de"), EN("en"), FR("fr"), IT("it");

		private String code;

		private SupportedLanguage(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	@Inject
	private Application application;

	@Inject
	private RefDataManager refDataManager;

	/**
	 * Set only by initialize; ensureInitialized checks it before the maps, language and cache are
	 * read.
	 */
	private boolean initialized = false;

	private Map<String, RefData.Language> languageById;

	private Map<String, RefData.Country> countryById;

	private Map<String, RefData.Region> regionById;

	private Map<String, RefData.Area> areaById;

	private Map<String, RefData.Condition> conditionById;

	private Map<String, RefData.Confidence> confidenceById;

	private Map<String, RefData.Source> sourceById;

	private Map<String, RefData.Count> countById;

	private Map<String, RefData.Plumage> plumageById;

	private Map<String, RefData.DateType> dateTypeById;

	private Map<String, RefData.SightingDate> sightingDateById;

	private Map<String, RefData.Species> speciesById;

	/**
	 * Resolved once in initialize, so a locale change on the device is seen only after initialize
	 * runs again.
	 */
	private SupportedLanguage language;

	private LruCache<String, Drawable> imageCache;

	private Drawable placeholderThumbnail;

	/**
	 * Budget in bytes for imageCache, measured by the sizeOf override below.
	 */
	private static final int IMAGE_CACHE_SIZE = 1024 * 1024; // bytes

	public synchronized void initialize() {
		// Set before the maps are built because getResolvedLanguage goes through
		// getSupportedLanguageForCode, which calls ensureInitialized and would otherwise throw
		// during initialization.
		initialized = true;
		RefData refData = refDataManager.getRefData();
		languageById = buildIdMap(refData.getLanguage());
		countryById = buildIdMap(refData.getCountry());
		regionById = buildIdMap(refData.getRegion());
		areaById = buildIdMap(refData.getArea());
		conditionById = buildIdMap(refData.getCondition());
		confidenceById = buildIdMap(refData.getConfidence());
		countById = buildIdMap(refData.getCount());
		plumageById = buildIdMap(refData.getPlumage());
		dateTypeById = buildIdMap(refData.getDate_type());
		sightingDateById = buildIdMap(refData.getSighting_date());
		speciesById = buildIdMap(refData.getSpecies());
		sourceById = buildIdMap(refData.getSource());
		language = getResolvedLanguage();
		// Entries are weighed as width times height times 4 bytes. For example, a 200 by 150
		// thumbnail counts 120,000 bytes, so 8 of them fit in 1,048,576 before the least recently
		// used entry is evicted.
		imageCache = new LruCache<String, Drawable>(IMAGE_CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, Drawable drawable) {
				return drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4;
			}
		};

		placeholderThumbnail = application.getResources().getDrawable(R.drawable.sba_unknown_species_icon);
	}

	private synchronized void ensureInitialized() {
		if (!initialized) {
			throw new IllegalStateException("Not initialized");
		}
	}

	/**
	 * Get the current language based on the currently selected locale on the device. If the locale
	 * is not supported by this application, the returned language will fall back on English.
	 */
	public SupportedLanguage getResolvedLanguage() {
		// Only the language part of the locale is used, so both de_CH and de_DE resolve to DE.
		return getSupportedLanguageForCode(application.getResources().getConfiguration().locale.getLanguage());
	}

	public RefData getRefData() {
		return refDataManager.getRefData();
	}

	public Drawable getSpeciesThumbnail(String id) {
		ensureInitialized();
		// On a cache hit the stored drawable is returned without touching the file system.
		Drawable drawable = imageCache.get(id);
		if (drawable == null) {
			RefData.Species species = this.getSpeciesById(id);

			// Manual entries have no image file, so they get the placeholder. The placeholder is
			// never put in the cache, so misses like this are checked again on every call.
			if (species.isManual_entry()) {
				return placeholderThumbnail;
			}
			// For id "123" the file read is "123_large.jpg" inside the refdata directory.
			String thumbnailName = id + "_large.jpg";
			File thumbnailFile = new File(refDataManager.getRefDataDir(), thumbnailName);
			if (!thumbnailFile.exists()) {
				return placeholderThumbnail;
			} else {
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFile.getPath());
					if (bitmap == null) {
						// BitmapFactory.decodeFile returns null instead of throwing for unreadable
						// data. Throwing here routes that case into the same log-and-placeholder
						// path as other decode errors.
						throw new IllegalStateException("Thumbnail could not be decoded");
					}
					drawable = new BitmapDrawable(application.getResources(), bitmap);
					imageCache.put(id, drawable);
				} catch (Exception e) {
					Ln.e(e, "Unable to decode thumbnail for species id '" + id + "'");
					drawable = placeholderThumbnail;
				}
			}
		}
		return drawable;
	}

	private SupportedLanguage getSupportedLanguageForCode(String code) {
		ensureInitialized();
		try {
			// Upper-casing maps a code such as "fr" to the constant FR. An unknown code such as
			// "es" makes valueOf throw, and a null code fails in toUpperCase; both end in the
			// English fallback.
			return SupportedLanguage.valueOf(code.toUpperCase());
		} catch (Exception e) {
			SupportedLanguage fallbackLang = SupportedLanguage.EN;
			Ln.e(e, "Language '" + code + "' not supported, falling back to " + fallbackLang);
			return fallbackLang;
		}
	}

	/**
	 * If two items share an id, the later one in the list replaces the earlier. An empty list
	 * gives an empty map, so every lookup in that category returns null.
	 */
	private <T extends RefData.Choice> Map<String, T> buildIdMap(List<T> items) {
		Map<String, T> map = new HashMap<String, T>();
		for (T item : items) {
			map.put(item.getId(), item);
		}
		return map;
	}

	public String getLocalizedName(RefData.Choice item) {
		ensureInitialized();
		if (item == null) {
			// A null item gives an empty string rather than an exception, so callers can pass the
			// result of a lookup that found nothing.
			return "";
		}
		switch (language) {
		case DE:
			return item.getName_de();
		case EN:
			return item.getName_en();
		case FR:
			return item.getName_fr();
		case IT:
			return item.getName_it();
		default:
			// Reached only if a constant is added to SupportedLanguage without a matching case
			// here.
			throw new IllegalArgumentException("Failed to retrieve localized name, unsupported language: " + language);
		}
	}

	/**
	 * Get a list of values sorted by their localized name. Manual entries are always returned at the
	 * top of the list.
	 */
	public <T extends RefData.Choice> List<T> getListSortedByLocalizedName(List<T> list) {
		ensureInitialized();
		// The input list is copied, so the caller's list keeps its order.
		ArrayList<T> sortedList = new ArrayList<T>(list);
		Collections.sort(sortedList, new Comparator<RefData.Choice>() {
			@Override
			public int compare(RefData.Choice lhs, RefData.Choice rhs) {
				// Manual entries compare below all others and equal to each other.
				// Collections.sort is stable, so several manual entries keep their input order at
				// the top.
				if(lhs.isManual_entry()) {
					return rhs.isManual_entry() ? 0 : -1;
				} else if (rhs.isManual_entry()) {
					return 1;
				} else {
					// The comparison ignores case and uses the language resolved in initialize.
					return getLocalizedName(lhs).compareToIgnoreCase(getLocalizedName(rhs));
				}
			}
		});
		return sortedList;
	}

	/**
	 * Get a list of values ordered by the value's {@link RefData.Choice#getNatural_order()}.
	 */
	public <T extends RefData.Choice> List<T> getListSortedByNaturalOrder(List<T> list) {
		ensureInitialized();
		// The input list is copied, so the caller's list keeps its order.
		ArrayList<T> sortedList = new ArrayList<T>(list);
		Collections.sort(sortedList, new Comparator<RefData.Choice>() {
			@Override
			public int compare(RefData.Choice lhs, RefData.Choice rhs) {
				// Compares through Integer.compareTo, so items with equal natural order keep their
				// input order in the stable sort.
				return ((Integer) lhs.getNatural_order()).compareTo(rhs.getNatural_order());
			}
		});
		return sortedList;
	}

	public RefData.Language getLanguageById(String id) {
		ensureInitialized();
		// Each lookup returns null for an unknown id.
		return languageById.get(id);
	}

	public RefData.Country getCountryById(String id) {
		ensureInitialized();
		return countryById.get(id);
	}

	public RefData.Region getRegionById(String id) {
		ensureInitialized();
		return regionById.get(id);
	}

	public RefData.Area getAreaById(String id) {
		ensureInitialized();
		return areaById.get(id);
	}

	public RefData.Condition getConditionById(String id) {
		ensureInitialized();
		return conditionById.get(id);
	}

	public RefData.Confidence getConfidenceById(String id) {
		ensureInitialized();
		return confidenceById.get(id);
	}

	public RefData.Count getCountById(String id) {
		ensureInitialized();
		return countById.get(id);
	}

	public RefData.Plumage getPlumageById(String id) {
		ensureInitialized();
		return plumageById.get(id);
	}

	public RefData.DateType getDateTypeById(String id) {
		ensureInitialized();
		return dateTypeById.get(id);
	}

	public RefData.SightingDate getSightingDateById(String id) {
		ensureInitialized();
		return sightingDateById.get(id);
	}

	public RefData.Species getSpeciesById(String id) {
		ensureInitialized();
		return speciesById.get(id);
	}

	public RefData.Source getSourceById(String id) {
		return sourceById.get(id);
	}
}

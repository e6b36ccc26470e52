/*
 * Holds the reference data as Jackson reads it: a version number and one list for each kind of
 * choice. Every element is a subclass of Choice, sharing an id, names in four languages, a
 * manual-entry flag and a natural order. Property names follow the JSON keys, underscores
 * included, so date_type maps to getDate_type and setDate_type. Three kinds add fields of their
 * own: Area has optional coordinates, DateType has date and time flags, and Species has a
 * no-breeding flag.
 */
package ch.solvitra.android.refdata;

import android.location.Location;
import android.location.LocationManager;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * The reference data as read from refdata.json. The list getters return raw lists, since their
 * callers take them both as lists of Choice and as lists of their own kind; the setters keep the
 * element types for Jackson.
 */
@SuppressWarnings("rawtypes")
public class RefData {

	/**
	 * Boxed, so it stays null when the JSON has no version.
	 */
	private Integer version;
	private List<Language> language;
	private List<Country> country;
	private List<Region> region;
	private List<Area> area;
	private List<Condition> condition;
	private List<Confidence> confidence;
	private List<Count> count;
	private List<Plumage> plumage;
	/**
	 * The underscore names match the JSON keys through these getter and setter pairs; renaming one
	 * changes the key Jackson expects.
	 */
	private List<DateType> date_type;
	private List<SightingDate> sighting_date;
	private List<Species> species;
	private List<Source> source;

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * The raw return type can be assigned to List<Choice> or to List<Language> without a cast,
	 * with an unchecked warning; the elements are Language objects.
	 */
	public List getLanguage() {
		return language;
	}

	public void setLanguage(List<Language> language) {
		this.language = language;
	}

	public List getCountry() {
		return country;
	}

	public void setCountry(List<Country> country) {
		this.country = country;
	}

	public List getRegion() {
		return region;
	}

	public void setRegion(List<Region> region) {
		this.region = region;
	}

	public List getArea() {
		return area;
	}

	public void setArea(List<Area> area) {
		this.area = area;
	}

	public List getCondition() {
		return condition;
	}

	public void setCondition(List<Condition> condition) {
		this.condition = condition;
	}

	public List getConfidence() {
		return confidence;
	}

	public void setConfidence(List<Confidence> confidence) {
		this.confidence = confidence;
	}

	public List getCount() {
		return count;
	}

	public void setCount(List<Count> count) {
		this.count = count;
	}

	public List getPlumage() {
		return plumage;
	}

	public void setPlumage(List<Plumage> plumage) {
		this.plumage = plumage;
	}

	public List getDate_type() {
		return date_type;
	}

	public void setDate_type(List<DateType> date_type) {
		this.date_type = date_type;
	}

	public List getSighting_date() {
		return sighting_date;
	}

	public void setSighting_date(List<SightingDate> sighting_date) {
		this.sighting_date = sighting_date;
	}

	public List getSpecies() {
		return species;
	}

	public void setSpecies(List<Species> species) {
		this.species = species;
	}

	public List getSource() {
		return source;
	}

	public void setSource(List<Source> source) {
		this.source = source;
	}

	/** An entry of a reference data list, with its name in each supported language. */
	public static class Choice {
		private String id;
		private String name_de;
		private String name_en;
		private String name_fr;
		private String name_it;
		private boolean manual_entry;
		/**
		 * Primitive, so an entry without this key reads 0.
		 */
		private int natural_order;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName_de() {
			return name_de;
		}

		public void setName_de(String name_de) {
			this.name_de = name_de;
		}

		public String getName_en() {
			return name_en;
		}

		public void setName_en(String name_en) {
			this.name_en = name_en;
		}

		public String getName_fr() {
			return name_fr;
		}

		public void setName_fr(String name_fr) {
			this.name_fr = name_fr;
		}

		public String getName_it() {
			return name_it;
		}

		public void setName_it(String name_it) {
			this.name_it = name_it;
		}

		public boolean isManual_entry() {
			return manual_entry;
		}

		public void setManual_entry(boolean manual_entry) {
			this.manual_entry = manual_entry;
		}

		public int getNatural_order() {
			return natural_order;
		}

		public void setNatural_order(int natural_order) {
			this.natural_order = natural_order;
		}
	}

	public static class Language extends Choice {
	}

	public static class Country extends Choice {
	}

	public static class Region extends Choice {
	}

	public static class Area extends Choice {
		/**
		 * Only setters exist and getLocation is ignored by Jackson, so when an Area is written as
		 * JSON the coordinates are left out.
		 */
		private Double latitude;
		private Double longitude;

		public void setLatitude(Double latitude) {
			this.latitude = latitude;
		}

		public void setLongitude(Double longitude) {
			this.longitude = longitude;
		}

		/** The area's coordinates as a Location, or null when the area has none. */
		@JsonIgnore
		public Location getLocation() {
			// Both values must be present; for example, latitude 46.8 with no longitude still
			// gives null.
			if (latitude == null || longitude == null) {
				return null;
			}
			// The provider name only labels the Location; the values come from the reference data,
			// not from a GPS fix.
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			return location;
		}
	}

	public static class Condition extends Choice {
	}

	public static class Confidence extends Choice {
	}

	public static class Count extends Choice {
	}

	public static class Plumage extends Choice {
	}

	/** How a sighting time is given: as a date, a time, or both. */
	public static class DateType extends Choice {
		/**
		 * Primitive flags read false when the JSON omits them; for example, an entry with only
		 * date set to true has isTime false.
		 */
		private boolean date;
		private boolean time;

		public boolean isDate() {
			return date;
		}

		public void setDate(boolean date) {
			this.date = date;
		}

		public boolean isTime() {
			return time;
		}

		public void setTime(boolean time) {
			this.time = time;
		}
	}

	public static class SightingDate extends Choice {
	}

	public static class Species extends Choice {
		/**
		 * False when the JSON omits the key.
		 */
		private boolean no_breeding;

		public boolean isNo_breeding() {
			return no_breeding;
		}

		public void setNo_breeding(boolean no_breeding) {
			this.no_breeding = no_breeding;
		}
	}

	public static class Source extends Choice {
	}
}

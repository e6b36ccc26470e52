/*
 * Holds one recorded sighting. Most of its fields match Report, plus an id, a reporter, a report
 * timestamp, a thumbnail flag and a date type id that decides how sightingTimestamp is displayed.
 * Its plain getters and setters make it a bean for JSON mapping, and Report.fromPreviousSighting
 * copies part of it into a new report. The JsonIgnore helpers turn ids into display text through
 * RefDataAccess and Android string resources. Unlike Report, they fall back to resource strings
 * such as unknown and not_set, and they reject unknown species ids.
 */
package ch.solvitra.android.model;

import android.content.res.Resources;

import ch.solvitra.android.R;
import ch.solvitra.android.refdata.RefData;
import ch.solvitra.android.refdata.RefDataAccess;
import ch.solvitra.android.view.DateUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * The class representing a sighting.
 */
public class Sighting implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Identifies the sighting; Report.fromPreviousSighting does not copy it.
	 */
	private String sightingId;

	private String speciesId;

	private String speciesName; // used for manual species entry

	private String plumageId;

	private String regionId;

	private String areaId;

	private String areaName;

	private String conditionId;

	private String confidenceId;

	private String countId;

	private String sourceId;

	private String comment;

	private String reporter;

	/**
	 * Kept apart from sightingTimestamp; only toString reads it in this class.
	 */
	private Long reportTimestamp;

	/**
	 * Id of a reference-data date type; getSightingDateString uses it to choose between date-only
	 * and date-time output.
	 */
	private String sightingTimestampDateTypeId;

	private Long sightingTimestamp;

	private Double latitude;

	private Double longitude;

	/**
	 * Only a flag; the image itself is not held here, unlike Report's thumbnail string.
	 */
	private Boolean hasThumbnail;

	public String getSightingId() {
		return sightingId;
	}

	public void setSightingId(String sightingId) {
		this.sightingId = sightingId;
	}

	public String getSpeciesId() {
		return speciesId;
	}

	public void setSpeciesId(String speciesId) {
		this.speciesId = speciesId;
	}

	public String getSpeciesName() {
		return speciesName;
	}

	public void setSpeciesName(String speciesName) {
		this.speciesName = speciesName;
	}

	public String getPlumageId() {
		return plumageId;
	}

	public void setPlumageId(String plumageId) {
		this.plumageId = plumageId;
	}

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getConditionId() {
		return conditionId;
	}

	public void setConditionId(String conditionId) {
		this.conditionId = conditionId;
	}

	public String getConfidenceId() {
		return confidenceId;
	}

	public void setConfidenceId(String confidenceId) {
		this.confidenceId = confidenceId;
	}

	public String getCountId() {
		return countId;
	}

	public void setCountId(String countId) {
		this.countId = countId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getReporter() {
		return reporter;
	}

	public void setReporter(String reporter) {
		this.reporter = reporter;
	}

	public Long getReportTimestamp() {
		return reportTimestamp;
	}

	public void setReportTimestamp(Long reportTimestamp) {
		this.reportTimestamp = reportTimestamp;
	}

	public String getSightingTimestampDateTypeId() {
		return sightingTimestampDateTypeId;
	}

	public void setSightingTimestampDateTypeId(
			String sightingTimestampDateTypeId) {
		this.sightingTimestampDateTypeId = sightingTimestampDateTypeId;
	}

	public Long getSightingTimestamp() {
		return sightingTimestamp;
	}

	public void setSightingTimestamp(Long sightingTimestamp) {
		this.sightingTimestamp = sightingTimestamp;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Boolean getHasThumbnail() {
		return hasThumbnail;
	}

	public void setHasThumbnail(Boolean hasThumbnail) {
		this.hasThumbnail = hasThumbnail;
	}

	@Override
	public String toString() {
		// Lists every field, comment included, in declaration order.
		return "Sighting [sightingId=" + sightingId + ", speciesId="
				+ speciesId + ", speciesName=" + speciesName + ", plumageId="
				+ plumageId + ", regionId=" + regionId + ", areaId=" + areaId
				+ ", areaName=" + areaName + ", conditionId=" + conditionId
				+ ", confidenceId=" + confidenceId + ", countId=" + countId
				+ ", sourceId=" + sourceId + ", comment=" + comment
				+ ", reporter=" + reporter + ", reportTimestamp="
				+ reportTimestamp + ", sightingTimestampDateTypeId="
				+ sightingTimestampDateTypeId + ", sightingTimestamp="
				+ sightingTimestamp + ", latitude=" + latitude + ", longitude="
				+ longitude + ", hasThumbnail=" + hasThumbnail + "]";
	}

	@JsonIgnore
	public String getSpeciesString(RefDataAccess refDataAccess) {
		// Empty when no species is set; an id missing from reference data throws rather than
		// failing later. For a manual-entry species the free-text name is returned as is, which
		// may be null.
		if (speciesId == null) {
			return "";
		}
		RefData.Species s = refDataAccess.getSpeciesById(speciesId);
		if (s == null) {
			throw new IllegalArgumentException("Unknown speciesId: " + speciesId);
		}
		if (s.isManual_entry()) {
			return this.speciesName;
		} else {
			return refDataAccess.getLocalizedName(s);
		}
	}

	@JsonIgnore
	public String getLocalityString(RefDataAccess refDataAccess) {
		// Same precedence as in Report: the manual area name with the localized region appended
		// after a space, then the reference area, then the region, else empty.
		if (areaName != null) {
			// area was provided manually plus the region it belongs to (if
			// available)
			if (regionId != null) {
				RefData.Region region = refDataAccess.getRegionById(regionId);
				return areaName + " " + refDataAccess.getLocalizedName(region);
			} else {
				return areaName;
			}
		} else if (areaId != null) {
			return refDataAccess.getLocalizedName(refDataAccess
					.getAreaById(areaId));
		} else if (regionId != null) {
			return refDataAccess.getLocalizedName(refDataAccess
					.getRegionById(regionId));
		} else {
			return "";
		}
	}

	@JsonIgnore
	public boolean hasLocation() {
		// Both coordinates are needed; one alone counts as no location.
		return latitude != null && longitude != null;
	}

	@JsonIgnore
	public String getSightingDateString(RefDataAccess refDataAccess,
			Resources resources) {
		// The rules are checked in order. A missing date type id, or one unknown to reference
		// data, shows the full date and time if a timestamp exists, else the unknown text. A known
		// type flagged as date shows only the date, and one flagged as time shows date and time.
		// isDate is checked first, so a type with both flags shows only the date. A missing
		// timestamp or a type with neither flag gives unknown.
		Long time = getSightingTimestamp();
		String dateTypeId = getSightingTimestampDateTypeId();
		if (dateTypeId == null) {
			if (time != null) {
				return DateUtils.formatDateTime(time);
			}
			return resources.getString(R.string.unknown);
		}
		RefData.DateType dateType = refDataAccess.getDateTypeById(dateTypeId);
		if (dateType == null) {
			if (time != null) {
				return DateUtils.formatDateTime(time);
			}
			return resources.getString(R.string.unknown);
		}
		if (dateType.isDate() && time != null) {
			return DateUtils.formatDate(time);
		}
		if (dateType.isTime() && time != null) {
			return DateUtils.formatDateTime(time);
		}
		return resources.getString(R.string.unknown);
	}

	@JsonIgnore
	public String getGPSLocationString(Resources resources) {
		// Unlike Report, a missing location shows the not_set text instead of an empty string.
		if (hasLocation()) {
			return resources.getString(R.string.gps_lon_lat_fmt, latitude,
					longitude);
		} else {
			return resources.getString(R.string.not_set);
		}
	}
}

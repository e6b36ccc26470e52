/*
 * Holds the values the user enters for one sighting report, starting from fixed default ids or
 * seeded from an earlier Sighting. Optional fields left null are dropped from JSON output through
 * the NON_NULL getters. The ids that start with defaults are written even when null. The display
 * helpers take parameters and are kept out of JSON mapping. They resolve ids to text through
 * RefDataAccess or format values with Android string resources, and give an empty string when
 * their data is absent, except getLocation, which gives null.
 */
package ch.solvitra.android.model;

import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;

import ch.solvitra.android.R;
import ch.solvitra.android.refdata.RefData;
import ch.solvitra.android.refdata.RefDataAccess;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/** The class that holds all the data provided by the user. */
public class Report implements Serializable {

    private static final long serialVersionUID = 1L;

    private String speciesId;

    private String speciesName; // used for manual species entry

    private String areaId;

    private String areaName;

    private String regionId;

    private String plumageId;

    private String countId;

    private String conditionId;

    private String confidenceId;

    private String sightingDateId;

    private Long sightingTimestamp;

    private String sourceId;

    private String comment;

    private String thumbnail;

    private Double longitude;

    private Double latitude;

    /**
     * Seeds the ids that every report starts with; reports built by fromPreviousSighting start
     * from these too, so sourceId and sightingDateId stay OWN and NOW there.
     */
    public Report() {
        setPlumageId("ANY");
        setConfidenceId("0");
        setConditionId("STATSIMPLE");
        setCountId("1");
        setSourceId("OWN");
        setSightingDateId("NOW");
    }

    /**
     * Create a report from some data of a previously reported sighting. This is used to be able to quickly redo a report.
     * 
     * @param sighting
     *            the sighting from which some data is to be copied
     * @return the prefilled report
     */
    public static Report fromPreviousSighting(Sighting sighting) {
        // Only species, plumage, region, area, condition, count, confidence, the two names and the
        // coordinates are copied; source, sighting date, timestamp, comment and thumbnail keep the
        // constructor defaults or stay null, so the redone report counts as a new own sighting
        // made now.
        Report result = new Report();
        result.setSpeciesId(sighting.getSpeciesId());
        result.setPlumageId(sighting.getPlumageId());
        result.setRegionId(sighting.getRegionId());
        result.setAreaId(sighting.getAreaId());
        result.setConditionId(sighting.getConditionId());
        result.setCountId(sighting.getCountId());
        result.setConfidenceId(sighting.getConfidenceId());
        result.setAreaName(sighting.getAreaName());
        result.setSpeciesName(sighting.getSpeciesName());
        result.setLatitude(sighting.getLatitude());
        result.setLongitude(sighting.getLongitude());
        return result;
    }

    /**
     * NON_NULL drops this property from the JSON while it is unset; the same holds for each getter
     * annotated this way.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getSpeciesId() {
        return speciesId;
    }

    public void setSpeciesId(String speciesId) {
        this.speciesId = speciesId;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getSpeciesName() {
        return speciesName;
    }

    public void setSpeciesName(String speciesName) {
        this.speciesName = speciesName;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * No NON_NULL here, so the plumage, count, condition, confidence, sighting date and source ids
     * are written even if a caller sets them to null.
     */
    public String getPlumageId() {
        return plumageId;
    }

    public void setPlumageId(String plumageId) {
        this.plumageId = plumageId;
    }

    public String getCountId() {
        return countId;
    }

    public void setCountId(String countId) {
        this.countId = countId;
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

    public String getSightingDateId() {
        return sightingDateId;
    }

    public void setSightingDateId(String sightingDateId) {
        this.sightingDateId = sightingDateId;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Long getSightingTimestamp() {
        return sightingTimestamp;
    }

    public void setSightingTimestamp(Long sightingTimestamp) {
        this.sightingTimestamp = sightingTimestamp;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @JsonIgnore
    public String getSpeciesString(RefDataAccess refDataAccess) {
        // With no species chosen the text is empty. For a species flagged as manual entry the
        // free-text speciesName is shown instead of a reference-data name, again empty when that
        // name is null.
        if (speciesId == null) {
            return "";
        }
        RefData.Species s = refDataAccess.getSpeciesById(speciesId);
        if (s.isManual_entry()) {
            if (speciesName == null) {
                return "";
            }
            return this.speciesName;
        }
        return refDataAccess.getLocalizedName(s);
    }

    @JsonIgnore
    public Location getLocation(RefDataAccess refDataAccess) {
        // A chosen area wins over stored coordinates: with both set, the area's location is
        // returned and latitude and longitude are ignored.
        if (areaId != null) {
            RefData.Area area = refDataAccess.getAreaById(areaId);
            return area.getLocation();
        } else if (latitude != null && longitude != null) {
            // Coordinates need both parts; the provider name only labels the Location and no fix
            // is requested. With neither an area nor both coordinates the result is null.
            Location result = new Location(LocationManager.GPS_PROVIDER);
            result.setLatitude(latitude);
            result.setLongitude(longitude);
            return result;
        } else {
            return null;
        }
    }

    @JsonIgnore
    public String getLocalityString(RefDataAccess refDataAccess) {
        // Order of preference: the manual area name with the localized region appended after a
        // space (Pond plus Bern gives Pond Bern), then the reference area, then the region alone,
        // else an empty string.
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
            return refDataAccess.getLocalizedName(refDataAccess.getAreaById(areaId));
        } else if (regionId != null) {
            return refDataAccess.getLocalizedName(refDataAccess.getRegionById(regionId));
        } else {
            return "";
        }
    }

    @JsonIgnore
    public String getCommentString(Resources resources) {
        // Shows the comment's character count, not its text; a 120-character comment fills
        // nchars_fmt with 120.
        return comment != null ? resources.getString(R.string.nchars_fmt, comment.length()) : "";
    }

    @JsonIgnore
    public String getPhotoString(Resources resources) {
        // Divides the thumbnail string's length by 1024 as a float, so 51200 characters fill the
        // format with 50.0; no thumbnail gives an empty string.
        return thumbnail != null ? resources.getString(R.string.imagesize_kb_fmt, thumbnail.length() / 1024f) : "";
    }

    @JsonIgnore
    public String getGPSLocationString(Resources resources) {
        // Empty unless both coordinates are set; latitude is passed as the first format argument
        // and longitude as the second.
        return (latitude != null && longitude != null) ? resources.getString(R.string.gps_lon_lat_fmt, latitude, longitude) : "";
    }
}

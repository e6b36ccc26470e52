/*
 * Holds the list of sightings in a response; entries stays null until setEntries is called.
 */
package ch.solvitra.android.service;

import ch.solvitra.android.model.Sighting;

import java.util.List;

/**
 * Response holding a list of sightings.
 */
public class SightingsResponse {

    private List<Sighting> entries;

    public List<Sighting> getEntries() {
        return entries;
    }

    public void setEntries(List<Sighting> entries) {
        this.entries = entries;
    }
    
}

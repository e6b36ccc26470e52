package ch.solvitra.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.solvitra.android.R;
import ch.solvitra.android.model.Sighting;
import ch.solvitra.android.refdata.RefDataAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * An adapter that presents sightings in a list, grouped into meaningful sections.
 * The sections don't have fixed sizes; instead, the size of each section depends
 * on the number of sightings whose report timestamp is within a date.
 */
public class SectionedSightingsAdapter extends BaseAdapter {

	private static final int VIEW_TYPE_SECTION_HEADER = 0;
	private static final int VIEW_TYPE_SIGHTING = 1;
	private static final int VIEW_TYPE_LOAD_MORE = 2;
	
	private List<Sighting> sightings = null;
	private LayoutInflater inflater = null;
	private Context context = null;
	/**
	 * Keyed by section title in insertion order, so sections appear in the order their first
	 * sighting arrives, not sorted by date.
	 */
	private LinkedHashMap<String, List<Sighting>> sections = null;
	private RefDataAccess refDataAccess = null;
	private boolean hasMore = false;
	

	/**
	 * Create a new sectioned sightings adapter.
	 * 
	 * @param 	context			Context to use for layout inflation
	 * @param 	refDataAccess	Reference data access object, used to obtain images and other reference data
	 */
	public SectionedSightingsAdapter(Context context, RefDataAccess refDataAccess) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.refDataAccess = refDataAccess;
		// Starts true, so an adapter without sightings shows a single load-more row (count 1).
		this.hasMore = true;
		this.sections = new LinkedHashMap<String, List<Sighting>>();
		this.sightings = new ArrayList<Sighting>();
	}
	
	
	/**
	 * Add the given sightings to the list that's rendered by the adapter.
	 * Note that it has to be specified if there are more sightings on the server.
	 * 
	 * @param sightings	Sightings to add
	 * @param hasMore	true if there are more sightings available on the server
	 */
	public void addSightings(List<Sighting> sightings, boolean hasMore) {
		// Appends without removing duplicates; the sections are rebuilt from the whole list each
		// time.
		this.sightings.addAll(sightings);
		this.hasMore = hasMore;
		rebuildSections();
		notifyDataSetChanged();
	}
	
	
	/**
	 * Rebuild the sections of the adapter.
	 * This populates the internal "sections" map with one entry per section (where
	 * each section is characterized by its title) and one list of the contained
	 * sightings per section.
	 */
	private void rebuildSections() {
		Resources resources = this.context.getResources();
		this.sections.clear();
		// Today and yesterday are computed once per rebuild, so these titles only update when
		// sightings are added again.
		final String sectionToday = DateUtils.formatDate(DateTime.now().getMillis() / 1000);
		final String sectionYesterday = DateUtils.formatDate(DateTime.now().minusDays(1).getMillis() / 1000);
		
		for(Sighting sighting : this.sightings) {
			// Report timestamps are in seconds, as formatDate expects.
			String sectionTitle = DateUtils.formatDate(sighting.getReportTimestamp());
			
			// use special titles for "Today" and "Yesterday"
			if(sectionTitle.equals(sectionToday)) {
				sectionTitle = resources.getString(R.string.today);
			} else if(sectionTitle.equalsIgnoreCase(sectionYesterday)) {
				sectionTitle = resources.getString(R.string.yesterday);
			}
			
			// add the sighting to the section (or create the new section if needed)
			List<Sighting> section = this.sections.get(sectionTitle);
			// A later sighting with an already seen date joins that earlier section, even if other
			// dates came in between.
			if(section == null) {
				section = new ArrayList<Sighting>(10);
				this.sections.put(sectionTitle, section);
			}
			section.add(sighting);
		}
	}
	
	
	/**
	 * Get the title of the section where the given position lies.
	 * Note that it is assumed that the position belongs to a section header or a sighting. 
	 *  
	 * @param 	position	Position to determine the section for
	 * @return	Title of the section where the position lies in
	 */
	private String sectionTitleForPosition(int position) {
		int pos = position;
		for(String sectionTitle : this.sections.keySet()) {
			List<Sighting> sectionSightings = this.sections.get(sectionTitle);
			// Each section occupies its header row plus one row per sighting.
			int sectionSize = sectionSightings.size() + 1;
			if(pos < sectionSize) {
				return sectionTitle;
			}
			pos -= sectionSize;
		}
		return null;
	}
	
	
	@Override
	public int getCount() {
		int total = 0;
		for(List<Sighting> sectionSightings : this.sections.values()) {
			total += sectionSightings.size() + 1;			
		}
		// Two sections with 2 and 1 sightings plus hasMore give 3 + 2 + 1 = 6 rows: header, 2
		// sightings, header, 1 sighting, load more.
		return this.hasMore ? total + 1 : total;
	}

	
	@Override
	public Object getItem(int position) {
		int pos = position;
		for(String sectionTitle : this.sections.keySet()) {
			List<Sighting> sectionSightings = this.sections.get(sectionTitle);
			int sectionSize = sectionSightings.size() + 1;
			// Position 0 within a section is its header, returned as the title string; later
			// positions are shifted by one to index the sightings.
			if(pos == 0) {
				return sectionTitle;
			}
			if(pos < sectionSize) {
				pos--;
				return sectionSightings.get(pos);
			}
			pos -= sectionSize;
		}
		// Past all sections the load-more row yields its label string; beyond that, null.
		return hasMore ? context.getResources().getString(R.string.load_more) : null;
	}
	

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	/**
	 * Returns false if the given position represents a section header. 
	 */
	@Override
	public boolean isEnabled(int position) {
		// The load-more row stays clickable; only headers are disabled.
		return getItemViewType(position) != VIEW_TYPE_SECTION_HEADER;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if(viewType == VIEW_TYPE_SECTION_HEADER) {
			// sectionTitleForPosition also matches sighting rows, but here it is only reached for
			// headers.
			return getHeaderView(convertView, sectionTitleForPosition(position));
		} else if(viewType == VIEW_TYPE_SIGHTING) {
			return getSightingView(convertView, (Sighting) getItem(position));
		} else {
			return getLoadMoreView(convertView);
		}
	}
	
	
	private View getHeaderView(View convertView, String title) {
		View view = inflater.inflate(R.layout.sightings_list_section_header, null);
		TextView text = (TextView)view.findViewById(R.id.section_header);
		text.setText(title);
		return text;
	}
	
	
	private View getSightingView(View convertView, Sighting sighting) {
		View view = inflater.inflate(R.layout.sighting_list_item, null);
		TextView title = (TextView) view.findViewById(android.R.id.text1);
		TextView subtitle = (TextView) view.findViewById(android.R.id.text2);
		ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
		TextView timestamp = (TextView) view.findViewById(R.id.report_timestamp);
		
		title.setText(sighting.getSpeciesString(refDataAccess));
		subtitle.setText(sighting.getLocalityString(refDataAccess));
		thumbnail.setImageDrawable(refDataAccess.getSpeciesThumbnail(sighting.getSpeciesId()));
		timestamp.setText(DateUtils.timestampStringRelativeToNow(sighting.getReportTimestamp(), context.getResources()));
		
		return view;		
	}
	

	private View getLoadMoreView(View convertView) {
		TextView text = (TextView) inflater.inflate(R.layout.sightings_list_load_more, null);
		text.setText(R.string.load_more);
		return text;
	}
	
	
	@Override
	public int getViewTypeCount() {
		// Must stay in step with the three VIEW_TYPE constants, which lie in 0..2.
		return 3;
	}
	

	@Override
	public int getItemViewType(int position) {
		int pos = position;
		for(String sectionTitle : this.sections.keySet()) {
			List<Sighting> sectionSightings = this.sections.get(sectionTitle);
			int sectionSize = sectionSightings.size() + 1;
			if(pos == 0) {
				return VIEW_TYPE_SECTION_HEADER;
			}
			if(pos < sectionSize) {
				return VIEW_TYPE_SIGHTING;
			}
			pos -= sectionSize;
		}
		return hasMore ? VIEW_TYPE_LOAD_MORE : -1;
	}
	
	
	@Override
	public boolean areAllItemsEnabled() {
		// Required because header rows are disabled.
		return false;
	}
	
}

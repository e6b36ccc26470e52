/*
 * Shows a fixed list of twelve rows describing one sighting, with each row's label and value
 * filled by position in an inner adapter. The sighting is read from the fragment arguments in
 * onCreate and shared by the adapter, the click handling and the copy action. Tapping the photo or
 * location row opens the preview or map activity when that data exists, and the copy menu item
 * builds a new report from this sighting and shows the report screen in place of this fragment.
 */
package ch.solvitra.android.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.solvitra.android.R;
import ch.solvitra.android.model.Report;
import ch.solvitra.android.model.ReportComposer;
import ch.solvitra.android.model.Sighting;
import ch.solvitra.android.refdata.RefDataAccess;

import com.google.inject.Inject;

import roboguice.fragment.RoboListFragment;

/**
 * Displays details of a particular sighting to the user.
 */
public class SightingFragment extends RoboListFragment {

	public static final String ARG_SIGHTING = "sighting";
	/**
	 * Must equal the number of ROW_ constants, which run from 0 to 11; getCount reports this
	 * value, and getView throws for any position without a case.
	 */
	private static final int NUM_ROWS = 12;
	/**
	 * Display order follows these values, not the order of the switch cases in getView.
	 */
	private static final int ROW_SPECIES = 0;
	private static final int ROW_COUNT = 1;
	private static final int ROW_PLUMAGE = 2;
	private static final int ROW_AREA = 3;
	private static final int ROW_LOCATION = 4;
	private static final int ROW_SIGHTINGDATE = 5;
	private static final int ROW_CONDITIONS = 6;
	private static final int ROW_CONFIDENCE = 7;
	private static final int ROW_REPORTER = 8;
	private static final int ROW_SOURCE = 9;
	private static final int ROW_COMMENT = 10;
	private static final int ROW_PHOTO = 11;
	
	/**
	 * Shared by the adapter, the click handler and the copy action.
	 */
	private Sighting sighting;
	
	@Inject
	private RefDataAccess refData;
	@Inject
	private LayoutInflater inflater;
	@Inject
	private ReportComposer reportComposer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply arguments holding a Sighting under ARG_SIGHTING, or this line
		// fails.
		sighting = (Sighting) getArguments().getSerializable(ARG_SIGHTING);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Without this call, onCreateOptionsMenu is never invoked and the copy item never appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sighting_options_menu, menu);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(new SightingAdapter());
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows are matched by list position through the ROW_ constants; tapping a row without data
		// falls through to super.
		if (position == ROW_PHOTO && sighting.getHasThumbnail()) {
			Intent intent = new Intent(getActivity(), ShowPreviewPhotoActivity.class);
			intent.putExtra(ShowPreviewPhotoActivity.ARG_SIGHTING, sighting);
			startActivity(intent);
		} else if (position == ROW_LOCATION && sighting.hasLocation()) {
			// Only the package and class are taken from the context, so the application context
			// names the same activity that the photo branch's activity context would.
			Intent intent = new Intent(getActivity().getApplicationContext(), ShowLocationActivity.class);
			intent.putExtra(ShowLocationActivity.EXTRA_SIGHTING, sighting);
			startActivity(intent);
		}  else {
			super.onListItemClick(l, v, position, id);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_copy:
				onCopySighting();
				return true;
			case android.R.id.home:
				// Up pops the back stack and returns to the fragment that preceded this one.
				getFragmentManager().popBackStack();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void onCopySighting() {
		// The report is stored in the injected composer before ReportFragment is created, and the
		// transaction is added to the back stack, so Back returns to this sighting.
		Report report = Report.fromPreviousSighting(sighting);
		reportComposer.setReport(report);
		ReportFragment fragment = new ReportFragment();
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack("sighting").commit();
	}
	
	/**
	 * Rows have no backing data: getItem returns null and the item id is the position, so clicks
	 * must be handled by position.
	 */
	private class SightingAdapter extends BaseAdapter {
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return NUM_ROWS;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, but the arrow is hidden on every call and only the
			// location and photo rows show it again, so no row keeps a stale arrow.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sighting_detail_item, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(android.R.id.text1);
			TextView detail = (TextView) convertView.findViewById(android.R.id.text2);
			ImageView disclosureArrow = (ImageView) convertView.findViewById(R.id.disclosure_arrow);
			disclosureArrow.setVisibility(View.GONE);
			switch (position) {
			case ROW_SPECIES:
				title.setText(getString(R.string.species));
				detail.setText(sighting.getSpeciesString(refData));
				break;
			case ROW_AREA:
				title.setText(getString(R.string.area));
				detail.setText(sighting.getLocalityString(refData));
				break;
			case ROW_COMMENT:
				title.setText(getString(R.string.comment));
				// Null and empty comments both show the not_set text.
				if (sighting.getComment() != null && sighting.getComment().length() > 0) {
					detail.setText(sighting.getComment());
				} else {
					detail.setText(R.string.not_set);
				}
				break;
			case ROW_CONDITIONS:
				title.setText(getString(R.string.conditions));
				// For optional ids, null gives an empty detail, whereas the location, photo and
				// comment rows use the not_set text.
				if (sighting.getConditionId() != null) {
					detail.setText(refData.getLocalizedName(refData.getConditionById(sighting.getConditionId())));
				} else {
					detail.setText("");
				}
				break;
			case ROW_CONFIDENCE:
				title.setText(getString(R.string.confidence));
				if (sighting.getConfidenceId() != null) {
					detail.setText(refData.getLocalizedName(refData.getConfidenceById(sighting.getConfidenceId())));
				} else {
					detail.setText("");
				}
				break;
			case ROW_COUNT:
				title.setText(getString(R.string.count));
				if (sighting.getCountId() != null) {
					detail.setText(refData.getLocalizedName(refData.getCountById(sighting.getCountId())));
				} else {
					detail.setText("");
				}
				break;
			case ROW_LOCATION:
				title.setText(getString(R.string.location));
				// The arrow appears only on rows that respond to clicks, matching the conditions
				// in onListItemClick.
				if (sighting.hasLocation()) {
					detail.setText(sighting.getGPSLocationString(getResources()));
					disclosureArrow.setVisibility(View.VISIBLE);
				} else {
					detail.setText(R.string.not_set);
				}
				break;
			case ROW_PHOTO:
				title.setText(getString(R.string.preview_photo));
				if (sighting.getHasThumbnail()) {
					detail.setText("");
					disclosureArrow.setVisibility(View.VISIBLE);
				} else {
					detail.setText(R.string.not_set);
				}
				break;
			case ROW_PLUMAGE:
				title.setText(getString(R.string.plumage));
				if (sighting.getPlumageId() != null) {
					detail.setText(refData.getLocalizedName(refData.getPlumageById(sighting.getPlumageId())));
				} else {
					detail.setText("");
				}
				break;
			case ROW_REPORTER:
				title.setText(getString(R.string.reporter));
				detail.setText(sighting.getReporter());
				break;
			case ROW_SIGHTINGDATE:
				title.setText(getString(R.string.time));
				detail.setText(sighting.getSightingDateString(refData, getResources()));
				break;
			case ROW_SOURCE:
				title.setText(getString(R.string.source));
				if (sighting.getSourceId() != null) {
					detail.setText(refData.getLocalizedName(refData.getSourceById(sighting.getSourceId())));
				} else {
					detail.setText("");
				}
				break;					
			default:
				// Reached only if NUM_ROWS grows beyond the handled cases.
				throw new IllegalArgumentException("Bad position " + position);
			}
			return convertView;
		}
		
	}
}

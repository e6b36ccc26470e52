/*
 * Lists sighting-date choices in reference-data order; the manual-entry choice opens a
 * ManualDateEntryFragment, and other choices fall through to the inherited click handling.
 */
package ch.solvitra.android.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import ch.solvitra.android.R;
import ch.solvitra.android.refdata.RefData.Choice;

import java.util.List;

public class SelectSightingDateFragment extends AbstractChoiceFragment {
	
	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		Choice choice = (Choice) getListAdapter().getItem(position);
		// Here the transaction is committed before the listener hears of the choice; commit only
		// schedules the swap, so the listener call still runs while this fragment is attached.
		if (choice.isManual_entry()) {
			ManualDateEntryFragment fragment = new ManualDateEntryFragment();
			getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack("selectdate").commit();
			listener.onChoiceSelected(choice);
		} else {
			super.onListItemClick(l, view, position, id);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		List<Choice> choices = refData.getRefData().getSighting_date();
		ChoiceAdapter<Choice> adapter = new ChoiceAdapter<Choice>(getActivity(), choices);
		setListAdapter(adapter);
	}
}

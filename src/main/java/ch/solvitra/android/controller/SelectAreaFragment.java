/*
 * Lists area choices sorted by localized name; picking the manual-entry choice reports it to the
 * listener and swaps in a ManualAreaEntryFragment, while any other pick goes to the inherited
 * click handling.
 */
package ch.solvitra.android.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import ch.solvitra.android.R;
import ch.solvitra.android.refdata.RefData.Choice;

import java.util.List;

/**
 * Allows the choice of locality, or defines a manual locality.
 */
public class SelectAreaFragment extends AbstractChoiceFragment {

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Choice choice = (Choice) getListAdapter().getItem(position);
		// The listener hears of the manual choice before the transaction replaces this fragment,
		// and addToBackStack lets Back return to this list.
		if (choice.isManual_entry()) {
			listener.onChoiceSelected(choice);
			 ManualAreaEntryFragment fragment = new ManualAreaEntryFragment();
			 getFragmentManager().beginTransaction().replace(R.id.fragment_container,
					 fragment).addToBackStack("selectarea").commit();
		} else {
			super.onListItemClick(l, v, position, id);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		List<Choice> sortedAreas = refData.getListSortedByLocalizedName(refData.getRefData().getArea());
		ChoiceAdapter<Choice> adapter = new ChoiceAdapter<Choice>(getActivity(), sortedAreas);
		setListAdapter(adapter);
	}
}

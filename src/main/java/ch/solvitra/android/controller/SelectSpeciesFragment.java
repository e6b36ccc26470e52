/*
 * Lists species choices sorted by localized name; choosing the manual-entry item notifies the
 * listener and replaces this fragment with a ManualSpeciesEntryFragment, pushed on the back stack
 * so Back returns here.
 */
package ch.solvitra.android.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import ch.solvitra.android.R;
import ch.solvitra.android.refdata.RefData.Choice;

import java.util.List;

/**
 * Allows selection of species, or defines manual species entry.
 */
public class SelectSpeciesFragment extends AbstractChoiceFragment {
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Choice choice = (Choice) getListAdapter().getItem(position);
		// The manual entry is recognized by its flag rather than by its position, so it works
		// wherever sorting places it in the list.
		if (choice.isManual_entry()) {
			listener.onChoiceSelected(choice);
			ManualSpeciesEntryFragment fragment = new ManualSpeciesEntryFragment();
			getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack("species").commit();
		} else {
			super.onListItemClick(l, v, position, id);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		List<Choice> sortedSpecies = refData.getListSortedByLocalizedName(refData.getRefData().getSpecies());
		ChoiceAdapter<Choice> adapter = new ChoiceAdapter<Choice>(getActivity(), sortedSpecies);
		setListAdapter(adapter);
	}
}

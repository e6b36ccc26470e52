/*
 * Fills the inherited list with confidence choices in reference-data order, without sorting;
 * clicks use the inherited handling unchanged.
 */
package ch.solvitra.android.controller;

import android.os.Bundle;
import android.view.View;

import ch.solvitra.android.refdata.RefData.Choice;

public class SelectConfidenceFragment extends AbstractChoiceFragment {
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ChoiceAdapter<Choice> adapter = new ChoiceAdapter<Choice>(getActivity(), refData.getRefData().getConfidence());
		setListAdapter(adapter);
	}
}

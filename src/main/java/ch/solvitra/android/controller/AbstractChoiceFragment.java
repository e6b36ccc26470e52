/*
 * Base list screen for picking one RefData.Choice. A subclass builds the rows, often with
 * ChoiceAdapter, and passes them to setListAdapter. That call checks the row whose id matches the
 * preselection argument. A tap reports the tapped choice to the optional listener and pops the
 * fragment off the back stack.
 */
package ch.solvitra.android.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.solvitra.android.R;
import ch.solvitra.android.refdata.RefData;
import ch.solvitra.android.refdata.RefDataAccess;

import com.google.inject.Inject;

import java.util.List;

import roboguice.fragment.RoboListFragment;

public abstract class AbstractChoiceFragment extends RoboListFragment {

    public static final String ARG_PRESELECTED_CHOICE_ID = "preselectedChoiceId";

    public interface OnChoiceSelectListener {
        void onChoiceSelected(RefData.Choice choice);
    }

    @Inject
    protected RefDataAccess refData;

    protected OnChoiceSelectListener listener;

    @Inject
    protected LayoutInflater inflater;

    /**
     * Every ChoiceAdapter row label comes from here, so overriding it changes the text of all
     * rows.
     */
    protected String getItemForChoice(RefData.Choice choice) {
        return refData.getLocalizedName(choice);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Single-choice mode is what lets setItemChecked in setListAdapter show the preselected
        // row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setFastScrollEnabled(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if(listener != null) {
            // Requires every adapter item to be a RefData.Choice; the cast fails otherwise.
            RefData.Choice selectedChoice = (RefData.Choice) getListView().getItemAtPosition(position);
            listener.onChoiceSelected(selectedChoice);
        }

        // Pops the back stack whether or not a listener was set, so a tap always closes the list.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class ChoiceAdapter<T extends RefData.Choice> extends ArrayAdapter<T> {
        public ChoiceAdapter(Context context, List<T> list) {
            // Resource id 0 is passed because getView inflates its own layout and never calls the
            // superclass view.
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only when none is
            // available.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.single_choice_list_item, parent, false);
            }

            RefData.Choice choice = getItem(position);
            ((TextView)convertView.findViewById(android.R.id.text1)).setText(getItemForChoice(choice));

            return convertView;
        }
    }

    public void setListener(OnChoiceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void setListAdapter(ListAdapter listAdapter) {
        super.setListAdapter(listAdapter);

        if(getArguments() != null && getArguments().containsKey(ARG_PRESELECTED_CHOICE_ID)) {
            String idToSelect = getArguments().getString(ARG_PRESELECTED_CHOICE_ID);
            // Linear scan that checks the first match. With id "b" and rows a, b, c, row 1 is
            // checked. If no row matches, nothing is checked.
            for(int i = 0; i < listAdapter.getCount(); i++) {
                RefData.Choice choice = (RefData.Choice) listAdapter.getItem(i);
                if(idToSelect.equals(choice.getId())) {
                    getListView().setItemChecked(i, true);
                    break;
                }
            }
        }
    }
}

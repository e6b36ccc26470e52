/*
 * Screen for typing a species name for the report in the shared ReportComposer. When the user
 * submits from the keyboard, the trimmed name is stored if it is not empty, and the back stack is
 * popped to the report screen. The navigation is posted through a Handler, so it runs after the
 * editor callback has returned. onResume refills the field with any name already in the report.
 */
package ch.solvitra.android.controller;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ch.solvitra.android.R;
import ch.solvitra.android.model.ReportComposer;

import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ManualSpeciesEntryFragment extends RoboFragment {

	/** 
	 * Injected SBA dependencies:
	 */
	@Inject
	private ReportComposer reportComposer;
	
	/**
	 * UI controls (injected):  
	 */	
	@InjectView(R.id.species_name)
    private EditText speciesNameText;
	
	/**
	 * Created when the fragment is constructed, so posted runnables run on the looper of that
	 * thread, normally the main thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.manual_species_entry_fragment, container, false);
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setHasOptionsMenu(true);
    }
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			/*
			 * User pressed app icon on top left, go 'back' to previous screen:
			 */
			getFragmentManager().popBackStack();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		/* 
		 * Make sure keyboard is shown when entering species name:
		 */
		speciesNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					getActivity().getWindow().setSoftInputMode(
			                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
	        }
	    });

		// Any editor action, such as the keyboard's done key, counts as submitting the entry.
		speciesNameText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
        	@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Ln.d("onEditorAction, actionId=" + actionId + " keyEvent=" + event);

				// user submitted the entry
				final String speciesName = v.getText().toString().trim();

				/*
				 * Postpone the fragment change via a Handler instead of doing it inside the
				 * editor callback.
				 */
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An empty or whitespace-only entry keeps the previous species name but
						// still navigates back.
						if (speciesName.length() > 0) {
							reportComposer.getReport().setSpeciesName(speciesName);
						}

						// Pops the species list's entry and everything above it, returning to the
						// report, as on the manual area screen.
						final int backStackId = getFragmentManager().getBackStackEntryAt(
								getFragmentManager().getBackStackEntryCount() - 2).getId();
						getFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}

				});

				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
	        }
	    });

	}
	
	@Override
	public void onResume()
	{
		super.onResume();

        // Shows a name entered earlier when the user comes back to this screen.
        if (reportComposer.getReport().getSpeciesName() != null) {
            speciesNameText.setText(reportComposer.getReport().getSpeciesName());
        }
	}
}

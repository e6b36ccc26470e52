/*
 * Edit screen for a single free-text comment. It can start from a comment passed in the arguments,
 * and on save it hands the text to an optional listener, then pops itself off the back stack. The
 * host must call setListener before saving for the text to reach anyone.
 */
package ch.solvitra.android.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.solvitra.android.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class EnterCommentFragment extends RoboFragment {
    /**
     * Argument key for an earlier comment to show in the edit field.
     */
    public static final String ARG_PREENTERED_COMMENT = "preenteredComment";

    public interface OnCommentEntryListener {
        void onCommentEntered(String commentText);
    }

    @InjectView(R.id.comment)
    private EditText commentEditText;

    @InjectView(R.id.save)
    private Button saveButton;

    private OnCommentEntryListener listener;

    public void setListener(OnCommentEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enter_comment_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment();
            }
        });

        // pre-populate with previous comment if available
        if(getArguments() != null && getArguments().containsKey(ARG_PREENTERED_COMMENT)) {
            commentEditText.setText(getArguments().getString(ARG_PREENTERED_COMMENT));
        }
    }

    /**
     * The text is passed unchanged, even when empty. The fragment pops itself whether or not a
     * listener received the text.
     */
    private void saveComment() {
        if(listener != null) {
            listener.onCommentEntered(commentEditText.getText().toString());
        }

        getActivity().getSupportFragmentManager().popBackStack();
    }
}

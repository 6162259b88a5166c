/*
 * Shows an AlertDialog whose EditText starts with the note passed to launch. Accept hands the
 * current text, unchecked and possibly empty, to the host's saveNote; Cancel only closes. The note
 * travels in the fragment arguments, not a field, so it is still there when the framework
 * recreates the fragment.
 */
package com.jalranex.android.boldapp.usecase.permission.dialogfragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.usecase.permission.PreviewPermissionRequestActivity;

/**
 * Asks for the note of a permission request, starting from the given text, and hands the
 * accepted text to PreviewPermissionRequestActivity.saveNote.
 */
public class AddCommentDialogFragment extends DialogFragment {

    /**
     * Argument key for the starting text.
     */
    private static final String NOTE = "note";

    public static void launch(FragmentActivity activity, String note) {
        AddCommentDialogFragment dialogFragment = new AddCommentDialogFragment();
        Bundle args = new Bundle();
        args.putString(NOTE, note);
        dialogFragment.setArguments(args);
        dialogFragment.show(activity.getSupportFragmentManager(), "addcommentdialogfragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_add_comment, null);
        final EditText etComment = view.findViewById(R.id.et_comment);
        // Without arguments the field starts empty.
        etComment.setText(getArguments() != null ? getArguments().getString(NOTE) : "");

        // The Accept handler casts the host activity, so showing this dialog from any other
        // activity throws ClassCastException on Accept.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.screens_add_comment)
                .setView(view)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ((PreviewPermissionRequestActivity) requireActivity()).saveNote(etComment.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}

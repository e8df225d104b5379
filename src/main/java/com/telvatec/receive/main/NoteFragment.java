/*
 * Lets the user build a list of free-text notes, which NoSignReasonFragment later writes to the
 * notes table for each receipt. onCreateView creates the static notes list only when it is null,
 * so notes added earlier carry over to a new fragment instance, and then setupNotesList binds the
 * list to an adapter and the add button.
 */
package com.telvatec.receive.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.telvatec.sqbx.R;

import java.util.ArrayList;

public class NoteFragment extends Fragment {
    Button addNoteButton;
    EditText noteInput;
    ListView notesList;
    ArrayAdapter<String> notesAdapter;
    /**
     * Static and shared, and the same list the adapter shows, so additions appear after
     * notifyDataSetChanged.
     */
    public static ArrayList<String> notes;

    private void setupNotesList(){
        notesAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                R.layout.single_list_item, notes);
        notesList.setAdapter(notesAdapter);

        addNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is ignored, and the box is cleared after each note is added.
                if (! noteInput.getText().toString().equals("")){
                    notes.add(noteInput.getText().toString());
                    notesAdapter.notifyDataSetChanged();
                    noteInput.setText("");
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.note, null);

        notesList = v.findViewById(R.id.notes);
        addNoteButton = v.findViewById(R.id.addNote);
        addNoteButton.setTransformationMethod(null);
        addNoteButton.setBackgroundResource(R.drawable.btn_default_holo_light);
        noteInput = v.findViewById(R.id.note);
        noteInput.setBackgroundResource(R.drawable.editbox_background);

        if (notes == null)
            notes = new ArrayList<String>();

        setupNotesList();

        return v;
    }

}

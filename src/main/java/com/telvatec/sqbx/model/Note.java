package com.telvatec.sqbx.model;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.DateFormatter;

import java.util.ArrayList;

/**
 * A note attached to a receipt. The fields mirror the columns of the "notes" table in the receipts
 * database, linked to the receipt through internalreceiptid.
 */
public class Note {

    /*** Database Fields ***/

    public String noteText = null, noteBy = null;
    private String noteDate = null;
    // True once the note has a row in the notes table.
    private boolean saved = false;

    public Note(boolean useDefaults) {
        if (useDefaults) {
            noteText = "";
            noteBy = "";
            noteDate = "";
        }
    }

    // Format "yyyy-MM-dd HH:mm:ss".
    public void setNoteDate(String date) {
        noteDate = date;
    }

    // Re-create note entity.
    public static Note fromCursor(Cursor cursor) {
        Note note = new Note(false);
        note.noteText = cursor.getString(cursor.getColumnIndexOrThrow("notetext"));
        note.noteBy = cursor.getString(cursor.getColumnIndexOrThrow("noteby"));
        note.noteDate = cursor.getString(cursor.getColumnIndexOrThrow("notedate"));
        note.saved = true;
        return note;
    }

    // Get the notes of the package's receipt.
    public static ArrayList<Note> loadForPackage(PackageRecord pkg) {
        ArrayList<Note> notes = new ArrayList<>();
        Cursor cursor = DatabaseManager.receiptsDb.query("notes", null, "internalreceiptid = ?", new String[] {pkg.receiptId.toString()}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    notes.add(fromCursor(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return notes;
    }

    /**
     * Inserts the notes that have no row yet for the receipt, as new notes (id 0); notes already
     * saved, such as those from loadForPackage, are left as they are. Returns the same list.
     */
    public static ArrayList<Note> saveNotes(ArrayList<Note> notes, int receiptInternalId) {
        for (Note note : notes) {
            if (note.saved) continue;
            ContentValues values = new ContentValues();
            values.put("internalreceiptid", receiptInternalId);
            values.put("notetext", note.noteText);
            values.put("notedate", note.noteDate);
            values.put("noteby", note.noteBy);
            values.put("id", 0);
            note.saved = DatabaseManager.receiptsDb.insert("notes", null, values) != -1;
        }
        return notes;
    }

    // Shows the notes in a dialog with previous and next buttons.
    public static void showNotesDialog(Context context, ArrayList<Note> notes) {
        AlertDialog dialog = (new AlertDialog.Builder(context)).create();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.package_viewer_dialog, null);

        Button nextButton = (Button) view.findViewById(R.id.nextPackage);
        nextButton.setTransformationMethod(null);
        nextButton.setBackgroundResource(R.drawable.btn_default_holo_light);
        Button prevButton = (Button) view.findViewById(R.id.prevPackage);
        prevButton.setTransformationMethod(null);
        prevButton.setBackgroundResource(R.drawable.btn_default_holo_light);
        dialog.setView(view, 0, 0, 0, 0);

        final Viewer viewer = new Viewer(view, notes);
        viewer.display();
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewer.previous();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewer.next();
            }
        });
        dialog.setButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        dialog.show();
    }


    /*** Classes ***/

    /**
     * Pages through notes one at a time in the package_viewer_dialog layout. The list must hold at
     * least one note.
     */
    public static class Viewer {
        View view;
        ArrayList<Note> notes;
        int index = 0;

        public Viewer(View v, ArrayList<Note> n) {
            view = v;
            notes = n;
            ((TextView) v.findViewById(R.id.viewHeader)).setText(R.string.signature_title_notes);
            v.findViewById(R.id.field1Title).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.field2Title)).setText(R.string.notes_by);
            ((TextView) v.findViewById(R.id.field3Title)).setText(R.string.notes_date);
        }

        public void display() {
            Note note = notes.get(index);
            ((TextView) view.findViewById(R.id.field1Text)).setText(note.noteText);
            ((TextView) view.findViewById(R.id.field2Text)).setText(note.noteBy);
            ((TextView) view.findViewById(R.id.field3Text)).setText(DateFormatter.formatDateTime(view.getContext(), note.noteDate));
            ((TextView) view.findViewById(R.id.currPosition)).setText((index + 1) + " " + view.getResources().getString(R.string.common_of) + " " + notes.size());
        }

        // Stops at either end; there is no wrap-around.
        public void previous() {
            if (index > 0) {
                index--;
                display();
            }
        }

        public void next() {
            if (index < notes.size() - 1) {
                index++;
                display();
            }
        }
    }
}

/*
 * Reads route notes from the routenotes table of the receipts database and shows them in a list.
 * getTodayNotes and hasNotesToday keep the rows for one route whose notedate falls on today's
 * local date. The first builds RouteNote objects newest first; the second only tests whether such
 * a row exists. RouteNoteAdapter takes the notes, either given directly or loaded for a route id,
 * and binds each to a row showing location, author, formatted date and text.
 */
package com.telvatec.sqbx.model;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.utilities.DateFormatter;

import java.util.ArrayList;

public class RouteNote {

    /*** Classes ***/

    // Class for displaying route notes.
    public static class RouteNoteAdapter extends ArrayAdapter<RouteNote> {

        Context context;
        /**
         * The same list is handed to ArrayAdapter, so getView indexes the items the adapter
         * counts.
         */
        ArrayList<RouteNote> notes;

        /**
         * Loads today's notes once at construction; notes added later need a new adapter.
         */
        public RouteNoteAdapter(Context context, int routeId) {
            this(context, getTodayNotes(routeId));
        }

        public RouteNoteAdapter(Context context, ArrayList<RouteNote> route_notes) {
            super(context, R.layout.list_view_route, route_notes);

            this.context = context;
            this.notes = route_notes;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            // Inflate row layout.
            if (convertView == null && inflater != null) {
                // Only a null convertView is inflated. A recycled row is reused, and its fields
                // are all overwritten for this position.
                convertView = inflater.inflate(R.layout.route_note_list_item, parent, false);
            }

            // Get row data.
            RouteNote note = notes.get(position);

            ((TextView)convertView.findViewById(R.id.routeNoteListHeaderLocation)).setText(note.location);
            ((TextView)convertView.findViewById(R.id.routeNoteListHeaderUser)).setText(note.noteBy);
            ((TextView)convertView.findViewById(R.id.routeNoteListHeaderDate)).setText(DateFormatter.formatDateTime(context, note.noteDate));
            ((TextView)convertView.findViewById(R.id.routeNoteListNote)).setText(note.noteText);

            // The returned row carries this note's location, author, date formatted by
            // DateFormatter and text.
            return convertView;
        }

    }



    /*** Database Fields ***/

    public Integer noteId = null;
    public Integer routeId = null;
    /**
     * noteDate keeps the stored text, which the SQL filters read through date().
     */
    public String noteText = null, noteDate = null, noteBy = null, location = null;
    public Integer onServer = null;


    // Re-create route note entity.
    public static RouteNote fromCursor(Cursor cursor) {
        RouteNote note = new RouteNote();

        // Column names must match exactly; a missing column throws.
        note.noteId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        note.routeId = cursor.getInt(cursor.getColumnIndexOrThrow("routeid"));
        note.noteText = cursor.getString(cursor.getColumnIndexOrThrow("notetext"));
        note.noteDate = cursor.getString(cursor.getColumnIndexOrThrow("notedate"));
        note.noteBy = cursor.getString(cursor.getColumnIndexOrThrow("noteby"));
        note.location = cursor.getString(cursor.getColumnIndexOrThrow("location"));

        note.onServer = cursor.getInt(cursor.getColumnIndexOrThrow("onserver"));

        return note;
    }

    // Get all notes for today for a route.
    public static ArrayList<RouteNote> getTodayNotes(int routeId) {
        // Get route notes from database.
        ArrayList<RouteNote> notes= new ArrayList<>();
        // date(notedate) reads the stored value as is, while the right side is shifted to local
        // time, so a note matches when its stored date part equals the device's local date. Rows
        // come ordered by notedate, newest first.
        Cursor cursor = DatabaseManager.receiptsDb.query("routenotes", null, "routeid = ? and date(notedate) = date('now', 'localtime')", new String[] {Integer.toString(routeId)}, null, null, "notedate desc");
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

    // Check if today has any notes for the route.
    public static boolean hasNotesToday(int routeId) {
        ArrayList<RouteNote> notes= new ArrayList<>();
        Cursor cursor = DatabaseManager.receiptsDb.query("routenotes", null, "routeid = ? and date(notedate) = date('now', 'localtime')", new String[] {Integer.toString(routeId)}, null, null, "notedate desc");
        boolean hasNotes = false;
        if (cursor != null) {
            // moveToFirst is true only when at least one row matches, so no note objects are
            // built.
            hasNotes = cursor.moveToFirst();
            cursor.close();
        }
        return hasNotes;
    }

}

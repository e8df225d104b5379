/*
 * Settings screen for automatic sync, backed by the app's shared preferences file. onCreateView
 * inflates the layout, looks up the check boxes and spinners, opens the preferences and one shared
 * editor, then calls initSettings. initSettings loads every stored value into the widgets first
 * and only then attaches listeners. After that, each check-box change or spinner selection is
 * written back straight away with commit. applyAutoSyncState keeps the auto-sync check box and the
 * enabled state of its dependent widgets in step.
 */
package com.telvatec.receive.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.utilities.StateItem;

import java.util.ArrayList;

public class AdminSyncFragment extends android.support.v4.app.Fragment {

    View rootView;
    TextView titleText;
    TextView summaryText;
    /**
     * Opened in onCreateView before initSettings runs; initSettings and every listener depend on
     * this and on editor being non-null.
     */
    SharedPreferences preferences;
    /**
     * One editor is shared by all listeners, and each listener calls commit right after its put,
     * so every change is written synchronously on its own.
     */
    SharedPreferences.Editor editor;

    CheckBox adjustTimeCheck;
    CheckBox promptTimeCheck;
    CheckBox autoSyncCheck;
    CheckBox pluggedInCheck;
    Spinner startTimeSpinner;
    Spinner endTimeSpinner;
    Spinner frequencySpinner;

    /**
     * Loads the stored settings into the widgets, builds the frequency and hour lists, and then
     * registers listeners. Listeners are attached last so that the setChecked calls above them do
     * not write the loaded values straight back.
     */
    private void initSettings() {
        Resources resources = this.getResources();
        boolean adjustPackageTime = this.preferences.getBoolean("adjustPackageTime", true);
        boolean promptTimeChoice = this.preferences.getBoolean("promptSyncTime", false);
        boolean enableAutoSync = this.preferences.getBoolean("autoSync", false);
        boolean autoSyncOnlyPluggedIn = this.preferences.getBoolean("autoSyncOnlyPluggedIn", false);
        // The frequency is in minutes and defaults to 30; the start and end values are hours from
        // 0 to 23 and default to 0.
        int frequency = this.preferences.getInt("autoSyncFrequency", 30);
        int autoSyncStartTime = this.preferences.getInt("autoSyncStartTime",0);
        int autoSyncEndTime = this.preferences.getInt("autoSyncEndTime",0);
        this.adjustTimeCheck.setChecked(adjustPackageTime);
        this.promptTimeCheck.setChecked(promptTimeChoice);
        // Goes through applyAutoSyncState rather than a plain setChecked, so the dependent widgets
        // also start greyed out and disabled when auto sync is off.
        applyAutoSyncState(enableAutoSync);
        this.pluggedInCheck.setChecked(autoSyncOnlyPluggedIn);

        ArrayList<StateItem> frequencies = new ArrayList<StateItem>();
        // The offered frequencies are in minutes. Values below 60 use the per-minute string and
        // the rest use the per-hour string.
        int[] options = new int[] {1, 5, 10, 30, 60, 120, 180, 240};
        int selectedFrequencyPos = 0;
        for (int i = 0; i < options.length; i++) {
            String format = resources.getString(options[i] < 60 ? R.string.admin_sync_every_minute : R.string.admin_sync_every_hour);
            int setting = options[i];
            // For 1 and 60 both format arguments are empty and the resulting double space is
            // collapsed. Otherwise the count and an "s" suffix are passed: 5 gives (5, "s"), 120
            // gives (2, "s") and 180 gives (3, "s").
            String name = options[i] == 1 || options[i] == 60 ? String.format(format, "", "").replace("  ", " ") : String.format(format, options[i] > 60 ? options[i] / 60 : options[i], "s");
            frequencies.add(new StateItem(name, setting));
            // If the stored frequency is not one of the options, position 0 (1 minute) stays
            // selected.
            if (options[i] == frequency) {
                selectedFrequencyPos = i;
            }
        }
        ArrayAdapter<StateItem> stateAdapter = new ArrayAdapter<StateItem>(this.getActivity().getApplicationContext(), R.layout.spinner_item, frequencies);
        this.frequencySpinner.setAdapter(stateAdapter);
        this.frequencySpinner.setSelection(selectedFrequencyPos);

        ArrayList<StateItem> hours = new ArrayList<StateItem>();
        int initialSelectedStartPos = 0;
        int initialSelectedEndPos = 0;
        // The position in the list equals the hour, so the matching hour can be used directly as
        // the spinner position. A stored hour outside 0 to 23 leaves position 0 selected.
        for (int h = 0; h < 24; h++) {
            String name = String.format("%02d", h) + ":00";
            hours.add(new StateItem(name, h));
            if (h == autoSyncStartTime) {
                initialSelectedStartPos = h;
            }
            if (h == autoSyncEndTime) {
                initialSelectedEndPos = h;
            }
        }
        ArrayAdapter<StateItem> startAdapter = new ArrayAdapter<StateItem>(this.getActivity().getApplicationContext(), R.layout.spinner_item, hours);
        this.startTimeSpinner.setAdapter(startAdapter);
        this.startTimeSpinner.setSelection(initialSelectedStartPos);
        // The start and end spinners share one adapter and one list of 24 hours.
        this.endTimeSpinner.setAdapter(startAdapter);
        this.endTimeSpinner.setSelection(initialSelectedEndPos);

        this.adjustTimeCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                editor.putBoolean("adjustPackageTime", checked ? true : false);
                editor.commit();
            }
        });
        this.promptTimeCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                editor.putBoolean("promptSyncTime", checked ? true : false);
                editor.commit();
            }
        });
        // Updates the enabled state of the dependent widgets as well as saving the flag, so the
        // screen follows the check box at once.
        this.autoSyncCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                applyAutoSyncState(checked);
                editor.putBoolean("autoSync", checked);
                editor.commit();
            }
        });
        this.pluggedInCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                editor.putBoolean("autoSyncOnlyPluggedIn", checked);
                editor.commit();
            }
        });

        // Stores the option's value in minutes, not its position in the list. Selection callbacks
        // can fire when the spinner is first laid out, which writes back the value that was just
        // loaded.
        this.frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                StateItem state = (StateItem) frequencySpinner.getItemAtPosition(position);
                editor.putInt("autoSyncFrequency", state.value);
                editor.commit();
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.startTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                StateItem state = (StateItem) startTimeSpinner.getItemAtPosition(position);
                editor.putInt("autoSyncStartTime", state.value);
                editor.commit();
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.endTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                StateItem state = (StateItem) endTimeSpinner.getItemAtPosition(position);
                editor.putInt("autoSyncEndTime", state.value);
                editor.commit();
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sets the check box and enables or disables the four dependent widgets. Disabled widgets are
     * drawn at half opacity. Calling setChecked here from the check box's own listener passes the
     * same value, so the state does not change again.
     */
    private void applyAutoSyncState(boolean enabled) {
        this.autoSyncCheck.setChecked(enabled);
        this.pluggedInCheck.setEnabled(enabled);
        this.frequencySpinner.setEnabled(enabled);
        this.startTimeSpinner.setEnabled(enabled);
        this.endTimeSpinner.setEnabled(enabled);
        this.pluggedInCheck.setAlpha(enabled ? 1.0f : 0.5f);
        this.frequencySpinner.setAlpha(enabled ? 1.0f : 0.5f);
        this.startTimeSpinner.setAlpha(enabled ? 1.0f : 0.5f);
        this.endTimeSpinner.setAlpha(enabled ? 1.0f : 0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        this.rootView = inflater.inflate(R.layout.admin_sync, null);
        this.adjustTimeCheck = (CheckBox) this.rootView.findViewById(R.id.adjustTime);
        this.promptTimeCheck = (CheckBox) this.rootView.findViewById(R.id.promptTime);
        this.autoSyncCheck = (CheckBox) this.rootView.findViewById(R.id.autoSync);
        this.pluggedInCheck = (CheckBox) this.rootView.findViewById(R.id.autoSyncOnlyPluggedIn);
        this.frequencySpinner = (Spinner) this.rootView.findViewById(R.id.frequencyDropdown);
        this.frequencySpinner.setBackgroundResource(R.drawable.spinner_background);
        this.startTimeSpinner = (Spinner) this.rootView.findViewById(R.id.autoSyncStartDropdown);
        this.startTimeSpinner.setBackgroundResource(R.drawable.spinner_background);
        this.endTimeSpinner = (Spinner) this.rootView.findViewById(R.id.autoSyncEndDropdown);
        this.endTimeSpinner.setBackgroundResource(R.drawable.spinner_background);
        Activity activity = this.getActivity();
        // Must run before initSettings, which reads from preferences and hands editor to the
        // listeners.
        this.preferences = activity.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
        this.editor = preferences.edit();
        this.initSettings();

        return rootView;
    }
}

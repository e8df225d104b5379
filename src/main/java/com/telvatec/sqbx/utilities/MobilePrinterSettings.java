/*
 * Builds and runs the mobile printer settings panel. createView inflates the layout, reads the
 * saved printer and the enable flag from the "com.telvatec.sqbx" shared preferences, and fills a
 * spinner from the PrinterScanner's device list, headed by an empty no-printer entry.
 * bindListeners then wires the checkbox, the refresh and locate buttons and the spinner to the
 * shared MainActivity.printerTask and to the scanner, which reports back through onScanResult.
 * Each step has a FragmentActivity and an ActionBarActivity overload, and a view must be bound
 * with the overload of the same kind. The showDialog helpers run createView and then bindListeners
 * inside an AlertDialog.
 */
package com.telvatec.sqbx.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.a.BluetoothPrinter;
import com.telvatec.sqbx.a.PrinterScanner;
import com.telvatec.receive.main.MainActivity;

/**
 * Implements PrinterScanner.ScanListener so that the scanner created in createView can call
 * onScanResult on this instance with the number of devices found.
 */
public class MobilePrinterSettings implements PrinterScanner.ScanListener
{
    /**
     * Root of the inflated layout, and every widget field below is looked up inside it, so
     * createView must run before bindListeners or setEnabledState.
     */
    public View settingsView;
    /**
     * Holds the keys mobilePrinterName, mobilePrinterAddress and mobilePrinting in the private
     * "com.telvatec.sqbx" file, which createView opens.
     */
    protected SharedPreferences prefs;
    /**
     * One editor is reused by every listener, and each handler commits its change at once.
     */
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Its devices list backs the spinner adapter, so entries in that list are the spinner's
     * choices. createView and onScanResult both insert the empty no-printer entry at index 0.
     */
    public PrinterScanner scanner;
    public CheckBox enableCheckBox;
    public Button refreshButton;
    public Button locateButton;
    public Spinner printerSpinner;
    public TextView statusText;
    /**
     * These status strings are loaded once from resources in createView. setEnabledState and the
     * listeners only switch statusText between them.
     */
    protected String connectedText;
    protected String disconnectedText;
    /**
     * Only the ActionBarActivity createView sets this field, so it stays null after the
     * FragmentActivity one, which is why onScanResult falls back to context.
     */
    protected ActionBarActivity activity;
    /**
     * Only the FragmentActivity createView sets this field, and the FragmentActivity bindListeners
     * reads it for its connect-failure toast.
     */
    protected FragmentActivity context;

    /**
     * Uses the default tag "MobilePrinterDialog", which the positive button hands back to the
     * listener.
     */
    public static void showDialog(FragmentActivity context, String heading, String button,
                                  CustomDialogFragment.ResultListener listener)
    {
        showDialog(context, heading, button, listener, "MobilePrinterDialog");
    }

    /**
     * Builds a fresh settings instance on each call, so no widget or scanner is shared between
     * dialogs. The listener hears only the positive button, always with result code 0 and the
     * given tag.
     */
    public static void showDialog(FragmentActivity context, String heading, String button,
                                  CustomDialogFragment.ResultListener listener, final String tag)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = context.getLayoutInflater();

        MobilePrinterSettings mobilePrinterSettings = new MobilePrinterSettings();
        // createView has to come before bindListeners, because the listeners attach to the widgets
        // it looks up.
        View view = mobilePrinterSettings.createView(inflater, context);

        // The final copy lets the anonymous click handler capture the listener.
        final CustomDialogFragment.ResultListener finalListener = listener;

        // textView1 in the settings layout shows the heading.
        TextView label = (TextView) view.findViewById(R.id.textView1);

        // Zero spacing on each side, so the dialog adds no margin around the layout.
        dialog.setView(view, 0, 0, 0, 0);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, button,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finalListener.onResult(0, tag);
                    }
                });

        label.setText(heading);
        // bindListeners(FragmentActivity) reads the context field for its failure toast, and the
        // matching createView above has just set that field.
        mobilePrinterSettings.bindListeners(context);

        dialog.show();
    }

    /**
     * Passing an ActionBarActivity selects this overload family, so the activity field is filled
     * rather than context.
     */
    public static void showDialog(ActionBarActivity context, String heading,
                                  String button, CustomDialogFragment.ResultListener listener)
    {
        showDialog(context, heading, button, listener, "MobilePrinterDialog");
    }

    public static void showDialog(ActionBarActivity context, String heading,
                                  String button, CustomDialogFragment.ResultListener listener,
                                  final String tag)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = context.getLayoutInflater();

        MobilePrinterSettings mobilePrinterSettings = new MobilePrinterSettings();
        // This overload sets the activity field that the matching bindListeners below uses for its
        // toasts.
        View view = mobilePrinterSettings.createView(inflater, context);

        final CustomDialogFragment.ResultListener finalListener = listener;

        TextView label = (TextView) view.findViewById(R.id.textView1);

        dialog.setView(view, 0, 0, 0, 0);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, button,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finalListener.onResult(0, tag);
                    }
                });

        label.setText(heading);
        // Pairs with the ActionBarActivity createView above. Binding with the other overload would
        // read the context field, which this path leaves unset.
        mobilePrinterSettings.bindListeners(context);

        dialog.show();
    }

    /**
     * Inflates the panel, caches every widget and status string, opens preferences, and seeds the
     * spinner with the empty entry and any saved printer.
     */
    public View createView(LayoutInflater inflater, FragmentActivity context)
    {
        settingsView = inflater.inflate(R.layout.mobile_printer_settings,
                null);

        enableCheckBox = (CheckBox) settingsView
                .findViewById(R.id.enablePrinting);

        refreshButton = (Button) settingsView.findViewById(R.id.
                refreshPrinters);

        // A null transformation method shows the label as written, dropping any transformation the
        // button style applies, such as all caps.
        refreshButton.setTransformationMethod(null);
        refreshButton.setBackgroundResource(R.drawable.
                btn_default_holo_light);

        locateButton = (Button) settingsView.findViewById(R.id
                .locatePrinter);

        locateButton.setTransformationMethod(null);
        locateButton.setBackgroundResource(R.drawable.
                btn_default_holo_light);

        printerSpinner = (Spinner) settingsView.findViewById(R.id
                .selectPrinterDropdown);

        printerSpinner.setBackgroundResource(R.drawable
                .spinner_background);

        statusText = (TextView) settingsView.findViewById(R.id
                .connectStatus);

        connectedText = context.getResources().getString(R.string
                .admin_printing_connected);

        disconnectedText = context.getResources().getString(R.string
                .admin_printing_disconnected);

        // The same private preferences file is used by both createView overloads and by all the
        // listeners.
        prefs = context.getSharedPreferences("com.telvatec.sqbx",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        this.context = context;

        // Shows the shared printer's link state as it is now. setEnabledState below overwrites
        // this with the disconnected text when the saved flag is off.
        boolean connected = MainActivity.printerTask.isConnected();
        statusText.setText(connected ? connectedText :
                disconnectedText);

        // A new scanner is made for each view, and it calls back onScanResult on this instance.
        scanner = new PrinterScanner(this);

        String savedName = prefs.getString("mobilePrinterName", "");
        String savedAddress = prefs.getString("mobilePrinterAddress", "");
        // Must run after every widget and disconnectedText are assigned, because it touches all of
        // them. With printing off, it also disconnects the shared printer.
        setEnabledState(prefs.getBoolean("mobilePrinting", false));

        // An empty name and address stand for "no printer". The locate handler ignores an empty
        // address, and the spinner handler does not connect for an empty name.
        PrinterScanner.PrinterDevice noP = new PrinterScanner.
                PrinterDevice("", "");

        // Inserted at index 0, so selecting the first item, as the checkbox does on disable, picks
        // this entry.
        scanner.devices.add(0, noP);

        // The saved printer is added before any scan, so the spinner can show it straight away.
        if(!savedName.isEmpty() || !savedAddress.isEmpty())
        {
            PrinterScanner.PrinterDevice p = new PrinterScanner.
                    PrinterDevice(savedName, savedAddress);

            scanner.devices.add(p);
        }

        printerSpinner.setAdapter(new ArrayAdapter<PrinterScanner
                .PrinterDevice>(context,R.layout.spinner_item, scanner
                .devices));

        // Selects the last entry. For a scanner list that starts empty: with a saved printer the
        // list is [empty, saved] and index 1 is chosen; without one it is [empty] and index 0 is
        // chosen.
        printerSpinner.setSelection(scanner.devices.size() - 1);

        return settingsView;
    }


    /**
     * Same steps as the FragmentActivity overload; only the field that remembers the caller
     * differs.
     */
    public View createView(LayoutInflater inflater, ActionBarActivity
            context)
    {
        settingsView = inflater.inflate(R.layout.mobile_printer_settings,
                null);

        enableCheckBox = (CheckBox) settingsView
                .findViewById(R.id.enablePrinting);

        refreshButton = (Button) settingsView.findViewById(R.id.
                refreshPrinters);

        refreshButton.setBackgroundResource(R.drawable.
                btn_default_holo_light);

        refreshButton.setTransformationMethod(null);

        locateButton = (Button) settingsView.findViewById(R.id
                .locatePrinter);

        locateButton.setTransformationMethod(null);
        locateButton.setBackgroundResource(R.drawable.
                btn_default_holo_light);

        printerSpinner = (Spinner) settingsView.findViewById(R.id
                .selectPrinterDropdown);

        printerSpinner.setBackgroundResource(R.drawable
                .spinner_background);

        statusText = (TextView) settingsView.findViewById(R.id
                .connectStatus);

        connectedText = context.getResources().getString(R.string
                .admin_printing_connected);

        disconnectedText = context.getResources().getString(R.string
                .admin_printing_disconnected);

        prefs = context.getSharedPreferences("com.telvatec.sqbx",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Only this overload sets activity, which onScanResult prefers over context.
        this.activity = context;

        boolean connected = MainActivity.printerTask.isConnected();
        statusText.setText(connected ? connectedText :
                disconnectedText);

        scanner = new PrinterScanner(this);

        String savedName = prefs.getString("mobilePrinterName", "");
        String savedAddress = prefs.getString("mobilePrinterAddress", "");
        setEnabledState(prefs.getBoolean("mobilePrinting", false));

        PrinterScanner.PrinterDevice noP = new PrinterScanner.
                PrinterDevice("", "");

        // Same index 0 no-printer entry as in the other overload, and the disable handler depends
        // on its position.
        scanner.devices.add(0, noP);

        if(!savedName.isEmpty() || !savedAddress.isEmpty())
        {
            PrinterScanner.PrinterDevice p = new PrinterScanner.
                    PrinterDevice(savedName, savedAddress);

            scanner.devices.add(p);
        }

        printerSpinner.setAdapter(new ArrayAdapter<PrinterScanner
                .PrinterDevice>(context,R.layout.spinner_item, scanner
                .devices));

        printerSpinner.setSelection(scanner.devices.size() - 1);

        return settingsView;
    }

    /**
     * Rebuilds the spinner from the scanner's list after a scan, reselects the saved printer by
     * address, and toasts how many devices were found.
     */
    @Override
    public void onScanResult(int devicesFound)
    {
        // The view may have been created from either kind of activity
        Context owner = activity != null ? activity : context;

        PrinterScanner.PrinterDevice noP = new PrinterScanner.
                PrinterDevice("", "");

        // Keeps the empty no-printer entry at index 0 of the list the new adapter shows, since the
        // checkbox handler selects index 0 on disable.
        scanner.devices.add(0, noP);

        printerSpinner.setAdapter(new ArrayAdapter<PrinterScanner
                .PrinterDevice>(owner,R.layout.spinner_item, scanner
                .devices));

        // The saved printer stays selected when the scan finds it, so the listener keeps it.
        String savedAddress = prefs.getString("mobilePrinterAddress", "");

        // Starts at 1 to skip the empty entry, because its empty address would match the ""
        // default when nothing is saved. If several entries share the address the last one wins;
        // if none matches, this loop selects nothing.
        for(int i = 1; i < scanner.devices.size(); i++)
        {
            if(scanner.devices.get(i).address.equals(savedAddress))
            {
                printerSpinner.setSelection(i);
            }
        }

        Toast message;

        // Zero devices gets its own message. Otherwise the count is formatted into the
        // found-devices string with String.format.
        if(devicesFound == 0)
        {
            message = Toast.makeText(owner, owner.getResources().
                    getString(R.string
                            .bluetooth_no_devices_found), Toast
                    .LENGTH_LONG);
        }
        else
        {
            String format = owner.getResources().getString(R.string
                    .bluetooth_devices_found);

            message = Toast.makeText(owner, String.format(format,
                    devicesFound), Toast.LENGTH_LONG);
        }

        message.show();
    }

    /**
     * Wires the widgets from createView to the shared printer and the scanner. It needs
     * createView(..., FragmentActivity) first, because the failure toast reads the context field.
     */
    public void bindListeners(final FragmentActivity context)
    {
        // MainActivity.printerTask is read once here, so every handler below works with the
        // printer object present at bind time.
        final BluetoothPrinter printer =
                MainActivity.printerTask;

        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Results arrive later through onScanResult.
                scanner.scan(context);
            }
        });

        enableCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox t = (CheckBox) v;
                boolean mobilePrintingEnabled = t.isChecked();

                // setEnabledState(false) also disconnects the printer and shows the disconnected
                // status before the spinner is reset.
                setEnabledState(mobilePrintingEnabled);

                if(mobilePrintingEnabled)
                {
                    scanner.scan(context);
                }
                else
                {
                    // When this changes the selection, the spinner handler saves the empty entry's
                    // blank name and address, so a later createView adds no saved printer.
                    printerSpinner.setSelection(0);
                }

                prefsEditor.putBoolean("mobilePrinting",
                        mobilePrintingEnabled);

                // commit writes synchronously, so the flag is stored before the handler returns.
                prefsEditor.commit();
            }
        });

        locateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PrinterScanner.PrinterDevice selected =
                        (PrinterScanner.PrinterDevice) printerSpinner
                                .getSelectedItem();

                // The no-printer entry has an empty address, so locating does nothing while it is
                // selected.
                if(!selected.address.isEmpty())
                {
                    // The result is looked at once a connect has had two seconds, without
                    // holding the UI thread.
                    final Runnable locateOrWarn = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(printer.isConnected())
                            {
                                printer.locate();
                            }
                            else
                            {
                                Toast notFound = Toast.makeText(MobilePrinterSettings.this.context,
                                        MobilePrinterSettings.this.context.getResources().getString(R
                                                .string
                                                .bluetooth_failed_connect),
                                        Toast.LENGTH_LONG);

                                notFound.show();
                            }

                            statusText.setText(printer.isConnected() ? connectedText :
                                    disconnectedText);
                        }
                    };

                    // Connects first when the printer is linked to another address or to none.
                    // When it is already linked to the selected address, it locates at once.
                    if(!printer.getConnectedAddress().equals(selected.address) || !printer.isConnected())
                    {
                        printer.connect(selected.address);

                        // Handler() binds to the current thread's looper, and click handlers run
                        // on the UI thread, so the delayed check may update statusText.
                        new Handler().postDelayed(locateOrWarn, 2000);
                    }
                    else
                    {
                        locateOrWarn.run();
                    }
                }
            }
        });

        printerSpinner.setOnItemSelectedListener(new AdapterView
                .OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View
                    view, int position, long id)
            {
                PrinterScanner.PrinterDevice selected =
                        (PrinterScanner.PrinterDevice) printerSpinner
                                .getItemAtPosition(position);

                // Every selection is saved at once, including the empty entry, which stores empty
                // strings.
                prefsEditor.putString("mobilePrinterName", selected.name);
                prefsEditor.putString("mobilePrinterAddress",
                        selected.address);

                prefsEditor.commit();

                // Connects only for a named device that is not already linked. An empty name, as
                // on the no-printer entry, never starts a connect.
                if(!selected.name.isEmpty() && (!printer.getConnectedAddress().equals(
                        selected.address) || !printer.isConnected()))
                {
                    // Stays disconnected until the delayed check sees a link. If the connect
                    // fails, this text is left as it is.
                    statusText.setText(disconnectedText);

                    printer.connect(selected.address);

                    // The link is looked at once the connect has had two seconds, without holding
                    // the UI thread.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(printer.isConnected())
                            {
                                statusText.setText(connectedText);
                            }
                        }
                    }, 2000);
                }
                else if(printer.isConnected())
                {
                    // Reached for an empty name or for the printer already linked. A live link is
                    // shown as connected; otherwise the status text is left unchanged.
                    statusText.setText(connectedText);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Same handlers as the FragmentActivity overload, but the failure toast uses the activity
     * field, so it needs the ActionBarActivity createView first.
     */
    public void bindListeners(final ActionBarActivity context)
    {
        final BluetoothPrinter printer =
                MainActivity.printerTask;

        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanner.scan(context);
            }
        });

        enableCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox t = (CheckBox) v;
                boolean mobilePrintingEnabled = t.isChecked();

                setEnabledState(mobilePrintingEnabled);

                if(mobilePrintingEnabled)
                {
                    // Turning printing on starts a scan, and its results come back through
                    // onScanResult.
                    scanner.scan(context);
                }
                else
                {
                    printerSpinner.setSelection(0);
                }

                prefsEditor.putBoolean("mobilePrinting",
                        mobilePrintingEnabled);

                prefsEditor.commit();
            }
        });

        locateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PrinterScanner.PrinterDevice selected =
                        (PrinterScanner.PrinterDevice) printerSpinner
                                .getSelectedItem();

                // getSelectedItem returns null when nothing is selected. That case is skipped here
                // along with the empty address.
                if(selected != null && !selected.address.isEmpty())
                {
                    // The result is looked at once a connect has had two seconds, without
                    // holding the UI thread.
                    final Runnable locateOrWarn = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(printer.isConnected())
                            {
                                printer.locate();
                            }
                            else
                            {
                                // activity is set only by the ActionBarActivity createView.
                                Toast notFound = Toast.makeText(activity,
                                        activity.getResources().getString(R
                                                .string
                                                .bluetooth_failed_connect),
                                        Toast.LENGTH_LONG);

                                notFound.show();
                            }

                            statusText.setText(printer.isConnected() ? connectedText :
                                    disconnectedText);
                        }
                    };

                    if(!printer.getConnectedAddress().equals(selected.address) || !printer.isConnected())
                    {
                        printer.connect(selected.address);

                        // After 2000 ms the runnable checks whether the connect has taken, then
                        // locates or warns.
                        new Handler().postDelayed(locateOrWarn, 2000);
                    }
                    else
                    {
                        locateOrWarn.run();
                    }
                }
            }
        });

        printerSpinner.setOnItemSelectedListener(new AdapterView
                .OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View
                    view, int position, long id)
            {
                PrinterScanner.PrinterDevice selected =
                        (PrinterScanner.PrinterDevice) printerSpinner
                                .getItemAtPosition(position);

                // Saved on each selection, and the next createView seeds the spinner from these
                // two keys.
                prefsEditor.putString("mobilePrinterName", selected.name);
                prefsEditor.putString("mobilePrinterAddress",
                        selected.address);

                prefsEditor.commit();

                // Same connect rule as the other overload: only a named device not already linked.
                if(!selected.name.isEmpty() && (!printer.getConnectedAddress().equals(
                        selected.address) || !printer.isConnected()))
                {
                    statusText.setText(disconnectedText);

                    printer.connect(selected.address);

                    // The link is looked at once the connect has had two seconds, without holding
                    // the UI thread.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(printer.isConnected())
                            {
                                statusText.setText(connectedText);
                            }
                        }
                    }, 2000);
                }
                else if(printer.isConnected())
                {
                    statusText.setText(connectedText);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Syncs the checkbox, buttons and spinner with the flag. Turning printing off dims both
     * buttons to half opacity, shows "disconnected" and disconnects the shared printer; turning it
     * on does not reconnect.
     */
    public void setEnabledState(boolean enabled)
    {
        // setChecked does not fire the click listener, so calling this from createView neither
        // starts a scan nor saves the flag.
        enableCheckBox.setChecked(enabled);
        refreshButton.setEnabled(enabled);
        locateButton.setEnabled(enabled);
        printerSpinner.setEnabled(enabled);

        if(enabled)
        {
            refreshButton.setAlpha(1.f);
            locateButton.setAlpha(1.f);
        }
        else
        {
            refreshButton.setAlpha(0.5f);
            locateButton.setAlpha(0.5f);
            statusText.setText(disconnectedText);
            // Runs on every disable, including from createView when the saved flag is off, so
            // opening the panel with printing off drops any live link.
            MainActivity.printerTask.disconnect();
        }
    }
}

package com.telvatec.receive.main;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.Alert;
import com.telvatec.sqbx.model.Carrier;
import com.telvatec.sqbx.model.CarrierService;
import com.telvatec.sqbx.utilities.CustomDialogFragment;
import com.telvatec.sqbx.utilities.FormBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ReceiveFragment
    extends android.support.v4.c.ab
    implements ViewSwitcher.ViewFactory, CustomDialogFragment.ResultListener
{

  private class CarrierSelectionListener
      extends SelectionListener
  {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
    {
      Carrier carrier = (Carrier) carrierSpinner.getSelectedItem();

      // Services load before the superclass call, because that call resets touched to false and
      // loadServices needs to know whether the user made this selection.
      loadServices(carrier, touched);
      super.onItemSelected(parent, view, index, id);
    }

    public CarrierSelectionListener(String fieldName, View view)
    {
      super(fieldName, view);
    }
  }

  public class CheckedChangeListener
      implements CompoundButton.OnCheckedChangeListener
  {
    String fieldName;

    public CheckedChangeListener(String fieldName)
    {
      this.fieldName = fieldName;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      captureFieldValue(fieldName, buttonView);
      refreshViews();
    }
  }

  public class SelectionListener
      implements View.OnTouchListener,
                 AdapterView.OnItemSelectedListener
  {
    String fieldName;
    View view;

    public SelectionListener(String fieldName, View view)
    {
      this.fieldName = fieldName;
      this.view = view;
      touched = false;
    }

    // Set when the user touches the view, so that only user selections are captured.
    boolean touched;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      touched = true;
      // Returning false leaves the touch unconsumed, so the spinner still opens normally.
      return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
    {
      // A selection made by setSelection in code arrives without a touch, so it is not captured
      // here. The flag is cleared after every selection, so one touch allows only one capture.
      if (touched)
      {
        captureFieldValue(fieldName, parent);
        refreshViews();
      }
      touched = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
  }

  public class FieldState
  {
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_ACTIVE  = 1;
    public static final int STATE_SAVED   = 2;

    String  label;
    String  value;
    boolean checked = false;
    int     state = STATE_DEFAULT;
    View    view;
  }

  /**
   * These lists are static, so all instances share them. saveImages clears both.
   */
  public static ArrayList<Drawable> thumbnails = new ArrayList<Drawable>();
  Drawable[]               drawables;

  public static String              barcode      = "";
  DrawableGalleryAdapter   galleryAdapter;
  Gallery                  gallery;

  public static ArrayList<Uri>      imageUris;

  int                mode;
  EditText           inputField;
  LayoutInflater     inflater;
  EditText           trackingField;
  ImageButton        cameraButton;
  ImageButton        noteButton;
  private ImageButton barcodeButton;
  Spinner            carrierSpinner;
  Spinner            serviceSpinner;
  EditText           cellField;
  EditText           labelCountEdit;
  EditText           chargesEdit;
  Button addButton;
  ArrayList<Carrier> carrierItems = new ArrayList<Carrier>();
  ArrayList<CarrierService> services      = new ArrayList<CarrierService>();
  /**
   * Insertion order keeps the fields in the order they were added.
   */
  LinkedHashMap<String, FieldState> fieldStates = new LinkedHashMap<String, FieldState>();
  CheckBox           checkBoxA;
  TextView           detailsLabel;
  public Button      receiveButton;
  CheckBox           deliverCheckbox;
  private boolean            scanDisabled;
  private FormBinder formHelper;

  private void putChangedValues(HashMap<String, ContentValues> changes, String dbn, String fieldName, String value)
  {
    // Only checked fields are recorded. Repeated calls for the same field merge their columns into
    // that field's single ContentValues.
    if (fieldStates.containsKey(fieldName) && fieldStates.get(fieldName).checked)
    {
      ContentValues cv;

      if (!changes.containsKey(fieldName))
      {
        cv = new ContentValues();
      } else
      {
        cv = changes.get(fieldName);
      }
      cv.put(dbn, value);

      changes.put(fieldName, cv);
    }
  }

  /**
   * This does nothing unless the main database is open and mode is 1 or 2. Any checked field among
   * the four forces offadd to true.
   */
  private void printLabel(boolean offadd, String trackingno, String carrier)
  {
    if (!DatabaseManager.mainDb.isOpen())
    {
      return;
    }

    if (mode != 2 && mode != 1)
    {
      return;
    }

    String[] fieldsList = { "Recipient Name","Consignor", "Carrier", "PO Number" };
    boolean nonblank = false;
    String[] values = new String[fieldsList.length];

    if (trackingno.isEmpty() && trackingField != null)
    {
      trackingno = trackingField.getText().toString();
    }

    for (int i = 0; i < fieldsList.length; i++)
    {
      // The indexes follow fieldsList, so values[2] is always the carrier. A field with no state
      // counts as blank.
      FieldState fieldState = fieldStates.get(fieldsList[i]);
      if (fieldState != null)
      {
        if (fieldState.checked)
        {
          offadd = true;
        }
        values[i] = fieldState.value;
        // A field state that is present must hold a non-null value here.
        if (!fieldState.value.isEmpty())
        {
          nonblank = true;
        }
      } else
      {
        values[i] = "";
      }
    }
    // If the carrier is blank, use the carrier passed in.
    if (values[2].isEmpty())
    {
      values[2] = carrier;
    }

    // With every field blank and no tracking number, no alert is shown even when offadd is true.
    if (offadd && (nonblank || !trackingno.isEmpty()))
    {
      Alert.showAlerts(getActivity(), values[0], values[1], trackingno, values[2], values[3]);
    }
  }

  private EditText createEditText(int id, String label)
  {
    EditText edit = (EditText) inflater.inflate(com.telvatec.sqbx.R.layout.edittext, null);

    edit.setBackgroundResource(com.telvatec.sqbx.R.drawable.editbox_background);
    edit.setId(id);

    formHelper.bindField(edit, label, "");

    return edit;
  }

  /**
   * Matching is on code or display name, and the first match wins. With no match, the last "OTHER"
   * entry is chosen, or index 0 if there is none. The field is captured and views refreshed in
   * every case.
   */
  private void selectCarrier(String carrierCode)
  {
    boolean found = false;
    int i;
    int otherIndex = 0;

    // Select a known carrier.
    for (i = 0; i < carrierItems.size() && !found; i++)
    {
      Carrier item = carrierItems.get(i);
      if (item.carrierCode.equals(carrierCode) || item.displayName.equals(carrierCode))
      {
        carrierSpinner.setSelection(i);
        found = true;
      } else if (item.carrierCode.equals("OTHER"))
      {
        otherIndex = i;
      }
    }

    // Default to "other";
    if (!found)
    {
      carrierSpinner.setSelection(otherIndex);
    }

    captureFieldValue("Carrier", carrierSpinner);
    refreshViews();
  }

  private void printBlank(boolean offlinePrint)
  {
    printLabel(offlinePrint, "", "");
  }

  private String resolveCarrier(String carrier)
  {
    for (Carrier item : carrierItems)
    {
      if (item.carrierCode.equals(carrier) || item.displayName.equals(carrier))
      {
        // An empty display name falls back to the carrier code. Input that matches nothing is
        // returned unchanged.
        carrier = item.displayName.equals("") ? item.carrierCode : item.displayName;
        break;
      }
    }

    return carrier;
  }

  private String resolveService(String service)
  {
    for (CarrierService item : services)
    {
      // Any of the four identifiers matches, and the label is returned. Input that matches nothing
      // is returned unchanged.
      if (item.baseServiceCode.equals(service) || item.serviceCode.equals(service) || item.description.equals(service) || item.label.equals(service))
      {
        service = item.label;
        break;
      }
    }

    return service;
  }

  private void selectService(String service)
  {
    int found = -1;
    for (int i = 0; i < services.size() && found == -1; i++)
    {
      CarrierService item = services.get(i);
      if (item.baseServiceCode.equals(service) || item.serviceCode.equals(service) || item.description.equals(service) || item.label.equals(service))
      {
        serviceSpinner.setSelection(i, true);
        found = i;
      }
    }

    // When nothing matches, the spinner keeps its current item and that item is captured.
    if (found == -1)
    {
      captureFieldValue("Service", serviceSpinner);
    }
  }

  private void hideFields()
  {
    ViewGroup parent = (ViewGroup) trackingField.getParent();

    barcodeButton.setVisibility(View.GONE);
    // The view just before trackingField in its parent is hidden as well, so this depends on that
    // sibling order in the layout.
    View fedExBtn = parent.getChildAt(parent.indexOfChild(trackingField) - 1);
    trackingField.setVisibility(View.GONE);
    fedExBtn.setVisibility(View.GONE);
    if (cameraButton != null)
    {
      cameraButton.setVisibility(View.GONE);
    }
    noteButton.setVisibility(View.GONE);
    addButton.setVisibility(View.GONE);

    if (MainActivity.printSlabels)
    {
      detailsLabel.setVisibility(View.GONE);

      labelCountEdit.setVisibility(View.GONE);
      // The checkbox is checked before it is hidden, so its listener still records the value.
      checkBoxA.setChecked(true);
      checkBoxA.setVisibility(View.GONE);
    }

    deliverCheckbox.setVisibility(View.GONE);

    // Setting scanDisabled marks the scan controls as hidden.
    scanDisabled = true;
  }

  /** Load package data from the database */
  private boolean loadTracking(String trackingno)
  {
    boolean found = true;
    Resources res = getResources();
    Cursor cursor =
        DatabaseManager.receiptsDb.query("package", new String[] { "trackingnumber" },
            "trackingnumber = ?",
            new String[] { trackingno }, null, null, null);

    if (!cursor.moveToFirst())
    {
      if (mode == 4)
      {
        clearFields();
        trackingField.setText(trackingno);
        mode = 2;

        setDetailsVisible(true);
        receiveButton.setText(res.getString(com.telvatec.sqbx.R.string.receive_receive_package));
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(res.getString(com.telvatec.sqbx.R.string.receive_receive));
      } else if (mode == 2)
      {
        trackingField.setText(trackingno);
      }
      found = false;
    } else
    {
      clearFields();
      loadPackage(trackingno);
    }
    // The cursor is closed on both paths.
    cursor.close();

    return found;
  }

  private void clearTouchListeners()
  {
    View.OnTouchListener onTouchListener = null;
    receiveButton.setOnTouchListener(onTouchListener);
    receiveButton.setOnClickListener(null);
  }

  private void saveImages(String trackingNo) throws IOException
  {
    String imageString = "";
    byte[] imageData = null;

    File imageFolder = MainActivity.getFileByName("Images/");
    imageFolder.setReadable(true);
    imageFolder.setWritable(true);
    if (!imageFolder.exists())
    {
      if (!imageFolder.mkdirs())
      {
        AppLogger.logInfo("AddMultiReceive: Couldn't create image storage directory sqbx/images");
      }
    }
    Bitmap bitmap;
    for (int i = 0; i < imageUris.size(); i++)
    {

      bitmap = BitmapUtils.loadBitmap(getActivity().getApplicationContext(), imageUris.get(i));
      if (bitmap != null)
      {
        bitmap = BitmapUtils.scaleBitmap(bitmap, 1280);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        // Convert to byte array
        imageData = stream.toByteArray();
        stream.close();
        imageString = Base64.encodeToString(imageData, 0);
        // Base64 flag 0 is the default mode, which inserts line breaks. URL-encoding turns those
        // breaks and the '+', '/' and '=' characters into escapes, so the text can sit inside the
        // JSON string below.
        imageString = URLEncoder.encode(imageString, "UTF-8");
        String dummyOrder = "{  \"imagedata\":\"" + imageString + "\",\n  \"trackingNo\":\"" + trackingNo + "\",\n";
        dummyOrder += "  \"originalfilename\":\"" + imageUris.get(i).getLastPathSegment() + "\"}";

        String imageFileName = imageUris.get(i).getLastPathSegment();
        // Every "jpg" in the name becomes "json", so "IMG_1.jpg" is written as "IMG_1.json".
        String dummyOrderName = imageFileName.replace("jpg", "json");
        File orderFile = new File(imageFolder.getPath() + "/" + dummyOrderName);
        orderFile.setReadable(true);
        orderFile.setWritable(true);
        FileWriter fw = new FileWriter(orderFile);
        fw.write(dummyOrder);
        fw.close();

        // The source image is deleted only after its JSON file has been written.
        File deletedFile = new File(imageUris.get(i).getPath());
        deletedFile.delete();
      }
    }
    // Uris whose bitmap failed to load are cleared too, without any JSON being written. The
    // gallery is then reset to an empty adapter.
    thumbnails.clear();
    imageUris.clear();
    drawables = thumbnails.toArray(new Drawable[thumbnails.size()]);
    galleryAdapter = new DrawableGalleryAdapter(getActivity().getApplicationContext(), drawables);
    gallery.setAdapter(galleryAdapter);
    galleryAdapter.notifyDataSetChanged();
  }

}

/*
 * Collects why a delivery went unsigned, along with a delivery location, an optional custom field
 * value and an optional proof-of-delivery photo, and writes the outcome for every scanned item
 * into the receipts database. onCreateView finds the views, restores text from the static saved
 * strings and reads whether the status code calls for a photo, then calls setupViews to wire the
 * spinner, the location autocomplete, the camera tile and the submit button. A photo passes
 * through startActivityForResult, onActivityResult and applyState, which keep photoUri, imageShown
 * and the host SignaturePager's image Uri in step. On submit, the handler loops over
 * SignatureFragment.scannedItems, updates folder mail records or inserts delivery, note and change
 * rows, saves the photo as a JSON file, and finishes the activity.
 */
package com.telvatec.receive.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.MailRecord;
import com.telvatec.sqbx.utilities.AutocompleteSetup;
import com.telvatec.sqbx.utilities.CustomField;
import com.telvatec.sqbx.utilities.TrackingNumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class NoSignReasonFragment extends Fragment implements SyncStatusListener {
    Button submitButton;
    EditText otherReasonInput;
    /**
     * Public and static, so it outlives this fragment instance until resetStaticViews nulls it,
     * along with the other two static inputs.
     */
    public static AutoCompleteTextView locationInput;
    public static EditText customFieldInput;
    public static TextView customFieldLabel;
    Spinner reasonSpinner;
    ArrayList<String> reasons;
    ArrayAdapter reasonAdapter;
    /**
     * These three strings are copied into the static views in onCreateView and again on every
     * setUserVisibleHint call, and resetStaticViews sets them back to empty.
     */
    public static String savedCustomLabel = "";
    public static String savedLocation = "";
    public static String savedCustomField = "";
    boolean portraitMode;
    float density;
    boolean customFieldEnabled;
    private String groupId;
    RelativeLayout takePictureLayout;
    ImageView cameraIcon;
    /**
     * Set only by applyState; it decides whether a tap on the camera tile launches the camera or
     * opens the preview dialog.
     */
    boolean imageShown = false;
    public static TextView takePictureText;
    /**
     * Uri of the current photo, or null when there is none. It is a FileProvider content Uri on
     * API 22 and up and a file Uri below that, and its last path segment serves as the cache file
     * name when deleting and as the base of the JSON file name.
     */
    Uri photoUri;
    private static final int REQUEST_IMAGE_CAPTURE = 100;
    /**
     * The receiptstatus.contactlessdelivery value for statusCode; only "1" shows the camera tile
     * and turns on proof-image saving during submit.
     */
    String contactlessDelivery;
    String customFieldName = "";
    String statusCode;
    /**
     * Size limit handed to BitmapUtils.scaleBitmap before the photo is compressed.
     */
    final int MAX_IMAGE_SIZE = 1280;
    /**
     * Outcome of the last saveProofImage call: reset to false when the call starts and set true
     * only once the JSON file has been written.
     */
    private boolean proofImageSaved = false;

    /**
     * Drops the static view references and empties the saved strings, so a later instance starts
     * blank and holds no old views.
     */
    public static void resetStaticViews(){
        locationInput = null;
        customFieldInput = null;
        customFieldLabel = null;
        savedLocation = "";
        savedCustomField = "";
        savedCustomLabel = "";
    }

    /**
     * Must run after onCreateView has assigned the view fields, because every listener reads them.
     * The order of the reason list matters: index 0 is the free-text "other" choice, and both the
     * spinner listener and the submit check test it by position.
     */
    private void setupViews(){
        final Resources res = getResources();

        reasons = new ArrayList<>();
        reasons.add(res.getString(R.string.common_other));
        reasons.add(res.getString(R.string.signature_left_at_location));
        reasons.add(res.getString(R.string.signature_unable_to_sign));
        reasons.add(res.getString(R.string.signature_recipient_unable_to_sign));

        reasonAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                R.layout.single_list_item, reasons);
        reasonSpinner.setAdapter(reasonAdapter);

        // The location field gets an AutocompleteSetup built with 1, and focus does not move on to
        // the next field after a pick.
        AutocompleteSetup autocomplete = new AutocompleteSetup(1, locationInput);
        autocomplete.setFocusNext(false);

        autocomplete.setListener(new AutocompleteSetup.SelectionListener() {
            @Override
            public void onValueSelected(Object value, int position) {
                // A picked value fills the field only while it is still empty, so text the user
                // typed is not overwritten.
                if (value != null && locationInput.getText().toString().isEmpty())
                    locationInput.setText(value.toString());
                // Clear focus so we don't show the dropdown list again
                locationInput.dismissDropDown();
                locationInput.clearFocus();
                SignatureFragment.hideKeyboard(getActivity());
                locationInput.dismissDropDown();
            }
        });
        autocomplete.setupView(getActivity());

        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Any preset reason (positions 1 to 3) disables and clears the free-text box, and
                // only "other" at position 0 makes it editable, so the stored reason always comes
                // from one source.
                if (position > 0){
                    otherReasonInput.setEnabled(false);
                    otherReasonInput.setText("");
                }
                else if (position == 0)
                    otherReasonInput.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0){
                // No code needed
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            // The outer Resources reach the listener through setArgs, which returns the listener
            // itself so it can be passed to setOnClickListener in one expression.
            Resources res;

            // Passes the resources into the listener
            private View.OnClickListener setArgs(Resources res){
                this.res = res;
                return this;
            }

            @Override
            public void onClick(View view) {
                Toast message;
                UUID uuid;
                ContentValues cv;
                int receiptId;
                int id;
                String deliveryImageFileName = "";
                boolean isFolder;

                // Require a typed reason when "other" is selected and no photo was taken
                if (reasonSpinner.getSelectedItemPosition() == 0 && (otherReasonInput.getText().toString().equals("")) && photoUri == null){
                    message = Toast.makeText(getActivity().getApplicationContext(),
                            res.getString(R.string.signature_other_reason_required), Toast.LENGTH_SHORT);
                }
                // Require a location input when releaseFlag is 1 and routing is enabled
                else if ((!locationInput.getText().toString().equals("")) || (SignatureFragment.releaseFlag != 1 || ! MainActivity.routingEnabled)) {
                    Date signatureDate = new Date();
                    // One timestamp in this format serves as the delivery date, the status date
                    // and the note dates below.
                    SimpleDateFormat signatureSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    String signatureStatusDate = signatureSdf.format(signatureDate);
                    // A new group id is made on each submit and shared by every delivery row of
                    // the batch. It is also written into the proof image JSON, so it must be set
                    // before saveProofImage runs inside the loop.
                    uuid = UUID.randomUUID();
                    groupId = uuid.toString();

                    // isFolder and receiptId are recomputed per item; a folder item leaves
                    // receiptId at the previous item's value, but folder handling never reads it.
                    receiptId = 0;
                    isFolder = false;

                    for (int i = 0; i < SignatureFragment.scannedItems.size(); i++) {
                        // Tracking numbers that start with "folder", in any letter case, are
                        // treated as mail folders rather than receipts.
                        if (SignatureFragment.scannedItems.get(i).getTrackingNo().toLowerCase().startsWith("folder")){
                            isFolder = true;
                        }
                        else {
                            isFolder = false;
                            // A tracking number with the internal prefix carries the receipt id
                            // itself; any other number is looked up in the package table.
                            if (TrackingNumber.hasInternalPrefix(SignatureFragment.scannedItems.get(i).getTrackingNo()))
                                receiptId = Integer.parseInt(TrackingNumber.stripInternalPrefix(SignatureFragment.scannedItems.get(i).getTrackingNo()));
                            else
                                receiptId = DatabaseManager.receiptsHelper.queryIntArgs("select receipt_internalid from package where trackingnumber = ?",
                                        new String[]{SignatureFragment.scannedItems.get(i).getTrackingNo()});
                        }

                        // Once a save succeeds, the file name stays non-empty and later items
                        // reuse it without saving again. If the save fails, the name is emptied,
                        // so the next item tries again and no row records a file that was not
                        // written.
                        if (deliveryImageFileName.isEmpty() && contactlessDelivery.equals("1")){
                            // Proof of delivery image
                            StringBuilder sb = new StringBuilder(deliveryImageFileName);
                            if (photoUri != null)
                                sb.append(photoUri.getLastPathSegment());
                            deliveryImageFileName = sb.toString();
                            saveProofImage();
                            if (!proofImageSaved)
                                deliveryImageFileName = "";
                        }

                        if (isFolder){
                            // The folder's mail record is found by the recipient name from the
                            // launching intent, then saved with status MAILFET, no signature, and
                            // the chosen reason and location.
                            MailRecord mailRecord = MailRecord.findFirst("", getActivity().getIntent().getStringExtra("recipientname"));
                            mailRecord.signedBy = "";
                            mailRecord.deliveryLocation = locationInput.getText().toString();
                            mailRecord.hdmStatusCode = "MAILFET";
                            mailRecord.signature = 0;
                            mailRecord.noSignReason = (reasonSpinner.getSelectedItemPosition() == 0) ? otherReasonInput.getText().toString() : reasonSpinner.getSelectedItem().toString();
                            MailRecord.save(mailRecord);
                        }
                        else {
                            // The existing delivery id for this receipt from
                            // ReceiveFragment.hasDelivery, stored as the new delivery row's id.
                            id = ReceiveFragment.hasDelivery(receiptId);

                            // Set the receipt state from the delivery code: 2 for DELV, otherwise 1
                            cv = new ContentValues();
                            ContentValues receiptUpdateValues = new ContentValues();
                            receiptUpdateValues.put("state", (SignatureFragment.deliveryCode.equals("DELV")) ? 2 : 1);
                            DatabaseManager.receiptsDb.update("receipt", receiptUpdateValues, "internalid = ?", new String[]{"" + receiptId});

                            // The free text when "other" is selected, otherwise the spinner's
                            // label.
                            cv.put("nosignreason", ((reasonSpinner.getSelectedItemPosition() == 0) ? otherReasonInput.getText().toString() : reasonSpinner.getSelectedItem().toString()));

                            // The photo name is written to every package row of this receipt.
                            if (contactlessDelivery.equals("1") && ! deliveryImageFileName.isEmpty()){
                                ContentValues cv2 = new ContentValues();
                                // Delivery image filename
                                cv2.put("proofofdeliveryimagefilename", deliveryImageFileName);
                                DatabaseManager.receiptsDb.update("package", cv2, "receipt_internalid = ?",
                                        new String[]{"" + receiptId});
                            }
                            // Add the notes
                            ContentValues cv2 = new ContentValues();
                            for (int n = 0; n < NoteFragment.notes.size(); n++){
                                cv2.put("internalreceiptid", receiptId);
                                cv2.put("notetext", NoteFragment.notes.get(n));
                                cv2.put("notedate", signatureStatusDate);
                                cv2.put("noteby", SignatureFragment.userName);
                                cv2.put("id", 0);
                                DatabaseManager.receiptsDb.insert("notes", null, cv2);
                            }

                            cv.put("receipt_internalid", receiptId);
                            // Delivery date
                            cv.put("date", signatureStatusDate);
                            // Delivery id
                            cv.put("id", id);
                            // Delivery status code
                            cv.put("statuscode", SignatureFragment.deliveryCode);
                            // Delivery status date
                            cv.put("statuschangeddate", signatureStatusDate);
                            // Changed by
                            cv.put("statuschangedby", SignatureFragment.userName);
                            // Delivered by
                            cv.put("deliverer", SignatureFragment.userName);
                            // Signature id
                            cv.put("signatureid", -1);
                            cv.put("groupid", groupId);
                            cv.put("deliverylocation", locationInput.getText().toString());
                            // Row id of the new delivery row, linked from the changes row below.
                            long deliveryReceiptId = DatabaseManager.receiptsDb.insert("delivery", null, cv);

                            // A change row is written only when the custom field is enabled and
                            // filled in, and its spec has a non-empty entry at index 2. Index 0
                            // supplies the table name and index 2 the field name.
                            if (customFieldEnabled && ! customFieldInput.getText().toString().equals("")) {
                                CustomField customField = CustomField.findField(customFieldName, true);
                                if (customField != null && customField.columnSpec != null && ! customField.columnSpec[2].isEmpty()){
                                    ContentValues cv3 = new ContentValues();
                                    cv3.put("receipt_internalid", receiptId);
                                    cv3.put("deliveryid", deliveryReceiptId);
                                    cv3.put("tablename", customField.columnSpec[0]);
                                    cv3.put("field", customField.columnSpec[2]);
                                    cv3.put("value", customFieldInput.getText().toString());
                                    cv3.put("oldvalue", "");
                                    DatabaseManager.receiptsDb.insert("changes", null, cv3);
                                }
                            }
                        }
                    }

                    // Checked once, after all items: the FETCH code raises the badge dialog flag
                    // on RetrievePackagePager.
                    if (SignatureFragment.deliveryCode.equals("FETCH")) {
                        RetrievePackagePager.showBadgeDialog = true;
                    }

                    // The activity is finished before the toast is built, and the toast uses the
                    // application context.
                    getActivity().finish();
                    message = Toast.makeText(getActivity().getApplicationContext(),
                            String.format(res.getString(R.string.signature_package_set), SignatureFragment.codeWord), Toast.LENGTH_SHORT);
                }
                else {
                    // A location is required
                    message = Toast.makeText(getActivity().getApplicationContext(),
                            res.getString(R.string.signature_location_required), Toast.LENGTH_SHORT);
                }
                message.show();
            }
        }.setArgs(res));

        takePictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                    // The first tap takes a photo; while imageShown is true, taps open the preview
                    // instead.
                    if (!imageShown){
                        try {
                            // Temp file for the captured photo
                            File newFile = File.createTempFile(Long.toString(new Date().getTime()), ".jpg",
                                    getContext().getApplicationContext().getCacheDir());
                            // Writable by all, not only the owner, so the camera app can write to
                            // it through a plain file Uri.
                            newFile.setWritable(true,false);

                            photoUri = Uri.fromFile(newFile);

                            // On API 22 and up, use a content uri from FileProvider
                            if (Build.VERSION.SDK_INT >= 22){
                                photoUri = FileProvider.getUriForFile(getActivity(), "com.telvatec.sqbx.fileprovider", newFile);
                            }

                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                            // If no camera app handles the intent, nothing happens, but photoUri
                            // still holds the new Uri.
                            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                            }
                        }
                        catch (Exception e){
                            // Any failure while creating the file or the Uri shows this toast, and
                            // photoUri may already point at the new file.
                            Resources res = getResources();
                            Toast.makeText(getActivity().getApplicationContext(),
                                    res.getString(R.string.error_taking_photo), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        buildPreviewDialog().show();
                    }
                }
            });
    }

    // Save the proof of delivery image as a JSON file in the Images directory
    private void saveProofImage(){
        File outputDirectory;

        outputDirectory = MainActivity.getFileByName("Images/");
        outputDirectory.setReadable(true);
        outputDirectory.setWritable(true);

        // A failed mkdirs is only logged; the later write then throws and is caught below.
        if (!outputDirectory.exists()) {
            if (!outputDirectory.mkdirs()) {
                AppLogger.logInfo("AddMultiReceive: Couldn't create image storage directory sqbx/images");
            }
        }

        FileWriter outputWriter;
        Bitmap originalBitmap = null;
        Bitmap newBitmap = null;
        ByteArrayOutputStream outputStream;
        byte[] imageData;
        String jsonFile;
        String outputFileName;
        File file;

        // proofImageSaved stays false if the bitmap cannot be loaded or any step throws, and the
        // caller then drops the file name.
        proofImageSaved = false;
        originalBitmap = BitmapUtils.loadBitmap(getActivity().getApplicationContext(), photoUri);

        if (originalBitmap != null) {
            try {
                // The scaled copy is compressed to JPEG at quality 90 in memory.
                newBitmap = BitmapUtils.scaleBitmap(originalBitmap, MAX_IMAGE_SIZE);

                outputStream = new ByteArrayOutputStream();
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                imageData = outputStream.toByteArray();
                outputStream.close();

                // Base64 encode the image data and wrap it in a JSON file
                jsonFile = "{  \"imagedata\":\"" + URLEncoder.encode(Base64.encodeToString(imageData, Base64.DEFAULT), "UTF-8") + "\",\n" +
                        "  \"groupuuid\":\"" + groupId + "\",\n" +
                        "  \"originalfilename\":\"" + photoUri.getLastPathSegment() + "\",\n" +
                        "  \"imagetype\":\"proofofdeliveryimage\"}";
                // Base64.DEFAULT output contains line breaks, and URLEncoder turns these and any
                // "+", "/" and "=" into percent escapes before the data is placed in the JSON
                // string. The output name replaces every "jpg" in the photo name with "json", so
                // "12345.jpg" becomes "12345.json".
                outputFileName = photoUri.getLastPathSegment().replace("jpg", "json");
                file = new File(outputDirectory.getPath() + "/" + outputFileName);
                file.setReadable(true);
                file.setWritable(true);
                outputWriter = new FileWriter(file);
                try {
                    outputWriter.write(jsonFile);
                } finally {
                    outputWriter.close();
                }
                // Set before the cache delete, so a failed delete does not change the result.
                proofImageSaved = true;
                //Delete the non-scaled version
                file = new File(getActivity().getCacheDir(), photoUri.getLastPathSegment());
                file.delete();
            }
            catch (Exception e){
                AppLogger.logException(e);
            }
        }
    }

    /**
     * Builds a dialog that shows the photo at 512 pixels wide. OK only closes it, while the clear
     * button removes the image from the SignaturePager and returns to the capture state, which
     * deletes the cached file.
     */
    public Dialog buildPreviewDialog(){
        Bitmap bitmap;
        double scale;
        int imageWidth = 512;
        Bitmap scaledBitmap;
        ImageView image;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.signature_preview_delivery_image_dialog_title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.signature_preview_delivery_image_dialog_clear_image, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((SignaturePager)getActivity()).setImageUri(null);
                        applyState("capture");
                    }
                });
        View v = inflater.inflate(R.layout.delivery_image_preview, null);
        image = v.findViewById(R.id.deliveryImage);
        bitmap = BitmapUtils.loadBitmap(getActivity().getApplicationContext(), photoUri);
        // If the photo cannot be loaded, the dialog opens with an empty image view.
        if (bitmap != null) {
            // Scale the height proportionate to the desired width (512)
            scale = imageWidth / (double)bitmap.getWidth();
            // Example: a 2048 by 1536 photo gives a scale of 0.25 and a 512 by 384 preview.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, (int)(bitmap.getHeight() * scale), true);

            image.setImageBitmap(scaledBitmap);
        }
        builder.setView(v);

        return builder.create();
    }

    // Implementation of SyncStatusListener
    @Override
    public void onMessage(String msg){
        // Messages go straight to applyState, so only "capture" and "preview" have any effect.
        applyState(msg);
    }

    /**
     * Switches the camera tile between two states and ignores any other message. "capture" deletes
     * the cached photo and clears photoUri; "preview" takes the Uri back from the SignaturePager,
     * so the host must have been given it first.
     */
    public void applyState(String msg){
        switch (msg){
            case "capture":
                imageShown = false;
                if (photoUri != null)
                    new File(getActivity().getCacheDir(), photoUri.getLastPathSegment()).delete();
                photoUri = null;
                takePictureText.setText(R.string.signature_take_a_picture);
                cameraIcon.setImageResource(R.drawable.camera);
                break;
            case "preview":
                imageShown = true;
                photoUri = ((SignaturePager)getActivity()).getImageUri();
                takePictureText.setText(R.string.signature_preview_picture);
                cameraIcon.setImageResource(R.drawable.eye);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        String newState;

        // Only a successful camera result moves to preview. A cancel, a failure or another request
        // code clears the host's image, and through the capture state the temp file is deleted.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE){
            ((SignaturePager)getActivity()).setImageUri(photoUri);
            newState = "preview";
        }
        else {
            ((SignaturePager)getActivity()).setImageUri(null);
            newState = "capture";
        }

        applyState(newState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.no_sign_reason, null);

        submitButton = v.findViewById(R.id.submitDelivery);
        submitButton.setTransformationMethod(null);
        submitButton.setBackgroundResource(R.drawable.btn_default_holo_light);
        otherReasonInput = v.findViewById(R.id.otherReason);
        otherReasonInput.setBackgroundResource(R.drawable.editbox_background);
        locationInput = v.findViewById(R.id.noSignLocation);
        locationInput.setBackgroundResource(R.drawable.editbox_background);
        reasonSpinner = v.findViewById(R.id.noSignReason);
        reasonSpinner.setBackgroundResource(R.drawable.spinner_background);
        customFieldLabel = v.findViewById(R.id.deliveryCustomFieldLabel);
        customFieldInput = v.findViewById(R.id.deliveryCustomField);
        customFieldInput.setBackgroundResource(R.drawable.editbox_background);
        takePictureLayout = v.findViewById(R.id.takePicture);
        takePictureText = v.findViewById(R.id.takePictureText);
        cameraIcon = v.findViewById(R.id.cameraIcon);

        // Restore the saved text
        customFieldLabel.setText(savedCustomLabel);
        locationInput.setText(savedLocation);
        customFieldInput.setText(savedCustomField);

        // Status code from the launching intent, with DELV used when it is absent.
        statusCode = getActivity().getIntent().getStringExtra("code");

        if (statusCode == null){
            // Default status code
            statusCode = "DELV";
        }

        try {
            // Single quotes in the code are doubled so it stays a single SQL string literal. If
            // the query throws, the error is only logged.
            contactlessDelivery = DatabaseManager.mainHelper.queryStringWithArgs("select contactlessdelivery from receiptstatus where code = '" + statusCode.replace("'", "''") + "'", "");
        }
        catch(Exception e){
            AppLogger.logException(e);
        }

        // Without contactless delivery the camera tile is hidden but still takes up space, since
        // it is set INVISIBLE rather than GONE.
        if (! contactlessDelivery.equals("1")){
            takePictureLayout.setVisibility(View.INVISIBLE);
        }

        ((SignaturePager)getActivity()).setSignFragment(this);

        // Scans are read from the intent only when SignatureFragment does not already hold a list.
        if (SignatureFragment.scannedItems == null)
            SignatureFragment.scannedItems = getActivity().getIntent().getParcelableArrayListExtra("scans");

        // If custom fields are enabled and allowed to be modified, set up the custom field
        customFieldName = MainActivity.customDeliveryField;
        if (customFieldName != null && ! customFieldName.isEmpty() && MainActivity.customDeliveryFieldModify)
            customFieldEnabled = true;

        if (customFieldEnabled){
            customFieldLabel.setVisibility(View.VISIBLE);
            customFieldInput.setVisibility(View.VISIBLE);
            // Moving focus down from the location field goes to the custom field.
            locationInput.setNextFocusDownId(customFieldInput.getId());

            SharedPreferences pref = getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
            portraitMode = pref.getBoolean("enablePortraitMode", false);

            // Portrait mode moves the label and field below the location field with 15 dp side
            // margins; at density 2.0 that is 30 pixels.
            if (portraitMode){
                density = getResources().getDisplayMetrics().density;

                RelativeLayout.LayoutParams pms = (RelativeLayout.LayoutParams)customFieldInput.getLayoutParams();
                pms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                pms.setMargins((int)(15 * density), 0, (int)(15*density), 0);
                customFieldInput.setLayoutParams(pms);

                pms = (RelativeLayout.LayoutParams)customFieldLabel.getLayoutParams();
                pms.addRule(RelativeLayout.BELOW, locationInput.getId());
                pms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                pms.setMargins((int)(15 * density), 0, (int)(15*density), 0);
                pms.removeRule(RelativeLayout.ALIGN_BASELINE);
                customFieldLabel.setLayoutParams(pms);

                pms = (RelativeLayout.LayoutParams)locationInput.getLayoutParams();
                pms.removeRule(RelativeLayout.LEFT_OF);
                pms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                locationInput.setLayoutParams(pms);
            }
        }

        // setupViews runs last, after every view field has been assigned.
        setupViews();

        return v;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Make sure the image file is deleted
        if (photoUri != null){
            File file = new File(getActivity().getCacheDir(), photoUri.getLastPathSegment());
            file.delete();
        }
        // Clears the static reference so the destroyed view is no longer held.
        takePictureText = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisible){
        // Each visibility change rewrites the three views from the saved static strings, so any
        // text typed but not copied into those strings is replaced.
        super.setUserVisibleHint(isVisible);
        if (locationInput != null)
            locationInput.setText(savedLocation);

        if (customFieldInput != null)
            customFieldInput.setText(savedCustomField);

        if (customFieldLabel != null)
            customFieldLabel.setText(savedCustomLabel);
    }
}

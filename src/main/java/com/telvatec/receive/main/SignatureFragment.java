package com.telvatec.receive.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.MailRecord;
import com.telvatec.sqbx.model.PackageRecord;
import com.telvatec.sqbx.model.Recipient;
import com.telvatec.sqbx.utilities.AutocompleteSetup;
import com.telvatec.sqbx.utilities.CustomField;
import com.telvatec.sqbx.utilities.Dimensions;
import com.telvatec.sqbx.utilities.ParcelSet;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.TrackingNumber;

public class SignatureFragment extends Fragment implements OnClickListener, SyncStatusListener {
	/**
	 * Created in code in onCreateView and added to the signature panel; it is not inflated from
	 * the layout.
	 */
	private SignatureView signatureView = null;
	/**
	 * Cached drawing target for captureJpeg. It is created once, at the size of the first view
	 * passed in, and reused on every later call.
	 */
	private Bitmap signatureBitmap = null;
	private boolean saving = false;
	/**
	 * XML built by buildSignatureXml on submit. The folder branch of the submit loop tests whether
	 * it is empty when it picks the signature id to store.
	 */
	private String signatureData;
	/**
	 * The "scans" intent extra. Every per-item loop in this fragment iterates it, so it must be
	 * non-null before onCreateView reaches the damaged-package loop.
	 */
	public static ArrayList<TrackingNumber> scannedItems;
	/**
	 * Packages whose hasDamage is 1. They are listed by the damaged icon's click handler.
	 */
	ArrayList<PackageRecord> damagedPackages;
	/**
	 * Status code from the intent. "DELV" sets receipt state 2 and any other code sets 1. "FETCH"
	 * also raises the badge-dialog flag after submit.
	 */
	public static String deliveryCode;
	/**
	 * A new random UUID on each submission. It is written to every delivery row and to the image
	 * JSON, so they can be matched to each other.
	 */
	private String groupUuid;
	/**
	 * Read from SecureStorage under "username" and written as statuschangedby, deliverer and
	 * noteby.
	 */
	public static String userName;
	String scanCode;
	MotionEvent lastEvent = null;
	/**
	 * Finished strokes. clearSignature empties the list. When it is empty, capture mode disables
	 * submit and submit inserts no signature row.
	 */
	ArrayList<ParcelSet> squiggles = new ArrayList<ParcelSet>();
	/**
	 * Points of the stroke in progress. Each ACTION_DOWN replaces the list, and ACTION_UP hands it
	 * to currentSquiggle.
	 */
	ArrayList<Dimensions> currentPoints;
	ParcelSet currentSquiggle;
	/**
	 * When this is 1 and routing is enabled, submit also requires a delivery location.
	 */
	public static int releaseFlag;
	/**
	 * Formatted into the success toast after a submission commits.
	 */
	public static String codeWord;

	/**
	 * True once a photo has been captured. While it is set, taps on the picture panel open the
	 * preview dialog instead of the camera.
	 */
	boolean photoPreviewMode = false;
	/**
	 * The first package's recipient name found by setupRecipientFields. The name-copy button
	 * copies it into the signed-by field only when every package shares it.
	 */
	public String recipientName = "";
	String recipientLocation = "";
	/**
	 * Cleared by setupRecipientFields when any package's name or location differs from the first
	 * one seen.
	 */
	boolean sameRecipientName;
	boolean sameLocation;
	/**
	 * Set when the location was prefilled from the packages. The recipient autocomplete then
	 * leaves the location alone unless the user has emptied the field.
	 */
	boolean locationPrefilled = false;
	/**
	 * True only when MainActivity supplies a non-empty custom field key and allows modifying it.
	 * Layout, prefill and submit all branch on it.
	 */
	boolean hasCustomField = false;
	String customFieldKey = "";
	/**
	 * Result of the receiptstatus lookup for the delivery code. Only the exact string "1" shows
	 * the photo panel and enables image saving.
	 */
	String contactlessFlag;
	/**
	 * Read from the "enablePortraitMode" preference. Selects which set of layout rules
	 * onCreateView applies.
	 */
	boolean portraitMode;
	private TextView takePictureLabel;
	private ImageView cameraIcon;
	/**
	 * URI of the camera output file in the app cache dir. Its last path segment is used to delete
	 * that cache file and to name the image JSON.
	 */
	Uri photoUri;
	private static final int REQUEST_CAPTURE_IMAGE = 100;
	/**
	 * Reset to empty on every onCreateView.
	 */
	public static String pendingValue = "";
	/**
	 * Size limit passed to BitmapUtils.scaleBitmap before the photo is JPEG-encoded for the image
	 * JSON.
	 */
	final int maxImageSize = 1280;

	private Button clearButton;
	private Button submitButton;
	private TextView signedByLabel;
	private AutoCompleteTextView signedByField;
	private TextView packageCountLabel;
	private TextView damagedLabel;
	private ImageView damagedIcon;
	private TextView deliveryLocationLabel;
	private AutoCompleteTextView deliveryLocationField;
	private TextView customFieldLabel;
	private EditText customField;
	private ImageButton nameCopyButton;
	private LinearLayout signaturePanel;
	private LinearLayout contentLayout;
	private LinearLayout takePictureLayout;

	/**
	 * A non-static inner View, so it writes straight into the fragment's squiggles, currentPoints
	 * and currentSquiggle and calls setSubmitEnabled. Every stroke is drawn into one Path, and
	 * each ACTION_DOWN starts a new subpath in it.
	 */
	public class SignatureView extends View {
		private static final float STROKE_WIDTH = 2f;
		/**
		 * Padding added to each side of the dirty rectangle, so the edges of a 2-pixel stroke
		 * around the touched points are repainted too.
		 */
		private static final float INSET = 1f;
		/**
		 * Position of the previous handled event. resetBounds uses it to start the next dirty
		 * rectangle.
		 */
		private float lastX;
		private float lastY;
		private final RectF dirtyRect = new RectF();
		private Paint paint = new Paint();
		private Path path = new Path();


		/**
		 * Sets up a black, anti-aliased stroke paint with round joins. No fill is drawn, only the
		 * path outline.
		 */
		public SignatureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(STROKE_WIDTH);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Draws the whole accumulated path. Partial invalidation in onTouchEvent only limits
			// the area that is repainted.
			canvas.drawPath(path, paint);
		}

		/**
		 * Empties the path and both point lists. Submit is disabled only while the signed-by field
		 * is still enabled, because a locked recipient selection keeps submit enabled without any
		 * strokes.
		 */
		public void clearSignature() {
			path.reset();
			invalidate();
			if(currentPoints != null) {
				currentPoints.clear();
			}
			if(squiggles != null) {
				squiggles.clear();
			}
			if(signedByField.isEnabled()) {
				setSubmitEnabled(false);
			}
			// Cancel photo mode
			if(photoPreviewMode) {
				// Puts only the label and icon back to the capture state. The host activity's
				// stored image URI is not touched here.
				photoUri = null;
				photoPreviewMode = false;
				takePictureLabel.setText(R.string.signature_take_a_picture);
				cameraIcon.setImageResource(R.drawable.camera);
			}
		}

		/**
		 * Asks every ancestor, in turn, not to intercept touches, so a scrolling container or the
		 * pager cannot take over a stroke midway. The walk stops at the first ancestor that
		 * throws, logging its class and depth. It does nothing when the view is not attached.
		 */
		private void requestParentsPassTouches() {
			if (!isAttachedToWindow()) return;
			int hops = 0;
			for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
				try {
					// Tell parent to disallow intercept its touch events
					parent.requestDisallowInterceptTouchEvent(true);
				} catch (Throwable oops) {
					// Found an incompatible ViewParent
					String msg = "Parent threw in requestDisallowInterceptTouchEvent: "+
					             parent.getClass().getName()+" @"+hops+". "+oops;
					AppLogger.logInfo(msg);
					break;
				}
				hops += 1;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// DOWN starts a stroke. MOVE and UP append all batched historical samples plus the
			// current point to both the path and currentPoints. UP also commits the stroke to
			// squiggles. getAction keeps the pointer-index bits, so secondary-pointer events and
			// CANCEL fall to the default branch, return false and leave lastX/lastY unchanged.
			float eventX = event.getX();
			float eventY = event.getY();
			int action = event.getAction();

			switch(action) {
			case MotionEvent.ACTION_DOWN:
				requestParentsPassTouches();
				// The down position goes only into the path via moveTo. The recorded points begin
				// with the first move sample.
				currentSquiggle = new ParcelSet();
				currentPoints = new ArrayList<Dimensions>();
				path.moveTo(eventX, eventY);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Starts the dirty rectangle on the segment from the last event to this one, then
				// expandBounds grows it for each historical sample. Example: last (10,10), now
				// (30,5), history (40,20) gives left 10, right 40, top 5, bottom 20, and an
				// invalidated area of 9..41 by 4..21.
				resetBounds(eventX, eventY);
				// Batch historical data, to avoid calling invalidate too excessively
				final int historySize = event.getHistorySize();
				for (int idx = 0; idx < historySize; idx++) {
					float historicalX = event.getHistoricalX(idx);
					float historicalY = event.getHistoricalY(idx);
					Dimensions parcel = new Dimensions();
					parcel.setWidth(historicalX);
					parcel.setHeight(historicalY);
					currentPoints.add(parcel);
					expandBounds(historicalX, historicalY);
					path.lineTo(historicalX, historicalY);
				}
				Dimensions delParcel = new Dimensions();
				delParcel.setWidth(eventX);
				delParcel.setHeight(eventY);
				currentPoints.add(delParcel);
				path.lineTo(eventX, eventY);

				// Only a finished stroke is added to squiggles, so a stroke still being drawn is
				// never serialized.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					currentSquiggle.setParcels(currentPoints);
					squiggles.add( currentSquiggle );

					// The first finished stroke enables submit. Later strokes skip the call.
					if(!submitButton.isEnabled()) {
						setSubmitEnabled(true);
					}
				}

				invalidate((int) (dirtyRect.left - INSET), (int) (dirtyRect.top - INSET),
				           (int) (dirtyRect.right + INSET), (int) (dirtyRect.bottom + INSET));
				break;
			default:
				return false;
			}

			// Saved only for handled actions, so the next resetBounds starts from this point.
			lastX = eventX;
			lastY = eventY;
			return true;
		}

		/**
		 * Uses else-if because, once resetBounds has set a valid rectangle, a point cannot lie
		 * both left of left and right of right.
		 */
		private void expandBounds(float x, float y) {
			if (x < dirtyRect.left) {
				dirtyRect.left = x;
			} else if (x > dirtyRect.right) {
				dirtyRect.right = x;
			}
			if (y < dirtyRect.top) {
				dirtyRect.top = y;
			} else if (y > dirtyRect.bottom) {
				dirtyRect.bottom = y;
			}
		}

		/**
		 * Sets the rectangle to the box spanning the previous and current points, discarding the
		 * previous event's bounds.
		 */
		private void resetBounds(float x, float y) {
			dirtyRect.left = Math.min(lastX, x);
			dirtyRect.right = Math.max(lastX, x);
			dirtyRect.top = Math.min(lastY, y);
			dirtyRect.bottom = Math.max(lastY, y);
		}

		/**
		 * Draws the given view into the cached RGB_565 bitmap and compresses it as JPEG at quality
		 * 90. Any exception is swallowed, so the returned stream may hold partial output or
		 * nothing at all.
		 */
		public ByteArrayOutputStream captureJpeg(View v) {
			if(signatureBitmap == null ){
				signatureBitmap =   Bitmap.createBitmap (v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);;
			}
			Canvas c = new Canvas(signatureBitmap);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			try {
				v.draw(c);		
				signatureBitmap.compress(CompressFormat.JPEG, 90, bs);
			} catch(Exception ex) {
			}
			return bs;
		}
	}

	public static void hideKeyboard(Activity view) {    
	    InputMethodManager im = (InputMethodManager) view.getSystemService(Activity.INPUT_METHOD_SERVICE);      
	    View loc = view.getCurrentFocus();
	    // With no focused view, a new View is made so the call still has a view to take a window
	    // token from.
	    if(loc==null) loc=new View(view);
	    im.hideSoftInputFromWindow(loc.getWindowToken(), 0);
	}

	/** Compose signature data as xml.
	 * @param holder  Name of signature
	 * @param signatureSet  Set of one or more squiggles comprising the signature
	 * @return XML formatted text of signature
	 * @throws IOException  occurs only if the StringWriter for holding the xml throws an exception
	 */
	static public String buildSignatureXml(String holder, ArrayList<ParcelSet> signatureSet) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "Signature");
			// The namespace declarations are written as ordinary attributes with an empty
			// namespace, so they appear literally on the Signature element.
			serializer.attribute("","xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
			serializer.attribute("","xmlns:xsd","http://www.w3.org/2001/XMLSchema");
			serializer.attribute("","holder",holder);
			serializer.attribute("","xmlns","http://www.signatures.example/services/");
		ParcelSet currentParcel;
		// Writes one squiggles element per stroke and one points element per Dimensions, taking x
		// from width and y from height. Example: a stroke with (3.0,4.0) and (5.0,6.0) gives
		// squiggles xmlns="" with points x="3.0" y="4.0" and points x="5.0" y="6.0".
		for(int index = 0; index < signatureSet.size(); index++) {
			serializer.startTag("", "squiggles");
				// Resets the default namespace, so squiggles and points are not placed in the
				// namespace declared on Signature.
				serializer.attribute("","xmlns","");
				currentParcel = signatureSet.get(index);
				for(int dimIndex = 0; dimIndex < currentParcel.getParcels().size(); dimIndex++) {
					serializer.startTag("", "points");
						serializer.attribute("","x",String.valueOf(currentParcel.getParcels().get(dimIndex).getWidth()));
						serializer.attribute("","y",String.valueOf(currentParcel.getParcels().get(dimIndex).getHeight()));
					serializer.endTag("", "points");
				}
			serializer.endTag("","squiggles");	
		}
		// An empty signature still yields one empty squiggles element (without the xmlns reset),
		// so the document always has at least one.
		if(signatureSet.isEmpty()) {
			serializer.startTag("","squiggles");
			serializer.endTag("","squiggles");
		}
		serializer.endTag("", "Signature");
		serializer.endDocument();
		return writer.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.signature_dialog, null);
		// Adding the two flags equals OR-ing them, since they occupy different bits.
		// setupRecipientFields later replaces this mode with always-hidden.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE+
				   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// The preference decides which of the two layout rule sets below is applied.
		portraitMode = getActivity().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE).getBoolean("enablePortraitMode",false);

		clearButton = (Button) view.findViewById(R.id.signatureButtonClear);
		// Removing the transformation method drops the theme's all-caps transformation, so button
		// labels show exactly as written.
		clearButton.setTransformationMethod(null);
		clearButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		clearButton.setOnClickListener(this);
		submitButton = (Button) view.findViewById(R.id.signatureButtonSubmit);
		submitButton.setTransformationMethod(null);
		submitButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		submitButton.setOnClickListener(this);

		takePictureLayout = (LinearLayout) view.findViewById(R.id.takePicture);
		takePictureLabel = (TextView) view.findViewById(R.id.takePictureText);
		cameraIcon = (ImageView) view.findViewById(R.id.cameraIcon);

		signedByLabel = (TextView) view.findViewById(R.id.signatureSignedByLabel);
		signedByField = (AutoCompleteTextView) view.findViewById(R.id.signatureSignedBy);
		signedByField.setBackgroundResource(R.drawable.editbox_background);
		// Suggestions appear only after three characters have been typed.
		signedByField.setThreshold(3);
		packageCountLabel = (TextView) view.findViewById(R.id.numberPackages);
		damagedLabel = (TextView) view.findViewById(R.id.damagedPackages);
		damagedIcon = (ImageView) view.findViewById(R.id.damagedPackagesIcon);
		deliveryLocationField = (AutoCompleteTextView) view.findViewById(R.id.deliveryLocation);
		deliveryLocationField.setBackgroundResource(R.drawable.editbox_background);
		customFieldLabel = (TextView) view.findViewById(R.id.deliveryCustomFieldLabel);
		customField = (EditText) view.findViewById(R.id.deliveryCustomField);
		customField.setBackgroundResource(R.drawable.editbox_background);
		nameCopyButton = (ImageButton) view.findViewById(R.id.imageButton1);
		deliveryLocationLabel = (TextView) view.findViewById(R.id.deliveryLocationLabel);
		contentLayout = (LinearLayout) view.findViewById(R.id.relativeLayout1);

		noteTexts = new ArrayList<String>();

		Resources res = getResources();
		
		// Converts the dp margins below to pixels. At density 2.0, -14 dp becomes -28 px.
		float screenDensity = getResources().getDisplayMetrics().density;
		
		// getExtras must be non-null: numPackages, release and codeword are all read from it.
		int packageCount = getActivity().getIntent().getExtras().getInt("numPackages");
		// Picks the singular format for exactly one package and the plural format otherwise,
		// including zero.
		packageCountLabel.setText(packageCount == 1 ? String.format(res.getString(R.string.signature_signing_for_package), packageCount)
				: String.format(res.getString(R.string.signature_signing_for_packages), packageCount));
		deliveryCode = getActivity().getIntent().getStringExtra("code");

		scannedItems = getActivity().getIntent().getParcelableArrayListExtra("scans"); 

		releaseFlag = getActivity().getIntent().getExtras().getInt("release");
		codeWord = getActivity().getIntent().getExtras().getString("codeword");
		// Reset so that no value survives from an earlier instance, since the field is static.
		pendingValue = "";

		// Hide photo panel unless the status allows contactless delivery
		contactlessFlag = DatabaseManager.mainHelper.queryStringWithArgs("select contactlessdelivery from receiptstatus where code = " + DatabaseUtils.sqlEscapeString(String.valueOf(deliveryCode)), "");
		if(!contactlessFlag.equals("1")) {
			takePictureLayout.setVisibility(View.INVISIBLE);
		}

		// Register callback to receive messages from the hosting activity
		((SignaturePager) getActivity()).setCaptureFragment(this);

		// For each scan, an internal-prefixed number is parsed as an int id (parseInt throws on a
		// non-numeric suffix) and any other number is looked up as a tracking number. Scans with
		// no matching package are skipped.
		damagedPackages = new ArrayList<PackageRecord>();
		PackageRecord pack;
		for(int index = 0; index < scannedItems.size(); index++) {
			pack = null;
			if(TrackingNumber.hasInternalPrefix(scannedItems.get(index).getTrackingNo())) {
				pack = PackageRecord.findByInternalId( Integer.parseInt(TrackingNumber.stripInternalPrefix(scannedItems.get(index).getTrackingNo())) );
			}
			else {
				pack = PackageRecord.findPackageByNumber(scannedItems.get(index).getTrackingNo());
			}
			if(pack != null) {
				if(pack.hasDamage == 1) {
					damagedPackages.add( pack );
				}
			}
		}

		// The layout changes below run only when at least one damaged package was found.
		if(damagedPackages.size() > 0) {
			damagedLabel.setText(damagedPackages.size() == 1 ? String.format(res.getString(R.string.signature_damaged_package), damagedPackages.size())
					: String.format(res.getString(R.string.signature_damaged_packages), damagedPackages.size()));
			damagedIcon.setVisibility(View.VISIBLE);
			
			// Adjust position of damaged icon & text
			RelativeLayout.LayoutParams lpImg = (RelativeLayout.LayoutParams) damagedIcon.getLayoutParams();
			lpImg.setMargins((int) (-14 * screenDensity), (int) (4 * screenDensity), (int) (-14 * screenDensity), 0 );
			// Portrait: the icon goes below the count label. With the photo panel shown, the icon
			// is pinned left and its top/right rules are removed (addRule with 0 clears a rule).
			// Without the panel, it is pinned to the top.
			if(portraitMode) {
				lpImg.addRule(RelativeLayout.BELOW, this.packageCountLabel.getId());
				if(contactlessFlag.equals("1")) {
					lpImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lpImg.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
					lpImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
				}
				else {
					lpImg.addRule(RelativeLayout.ALIGN_PARENT_TOP,1);
					lpImg.setMargins(0, 0, (int) (-12 * screenDensity), (int) (4 * screenDensity)); 
				}
				this.damagedIcon.setLayoutParams(lpImg);

				// Places the damaged text after the icon when the photo panel is shown, and nudges
				// the photo panel down.
				RelativeLayout.LayoutParams lpTxt = (RelativeLayout.LayoutParams) damagedLabel.getLayoutParams();
				lpTxt.setMargins(0, (int) (2f * screenDensity), (int) (-12 * screenDensity), (int) (4 * screenDensity) ); 
				if(contactlessFlag.equals("1")) {
					lpTxt.addRule(RelativeLayout.START_OF,0);
					lpTxt.addRule(RelativeLayout.END_OF,R.id.damagedPackagesIcon);
					RelativeLayout.LayoutParams lpPhoto = (RelativeLayout.LayoutParams) takePictureLayout.getLayoutParams();
					lpPhoto.setMargins(0, 8, 0, 0);
					takePictureLayout.setLayoutParams(lpPhoto);
				}
				this.damagedLabel.setLayoutParams(lpTxt);

				// Moves the main content below the damaged icon so the two do not overlap.
				RelativeLayout.LayoutParams lpPan = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				lpPan.addRule(RelativeLayout.BELOW, damagedIcon.getId() );
				contentLayout.setLayoutParams(lpPan);
			}
			else {
				// Landscape: the icon is always below the count label and pinned left, with the
				// text placed after it.
				lpImg.addRule(RelativeLayout.BELOW, this.packageCountLabel.getId());
				lpImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lpImg.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
				lpImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
				this.damagedIcon.setLayoutParams(lpImg);

				RelativeLayout.LayoutParams lpTxt = (RelativeLayout.LayoutParams) damagedLabel.getLayoutParams();
				lpTxt.setMargins( 0, (int) (2f * screenDensity), (int) (-12 * screenDensity), (int) (4 * screenDensity) );
					lpTxt.addRule(RelativeLayout.START_OF,0);
					lpTxt.addRule(RelativeLayout.END_OF,R.id.damagedPackagesIcon);
				this.damagedLabel.setLayoutParams(lpTxt);

				// Replace spacer between damaged-pack-label & photo-button
				lpTxt.addRule(RelativeLayout.START_OF, takePictureLayout.getId());
				// The density is truncated before multiplying, so at density 1.5 the height is 20
				// px and at 2.0 it is 40 px.
				lpTxt.height = 20*(int) screenDensity;
				lpTxt.setMargins(0, (int) (2f * screenDensity), (int) (6 * screenDensity), 0);
				lpTxt.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
				lpTxt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
			}
		}

        // True only for the SMALL screen-size class. Labels shrink to 11 dip there.
        boolean smallScreenMode = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL);
		if(smallScreenMode) {
			signedByLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
			deliveryLocationLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
			customFieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
			// On small portrait screens the buttons move below the location field, and the field
			// stretches to the right edge.
			if(portraitMode) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) submitButton.getLayoutParams();
				lp.addRule(RelativeLayout.BELOW,deliveryLocationField.getId());
				submitButton.setLayoutParams(lp);

				RelativeLayout.LayoutParams lpClear = (RelativeLayout.LayoutParams) clearButton.getLayoutParams();
				lpClear.addRule(RelativeLayout.BELOW,deliveryLocationField.getId());
				clearButton.setLayoutParams(lpClear);

				RelativeLayout.LayoutParams lpDeliveryLocationField = (RelativeLayout.LayoutParams) deliveryLocationField.getLayoutParams();
				lpDeliveryLocationField.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				deliveryLocationField.setLayoutParams(lpDeliveryLocationField);
			}
		}

		// The custom field is shown only when MainActivity supplies a non-empty key and allows
		// modifying it.
		this.customFieldKey = MainActivity.customDeliveryField;
		if(customFieldKey != null && !customFieldKey.isEmpty() && MainActivity.customDeliveryFieldModify) {
			hasCustomField = true;
		}

		if(hasCustomField) {
			// Change the focus map
			deliveryLocationField.setNextFocusDownId(customField.getId());
			// Portrait: the custom field row sits below the location field, and both buttons move
			// below the custom field.
			if(portraitMode) {
				RelativeLayout.LayoutParams lpSignedBy = (RelativeLayout.LayoutParams) signedByField.getLayoutParams();
				lpSignedBy.addRule(RelativeLayout.ALIGN_RIGHT, submitButton.getId());
				signedByField.setLayoutParams(lpSignedBy);

				RelativeLayout.LayoutParams lpDeliveryLocationField = (RelativeLayout.LayoutParams) deliveryLocationField.getLayoutParams();
				lpDeliveryLocationField.addRule(RelativeLayout.LEFT_OF,0);
				lpDeliveryLocationField.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				lpDeliveryLocationField.addRule(RelativeLayout.ALIGN_RIGHT, clearButton.getId());
				lpDeliveryLocationField.addRule(RelativeLayout.ALIGN_LEFT,0);
				deliveryLocationField.setLayoutParams(lpDeliveryLocationField);

				RelativeLayout.LayoutParams lpDeliveryLocationLabel = (RelativeLayout.LayoutParams) deliveryLocationLabel.getLayoutParams();
				lpDeliveryLocationLabel.addRule(RelativeLayout.ALIGN_RIGHT, 0);
				deliveryLocationLabel.setLayoutParams(lpDeliveryLocationLabel);

				RelativeLayout.LayoutParams lpCustomFieldLabel = (RelativeLayout.LayoutParams) customFieldLabel.getLayoutParams();
				lpCustomFieldLabel.addRule(RelativeLayout.BELOW, deliveryLocationField.getId());
				lpCustomFieldLabel.addRule(RelativeLayout.ALIGN_BASELINE, customField.getId());
				lpCustomFieldLabel.addRule(RelativeLayout.LEFT_OF, 0);
				customFieldLabel.setLayoutParams(lpCustomFieldLabel);
				customFieldLabel.setPadding(0, 0, 0, 0);

				RelativeLayout.LayoutParams lpCustomField = (RelativeLayout.LayoutParams) customField.getLayoutParams();
				lpCustomField.addRule(RelativeLayout.BELOW, deliveryLocationField.getId());
				customField.setLayoutParams(lpCustomField);

				RelativeLayout.LayoutParams lpSubmit = (RelativeLayout.LayoutParams) submitButton.getLayoutParams();
				lpSubmit.addRule(RelativeLayout.BELOW,customField.getId());
				submitButton.setLayoutParams(lpSubmit);

				RelativeLayout.LayoutParams lpClear = (RelativeLayout.LayoutParams) clearButton.getLayoutParams();
				lpClear.addRule(RelativeLayout.BELOW,customField.getId());
				clearButton.setLayoutParams(lpClear);

			}
			else {
				// Landscape: the buttons line up with the signed-by baseline, and the name-copy
				// button sits left of submit, with signed-by left of that button.
				RelativeLayout.LayoutParams lpSubmit = (RelativeLayout.LayoutParams) submitButton.getLayoutParams();
				lpSubmit.addRule(RelativeLayout.ALIGN_BASELINE, signedByField.getId());
				submitButton.setLayoutParams(lpSubmit);

				RelativeLayout.LayoutParams lpClear = (RelativeLayout.LayoutParams) clearButton.getLayoutParams();
				lpClear.addRule(RelativeLayout.ALIGN_BASELINE, signedByField.getId());
				clearButton.setLayoutParams(lpClear);

				RelativeLayout.LayoutParams lpSignedBy = (RelativeLayout.LayoutParams) signedByField.getLayoutParams();
				lpSignedBy.addRule(RelativeLayout.ALIGN_RIGHT, 0);
				lpSignedBy.addRule(RelativeLayout.LEFT_OF, nameCopyButton.getId());
				lpSignedBy.addRule(RelativeLayout.ALIGN_LEFT, 0);
				signedByField.setLayoutParams(lpSignedBy);

				RelativeLayout.LayoutParams lpBtn = (RelativeLayout.LayoutParams) nameCopyButton.getLayoutParams();
				lpBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				lpBtn.addRule(RelativeLayout.LEFT_OF, submitButton.getId());
				lpBtn.addRule(RelativeLayout.ALIGN_LEFT, 0);
				nameCopyButton.setLayoutParams(lpBtn);
			}
			customFieldLabel.setVisibility(View.VISIBLE);
			customField.setVisibility(View.VISIBLE);
		}

		// The stored secret's chars are turned into the user name recorded on every delivery and
		// note row.
		userName = SecureStorage.charsToString(SecureStorage.readSecret(getActivity().getApplicationContext(),"username").getChars());

		// Built in code with null attributes, given the signature background and sized to fill the
		// panel.
		signatureView = new SignatureView(getActivity(), null);
		signatureView.setBackgroundDrawable(getResources().getDrawable(R.drawable.signature));
		signaturePanel = (LinearLayout) view.findViewById(R.id.signaturePanel);
		signaturePanel.addView(signatureView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Remove dim effect from background
		WindowManager.LayoutParams wLp = getActivity().getWindow().getAttributes();
		// A zero dim amount leaves the content behind this window undimmed.
		wLp.dimAmount = 0.0f;
		getActivity().getWindow().setAttributes(wLp);
		// Submit starts disabled. A finished stroke, a captured photo or a locked recipient
		// selection enables it.
		setSubmitEnabled(false);

		// Must run after scannedItems and hasCustomField are set, since both drive the prefill
		// queries.
		setupRecipientFields(savedInstanceState);

		return view;
	}

	/**
	 * Disabled buttons are drawn at half opacity as well as being unclickable.
	 */
	private void setSubmitEnabled(boolean value) {
		submitButton.setEnabled(value);
		submitButton.setAlpha(value ? 1f : 0.5f);
	} 	

	/*
	 * Prefill recipient fields based on selected packages
	 */
	private void setupRecipientFields(Bundle savedInstanceState) {

		// Replaces the visible-keyboard mode set in onCreateView, so the prefill starts with the
		// keyboard hidden.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// %s is later filled with the lookup column, and the final ? always takes the item's key.
		// The custom field variants add a leading argument: the field key bound to cf.name, or
		// columnSpec[1] bound to c.type. The package variant puts columnSpec[1] in the select list
		// and adds no argument.
		String recipQuery = "SELECT p.recipient_name, p.recipient_location FROM package p WHERE %s = ?";
		ArrayList<String> queryArgsList = new ArrayList<String>();

		CustomField fld;
		if(hasCustomField) {
			fld = CustomField.findField(customFieldKey, true);
			if(fld != null && fld.columnSpec != null) {
				// The same label is stored for NoSignReasonFragment so that page shows the same
				// caption.
				customFieldLabel.setText(fld.getDisplayName() + ":");
				// Save label name
				NoSignReasonFragment.savedCustomLabel = fld.getDisplayName() + ":";
				// wire-up recipient custom field
				if(fld.columnSpec[0].equals("customfield")) {
					queryArgsList.add(customFieldKey);
					recipQuery = "SELECT p.recipient_name, p.recipient_location, cf.value AS customvalue FROM package p "
							+ "LEFT OUTER JOIN customfield cf ON cf.receipt_internalid = p.receipt_internalid AND cf.name = ? "
							+ "WHERE %s = ?";				
				}
				else if(fld.columnSpec[0].equals("package")) {
					recipQuery = "SELECT p.recipient_name, p.recipient_location, p.trackingnumber, " + fld.columnSpec[1] + " AS customvalue "
							+ "FROM package p INNER JOIN receipt r ON p.receipt_internalid = r.internalid "
							+ "WHERE %s = ?";
				}
				else if(fld.columnSpec[0].equals("contact")) {
					queryArgsList.add(fld.columnSpec[1]);
					recipQuery = "SELECT p.recipient_name, p.recipient_location, c.content AS customvalue FROM package p "
							+ "LEFT OUTER JOIN contact c ON p.receipt_internalid = c.receipt_internalid AND c.type = ? "
							+ "WHERE %s = ?";
				}
			}
		}

		// The array gets one slot beyond the leading arguments, and each item overwrites that last
		// slot with its key. Example for the customfield variant: [customFieldKey,
		// trackingNumber].
		int userQueryArgCount = queryArgsList.size();
		String[] queryArgsArray = queryArgsList.toArray(new String[userQueryArgCount + 1]);
		sameLocation = true;
		sameRecipientName = true;
		String customValue = "";
		boolean sameCustom = true;
		String column;
		Cursor c = null;

		for(int index = 0; index < scannedItems.size(); index++) {
			boolean isFolder = false;
			// Internal-prefixed numbers are matched on receipt_internalid with the prefix
			// stripped. All others are matched on trackingnumber.
			if(TrackingNumber.hasInternalPrefix(scannedItems.get(index).getTrackingNo())) {
				queryArgsArray[userQueryArgCount] = TrackingNumber.stripInternalPrefix(scannedItems.get(index).getTrackingNo());
				column = "p.receipt_internalid";
			}
			else {
				queryArgsArray[userQueryArgCount] = scannedItems.get(index).getTrackingNo();
				column = "p.trackingnumber";
			}
			
			try {
				// Items starting with "folder" (any case) are mail records. The text after those
				// six characters is a recipient import code.
				if(scannedItems.get(index).getTrackingNo().toLowerCase().startsWith("folder") == true) {
					String query = "SELECT * FROM hdmmailrecords WHERE recipientimportcode = ?;";
					c = DatabaseManager.receiptsDb.rawQuery(query, new String[]{ scannedItems.get(index).getTrackingNo().substring(6) });
					isFolder = true;
				}
				else	c = DatabaseManager.receiptsDb.rawQuery(String.format(recipQuery, column), queryArgsArray);
	
				// The first matching package seeds name, location and custom value, but only while
				// both name and location are still empty. Every package is then compared with that
				// seed. Example: locations "A" then "B" clear sameLocation, so the field is not
				// prefilled.
				if(c.moveToFirst() && !isFolder) {
					if(recipientLocation.equals("") && recipientName.equals("")) {
						recipientLocation = c.getString(c.getColumnIndexOrThrow("recipient_location"));
						recipientName =     c.getString(c.getColumnIndexOrThrow("recipient_name"));
						if(customValue.equals("") && c.getColumnIndex("customvalue") > -1)
							customValue = c.getString(c.getColumnIndexOrThrow("customvalue"));
						// A null custom value from the join is treated as empty, so later
						// comparisons and the emptiness check work.
						if(customValue == null)   customValue = "";
					}
					if(!recipientLocation.equals(c.getString(c.getColumnIndexOrThrow("recipient_location")))) {
						sameLocation = false;
					}
					if(!recipientName.equals(c.getString(c.getColumnIndexOrThrow("recipient_name")))) {
						sameRecipientName = false;
					}
					if(c.getColumnIndex("customvalue") > -1 && !customValue.equals(c.getString(c.getColumnIndexOrThrow("customvalue")))) {
						sameCustom = false;
					}
				}
				else if(c.moveToFirst() && isFolder) {
					String recipname = c.getString(c.getColumnIndexOrThrow("recipientname"));
					String query = "SELECT * FROM recipients WHERE recipientname = ?";
					Cursor recipCs = DatabaseManager.mainDb.rawQuery(query, new String[]{ String.valueOf(recipname) });
					String recipLoc = "";   if(recipCs.moveToFirst())   recipLoc = recipCs.getString(recipCs.getColumnIndexOrThrow("recipientlocation"));
					recipCs.close();

					if(recipientLocation.equals("") && recipientName.equals("")) {
						recipientName = recipname;
						recipientLocation = recipLoc;
					}
				}
			} 
			finally { if(c != null) {   c.close();  }   }
		}
		// A value is prefilled only when every compared package agreed and it is non-empty. It is
		// also copied to NoSignReasonFragment so that page starts with the same value.
		if(sameCustom && !customValue.equals("")) {
			customField.setText(customValue);
			NoSignReasonFragment.savedCustomField = customValue;
		}
		// Prefilling the location also sets locationPrefilled, which guards it against the
		// recipient autocomplete.
		if(sameLocation && !recipientLocation.equals("")) {
			deliveryLocationField.setText(recipientLocation);
			NoSignReasonFragment.savedLocation = recipientLocation;
			locationPrefilled = true;
		}

		AutocompleteSetup locationSetup = new AutocompleteSetup(1, deliveryLocationField);
		locationSetup.setFocusNext(false);
		// A chosen suggestion replaces the text only when the field is empty. In every case the
		// dropdown closes, focus clears and the keyboard hides.
		locationSetup.setListener(new AutocompleteSetup.SelectionListener() {
			@Override
			public void onValueSelected(Object raw, int selection) {
				if(raw != null) {
					// Avoid replacing text already entered
					if(deliveryLocationField.getText().toString().isEmpty()) { 
						deliveryLocationField.setText(raw.toString());
					}
				}
				//close the drop down, remove focus, hide keyboard
				deliveryLocationField.dismissDropDown();
				deliveryLocationField.clearFocus();
				hideKeyboard(getActivity());
			}
		});
		locationSetup.setupView(getActivity());

		// Signed-by suggestions carry a RecipientSummary. The full Recipient fills the location
		// unless a prefilled location is still present, and its location2 is stored for
		// NoSignReasonFragment.
		AutocompleteSetup signedByLoc = new AutocompleteSetup(3, signedByField);
		signedByLoc.setListener(new AutocompleteSetup.SelectionListener() {
			@Override
			public void onValueSelected(Object raw, int selection) {
				if(raw != null) {
					Recipient r = Recipient.findById( ((Recipient.RecipientSummary) raw).recipientNo );
					if(r != null) {
						if(!locationPrefilled || deliveryLocationField.getText().toString().equals("") ) {
							locationSetup.setValue( r.location );
							deliveryLocationField.dismissDropDown();
							signedByField.dismissDropDown();
							NoSignReasonFragment.savedLocation = r.location2;
						}
						// When the selection is -3, the field is locked and the copy button hidden
						// on a posted runnable, and submit is enabled even with no strokes. The
						// same happens when no Recipient is found.
						if(selection == -3) {
							signedByField.post(new Runnable() {
								public void run() {
									signedByField.setEnabled(false);
									signedByField.setFocusableInTouchMode(false);
									signedByField.setFocusable(false);
									nameCopyButton.setVisibility(View.INVISIBLE);
								}
							});
							setSubmitEnabled(true);
						}
					}
					else {
						if(selection == -3) {
							signedByField.post(new Runnable() {
								public void run() {
									signedByField.setEnabled(false);
									signedByField.setFocusableInTouchMode(false);
									signedByField.setFocusable(false);
									nameCopyButton.setVisibility(View.INVISIBLE);
								}
							});
							setSubmitEnabled(true);
						}
					}
				}
				hideKeyboard(getActivity());
			}
		});
		signedByLoc.setupView(getActivity());

		// In capture mode, a tap creates a temporary .jpg in the app cache that anyone may write,
		// gives the camera its FileProvider URI on API 22 and up, and starts the camera only if
		// some activity can handle the intent. Any failure shows a toast. In preview mode, the tap
		// opens the preview dialog instead.
		takePictureLayout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!photoPreviewMode) {
					// Create start camera intent
					try {
						File file = File.createTempFile( Long.toString( ( new Date() ).getTime() ), ".jpg", getContext().getApplicationContext().getCacheDir() );
						file.setWritable(true, false);
						photoUri = Uri.fromFile( file );
						if ( Build.VERSION.SDK_INT >= 22 ) {
							photoUri = FileProvider.getUriForFile(getActivity(), "com.telvatec.sqbx.fileprovider", file );
						}
						Intent photoCaptureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
						photoCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						photoCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						if ( photoCaptureIntent.resolveActivity( getActivity().getPackageManager() ) != null ) {
							startActivityForResult( photoCaptureIntent, REQUEST_CAPTURE_IMAGE );
						}
					}
					catch( Exception ex ) {
						Resources res = getResources();
						Toast.makeText( getActivity().getApplicationContext(), res.getString(R.string.error_taking_photo), Toast.LENGTH_SHORT).show();
					} 
				}
				else {
					buildPhotoPreviewDialog().show();
				}
			}
		});

		nameCopyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies only a non-empty name shared by every package, then moves focus on to the
				// location field.
				if(sameRecipientName && !recipientName.equals("")) {
					signedByField.setText( recipientName );
					deliveryLocationField.requestFocus();
				}
			}
		});

		// The fragment's onClick handles the damaged icon and opens the package viewer.
		damagedIcon.setOnClickListener(this);

	}

	/**
	 * Loads, scales and JPEG-encodes the photo, then Base64-encodes it. URL encoding the Base64
	 * text keeps its line breaks and its +, / and = out of the raw JSON string. Returns false,
	 * writing nothing, when the photo cannot be loaded. groupUuid must be set first, since it goes
	 * into the JSON.
	 */
	private boolean saveImageJson() throws IOException {
		File directory = MainActivity.getFileByName("Images/");
		directory.setReadable(true);
		directory.setWritable(true);
	    // A directory that cannot be created is only logged. The FileWriter below then throws
	    // IOException, which the submit handler reports as a database error.
	    if (!directory.exists() && !directory.mkdirs()) {
	        AppLogger.logInfo("AddMultiReceive: Couldn't create image storage directory sqbx/images");
	    }			
		Bitmap bm = BitmapUtils.loadBitmap( getActivity().getApplicationContext(), photoUri );
		if(bm != null) {
			bm = BitmapUtils.scaleBitmap(bm, maxImageSize);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bm.compress( CompressFormat.JPEG, 90, out );
			byte[] bytearray = out.toByteArray();
			out.close();
			String base = Base64.encodeToString(bytearray, Base64.DEFAULT);
			String jsonData = "";
			jsonData += "{  \"imagedata\":\"" + URLEncoder.encode(base, "UTF-8") + "\",\n"
			+  "  \"groupuuid\":\"" + groupUuid + "\",\n"
			+  "  \"originalfilename\":\"" + photoUri.getLastPathSegment() + "\",\n"
			+  "  \"imagetype\":\"proofofdeliveryimage\"}";
			// Every "jpg" in the name is replaced, so "12345.jpg" is saved as "12345.json" in the
			// Images directory.
			String saveName = photoUri.getLastPathSegment().replace("jpg", "json");
			File jsonFile = new File( directory.getPath() + "/" + saveName );
			jsonFile.setReadable(true);
			jsonFile.setWritable(true);
			FileWriter fout = new FileWriter(jsonFile);
			try {
				fout.write(jsonData);	
			}
			finally {
				fout.close();
			}
			// After the JSON is written, the cache copy named by the URI's last segment is
			// deleted.
			File f = new File( getActivity().getCacheDir(), photoUri.getLastPathSegment() );
			f.delete();
		}
		return bm != null;
	}

	/**
	 * OK just closes the dialog. The clear button empties the host's image URI and returns to
	 * capture mode, which re-checks the strokes for submit.
	 */
	public Dialog buildPhotoPreviewDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setMessage( R.string.signature_preview_delivery_image_dialog_title )
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// OK... nothing to do, just close dialog
			}
		} )
		.setNegativeButton( R.string.signature_preview_delivery_image_dialog_clear_image, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((SignaturePager)getActivity()).setImageUri(null);
				setPhotoMode("capture");
			}
		} );
		View layout = inflater.inflate(R.layout.delivery_image_preview,null);
		ImageView img = (ImageView) layout.findViewById(R.id.deliveryImage);
		// Scale image to a fixed width, maintaining aspect.
		Bitmap bm = BitmapUtils.loadBitmap( getActivity().getApplicationContext(), photoUri );
		// The preview is scaled to 512 px wide with the aspect kept: a 2048x1536 photo becomes
		// 512x384. If the photo cannot be loaded, the image view stays empty.
		int targetWidth = 512;
		if(bm != null) {
			int targetHeight = (int) (bm.getHeight() * ((double) targetWidth / bm.getWidth()));
			img.setImageBitmap( Bitmap.createScaledBitmap( bm, targetWidth, targetHeight, true ));
		}
		builder.setView(layout);
		return builder.create();
	}

	/**
	 * The host activity sends mode strings such as "preview" or "capture", which are passed
	 * straight to setPhotoMode.
	 */
	@Override
	public void onMessage(String messageString) {
		// Listen for message from Host Activity instructing fragment how to display image data
		setPhotoMode( messageString );
	}

	/**
	 * "preview" enables submit even without strokes. "capture" enables it only if a stroke is
	 * drawn. Any other string changes nothing except focus.
	 */
	public void setPhotoMode(String mode) {
		switch(mode) {
		case "preview":
			photoPreviewMode = true;
			// The URI is read back from the host activity, which holds the captured image for the
			// pager.
			photoUri = ((SignaturePager)getActivity()).getImageUri();
			takePictureLabel.setText(R.string.signature_preview_picture);
			cameraIcon.setImageResource(R.drawable.eye);
			setSubmitEnabled(true);
			break;
		case "capture":
			photoPreviewMode = false;
			photoUri = null;
			takePictureLabel.setText(R.string.signature_take_a_picture);
			cameraIcon.setImageResource(R.drawable.camera);
			// Enable submit button if a signature is present
			if(squiggles.isEmpty()) {
				setSubmitEnabled(false);
			}
			else {
				setSubmitEnabled(true);
			}
			break;
		}
		// Runs for every mode string, including ones no case matches.
		deliveryLocationField.requestFocus();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// On a successful capture, the URI is handed to the host and preview mode is entered. On
		// cancel or any other result, the cache file named by the URI's last segment is deleted
		// and capture mode is restored.
		if ( resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAPTURE_IMAGE ) {
			((SignaturePager)getActivity()).setImageUri(photoUri);
			setPhotoMode("preview");
		}
		else {
			if(photoUri != null) {
				File unused = new File(getActivity().getCacheDir(), photoUri.getLastPathSegment());
				unused.delete();
			}
			((SignaturePager)getActivity()).setImageUri(null);
			setPhotoMode("capture");
		}
		deliveryLocationField.requestFocus();
	}
	
	@SuppressLint("StringFormatInvalid")
	@Override
	public void onClick(View target) {
		// Clear only wipes strokes and photo state. Submit validates the fields and then saves.
		// The damaged icon opens the package viewer.
		if(target == clearButton) {
			signatureView.clearSignature();
		}
		else if(target == submitButton) {

			Resources res = getResources();

			String signedBy = signedByField.getText().toString();
			
			// Requires a signed-by name and, when releaseFlag is 1 and routing is enabled, a
			// delivery location. Example: release 1, routing on, empty location leads to the
			// required-fields dialog.
			if(!signedBy.equals("") && !(deliveryLocationField.getText().toString().equals("") && releaseFlag == 1 && MainActivity.routingEnabled) ) {
				// Disabling submit here keeps a second tap from starting another submission while
				// this one runs.
				setSubmitEnabled(false);
				submitButton.setText(R.string.common_saving);

				long signatureid = 0;
				String signatureDate = "";
				String recipLocation ="";
				signatureData = "";
				try {
					signatureData = buildSignatureXml( signedBy, squiggles );
				}
				catch (IOException e) {
					// Exception gets thrown by the serializer for xml writing cannot happen to a string (no IO)
					e.printStackTrace();
				}
				try {
					// Every write below commits only if setTransactionSuccessful is reached. An
					// SQLException or an IOException from saveImageJson skips it, so
					// endTransaction rolls everything back. The activity finishes either way.
					DatabaseManager.receiptsDb.beginTransaction();
					// A signature row exists only when strokes were drawn. Otherwise signatureid
					// stays 0, and "0" is stored on the delivery rows.
					if(squiggles.size() > 0) {
						ContentValues values = new ContentValues();
						values.put("signature", signatureData);
						signatureid = DatabaseManager.receiptsDb.insert("signature", null, values );
					}

					Date accessDate = new Date();
					// Local-time timestamp shared by every note and delivery row of this
					// submission.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					signatureDate = dateFormat.format(accessDate);

					//one image can be associated for all scanned packages
					String imageName = "";
					// Regenerated on each submission before the loop, so saveImageJson and the
					// delivery rows use the same group id.
					groupUuid = UUID.randomUUID().toString();

					for(int index = 0; index < scannedItems.size(); index++) {
						String straightTrackingNo = scannedItems.get(index).getTrackingNo();
						Cursor rcpt = null;
						try {
							// Non-folder items are looked up by internal id or tracking number. An
							// item with no package row is skipped without any message.
							if(straightTrackingNo.toLowerCase().startsWith("folder") == false) {
								if(TrackingNumber.hasInternalPrefix(straightTrackingNo)) {
									String query = "receipt_internalid = ?";
									String receiptid = TrackingNumber.stripInternalPrefix(straightTrackingNo);
									rcpt = DatabaseManager.receiptsDb.query("package", null, query, new String[]{receiptid}, null, null, null);
								}
								else {
									rcpt = DatabaseManager.receiptsDb.rawQuery( "SELECT * FROM package WHERE trackingnumber = ?", new String[]{ straightTrackingNo } );
								}
								rcpt.moveToFirst();
								if(rcpt.isAfterLast() == false) {
									int internalId = rcpt.getInt(rcpt.getColumnIndexOrThrow("receipt_internalid"));
									String recipientName = rcpt.getString(rcpt.getColumnIndexOrThrow("recipient_name"));
									recipLocation = rcpt.getString(rcpt.getColumnIndexOrThrow("recipient_location"));
									// Recipients are matched by name prefix, and the first row
									// wins. Example: "Ann" matches "Anna Lee". Any % or _ typed in
									// the name also acts as a LIKE wildcard.
									String query = "recipientname LIKE ?";
									String param = signedBy + "%";
									Cursor rs = DatabaseManager.mainDb.query("recipients", new String[]{ "recipientno", "recipientlocation", "recipientname", "recipientcell", "recipientemail", "importcode", "costcenter", "mailboxno", "sendemail", "sendsms" }, 
											query, new String[]{param}, null, null, null);

									try {
										rs.moveToFirst();

										// The image is saved only once per submission, for the
										// first package found. When photoUri is null or the photo
										// cannot be loaded, imageName stays empty, so this block
										// runs again for each package.
										if(imageName.isEmpty() && contactlessFlag.equals("1")) {
											StringBuilder builder = new StringBuilder(imageName);
											if(photoUri != null)    builder.append(photoUri.getLastPathSegment());
											imageName = builder.toString();
											if(!saveImageJson()) imageName = "";
										}

										long deliveryId;
										// When the package has no recipient name and a recipient
										// matched, the recipient's details are copied in. Cell and
										// email contacts, notes, and two MODIFY delivery rows are
										// added, then the status delivery row. Otherwise only
										// notes, the image name, the state and one delivery row
										// are written.
										if(!rs.isAfterLast() && rcpt.getString( rcpt.getColumnIndexOrThrow("recipient_name") ).equals("")) {
											// Package has no recipient name: copy the matching recipient's details
											String costCenter = rs.getString(rs.getColumnIndexOrThrow("costcenter"));
											recipientName = rs.getString(rs.getColumnIndexOrThrow("recipientname"));
											recipLocation = rs.getString(rs.getColumnIndexOrThrow("recipientlocation"));
											String importCode = rs.getString(rs.getColumnIndexOrThrow("importcode"));
											String mailToNo = rs.getString(rs.getColumnIndexOrThrow("mailboxno"));
											String cell = rs.getString(rs.getColumnIndexOrThrow("recipientcell"));
											String email = rs.getString(rs.getColumnIndexOrThrow("recipientemail"));
											Integer sendEmail = rs.getInt(rs.getColumnIndexOrThrow("sendemail"));
											Integer sendSms = rs.getInt(rs.getColumnIndexOrThrow("sendsms"));

											ContentValues cvPackage = new ContentValues();
											// Only blank package columns are overwritten with the
											// recipient's name and location.
											if(rcpt.getString(rcpt.getColumnIndexOrThrow("recipient_name")).isEmpty())cvPackage.put("recipient_name", recipientName);
											if(rcpt.getString(rcpt.getColumnIndexOrThrow("recipient_location")).isEmpty())cvPackage.put("recipient_location",recipLocation);

											cvPackage.put("mailboxno", mailToNo);

											if(!imageName.isEmpty()) {
												cvPackage.put("proofofdeliveryimagefilename", imageName);
											}

											cvPackage.put("importcode", importCode);
											cvPackage.put("costcenter", costCenter);
											String whereClausePackage = "receipt_internalid = ?";
											DatabaseManager.receiptsDb.update( "package", cvPackage, whereClausePackage, new String[]{ "" + internalId });

											ContentValues cvContact = new ContentValues();
											cvContact.put("receipt_internalid", internalId);
											cvContact.put("type", "cell");
											cvContact.put("description", "cell");
											cvContact.put("content", cell);
											DatabaseManager.receiptsDb.insert("contact", null, cvContact);
											cvContact = new ContentValues();
											cvContact.put("receipt_internalid", internalId);
											cvContact.put("type", "email");
											cvContact.put("description", "email");
											cvContact.put("content", email);
											DatabaseManager.receiptsDb.insert("contact", null, cvContact);
											ContentValues cvNotes = new ContentValues();
											// One ContentValues is reused for every note, and each
											// pass overwrites all five keys before inserting.
											for(int index2 = 0; index2 < NoteFragment.notes.size(); index2++) {
												cvNotes.put("internalreceiptid", internalId);
												cvNotes.put("notetext", NoteFragment.notes.get(index2));
												cvNotes.put("notedate", signatureDate);
												cvNotes.put("noteby", userName);
												cvNotes.put("id",0);
												DatabaseManager.receiptsDb.insert("notes", null, cvNotes);
											}

											ContentValues cvDelChange = new ContentValues();
											cvDelChange.put("receipt_internalid", internalId);
											cvDelChange.put("date", signatureDate);
											cvDelChange.put("id",1);
											cvDelChange.put("statuscode", "MODIFY");
											cvDelChange.put("statuschangeddate", signatureDate);
											cvDelChange.put("statuschangedby", userName);
											// The MODIFY rows carry signature id -1 with ids 1 and
											// 2. The status row below uses id 3 and the real
											// signature id.
											cvDelChange.put("signatureid",-1);
											long changeId = DatabaseManager.receiptsDb.insert("delivery", null, cvDelChange);
											cvDelChange = new ContentValues();
											cvDelChange.put("receipt_internalid", internalId);
											cvDelChange.put("date", signatureDate);
											cvDelChange.put("id",2);
											cvDelChange.put("statuscode", "MODIFY");
											cvDelChange.put("statuschangeddate", signatureDate);
											cvDelChange.put("statuschangedby", userName);
											cvDelChange.put("signatureid",-1);
											DatabaseManager.receiptsDb.insert("delivery", null, cvDelChange);
											cvNotes = new ContentValues();
											// "DELV" sets receipt state 2 and any other code sets
											// 1. The recipient's email and SMS flags are copied to
											// the receipt too.
											if(deliveryCode.equals("DELV")) {
												cvNotes.put("state", 2);
											}
											else {
												cvNotes.put("state", 1);
											}
											cvNotes.put("sendemail", sendEmail);
											cvNotes.put("sendsms", sendSms);

											DatabaseManager.receiptsDb.update("receipt", cvNotes, "internalid = ?", new String[]{internalId + ""});
											cvDelChange = new ContentValues();
											cvDelChange.put("receipt_internalid", internalId);
											cvDelChange.put("date", signatureDate);
											cvDelChange.put("id",3);
											cvDelChange.put("statuscode", deliveryCode);
											cvDelChange.put("statuschangeddate", signatureDate);
											cvDelChange.put("statuschangedby", userName);
											cvDelChange.put("deliverer", userName);
											cvDelChange.put("signatureid", "" + signatureid);
											cvDelChange.put("groupid", groupUuid);
											cvDelChange.put("deliverylocation", deliveryLocationField.getText().toString());
											deliveryId = DatabaseManager.receiptsDb.insert("delivery", null, cvDelChange);
											cvDelChange = new ContentValues();
											// Pending change rows for this receipt (deliveryid
											// still null) are linked to the first MODIFY row's id.
											cvDelChange.put("deliveryid", changeId);
											String where = "receipt_internalid = ? AND deliveryid IS NULL";
											DatabaseManager.receiptsDb.update("changes", cvDelChange, where, new String[]{internalId + ""});
										}
										else {
											ContentValues cvNotes = new ContentValues();
											for(int index2 = 0; index2 < NoteFragment.notes.size(); index2++) {
												cvNotes.put("internalreceiptid", internalId);
												cvNotes.put("notetext", NoteFragment.notes.get(index2));
												cvNotes.put("notedate", signatureDate);
												cvNotes.put("noteby", userName);
												cvNotes.put("id",0);
												DatabaseManager.receiptsDb.insert("notes", null, cvNotes);
											}

											ContentValues cvPackage = new ContentValues();
											// The image name is written only when the status is
											// contactless and a photo URI exists.
											if(contactlessFlag.equals("1") && photoUri != null) {
												cvPackage.put("proofofdeliveryimagefilename", imageName);
												DatabaseManager.receiptsDb.update("package", cvPackage, "receipt_internalid = ?", new String[]{"" + internalId});
											}

											ContentValues cvReceipt = new ContentValues();
											if(deliveryCode.equals("DELV")) {
												cvReceipt.put("state", 2);
											}
											else {
												cvReceipt.put("state", 1);
											}
											DatabaseManager.receiptsDb.update("receipt", cvReceipt, "internalid = ?", new String[]{"" + internalId});

											ContentValues cvDelivery = new ContentValues();
											cvDelivery.put("receipt_internalid", internalId);
											cvDelivery.put("date", signatureDate);
											cvDelivery.put("id",1);
											cvDelivery.put("statuscode", deliveryCode);
											cvDelivery.put("statuschangeddate", signatureDate);
											cvDelivery.put("statuschangedby", userName);
											cvDelivery.put("deliverer", userName);
											cvDelivery.put("signatureid", "" + signatureid);
											// In this branch the signed-by text is stored in the
											// nosignreason column.
											cvDelivery.put("nosignreason", signedBy);
											cvDelivery.put("groupid", groupUuid);
											cvDelivery.put("deliverylocation", deliveryLocationField.getText().toString());
											deliveryId = DatabaseManager.receiptsDb.insert("delivery", null, cvDelivery);
										}

										// Save custom field contents
										if(hasCustomField && !customField.getText().toString().equals("")) {
											CustomField fld = CustomField.findField(customFieldKey, true);
											if(fld != null && (fld.columnSpec != null && !fld.columnSpec[2].isEmpty())) {
												ContentValues values = new ContentValues();
												values.put("receipt_internalid", internalId);
												values.put("deliveryid", deliveryId);
												values.put("tablename", fld.columnSpec[0]);
												values.put("field", fld.columnSpec[2]);
												values.put("value", customField.getText().toString());
												values.put("oldvalue", "");
												DatabaseManager.receiptsDb.insert("changes", null, values);
											}
										}
									}	
									finally {
										if(rs != null)
											rs.close();
									}
								}
							}
							else {
								// Folder items update the matching mail record instead of package
								// rows. The XML is never empty after a successful build, so the
								// stored signature is signatureid cast to int, which is 0 when no
								// strokes were drawn.
								MailRecord mailRecord = MailRecord.findFirstMatching("", "", straightTrackingNo.substring(6));

								mailRecord.signedBy = signedBy;
								mailRecord.deliveryLocation = deliveryLocationField.getText().toString();
								mailRecord.hdmStatusCode = "MAILFET";
								mailRecord.signature = (!signatureData.isEmpty() ? (int) signatureid : 0);
								MailRecord.save(mailRecord);
							}
						}
						finally {
							if(rcpt != null)
								rcpt.close();
						}
					}
					// Reached only when every item was written without an exception.
					DatabaseManager.receiptsDb.setTransactionSuccessful();   //success
					Toast.makeText(getActivity().getApplicationContext(), String.format(res.getString(R.string.signature_package_set), codeWord), Toast.LENGTH_SHORT).show();
				}
				catch(SQLException | IOException e) {
					Toast.makeText(getActivity().getApplicationContext(), res.getString(R.string.sync_error_accessing_database), Toast.LENGTH_LONG).show();
				}
				finally {
					DatabaseManager.receiptsDb.endTransaction();
				}
				// A FETCH submission raises the badge-dialog flag before the activity closes.
				if(deliveryCode.equals("FETCH"))    RetrievePackagePager.showBadgeDialog = true;
				getActivity().finish();
			}
			else {
				//prompt to fill in all fields
				LayoutInflater inflater = (getActivity()).getLayoutInflater(); 
				// Shown when validation fails. Its OK button does nothing beyond closing the
				// dialog.
				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

				View view = inflater.inflate(R.layout.basic_dialog, null); 

				TextView text = (TextView)view.findViewById(R.id.TextView01); 
				TextView title = (TextView) view.findViewById(R.id.dialogTitle);

				alertDialog.setView(view, 0, 0, 0, 0);

				text.setText(res.getString(R.string.signature_all_fields_required_message));
				title.setText(res.getString(R.string.signature_all_fields_required));
				title.setTextSize(27);
				alertDialog.setButton(res.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();	
			}
		}
		else if(target == damagedIcon) {
			// Shows only the packages found with hasDamage equal to 1.
			PackageRecord.showPackageViewer( getActivity(), damagedPackages );
		}
	}
	ArrayList<String> noteTexts;

	@Override
	public void onDestroy() {
		// Detaches the static pager's listeners and adapter, ignoring any error, and clears the
		// static reference.
		super.onDestroy();
		
		if(SignaturePager.pager != null) {
			try { SignaturePager.pager.clearOnPageChangeListeners(); SignaturePager.pager.setAdapter(null);  }
			catch(Exception ex) {}
			SignaturePager.pager = null;
		}
		
		// Clear path in cache directory
		if(photoUri != null) {
			// Deletes the cache file still named by photoUri, so a capture that was never
			// submitted does not stay in the cache.
			File toDelete = new File(getActivity().getCacheDir(), photoUri.getLastPathSegment());
			toDelete.delete();
		}
		takePictureLabel = null;
		// The click listener is removed before the button reference is dropped.
		if(submitButton != null) {   submitButton.setOnClickListener(null);   }
		submitButton = null;
	}
}

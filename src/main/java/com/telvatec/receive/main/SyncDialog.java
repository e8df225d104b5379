package com.telvatec.receive.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvatec.sqbx.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * The dialog shown to provide feedback during a sync attempt.
 */
public class SyncDialog extends DialogFragment {

	/**
	 * This class is basically a drawable kite
	 */
	public class Kite {
		private int originX;
		private int limitY;
		private int width;
		private int height;
		private float speed;
		private float posX;
		private float posY;
		private double velX;
		private double velY;

		public boolean finished;
		private float stepScale;

		private Drawable drawable;

		public Kite(int startX, int startY, int endX, int endY, float kiteSpeed, Drawable kiteDrawable, int kiteWidth, int kiteHeight, float scale) {
			posX = startX;
			posY = startY;
			originX = endX;
			limitY = endY;
			speed = kiteSpeed;
			width = kiteWidth;
			height = kiteHeight;
			finished = false;
			drawable = kiteDrawable;
			stepScale = scale;

			// Figure out where the kite is heading and what direction the kite
			// needs to be facing
			double angle = Math.atan2((limitY - posY), (originX - posX));
			velX = speed * Math.cos(angle);
			velY = speed * Math.sin(angle);
		}

		/**
		 * Update the kite's position, then draw it to the canvas.
		 *
		 * @param canvas The canvas to draw to
		 */
		public void moveAndDraw(Canvas canvas) {
			if (finished) {
				return;
			}
			// The step is scaled so kites cover the same physical distance per frame on any
			// density.
			posY += velY * stepScale;
			posX += velX * stepScale;

			// If the kite has reached its destination, kill it and return
			if (posY < limitY) {
				finished = true;
				return;
			}

			// Draw the drawable to the canvas
			drawable.setBounds((int) posX, (int) posY, (int) (posX + width), (int) (posY + height));
			drawable.draw(canvas);
		}
	}

	/**
	 * The animated view of kites flying up towards the header. The sizes are
	 * calculated from the canvas the first time it is drawn.
	 */
	public class SyncView extends SurfaceView {

		// The width, height, and usable width of the view
		private float viewWidth;
		private float viewHeight;
		private float usableWidth;

		// The kites currently on screen
		public ArrayList<Kite> kites;
		public int kiteTarget;
		public int kiteMargin;
		public float kiteSpeed;

		// The track header/footer images, and their heights
		private Drawable headerDrawable;
		private Drawable footerDrawable;
		private int headerHeight, footerHeight;
		private int footerTop;

		// The Y position new kites start from
		private int kiteMaxY;

		// Sync information
		public volatile boolean running;
		private boolean sized;
		public volatile boolean spawning;
		public float spawnDelay;
		private volatile boolean footerVisible;

		// The scale to correct for different screen sizes
		public float density;
		public int padding;

		/**
		 * Construct with default settings.
		 */
		public SyncView(Context context) {
			this(context, 25, 5, 6.5f, 45.0f);
		}

		/**
		 * Construct a new SyncView object.
		 *
		 * @param context     The activity
		 * @param targetKites The maximum number of kites on screen at once
		 * @param margin      The kite margin
		 * @param speed       The speed of the kites
		 * @param delay       The delay before a kite is spawned, in tens of
		 *                    milliseconds
		 */
		public SyncView(Context context, int targetKites, int margin, float speed, float delay) {
			super(context);
			kiteTarget = targetKites;
			kiteMargin = margin;
			kiteSpeed = speed;
			spawnDelay = delay;

			// Calculate a padding value based on DPI
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			density = metrics.density;
			// 4 density units, for example 8 px at density 2.
			padding = (int) (4 * density);

			running = false;
			spawning = false;
			sized = false;

			kites = new ArrayList<>();
			// Together with the transparent format set in the render thread, this draws the kites
			// above the dialog's own views.
			setZOrderOnTop(true);
		}

		/**
		 * Start the thread that redraws the surface while running.
		 */
		private void runRenderLoop() {
			// start2 starts the loops before it sets spawning. This guard therefore only blocks a
			// second start while a run is already active.
			if (spawning) {
				return;
			}
			final SurfaceHolder holder = getHolder();
			final SyncView view = this;
			new Thread(new Runnable() {

				@Override
				public void run() {
					Canvas canvas = null;
					holder.setFormat(PixelFormat.TRANSPARENT);

					while (view.running) {
						// Until spawning is set and the surface exists, this loop spins without
						// sleeping.
						if (!view.spawning || !holder.getSurface().isValid()) {
							continue;
						}

						try {
							// About 25 frames per second.
							Thread.sleep(40);
							canvas = holder.lockCanvas();
							synchronized (holder) {
								if (canvas == null) {
									continue;
								}

								// Clear canvas
								canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

								// Draw to the canvas
								onDraw(canvas);
							}
						} catch (InterruptedException e) {
						} finally {
							// The canvas is only posted if it was locked, so a null lock never
							// reaches unlockCanvasAndPost.
							if (canvas != null) {
								holder.unlockCanvasAndPost(canvas);
							}
						}
					}
				}
			}).start();
		}

		/**
		 * Loop that spawns kites at a random-ish rate.
		 */
		private void runSpawnLoop() {
			if (spawning) {
				return;
			}
			final SyncView view = this;
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean started = false;
					while (view.running) {
						try {
							if (!started) {
								// spawnDelay is in tens of milliseconds, so the default of 45
								// waits 450 ms. After that, the loop polls every 200 ms until a
								// kite can be added.
								Thread.sleep((int) (view.spawnDelay * 10.0f));
								started = true;
							} else {
								Thread.sleep(200);
							}
							if (started && view.spawning && view.kiteTarget > view.kites.size()) {
								spawnKite();
								// Wait the full delay again before the next kite
								started = false;
							}
						} catch (InterruptedException e) {
						}
					}

					// Clearing spawning on exit lets a later start2 launch fresh threads.
					view.spawning = false;
				}
			}).start();
		}

		/**
		 * Spawn a new kite in at a random spot and with a random velocity.
		 */
		private void spawnKite() {
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}

			Random random = new Random();

			// The width and height
			int width = 32;
			int height = 69;

			// The kite's starting and ending positions
			float quarterWidth = viewWidth / 20.0f;
			// Start columns step by viewWidth / 20. With viewWidth 400 the step is 20, so startX
			// is 35 to 355 and endingX is 15 to 175, plus 200 when the kite starts right of
			// centre. Each kite stays in the half it started in.
			int startX = 15 + (int) ((random.nextInt(17) + 1) * quarterWidth);
			int endingX = (int) (random.nextInt(9) * quarterWidth + 15.0f);
			// Move it over to the right half if it started there
			endingX += (int) ((startX > viewWidth / 2) ? viewWidth / 2 : 0);

			// Change the sizes a teeny bit sometimes (about 30% chance of happening)
			if (random.nextInt(100) > 70) {
				// Holds for 29 of 100 draws. The wiggle runs from -15 to 20, so height stays at
				// twice the width change: height 39 to 109, width 17 to 52.
				float wiggle = (int) ((random.nextInt(15) - 6) * 2.6);
				height += 2 * wiggle;
				width += wiggle;
			}

			// Randomize the kite speed a teeny bit as well
			float speed = kiteSpeed;
			if (random.nextInt(100) > 80) {
				// Holds for 19 of 100 draws. The scale runs from 0.86 to 1.15, so it is always
				// above zero.
				double scale = ((random.nextInt(30) - 14) * .01) + 1;
				if (scale > 0) {
					speed *= scale;
				}
			}

			// Pick a color for the kite
			Drawable kiteDrawable;
			// Blue gets 24 of 100 draws, red 20, yellow 20 and green the remaining 36.
			int chance = random.nextInt(100);
			if (chance > 75) {
				kiteDrawable = activity.getResources().getDrawable(R.drawable.bluekite);
			} else if (chance > 55) {
				kiteDrawable = activity.getResources().getDrawable(R.drawable.redkite);
			} else if (chance > 35) {
				kiteDrawable = activity.getResources().getDrawable(R.drawable.yellowkite);
			} else {
				kiteDrawable = activity.getResources().getDrawable(R.drawable.greenkite);
			}

			// Build a new kite
			Kite kite = new Kite(startX, kiteMaxY, endingX, 0, speed, kiteDrawable, width, height, density);

			// Only add the kite while the kite list isn't being drawn
			synchronized (kites) {
				if (spawning) {
					kites.add(kite);
				}
			}
		}

		/**
		 * Start the drawing thread. If the dialog is hidden and reshown,
		 * this must be called again.
		 */
		public void start2() {
			// The loops must see running as true before they start, or they exit at once.
			running = true;
			footerVisible = false;
			invalidate();
			runSpawnLoop();
			runRenderLoop();
			spawning = true;

			// Wait a bit before displaying the footer.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The footer appears 350 ms after the animation starts.
						Thread.sleep(350);
						footerVisible = true;
					} catch (InterruptedException e) {
					}
				}
			}).start();
		}

		/**
		 * Stop any threads and prevent bitmap from being drawn.
		 */
		public void stop() {
			running = false;
			footerVisible = false;
			invalidate();
		}

		/**Draw kites to the canvas.
		 *
		 * @param canvas The canvas to draw to.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			if (!running) {
				return;
			}

			// Figure out the details of the view's sizing
			if (!sized) {
				// The SurfaceView's width and height
				viewWidth = canvas.getWidth();
				viewHeight = canvas.getHeight();
				usableWidth = viewWidth - (2 * padding);

				// Base the footer's size on the height
				footerHeight = (int) (viewHeight * .33962265f);
				// Sizes are derived once from the first canvas. With a height of 1000,
				// footerHeight is 339 and footerTop is 534 plus padding. kiteMaxY is then
				// footerTop + 188.
				footerTop = (int) (viewHeight * .5345912f) + padding;

				// Base the 'header' height on the width
				headerHeight = (int) (usableWidth * .33333334f);

				// A little bit into the footer
				kiteMaxY = footerTop + (int) (footerHeight * .555f);

				// Only size once
				sized = true;

				// Grab the header and footer and set their bounds
				headerDrawable = getActivity().getResources().getDrawable(R.drawable.syncheader);
				headerDrawable.setBounds(padding, padding, (int) usableWidth + padding, headerHeight + padding);

				footerDrawable = getActivity().getResources().getDrawable(R.drawable.syncfooter);
				// The footer is drawn shifted up by padding from footerTop.
				footerDrawable.setBounds(padding, footerTop - padding, (int) usableWidth + padding, footerHeight + footerTop - padding);
			}

			// Pause kite spawning for a bit
			spawning = false;

			// Move and draw kites that aren't finished yet
			synchronized (kites) {
				Iterator<Kite> it = kites.iterator();
				while (it.hasNext()) {
					Kite kite = it.next();
					kite.moveAndDraw(canvas);

					// Remove the completed kite
					if (kite.finished) {
						it.remove();
					}
				}
			}

			// Unpause spawning
			spawning = true;

			// Draw the header last so kites don't move behind it (above it)
			headerDrawable.draw(canvas);
			if (footerVisible) {
				footerDrawable.draw(canvas);
			}
		}
	}

	// The custom dialog to be shown and its context
	private Dialog dialog;
	private ActionBarActivity activity;
	private int layoutResId;
	private SyncManager.ResultListener destroyCallback;
	private SyncManager.ResultListener createCallback;

	protected TextView statusView;
	protected SyncView syncView;

	// Waiting for the user to return from the date settings
	private SyncManager.ResultListener pendingCallback;
	private boolean waitingForSettings;

	public static final int SETTINGS_REQUEST_CODE = 5000;

	/**
	 * Prepare a new SyncDialog to be displayed.
	 *
	 * @param activity           The current ActionBarActivity
	 * @param layoutResId        The resource ID of the dialog's layout
	 * @param createCallback  Callback run after the dialog has been
	 *                           created and is ready to be used (boolean value
	 *                           is meaningless)
	 * @param destroyCallback Callback run when the dialog is destroyed
	 */
	public SyncDialog(ActionBarActivity activity, int layoutResId, SyncManager.ResultListener createCallback, SyncManager.ResultListener destroyCallback) {
		this.layoutResId = layoutResId;
		this.activity = activity;
		dialog = null;
		syncView = null;
		waitingForSettings = false;
		this.destroyCallback = destroyCallback;
		this.createCallback = createCallback;
	}

	/**
	 * Show a small message dialog with a title and message. There is only a
	 * single 'ok' button, which closes the sync dialog while syncing.
	 *
	 * @param title   The dialog's title
	 * @param message The message to display
	 */
	private void showMessageDialog(String title, String message) {
		AlertDialog alert = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = activity.getLayoutInflater();
		View messageDialog = inflater.inflate(R.layout.basic_dialog, null);

		// Populate dialog views
		TextView messageText = (TextView) messageDialog.findViewById(R.id.TextView01);
		TextView titleView = (TextView) messageDialog.findViewById(R.id.dialogTitle);
		alert.setView(messageDialog, 0, 0, 0, 0);
		final SyncDialog owner = this;
		alert.setButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The alert closes itself either way. The sync dialog goes with it only while a
				// sync is running.
				if(SyncManager.syncing) {
					owner.dismiss();
				}
			}
		});

		messageText.setText(message);
		titleView.setText(title);
		titleView.setTextSize(27);

		alert.show();
	}

	/**
	 * Show the dialog to the activity.
	 */
	public void display() {
		show(activity.getSupportFragmentManager(), "");
	}

	/**
	 * Send the user to the date/time settings for the system
	 *
	 * @param callback Callback run when the user returns from the settings
	 */
	public void openDateSettings(SyncManager.ResultListener callback) {
		// The flag must be set before the settings activity pauses this fragment.
		waitingForSettings = true;
		startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), SETTINGS_REQUEST_CODE);
		pendingCallback = callback;
	}

	/**
	 * Set the sync status text.
	 *
	 * @param status The status text to show
	 */
	public void setStatus(String status) {
		statusView.setText(status);
	}

	/**
	 * Show a (close to) standard modal opt-in dialog.
	 *
	 * @param title       Title of the dialog
	 * @param message     Message to show
	 * @param accept      Name of end button, passed the message true
	 * @param reject      Name of cancel button, passed the message false
	 * @param callback The listener that receives the choice
	 */
	public void showConfirmDialog(String title, String message, String accept, String reject, final SyncManager.ResultListener callback) {
		AlertDialog alert = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = activity.getLayoutInflater();
		View messageDialog = inflater.inflate(R.layout.basic_dialog, null);

		// Populate dialog views
		TextView messageText = (TextView) messageDialog.findViewById(R.id.TextView01);
		TextView titleView = (TextView) messageDialog.findViewById(R.id.dialogTitle);
		alert.setView(messageDialog, 0, 0, 0, 0);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(SyncManager.syncing) {
					dialog.dismiss();
				}
				callback.onResult(true);
			}
		});

		alert.setButton(DialogInterface.BUTTON_NEGATIVE, reject, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(SyncManager.syncing) {
					dialog.dismiss();
				}
				callback.onResult(false);
			}
		});

		// Cancellation means denial
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(SyncManager.syncing) {
					dialog.dismiss();
				}
				callback.onResult(false);
			}
		});

		messageText.setText(message);
		titleView.setText(title);
		titleView.setTextSize(27);

		alert.show();
	}

	/**
	 * Display some animation.
	 */
	public void startAnimation() {
		syncView.start2();
	}

	/**
	 * Show an error message.
	 *
	 * @param error The error message to show
	 */
	public void showSyncError(String error) {
		showMessageDialog(getResources().getString(R.string.sync_error_syncing), error + "\n");
	}

	/**
	 * Configure the dialog's behavior.
	 */
	public void configureDialog() {
		// The dialog starts out not cancelable. This enables back-button cancelling, but touching
		// outside still does nothing.
		setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Callback for opening a new activity.
	 *
	 * @param requestCode requestCode integer code
	 * @param resultCode  resultCode the integer result
	 * @param data        Any intent, unused
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Dismiss on results of any other request
		if (requestCode != SETTINGS_REQUEST_CODE) {
			// Any result other than the settings request ends the dialog.
			dismiss();
			return;
		}

		// Resume after settings
		waitingForSettings = false;
		// resultCode is ignored, so the callback always gets true once the user returns from the
		// settings.
		pendingCallback.onResult(true);
	}

	/**
	 * Called when the dialog is created.
	 *
	 * @param savedInstanceState The previous state of the instance - unused
	 * @return the dialog object
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (dialog == null) {
			dialog = new Dialog(activity, R.style.SyncDialog_Dialog);

			dialog.setContentView(layoutResId);
			dialog.setCanceledOnTouchOutside(false);

			// The instance is retained, so this block runs once. Later recreations reuse the same
			// dialog, and createCallback fires only once.
			setRetainInstance(true);
			setCancelable(false);

			// statusView and syncView are only set here. setStatus and startAnimation need
			// onCreateDialog to have run first.
			statusView = (TextView) dialog.findViewById(R.id.syncStatus);

			// Interior, animated dialog content
			syncView = new SyncView(activity);
			FrameLayout holderView = (FrameLayout) dialog.findViewById(R.id.sync_layout);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
			holderView.addView(syncView, params);

			createCallback.onResult(true);
		}
		return dialog;
	}

	/**
	 * Called when the dialog is destroyed.
	 */
	@Override
	public void onDestroyView() {
		syncView.stop();
		if (getDialog() != null && getRetainInstance()) {
			// A retained dialog would otherwise report a dismissal to this fragment when its view
			// is torn down, for example on rotation.
			getDialog().setOnDismissListener(null);
		}

		super.onDestroyView();
		activity = null;

		// activity is null from here on, so the message and confirm dialogs can no longer be
		// built.
		destroyCallback.onResult(true);
	}

	/**
	 * Pause the dialog; it stays open while the user is sent to the
	 * settings.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Leaving for anything other than the date settings would break the
		// sync process, so the dialog is dismissed
		if (!waitingForSettings) {
			dismiss();
		}
	}
}

/*
 * Checks a server for a newer APK, asks the user, then downloads, verifies and installs it.
 * registerUpdateCheck starts the chain with an HTTP request that fills the instance fields with
 * the server's filename, version, checksum and date; promptUpdate, downloadUpdate and installApk
 * then read those fields in turn. On API 21 and later the APK is streamed into a PackageInstaller
 * session whose outcome is broadcast back to installReceiver, while older releases open the system
 * install screen. A shared ProgressDialog reports each stage.
 */
package com.telvatec.sqbx.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.telvatec.sqbx.R;
import com.telvatec.receive.main.AppLogger;
import com.telvatec.receive.main.Login;
import com.telvatec.receive.main.MainActivity;
import com.telvatec.sqbx.network.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckForUpdates extends BroadcastReceiver {

	public static final int REQUEST_CODE_INSTALL = 15342;
	public static final String ACTION_INSTALL_COMPLETE = "com.telvatec.sqbx.ACTION_INSTALL_COMPLETE";
	private String apkFilename;
	private String versionName;
	private String md5;
	private long updateDate;


	/**
	 * Handles the result broadcast from the session committed in installApk. It casts the context
	 * to Activity, relying on the registration through an Activity in registerUpdateCheck, and
	 * only inspects the status on API 21 and later, the only branch that commits a session.
	 */
	private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity activity = (Activity) context;
			Resources r = activity.getResources();
			String message;

			showProgress(context, r.getString(R.string.update_installing));

			Bundle extras = intent.getExtras();
			if (Build.VERSION.SDK_INT >= 21) {
				int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
				String statusMsg = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
				switch (status) {
					// The system needs the user to confirm the install, so the confirmation
					// activity carried in EXTRA_INTENT is launched and the progress dialog is
					// removed while the user decides.
					case PackageInstaller.STATUS_PENDING_USER_ACTION:
						AppLogger.logInfo("Trying to install from unrecognized source");
						Intent newIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
						context.startActivity(newIntent);

						dismissProgress();
						return;

					case PackageInstaller.STATUS_SUCCESS:
						AppLogger.logInfo("Install succeeded!");
						return;

					case PackageInstaller.STATUS_FAILURE:
					case PackageInstaller.STATUS_FAILURE_ABORTED:
					case PackageInstaller.STATUS_FAILURE_BLOCKED:
					case PackageInstaller.STATUS_FAILURE_CONFLICT:
					case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
					case PackageInstaller.STATUS_FAILURE_INVALID:
					case PackageInstaller.STATUS_FAILURE_STORAGE:
						message = "Install failed! " + status + ", " + statusMsg;
						break;

					default:
						message = "Unrecognized status received from installer: " + status;
				}
				AppLogger.writeLog(message, AppLogger.LEVEL_ERROR);

				dismissProgress();
				// Show unsuccessful message
				Toast.makeText(context, r.getString(R.string.update_error), Toast.LENGTH_LONG).show();
			}
		}
	};

	private ProgressDialog progressDialog = null;

	/**
	 * Only cancels a dialog that the delayed post in showProgress has already created.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	/**
	 * Does nothing without a network connection. The receiver is registered as soon as the
	 * asynchronous check starts, so it is in place by the time installApk commits a session.
	 */
	public static void registerUpdateCheck(Activity activity) {
		if (!MainActivity.isNetworkConnected(activity.getApplicationContext())) { return; }
		CheckForUpdates checker = new CheckForUpdates();
		checker.checkForUpdate(activity);
		activity.registerReceiver(checker.installReceiver, new IntentFilter(ACTION_INSTALL_COMPLETE));
	}

	private void installApk(Activity act, File apk) {
		Resources r = act.getResources();

		if (Build.VERSION.SDK_INT >= 21) {
			showProgress(act, r.getString(R.string.update_preparing));

			PackageInstaller.Session session = null;
			try {
				PackageInstaller packageInstaller = act.getPackageManager().getPackageInstaller();
				PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
				int sessionId = packageInstaller.createSession(params);
				session = packageInstaller.openSession(sessionId);

				// A length of -1 tells the session the total size is unknown, so the APK is
				// streamed without preallocation.
				long packageLength = -1;
				String packageName = "squidly";

				OutputStream packageStream = session.openWrite(packageName, 0, packageLength);
				try {
					InputStream is = new FileInputStream(apk);
					try {
						byte[] buffer = new byte[16384];
						int n;
						while ((n = is.read(buffer)) >= 0) {
							packageStream.write(buffer, 0, n);
						}
						session.fsync(packageStream);
					} finally {
						is.close();
					}
				} finally {
					packageStream.close();
				}

				Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
				// The session id doubles as the PendingIntent request code, so each install gets
				// its own PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(act, sessionId, intent, 0);
				// commit returns at once; the outcome arrives later as the ACTION_INSTALL_COMPLETE
				// broadcast handled by installReceiver.
				session.commit(pendingIntent.getIntentSender());

			} catch (IOException e) {
				if (session != null) {
					session.abandon();
				}
				throw new RuntimeException("Couldn't install package", e);
			} catch (Exception e) {
				if (session != null) {
					session.abandon();
				}
				throw e;
			}
		} else {

			try {
				showProgress(act, r.getString(R.string.update_installing));

				// Before API 21 the APK is copied into a temporary file in the external cache and
				// made readable by every app, so the installer activity can open it through the
				// file URI.
				File tempInstallFile = File.createTempFile("install", ".apk", act.getExternalCacheDir());
				tempInstallFile.setReadable(true, false);
				tempInstallFile.deleteOnExit();

				InputStream in = new FileInputStream(apk);
				try {
					OutputStream out = new FileOutputStream(tempInstallFile);
					try {
						// Transfer bytes from in to out
						byte[] buf = new byte[0x4000];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}

				Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setData(Uri.parse("file://" + tempInstallFile.getAbsolutePath()));
				intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
				intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				dismissProgress();
				// Started for a result with REQUEST_CODE_INSTALL, which is delivered to the
				// calling activity's result handling.
				act.startActivityForResult(intent, REQUEST_CODE_INSTALL);
			} catch (Exception e) {
				AppLogger.logException(e);
			} finally {
				dismissProgress();
			}
		}
	}

	/**
	 * Creates or updates the progress dialog on the context's main looper after 100 ms, so callers
	 * off the main thread can use it. The first call creates and shows the dialog; later calls
	 * only change its message.
	 */
	private void showProgress(final Context context, final String message) {

		Handler handler = new Handler(context.getMainLooper() );
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Resources r = context.getResources();
				if (progressDialog != null) {
					progressDialog.setMessage(message);
				} else {
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(message);
					progressDialog.setIndeterminate(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
			}
		};

		handler.postDelayed(runnable, 100);
	}

	private void checkForUpdate(final Activity act) {
		SharedPreferences settings = act.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
		final long lastUpdated = settings.getLong("lastUpdated", 0);
		final SharedPreferences.Editor editor = settings.edit();

		HttpRequest request = new HttpRequest(act, "GET", "/device/get_latest_version/android", true);
		request.setCallback(new HttpRequest.DefaultCallback() {
			@Override
			public void onSuccess(Object object, int responseCode) throws JSONException {
				JSONObject jsonObj = (JSONObject) object;
				apkFilename = jsonObj.getString("filename");
				versionName = jsonObj.getString("versionName");
				md5 = jsonObj.getString("md5");
				updateDate = jsonObj.getLong("updateDate");

				// A response with no date or an empty checksum is treated as no update being
				// available.
				if (updateDate == 0 || md5.equals("")) { return; }

				// check when the last installation was
				if (lastUpdated >= updateDate && "4.4.9".equals(versionName)) {
					return;
				}

				// check if we've just installed a new update
				if (lastUpdated == 0 && "4.4.9".equals(versionName)) {
					// Example: with nothing stored (0) and the server reporting updateDate 1000
					// for "4.4.9", 1000 is saved and nothing is offered. The next check finds 1000
					// >= 1000 with the same version and returns early. Any other version, or a
					// later date when a non-zero date is stored, reaches promptUpdate.
					editor.putLong("lastUpdated", updateDate);
					editor.apply();
					return;
				}

				promptUpdate(act);
			}

			@Override
			public void onError(String error, int responseCode) {
				AppLogger.logInfo(String.format("error fetching apk update(%s): %s", responseCode, error));
			}
		});
		request.send();
	}

	/**
	 * Only the Yes button continues, into downloadUpdate; No just closes the dialog.
	 */
	private void promptUpdate(final Activity act) {
		Resources r = act.getResources();
		AlertDialog alertDialog = new android.app.AlertDialog.Builder(act).create();
		alertDialog.setTitle(r.getString(R.string.admin_new_apk_version));
		alertDialog.setMessage(r.getString(R.string.admin_new_apk_version_prompt));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.common_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						downloadUpdate(act);
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.common_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						return;
					}
				});

		alertDialog.show();
	}

	private void downloadUpdate(final Activity act) {
		Resources r = act.getResources();
		showProgress(act, r.getString(R.string.update_downloading));

		// Delete all update files older than a year
		final long ONE_YEAR = 31536000000L;
		File updatesDir = MainActivity.getFileByName("updates/");
		for (File f : updatesDir.listFiles()) {
			if (f.lastModified() + ONE_YEAR < System.currentTimeMillis()) {
				f.delete();
			}
		}

		HttpRequest request = new HttpRequest(act, "GET", "/device/download_apk/" + apkFilename, true);
		request.setTimeoutSeconds(300);
		request.setCallback(new HttpRequest.DefaultCallback() {
			// onData writes the whole response buffer to the path from updateFile; a write failure
			// is logged and rethrown as a RuntimeException.
			@Override
			public void onData(Object object, int responseCode) {
				// Write out ByteArrayOutputStream
				try {
					AppLogger.logInfo("Attempting to update apk to: " + apkFilename);
					File apkFile = updateFile();
					FileOutputStream fos = new FileOutputStream(apkFile);
					try {
						((ByteArrayOutputStream)object).writeTo(fos);
					} finally {
						fos.close();
					}
				} catch (Exception e) {
					AppLogger.logException(e);
					throw new RuntimeException(e);
				}
			}

			// onSuccess hashes the file onData wrote and compares it with the server checksum,
			// ignoring case and surrounding spaces. A mismatch deletes the file and shows the
			// update error; only a match records the date and calls installApk.
			@Override
			public void onSuccess(Object object, int responseCode) {
				File apkFile;
				try {
					apkFile = updateFile();
					if (!md5Hex(apkFile).equalsIgnoreCase(md5.trim())) {
						AppLogger.writeLog("Downloaded apk checksum does not match: " + apkFilename, AppLogger.LEVEL_ERROR);
						apkFile.delete();
						dismissProgress();
						Toast.makeText(act, act.getResources().getString(R.string.update_error), Toast.LENGTH_LONG).show();
						return;
					}
				} catch (Exception e) {
					AppLogger.logException(e);
					dismissProgress();
					return;
				}
				// recorded now, so the version being installed is not offered again once it runs
				act.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE).edit().putLong("lastUpdated", updateDate).apply();
				installApk(act, apkFile);
			}
			@Override
			public void onError(String error, int responseCode) {
				dismissProgress();
				AppLogger.logInfo(String.format("downloading apk failed: %s\n  reason: (%s) %s", apkFilename, responseCode, error));
			}
		});
		request.send();
	}

	/**
	 * Resolves the server-supplied filename inside the updates directory and rejects any name
	 * whose canonical path lands elsewhere, so "../x.apk" throws IOException. The base ends with a
	 * separator so that a sibling directory whose name merely starts with "updates" cannot pass
	 * the prefix test.
	 */
	private File updateFile() throws IOException {
		File updatesDir = MainActivity.getFileByName("updates/");
		File apkFile = MainActivity.getFileByName("updates/" + apkFilename);
		String base = updatesDir.getCanonicalPath() + File.separator;
		if (!apkFile.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid update filename: " + apkFilename);
		}
		return apkFile;
	}

	/**
	 * Streams the file in 16 KiB chunks into an MD5 digest and renders the 16-byte result as 32
	 * lowercase hex characters. %02x on a byte gives two digits even for negative values, so -1
	 * becomes "ff".
	 */
	private static String md5Hex(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(file);
		try {
			byte[] buf = new byte[16384];
			int n;
			while ((n = is.read(buf)) > 0) {
				digest.update(buf, 0, n);
			}
		} finally {
			is.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Opens the Login screen with the update-success text as its ErrorMessage extra. NEW_TASK is
	 * needed because a receiver's context need not be an activity.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent errorIntent = new Intent(context, Login.class);
		errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Resources r = context.getResources();
		errorIntent.putExtra("ErrorMessage", r.getString(R.string.update_success));
		context.startActivity(errorIntent);
	}
}

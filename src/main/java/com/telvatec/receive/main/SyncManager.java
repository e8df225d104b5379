/*
 * Runs a device-to-server sync as a chain of asynchronous steps: a connection check,
 * authentication and session validation, an optional clock-skew shift of stored record dates,
 * receipt database upload, image upload two files at a time, receipt and client database version
 * checks with downloads, and an optional sender-account and client database upload. Each step
 * starts the next one from its HttpRequest callback or from a posted Runnable. Callbacks return
 * early once the static syncing flag is cleared, which is how stopSync halts the chain. The
 * dialog, mode, status index and flags are static and outlive one instance, while the clock values
 * and retry count belong to the instance. Progress goes through setStatus to the main thread, and
 * errors go either to the dialog or to the log followed by stopSync, depending on syncMode.
 * Callers construct an instance (with an activity for dialog mode) and then call startSync.
 */
package com.telvatec.receive.main;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.telvatec.sqbx.R;

import com.telvatec.sqbx.database.BaseDatabaseHelper;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.model.LocationVisit;
import com.telvatec.sqbx.network.CharBufferPool;
import com.telvatec.sqbx.network.HttpRequest;
import com.telvatec.sqbx.utilities.DateFormatter;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.SecureText;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Most control state is static, so a second instance shares the running sync's flags, status and
 * dialog. Only localTime, serverTime, promptElapsed, toast and retryCount are per instance.
 */
public class SyncManager {
    /**
     * These constants are indexes into statusMessages and errorMessages. Each must keep matching
     * the position of its string in loadMessages. Index 6 has strings in both arrays but no
     * constant here.
     */
    static final int STATUS_SUCCESS = 0;
    private static final int STATUS_STARTING_SYNC = 1;
    private static final int STATUS_CHECKING_CONNECTION = 2;
    static final int STATUS_NO_CONNECTION = 3;
    private static final int STATUS_VALIDATING_SESSION = 4;
    private static final int STATUS_UPDATE_TIME = 5;
    private static final int STATUS_PREPARING = 7;
    private static final int STATUS_UPLOADING_RECEIPTS = 8;
    private static final int STATUS_CHECKING_PROGRESS = 9;
    private static final int STATUS_UPLOADING_IMAGES = 10;
    private static final int STATUS_DOWNLOADING_RECEIPTS = 11;
    private static final int STATUS_UPLOADING_REFERENCE = 12;
    private static final int STATUS_GETTING_REFERENCE = 13;
    /**
     * Only errorMessages has an entry at index 14, since it holds 15 strings and statusMessages
     * holds 14. authenticateAndValidate therefore assigns this value straight to statusIndex
     * instead of going through setStatus.
     */
    private static final int WEAK_NETWORK_INDEX = 14;

    /**
     * These have the same values as STATUS_CHECKING_CONNECTION and STATUS_UPDATE_TIME.
     */
    private static final int CHECKING_CONNECTION_INDEX = 2;
    private static final int UPDATE_TIME_INDEX = 5;

    static final int MODE_DIALOG = 1000;
    static final int MODE_BACKGROUND = 1002;

    /**
     * Both arrays are rebuilt by every constructor through loadMessages, so their text follows the
     * resources of the latest context used.
     */
    private static String[] errorMessages;
    private static String[] statusMessages;
    private static SyncDialog dialog;

    /**
     * Tasks queued here run only from finishSync, which posts each one 12 seconds later and then
     * clears the list. stopSync leaves them queued.
     */
    private static ArrayList<Runnable> pendingTasks = new ArrayList<>();
    /**
     * Within this class the only value ever assigned is MODE_DIALOG, by the activity constructor.
     * Once set, it stays set for later instances because the field is static.
     */
    static int syncMode = MODE_BACKGROUND;

    /**
     * Holds the index of the last status that setStatus applied. reportCurrentError uses it to
     * choose the error text, and resumeSync uses it to restore the dialog text. It changes only
     * when the Runnable posted by setStatus runs on the main thread.
     */
    private static int statusIndex = 0;
    /**
     * This flag is volatile because worker threads and HTTP callbacks read it. Every step callback
     * returns early when it is false.
     */
    volatile static boolean syncing = false;
    /**
     * Set once the receipt upload has been confirmed, either directly or through checkProgress.
     * checkProgress and downloadReceiptDb consult it to decide whether a failure report still
     * matters.
     */
    static boolean uploadDone = false;
    /**
     * Cleared after a successful date shift so the shift cannot run twice in one sync. finishSync
     * sets it back to true.
     */
    private static boolean needsTimeAdjust = true;

    private StatusListener statusListener;
    Context context;
    protected SharedPreferences prefs;

    /**
     * localTime is the device clock read when the server time was checked. promptElapsed is
     * SystemClock.elapsedRealtime when the time prompt opened, and stays 0 if no prompt was shown.
     * serverTime is the parsed server clock in milliseconds.
     */
    private long localTime;
    private long promptElapsed;
    private long serverTime;

    /**
     * Kept so each new retry toast can cancel the one before it.
     */
    Toast toast;
    /**
     * Counts re-uploads started by checkProgress after the server reports a failed upload. At most
     * three are allowed.
     */
    int retryCount = 0;

    /**
     * Answers a dialog prompt. Here success carries the user's choice between the two buttons.
     */
    public interface ResultListener {
        void onResult(boolean success);
    }

    /**
     * Receives the statusIndex that was current when stopSync ran, and is then dropped so it is
     * called only once.
     */
    public interface StatusListener {
        void onStatus(int status);
    }

    /**
     * This constructor is for background use: it loads messages and preferences but creates no
     * dialog and does not change syncMode.
     */
    SyncManager(Context ctx) {
        loadMessages(ctx);
        statusListener = null;

        context = ctx;
        prefs = context.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
    }

    SyncManager(ActionBarActivity activity) {
        this(activity, R.layout.sync_dialog);
    }

    /**
     * Wires the dialog's start and cancel buttons to beginSync and stopSync. Because dialog is
     * static, this replaces any dialog from an earlier instance. It also switches the shared mode
     * to MODE_DIALOG.
     */
    private SyncManager(ActionBarActivity activity, int layout) {
        this(activity.getApplicationContext());

        ResultListener cancelSync = new ResultListener() {
            public void onResult(boolean success) {
                stopSync();
            }
        };

        ResultListener beginSync = new ResultListener() {
            @Override
            public void onResult(boolean success) {
                beginSync();
            }
        };

        dialog = new SyncDialog(activity, layout, beginSync, cancelSync);

        localTime = 0;
        promptElapsed = 0;
        serverTime = 0;
        syncMode = MODE_DIALOG;
    }

    static String buildServerUrl(Context context, String url) {
        String development = "WTS-P";
        boolean localTest = context.getResources().getString(R.string.app_name).equals(development)
                || url.contains("192.168.")
                || url.contains("10.0.");

        if (!url.startsWith("http")) {
            url = (localTest ? "http://" : "https://") + url;
        }

        if (!url.endsWith("/services/sqbx.php")) {
            url += "/services/sqbx.php";
        }

        // Force HTTPS for non-local servers
        if (!localTest) {
            // The whole URL is lowercased, including the path, before http is replaced. This is
            // why an upper-case scheme is converted as well.
            url = url.toLowerCase().replace("http://", "https://");
        }

        return url;
    }

    /**
     * The array order defines the meaning of the status constants. errorMessages repeats the
     * no-connection text at indexes 2 and 3 and adds the weak-network text at 14, while
     * statusMessages stops at 13.
     */
    private void loadMessages(Context context) {
        Resources res = context.getResources();

        errorMessages = new String[]{
                res.getString(R.string.sync_successfully_synced),
                res.getString(R.string.sync_already_syncing),
                res.getString(R.string.sync_no_connection),
                res.getString(R.string.sync_no_connection),
                res.getString(R.string.sync_failed_to_authenticate),
                res.getString(R.string.sync_failed_to_check_time),
                res.getString(R.string.sync_failed_to_update_package_time),
                res.getString(R.string.sync_failed_to_prepare_receipts),
                res.getString(R.string.sync_failed_to_upload_receipts),
                res.getString(R.string.sync_receipt_upload_unsuccessful),
                res.getString(R.string.sync_failed_to_upload_images),
                res.getString(R.string.sync_failed_to_download_receipts),
                res.getString(R.string.sync_error_sending_reference_data),
                res.getString(R.string.sync_failed_to_download_reference_data),
                res.getString(R.string.weak_network_error),
        };

        statusMessages = new String[]{
                res.getString(R.string.sync_status_success),
                res.getString(R.string.sync_status_starting_sync),
                res.getString(R.string.sync_status_checking_connection),
                res.getString(R.string.sync_status_no_connection),
                res.getString(R.string.sync_status_validating_session),
                res.getString(R.string.sync_status_update_time),
                res.getString(R.string.sync_status_update_package_time),
                res.getString(R.string.sync_status_preparing_to_sync),
                res.getString(R.string.sync_status_uploading_receipts),
                res.getString(R.string.sync_status_checking_sync_progress),
                res.getString(R.string.sync_status_uploading_receipt_images),
                res.getString(R.string.sync_status_downloading_receipts),
                res.getString(R.string.sync_status_uploading_reference_data),
                res.getString(R.string.sync_status_getting_reference_data)
        };
    }

    /**
     * Called when an activity comes back while a sync is still running. If no dialog is attached,
     * it builds a new one whose start button restores the animation and the current status text
     * instead of starting a new sync. Cancelling clears syncing and refreshes the main list.
     */
    static void resumeSync(ActionBarActivity context) {
        ResultListener cancelSync = new ResultListener() {
            public void onResult(boolean success) {
                syncing = false;
                if (dialog != null)
                    dialog = null;
                MainActivity.refreshList();
            }
        };

        ResultListener startAnim = new ResultListener() {
            public void onResult(boolean success) {
                dialog.startAnimation();
                dialog.setStatus(statusMessages[statusIndex]);
            }
        };

        // Nothing is shown when the sync has already reached STATUS_SUCCESS or a dialog already
        // exists.
        if (syncing && statusIndex != STATUS_SUCCESS && dialog == null) {
            dialog = new SyncDialog(context, R.layout.sync_dialog, startAnim, cancelSync);
            dialog.display();
        }
    }

    /**
     * The task is deferred until the next successful finishSync.
     */
    static void addPendingTask(Runnable syncTask) {
        pendingTasks.add(syncTask);
    }

    /**
     * In dialog mode the error is only shown, and nothing happens if the dialog is null. The sync
     * is stopped here only in background mode.
     */
    private void reportError(String err) {
        if (syncMode == MODE_DIALOG) {
            if (dialog != null)
                dialog.showSyncError(err);
        }
        else if (syncMode == MODE_BACKGROUND) {
            Log.e("sqbxSyncManager", "Error - " + err);
            AppLogger.logInfo("SyncManager: " + err + "\n");
            stopSync();
        }
    }

    /**
     * Base callback for sync requests. Any final error reports the message for the current status.
     * Retries are always allowed, and in dialog mode each one shows a toast.
     */
    abstract class RetryingCallback extends HttpRequest.DefaultCallback {
        public void onError(String body, int code) {
            reportCurrentError();
        }
        public boolean onRetry(int code, int retryId) {
            Resources res = context.getResources();

            if (syncMode == MODE_DIALOG) {
                if (toast != null)
                    toast.cancel();

                // Builds one dot per retry. For example, a retryId of 3 gives the format "%03d",
                // which turns 0 into "000" and then into "...".
                String format = "%0" + retryId + "d";
                String draw = String.format(format, 0).replace("0", ".");
                toast = Toast.makeText(context, String.format(res.getString(R.string.sync_retrying),draw), Toast.LENGTH_LONG);
                toast.show();
            }
            return true;
        }
    }

    /**
     * The downloaded bytes are restored by receiptsHelper with the MD5 check in onData. An empty
     * result string means the restore succeeded, and the chain then moves on to the reference-data
     * step.
     */
    private void downloadReceiptDb(String dbName, final String md5) {
        HttpRequest request = new HttpRequest(context, "GET", "/db/receipt/download/" + dbName);
        request.putEncodedParam("encryption", "db");
        request.setCallback(new RetryingCallback() {
            String result = "";
            public void onData(Object data, int code) {
                // A sync cancelled during the download leaves result empty.
                if (!syncing)
                    return;

                ByteArrayOutputStream stream = (ByteArrayOutputStream)data;
                result = DatabaseManager.receiptsHelper.restoreFromStream(stream, md5);
            }
            public void onSuccess(Object data, int code) {
                // When the receipt upload was never confirmed and all three reattempts are used
                // up, the sync is reported as failed even if the download itself succeeded.
                if (!uploadDone && retryCount >= 3)
                    result = "upload failed";
                if (!result.isEmpty())
                    reportError(result);
                else
                    promptForReferenceData();
            }
        });
        request.send();
    }

    /**
     * Parses the server time as "yyyy-MM-dd HH:mm:ss" in the device's default time zone and
     * compares it with the device clock. A prompt appears only when promptSyncTime is on and the
     * skew is over 300000 ms (5 minutes). Otherwise skipTimeAdjust continues the chain. A parse
     * failure reports the current error.
     */
    final void checkServerTime(String now) {
        setStatus(UPDATE_TIME_INDEX);

        final Resources res = context.getResources();
        try {
            Calendar cal = Calendar.getInstance();
            localTime = cal.getTimeInMillis();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cal.setTime(df.parse(now));
            serverTime = cal.getTimeInMillis();
            long diff = Math.abs(localTime - serverTime);

            // With a 10-minute skew, diff is 600000, which exceeds 300000, so the prompt path
            // runs. In background mode the same skew is reported as an error because there is no
            // one to ask.
            if (prefs.getBoolean("promptSyncTime", false) && diff > 300000) {
                String message;

                if (syncMode == MODE_DIALOG) {
                    ResultListener afterPrompt = new ResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            checkPackageTime();
                        }
                    };
                    final ResultListener prompt = new ResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            // Accepting opens the system date settings and resumes at
                            // checkPackageTime. Declining continues without changing the clock.
                            if (success)
                                dialog.openDateSettings(afterPrompt);
                            else
                                skipTimeAdjust();
                        }
                    };

                    // Records monotonic time so checkPackageTime can advance serverTime by however
                    // long the user spent in the settings screen.
                    promptElapsed = SystemClock.elapsedRealtime();

                    Log.i("sqbx_log", diff + " : " + localTime + " - " + serverTime);
                    // A skew over 7200000 ms (2 hours) uses the stern message with the full server
                    // date and time. Smaller skews show only the server time of day.
                    message = (diff > 7200000) ? String.format(res.getString(R.string.sync_update_system_time_stern), DateFormatter.formatDateTime(context,now)) : String.format(res.getString(R.string.sync_update_system_time), DateFormatter.formatTimeOnly(context,now));
                    dialog.showConfirmDialog(res.getString(R.string.sync_update_time), message, res.getString(R.string.sync_update_time), res.getString(R.string.common_cancel), prompt);
                }
                else
                    reportCurrentError();
            }
            else
                skipTimeAdjust();
        }
        catch (ParseException e) {
            reportCurrentError();
        }
    }

    /**
     * Shifts the dates of unsent records by the computed adjustment on a worker thread, then
     * continues to uploadReceipts on the main thread. The shift is skipped entirely only when
     * adjustPackageTime is off and serverTime has been set.
     */
    private void adjustDatesForClockSkew(final long diff) {
        if (!prefs.getBoolean("adjustPackageTime", true) && serverTime > 0) {
            uploadReceipts();
            return;
        }

        // Shift the dates of unsynced records by the clock difference
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                long localTime = Calendar.getInstance().getTimeInMillis();
                // The adjustment is serverTime minus the current clock, plus diff. For example,
                // suppose the check saw local 10:20 and server 10:00, the user then set the clock
                // back and took one minute, so serverTime is 10:01 and the clock reads 10:01. diff
                // is then -19 minutes, and so is the adjustment. If skipTimeAdjust passes 0 and
                // the clock was left at about 10:20, the adjustment is about -20 minutes.
                long adjustment = serverTime - localTime + diff;
                // Adjustments of 5 minutes or less are ignored, as is a shift that already
                // succeeded in this sync.
                if (Math.abs(adjustment) > 300000 && needsTimeAdjust) {
                    setStatus(STATUS_UPDATE_TIME);
                    // Integer division truncates toward zero. For example, -1140999 ms becomes
                    // -1140, which the statements below turn into the SQLite modifier '-1140
                    // seconds'.
                    int seconds = (int) ((adjustment) / 1000);
                    try {
                        // The four updates share one transaction, so a failure in any of them
                        // leaves every date unchanged.
                        DatabaseManager.receiptsDb.beginTransaction();
                        try {
                            // The shift covers receipts whose id starts with "disconnected", their
                            // deliveries and date fields in changes (also for receipts in state 1
                            // or 2), and pickup receipts in state 1.
                            DatabaseManager.receiptsDb.execSQL("UPDATE receipt SET date = datetime(date, '" + seconds + " seconds') WHERE id like 'disconnected%'");
                            DatabaseManager.receiptsDb.execSQL("UPDATE delivery SET date = datetime(date, '" + seconds + " seconds'), statuschangeddate = datetime(statuschangeddate, '" + seconds + " seconds') WHERE receipt_internalid in (SELECT distinct internalid FROM receipt WHERE id LIKE 'disconnected%' OR state in (1, 2))");
                            DatabaseManager.receiptsDb.execSQL("UPDATE changes SET value = datetime(value, '" + seconds + " seconds') WHERE receipt_internalid IN (SELECT DISTINCT internalid FROM receipt WHERE id LIKE 'disconnected%' OR state IN (1, 2)) AND field like '%date'");
                            DatabaseManager.receiptsDb.execSQL("UPDATE pickupreceipt SET date = datetime(date, '" + seconds + " seconds') WHERE state = 1");
                            DatabaseManager.receiptsDb.setTransactionSuccessful();
                        }
                        finally {
                            DatabaseManager.receiptsDb.endTransaction();
                        }

                        // This line is reached only after the transaction commits. A
                        // SQLiteException leaves the flag set, and the upload still goes ahead.
                        needsTimeAdjust = false;
                    }
                    catch (SQLiteException e) {
                        AppLogger.logInfo("SyncManager: " + e.toString());
                    }
                }

                // Continues on the main thread whether the shift ran, was skipped or failed.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        uploadReceipts();
                    }
                });
            }
        });
    }

    /**
     * Uses the error text at statusIndex, so the message describes the last status that setStatus
     * applied.
     */
    final void reportCurrentError() {
        reportError(errorMessages[statusIndex]);
    }

    /**
     * Decrypts a server-supplied database key and stores it under the entry name. By default the
     * decryption key is the first 16 chars of the hash of the stored password. When an SSO service
     * URL is set (not empty and not the text "null") and a session secret exists, the first 16
     * chars of the stored SSO password are used instead. Arrays.copyOf pads a shorter source with
     * '\0' chars.
     */
    final void storeEncryptionKey(String encrypted, String entry) {
        SecureText password = SecureStorage.readSecret(context, "password");
        SecureText shPassword = SecureStorage.readSecret(context, "shpassword");
        SecureText key = new SecureText(Arrays.copyOf(password.hash(new char[0]), 16));

        if (!Login.ssoServiceUrl.isEmpty() && !Login.ssoServiceUrl.equals("null") && !Login.sessionSecret.isEmpty())
            key = new SecureText(Arrays.copyOf(shPassword.getChars(), 16));

        SecureText decrypted = CharBufferPool.decryptString(encrypted, key);

        SecureStorage.storeSecret(context, entry, decrypted);
        decrypted.clear();
        password.clear();
        key.clear();
    }

    /**
     * Works like downloadReceiptDb but restores into mainHelper, and on success this is the last
     * step before finishSync.
     */
    final void downloadClientDb(String version, final String md5) {
        HttpRequest request = new HttpRequest(context, "GET", "/db/client/download/" + version);
        request.putEncodedParam("encryption", "db");
        request.setCallback(new RetryingCallback() {
            String result = "";
            public void onData(Object data, int code) {
                if (!syncing)
                    return;

                ByteArrayOutputStream stream = (ByteArrayOutputStream)data;
                result = DatabaseManager.mainHelper.restoreFromStream(stream, md5);
            }
            public void onSuccess(Object data, int code) {
                if (!result.isEmpty())
                    reportError(result);
                else
                    finishSync();
            }
        });
        request.send();
    }

    /**
     * Polls the server's upload progress after an upload request ends in error. Each response
     * either polls again at once, starts a reattempt, reports failure, or moves on to the step
     * after the upload for that type ("receipt" leads to images, "client" leads to the client
     * version check).
     */
    private void checkProgress(final String type) {
        setStatus(STATUS_CHECKING_PROGRESS);

        HttpRequest request = new HttpRequest(context, "GET", "/db/progress");
        request.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
        final Resources res = context.getResources();

        request.setCallback(new RetryingCallback() {
            public void onSuccess(Object data, int code) throws JSONException {
                if (!syncing)
                    return;

                JSONObject json = (JSONObject)data;

                // The upload counts as unfinished when "success" is the string "null" or not 1, or
                // when progress is not 100, unless uploadDone is already true. For example,
                // success 1 with progress 60 and failed 0 triggers another poll.
                if ((json.get("success").equals("null") || json.getInt("success") != 1 || json.getInt("progress") != 100) && !uploadDone) {
                    if (json.getInt("failed") != 1) {
                        AppLogger.logInfo("progress: " + json.getInt("progress"));
                        checkProgress(type);
                    }
                    else {
                        // A reported failure starts up to three full re-uploads through
                        // uploadReceipts. This happens even for type "client", and the fourth
                        // failure reports the error.
                        if (retryCount < 3) {
                            retryCount++;
                            toast = Toast.makeText(context, String.format(res.getString(R.string.sync_upload_receipts_reattempt), "" + retryCount), Toast.LENGTH_LONG);
                            toast.show();
                            uploadReceipts();
                        }
                        else {
                            AppLogger.writeLog("check status returned upload failure. progress: " + json.getInt("progress"), AppLogger.LEVEL_ERROR);
                            reportCurrentError();
                        }
                    }
                }
                else {
                    uploadDone = true;
                    AppLogger.logInfo("check status returned upload success");

                    if (type.equals("receipt")) {
                        LocationVisit.deleteAll();
                        uploadImages();
                    }
                    if (type.equals("client"))
                        checkClientVersion();
                }
            }
        });
        request.send();
    }

    /**
     * Skips straight to images when there is no pending receipt data. Otherwise it publishes the
     * receipt database on a worker thread and posts it with its hash, version, device code and
     * length. A timeout or other error hands over to checkProgress, and no immediate retry is made
     * for code 1000.
     */
    final void uploadReceipts() {
        setStatus(STATUS_PREPARING);

        if (!DatabaseManager.receiptHelper.hasPendingData()) {
            uploadImages();
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                setStatus(STATUS_UPLOADING_RECEIPTS);
                SharedPreferences.Editor editor = prefs.edit();

                // Persisting "SyncStarted" lets a late upload response still continue the chain
                // after syncing was cleared. The guard in onSuccess returns only when both
                // conditions fail.
                editor.putString("lastSyncStatus", "SyncStarted");
                editor.apply();

                try {
                    // publish fills receiptHelper's hash, content and version, which the
                    // parameters below read. It must run before they are built.
                    DatabaseManager.receiptHelper.publish();
                    HttpRequest request = new HttpRequest(context, "POST", "/db/receipt/upload");
                    request.putEncodedParam("md5", DatabaseManager.receiptHelper.hash);
                    request.putEncodedParam("database", DatabaseManager.receiptHelper.content);
                    request.putEncodedParam("version", Integer.toString(DatabaseManager.receiptHelper.version));
                    request.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
                    request.putEncodedParam("dblength", "" + DatabaseManager.receiptHelper.content.length());

                    request.setTimeoutSeconds(300); // allow up to 5 mins for the upload to complete
                    request.setCallback(new RetryingCallback() {
                        public void onSuccess(Object data, int code) {
                            if (!syncing && !prefs.getString("lastSyncStatus", "").equals("SyncStarted"))
                                return;

                            // Sets syncing back to true so the following steps do not return early
                            // after a stop.
                            syncing = true;
                            LocationVisit.deleteAll();
                            uploadDone = true;
                            uploadImages();
                        }
                        public boolean onRetry(int code, int retryId) {
                            // Code 1000 ends retrying and leads to onError and checkProgress. Any
                            // other code retries, and marks the upload as unconfirmed.
                            uploadDone = false;
                            return code != 1000;
                        }
                        public void onError(String body, int code) {
                            AppLogger.logInfo("receipt upload has taken a long time... checking progress");
                            checkProgress("receipt");
                        }
                    });
                    request.send();
                }
                catch (Exception e) {
                    AppLogger.logException(e);
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            reportCurrentError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the client reference database the same way as uploadReceipts, with a 60-second
     * timeout. When nothing is pending it goes straight to checkClientVersion.
     */
    final void uploadClientDb() {
        if (!DatabaseManager.dataHelper.hasPendingData()) {
            checkClientVersion();
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                setStatus(STATUS_UPLOADING_REFERENCE);

                DatabaseManager.dataHelper.publish();
                HttpRequest request = new HttpRequest(context, "POST", "/db/client/upload");
                request.putEncodedParam("md5", DatabaseManager.dataHelper.hash);
                request.putEncodedParam("database", DatabaseManager.dataHelper.content);
                request.putEncodedParam("version", Integer.toString(DatabaseManager.dataHelper.version));
                request.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
                request.setTimeoutSeconds(60);
                request.setCallback(new RetryingCallback() {
                    public void onSuccess(Object data, int code) {
                        if (!syncing)
                            return;

                        checkClientVersion();
                    }

                    public boolean onRetry(int code, int retryId) {
                        return code != 1000;
                    }

                    public void onError(String body, int code) {
                        AppLogger.logInfo("client upload has taken a long time... checking progress");
                        checkProgress("client");
                    }
                });
                request.send();
            }
        });
    }

    /**
     * Uploads the Images directory two files at a time, calling itself after each batch until the
     * directory is empty or missing, and then moves to checkReceiptVersion. Each file must contain
     * a single JSON object, which becomes one element of the posted array.
     */
    final void uploadImages() {
        setStatus(STATUS_UPLOADING_IMAGES);

        File path = MainActivity.getFileByName("Images/");

        if (path.exists()) {
            final File[] files = path.listFiles();

            if (files.length > 0) {
                JSONArray array = new JSONArray();

                try {
                    // Empty files count against the two slots. For example, if the first file is
                    // empty and the second holds JSON, the request carries one object.
                    for (int i = 0; i < 2 && i < files.length; i++) {
                        if (files[i].exists() && files[i].isFile() && files[i].length() == 0) {
                            if (files[i].delete())
                                AppLogger.logInfo("Empty image file deleted: " + files[i].getName());
                            else
                                AppLogger.logInfo("Failed to delete empty image file: " + files[i].getName());
                            continue;
                        }

                        FileInputStream stream = new FileInputStream(files[i]);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        String nextLine;
                        StringBuilder builder = new StringBuilder();

                        try {
                            // readLine drops line terminators, so each line is re-added with "\n"
                            // before parsing.
                            while ((nextLine = reader.readLine()) != null) {
                                builder.append(nextLine);
                                builder.append("\n");
                            }
                        }
                        finally {
                            reader.close();
                            stream.close();
                        }

                        JSONObject json = new JSONObject(new JSONTokener(builder.toString()));
                        array.put(json);
                    }

                    HttpRequest request = new HttpRequest(context, "POST", "/db/receipt/images");
                    request.putEncodedParam("imageJson", array.toString(2));
                    request.setCallback(new RetryingCallback() {
                        public void onSuccess(Object data, int code) {
                            if (!syncing)
                                return;

                            // Deletes the same first two listing entries that were read, including
                            // any already removed as empty, before rescanning the directory.
                            for (int i = 0; i < 2; i++) {
                                if (i >= files.length)
                                    break;
                                files[i].delete();
                            }

                            uploadImages();
                        }
                    });
                    request.send();
                }
                catch (Exception e) {
                    AppLogger.logException(e);
                    reportCurrentError();
                }
                return;
            }
        }

        checkReceiptVersion();
    }

    /**
     * Sends the local CurrentReceiptVersion (with "-1" as the query's second argument) and waits
     * up to 15 minutes. A matching server version skips the download. Otherwise the new database
     * key is stored before downloading, so the restored database can be opened with it.
     */
    final void checkReceiptVersion() {
        setStatus(STATUS_DOWNLOADING_RECEIPTS);

        final String currentVersion = DatabaseManager.receiptsHelper.queryStringWithArgs(
                "SELECT CurrentReceiptVersion FROM version",
                "-1");

        HttpRequest request = new HttpRequest(context, "GET", "/db/receipt/version");
        request.putEncodedParam("encryption", "db");
        request.putEncodedParam("currentReceiptVersion", currentVersion);

        // allow up to 15 mins for the request
        request.setTimeoutSeconds(900);
        request.setCallback(new RetryingCallback() {
            public void onSuccess(Object data, int code) throws JSONException {
                if (!syncing)
                    return;

                JSONObject json = (JSONObject)data;
                if (json.getString("version").equals(currentVersion)) {
                    // Already up to date, skip download
                    promptForReferenceData();
                }
                else {
                    storeEncryptionKey(json.getString("dbEncKey"), BaseDatabaseHelper.receiptsDbName);

                    AppLogger.logInfo(String.format("Updating Receipt DB from %s to %s", currentVersion, json.getString("version")));
                    downloadReceiptDb(json.getString("version"), json.getString("databaseMD5"));
                }
            }
        });
        request.send();
    }

    /**
     * With promptForRef on, dialog mode asks the user: Yes syncs the reference data and No skips
     * it. Background mode with the preference on always skips. With the preference off, the
     * reference data always syncs.
     */
    final void promptForReferenceData() {
        if (prefs.getBoolean("promptForRef", false)) {
            // prompt user before syncing reference data
            ResultListener syncReference = new ResultListener() {
                @Override
                public void onResult(boolean success) {
                    syncReferenceData(!success);
                }
            };

            Resources res = context.getResources();
            if (syncMode == MODE_DIALOG)
                dialog.showConfirmDialog(res.getString(R.string.sync_reference_data), res.getString(R.string.sync_download_reference_data), res.getString(R.string.common_yes), res.getString(R.string.common_no), syncReference);
            else
                syncReferenceData(true);
        }
        else
            syncReferenceData(false);
    }

    /**
     * Same exchange as checkReceiptVersion, but for the client database. Matching versions finish
     * the sync, and a new version is downloaded after its key is stored.
     */
    final void checkClientVersion() {
        setStatus(STATUS_GETTING_REFERENCE);

        final String currentVersion = DatabaseManager.mainHelper.queryStringWithArgs(
                "SELECT CurrentDataVersion FROM version",
                "-1");

        HttpRequest request = new HttpRequest(context, "GET", "/db/client/version");
        request.putEncodedParam("encryption", "db");
        request.putEncodedParam("currentClientVersion", currentVersion);

        // allow up to 15 mins for the request
        request.setTimeoutSeconds(900);
        request.setCallback(new RetryingCallback() {
            public void onSuccess(Object data, int code) throws JSONException {
                if (!syncing)
                    return;

                JSONObject json = (JSONObject)data;
                if (json.getString("version").equals(currentVersion)) {
                    // Already up to date, skip download
                    finishSync();
                }
                else {
                    storeEncryptionKey(json.getString("dbEncKey"), BaseDatabaseHelper.mainDbName);

                    AppLogger.logInfo(String.format("Updating Client DB from %s to %s", currentVersion, json.getString("version")));
                    downloadClientDb(json.getString("version"), json.getString("databaseMD5"));
                }
            }
        });
        request.send();
    }

    /**
     * Skipping finishes the sync. When the databases are not valid, the client database is fetched
     * directly. Otherwise any sender accounts with onserver = 0 are posted first, then the client
     * database is uploaded.
     */
    final void syncReferenceData(boolean skipRef) {
        Resources res = context.getResources();

        if (skipRef) {
            finishSync();
            return;
        }

        if (!DatabaseManager.areDatabasesValid()) {
            checkClientVersion();
            return;
        }

        Cursor c = null;

        try {
            // Checks that the senderaccounts table exists before querying it. If it is missing,
            // the code falls through to uploadClientDb.
            c = DatabaseManager.mainDb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'senderaccounts'", null);
            if (c != null && c.getCount() > 0) {
                // The first cursor is closed here because c is reassigned next. The finally block
                // closes only the second one.
                c.close();
                c = DatabaseManager.mainDb.query("senderaccounts",
                        null,
                        "onserver = 0", null, null, null, null);

                if (c != null && c.getCount() > 0) {
                    setStatus(STATUS_UPLOADING_REFERENCE);
                    c.moveToFirst();

                    JSONArray data = new JSONArray();

                    while(!c.isAfterLast()) {
                        JSONObject account = new JSONObject();
                        account.put("id", c.getInt(c.getColumnIndexOrThrow("senderaccountid")));
                        account.put("carrier", c.getInt(c.getColumnIndexOrThrow("carrier")));
                        account.put("accountno", c.getInt(c.getColumnIndexOrThrow("accountno")));
                        account.put("senderno", c.getInt(c.getColumnIndexOrThrow("senderno")));

                        data.put(account);
                        c.moveToNext();
                    }

                    HttpRequest request = new HttpRequest(context, "POST", "/db/client/sender");
                    request.putEncodedParam("accounts", data.toString());
                    request.setCallback(new RetryingCallback() {
                        public void onSuccess(Object data, int code) {
                            // Marks the posted accounts as sent only after the server accepts
                            // them, so a failed request leaves them to be sent on the next sync.
                            DatabaseManager.mainDb.execSQL("UPDATE senderaccounts SET onserver = 1 WHERE onserver = 0;");
                            uploadClientDb();
                        }
                    });
                    request.send();
                    return;
                }
            }
        }
        catch (SQLiteException se) {
            reportError(res.getString(R.string.sync_error_accessing_reference_database));
            return;
        }
        catch (NullPointerException npe) {
            checkClientVersion();
            return;
        }
        catch (Exception e) {
            AppLogger.logException(e);
            reportCurrentError();
            return;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        uploadClientDb();
    }

    /**
     * Refuses to start if a sync is already running, using error index 1 (already syncing).
     * Without a network connection it ends with the no-connection status. Otherwise it creates the
     * database helpers and clears the nonce before authenticating.
     */
    private void beginSync() {
        setStatus(STATUS_STARTING_SYNC);

        if (syncing) {
            reportError(errorMessages[STATUS_STARTING_SYNC]);
            return;
        }
        syncing = true;
        if (syncMode == MODE_DIALOG && dialog != null)
            dialog.startAnimation();
        setStatus(CHECKING_CONNECTION_INDEX);

        if (!MainActivity.isNetworkConnected(context)) {
            finishWithNoConnection();
            return;
        }

        DatabaseManager.createHelpers(context);

        HttpRequest.clearNonce();
        authenticateAndValidate();
    }

    /**
     * Fails fast on EDGE, CDMA or 1xRTT mobile data. When no auth token exists it first
     * authenticates, then calls itself again, and the second call takes the validation path. A
     * successful validation picks the next step from database validity and the time preferences.
     */
    final void authenticateAndValidate() {
        setStatus(STATUS_VALIDATING_SESSION);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean weakConnection = false;

        if (netInfo == null || !netInfo.isConnectedOrConnecting())
            Log.i("sqbx_network_type", "No connection");
        else {
            int type = netInfo.getType();
            int subType = netInfo.getSubtype();

            // A missing or disconnected network is only logged and is not treated as weak. The
            // requests then proceed and fail through their own callbacks.
            if (type == ConnectivityManager.TYPE_MOBILE && (subType == TelephonyManager.NETWORK_TYPE_EDGE || subType == TelephonyManager.NETWORK_TYPE_CDMA || subType == TelephonyManager.NETWORK_TYPE_1xRTT))
                weakConnection = true;
        }

        if (weakConnection) {
            // Assigned directly instead of through setStatus, so reportCurrentError picks the
            // weak-network text straight away.
            statusIndex = WEAK_NETWORK_INDEX;
            reportCurrentError();

            if (dialog != null)
                dialog.dismiss();
            return;
        }

        boolean needsToken = HttpRequest.isAuthTokenMissing();

        setStatus(STATUS_VALIDATING_SESSION);

        if (needsToken) {
            HttpRequest request = new HttpRequest(context, "POST", "/credentials/authenticate");
            request.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
            request.putEncodedParam("clientVersion", Login.getAppVersion(context));

            request.setCallback(new RetryingCallback() {
                public void onSuccess(Object data, int code) throws JSONException {
                    if (!syncing)
                        return;

                    JSONObject json = (JSONObject)data;
                    HttpRequest.setAuthToken(json.getString("authToken"));
                    MainActivity.defaultEnabled = false;

                    authenticateAndValidate();
                }

                // Authentication is never retried, so any failure goes straight to onError.
                public boolean onRetry(int code, int retryId) {
                    return false;
                }
            });
            request.send();
            return;
        }

        HttpRequest request = new HttpRequest(context, "POST", "/credentials/validate_sync");
        request.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
        request.putEncodedParam("clientVersion", Login.getAppVersion(context));

        request.setCallback(new RetryingCallback() {
            public void onSuccess(Object data, int code) throws JSONException {
                if (!syncing)
                    return;

                // Invalid databases skip the upload and time steps and go straight to downloading.
                // With the defaults (promptSyncTime false, adjustPackageTime true) the last branch
                // runs, and record dates are shifted to server time without prompting.
                if (!DatabaseManager.areDatabasesValid())
                    checkReceiptVersion();
                else if (!prefs.getBoolean("promptSyncTime", false) && !prefs.getBoolean("adjustPackageTime", true))
                    uploadReceipts();
                else {
                    JSONObject json = (JSONObject)data;

                    checkServerTime(json.getString("serverTime"));
                }
            }
        });
        request.send();
    }

    /**
     * Reached after the user returns from the date settings. serverTime is advanced by the time
     * spent there, and diff measures how far the device clock moved since the check. If it moved
     * more than 5 minutes, the user is asked whether to shift stored dates. Otherwise the upload
     * starts.
     */
    private void checkPackageTime() {
        if (prefs.getBoolean("adjustPackageTime", true)) {
            if (promptElapsed > 0) {
                long elapsed = SystemClock.elapsedRealtime() - promptElapsed;
                serverTime += elapsed;
            }

            long diff = Calendar.getInstance().getTimeInMillis() - localTime;
            if (Math.abs(diff) > 300000) {
                final Resources res = context.getResources();
                final long skew = diff;

                ResultListener adjust = new ResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success)
                            adjustDatesForClockSkew(skew);
                        else
                            skipTimeAdjust();
                    }
                };

                // The one-second delay gives the activity time to resume from the settings screen
                // before the dialog is shown.
                if (syncMode == MODE_DIALOG)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.showConfirmDialog(res.getString(R.string.sync_update_package_time), res.getString(R.string.sync_update_package_time_prompt), res.getString(R.string.sync_update_time), res.getString(R.string.common_cancel), adjust);
                        }
                    }, 1000);
                return;
            }
        }
        uploadReceipts();
    }

    /**
     * Passing 0 still shifts record dates to match serverTime unless adjustPackageTime is off.
     * Only the clock-move term is left out.
     */
    private void skipTimeAdjust() {
        adjustDatesForClockSkew(0);
    }

    /**
     * Records the sync time and the device's custom name, schedules pending tasks, marks the sync
     * completed, then shows success and dismisses the dialog.
     */
    final void finishSync() {
        SharedPreferences.Editor editor = prefs.edit();

        Date now = new Date();
        editor.putString("lastSync", DateUtils.formatDateTime(context, now.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE));

        DatabaseManager.openDatabases();
        // The name is looked up by this device's code in the devices table. An empty result leaves
        // the stored deviceCustomName unchanged.
        String deviceName = DatabaseManager.mainHelper.queryString("SELECT customname FROM devices WHERE devicecode = ?", new String [] {prefs.getString("deviceCode", "")}, "");
        if (!deviceName.isEmpty())
            editor.putString("deviceCustomName", deviceName);

        editor.apply();

        // A Handler created without a Looper argument binds to the calling thread's Looper, so the
        // pending tasks run there 12 seconds later.
        Handler handler = new Handler();
        for(Runnable task : pendingTasks)
            handler.postDelayed(task, 12000);
        pendingTasks.clear();

        HttpRequest.clearNonce();
        editor.putString("lastSyncStatus", "SyncCompleted");
        editor.apply();
        needsTimeAdjust = true;

        setStatus(STATUS_SUCCESS);
        dismissDialogLater();
    }

    private void finishWithNoConnection() {
        setStatus(STATUS_NO_CONNECTION);
        dismissDialogLater();
    }

    /**
     * Clearing syncing makes every in-flight step callback return early. The listener receives the
     * last status once. The wake lock taken in startSync is released.
     */
    final void stopSync() {
        syncing = false;
        if (statusListener != null) {
            statusListener.onStatus(statusIndex);
            statusListener = null;
        }
        if (dialog != null)
            dialog = null;
        SyncBackground.releaseWakeLock();
    }

    /**
     * Shows the final status for 1.5 seconds on a separate thread, then ends the sync. A dialog
     * captured at call time is dismissed, and when there was none (background mode) stopSync is
     * called. Nothing is dismissed or stopped if syncing was already cleared.
     */
    private void dismissDialogLater() {
        final android.support.v4.app.DialogFragment pending = dialog;

        new Thread(new Runnable() {
            public void run() {
                try {
                    if(dialog != null) {
                        dialog.configureDialog();
                    }
                    Thread.sleep(1500);
                }
                catch(InterruptedException e) {

                }
                if(syncing) {
                    if(pending != null) {
                        pending.dismiss();
                    }
                    else {
                        stopSync();
                    }
                }
                dialog = null;
            }
        }).start();
    }

    /**
     * Uses a validate_sync request as a gate and, in its onData, posts the last known fine
     * location. It runs only with an auth token and stays outside the sync chain.
     */
    void updateLocation() {
        if (HttpRequest.isAuthTokenMissing())
            return;

        HttpRequest request = new HttpRequest(context, "POST", "/credentials/validate_sync");
        request.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
        request.putEncodedParam("clientVersion", Login.getAppVersion(context));

        request.setCallback(new HttpRequest.DefaultCallback() {
            public void onData(Object data, int code) {
                Criteria locationCriteria = new Criteria();
                locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);

                String locationProvider = MainActivity.locationManager.getBestProvider(locationCriteria, true);
                // It stops when no enabled provider matches, when fine-location permission is
                // missing, or when either coordinate is exactly 0.
                if (locationProvider == null)
                    return;

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;

                Location lastKnownLocation = MainActivity.locationManager.getLastKnownLocation(locationProvider);
                if (lastKnownLocation != null && lastKnownLocation.getLongitude() != 0 && lastKnownLocation.getLatitude() != 0) {
                    // Five fraction digits with half-even rounding, so 51.5074456 becomes
                    // "51.50745", with a point whatever the device's locale.
                    NumberFormat nf = DecimalFormat.getInstance(Locale.US);
                    nf.setMinimumFractionDigits(5);
                    nf.setMaximumFractionDigits(5);
                    nf.setRoundingMode(RoundingMode.HALF_EVEN);

                    HttpRequest locationRequest = new HttpRequest(context, "POST", "/device/update_location");
                    locationRequest.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
                    locationRequest.putEncodedParam("clientVersion", Login.getAppVersion(context));
                    locationRequest.putEncodedParam("longitude",nf.format(lastKnownLocation.getLongitude()));
                    locationRequest.putEncodedParam("latitude", nf.format(lastKnownLocation.getLatitude()));

                    locationRequest.send();

                    locationRequest.setCallback(new HttpRequest.DefaultCallback() {
                        @Override
                        public void onSuccess(Object data, int code) {

                        }
                    });
                }
                // The nonce is cleared only when no sync is using it.
                if (!syncing)
                    HttpRequest.clearNonce();
            }
        });

        request.send();
    }

    /**
     * Can be called from any thread because the update is posted to the main looper. statusIndex
     * changes only when that Runnable runs, and indexes beyond statusMessages show an empty text.
     */
    public void setStatus(final int status) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                statusIndex = status;
                String msg = statusMessages.length > status ? statusMessages[status] : "";
                if (syncMode == MODE_DIALOG && dialog != null)
                    dialog.setStatus(msg);
            }
        });
    }

    /**
     * Public entry point. In dialog mode the dialog must already exist (from the activity
     * constructor), and its start button calls beginSync. Background mode begins immediately. The
     * wake lock taken here is released in stopSync, and the listener is notified there.
     */
    public void startSync(StatusListener listener) {
        HttpRequest.clearNonce();
        SyncBackground.acquireWakeLock(context);
        if (syncMode == MODE_DIALOG)
            dialog.display();
        else if (syncMode == MODE_BACKGROUND)
            beginSync();

        statusListener = listener;
    }
}

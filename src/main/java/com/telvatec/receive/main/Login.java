/*
 * Runs the sign-in screen. A tap on the login button checks the device, stores the entered
 * credentials in SecureStorage, then takes one of three routes: server authentication followed by
 * a sync, the special recovery or delete actions, or an offline check against the local users
 * table. A successful server login hands control to SyncManager, which reports back through
 * onStatus. Both that route and the offline route end in completeLogin, which records the user's
 * ids and opens the main or MFA screen. When mobile single sign-on is configured, a WebView
 * replaces the form, and its page calls back through a JavaScript bridge that fills static session
 * fields and starts a token login.
 */
package com.telvatec.receive.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.scottyab.rootbeer.RootBeer;
import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.network.HttpRequest;
import com.telvatec.sqbx.utilities.DateFormatter;
import com.telvatec.sqbx.utilities.SecureStorage;
import com.telvatec.sqbx.utilities.SecureText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for sync progress so that onStatus can finish the login once the sync started by
 * authenticateWithServer or loginWithSavedToken ends.
 */
public class Login extends ActionBarActivity implements SyncManager.StatusListener {
    /**
     * Static SSO fields are shared by every Login instance and are written by onCreate and
     * finishSSO; onCreate appends a forceAuthn parameter to ssoServiceUrl, and isSsoPage compares
     * each loaded page against it.
     */
    static public String ssoServiceUrl = "";
    static public boolean allowMobileSso = false;
    /**
     * Request code passed to requestPermissions for the camera permission in onCreate.
     */
    public final static int CAMERA_PERMISSION_REQUEST = 112;
    /**
     * sessionKey and sessionSecret hold the same hash in two forms; in this class both are set
     * only by finishSSO, from the SSO password and encrypted key.
     */
    public static SecureText sessionKey;
    static public String ssoEncryptedKey;
    static public String ssoAuthToken;
    static public String ssoUsername;
    static public String sessionSecret = "";
    BroadcastReceiver downloadReceiver;
    Button loginButton;
    EditText usernameEdit;
    EditText passwordEdit;
    ImageView passwordToggle;
    boolean hasNetwork;
    boolean hasLocalAccount;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEdit;
    /**
     * Protected key for the password field, bound in setupLoginButton and cleared right after it
     * is written to SecureStorage.
     */
    private SecureText passwordKey;
    private ProgressDialog progressDialog;
    private String serviceUrl = "";
    /**
     * Failed offline attempts allowed before loginOffline writes a lock date that blocks further
     * tries for 30 minutes.
     */
    private int maxLoginAttempts = 10;
    /**
     * Written by onPageStarted on the UI thread and read by finishSSO, which the WebView calls on
     * its bridge thread, so it is volatile to make the latest value visible there.
     */
    private volatile boolean ssoPageTrusted = false;


    /**
     * Returns the version string for the app
     */
    public static String getAppVersion(Context context) {
        // Returns the versionName of the running package, or "???" when the lookup throws
        // NameNotFoundException.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "???";
        }
    }

    /**
     * Turns on touch filtering for the activity's content root, so touches that arrive while
     * another window covers it are dropped; when the root is missing it only logs an error.
     */
    public static void secureTouches(Activity activity) {
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setFilterTouchesWhenObscured(true);
        } else {
            AppLogger.writeLog("Missing root: " + activity.getClass()
                    .getSimpleName(), AppLogger.LEVEL_ERROR);
        }
    }

    /**
     * Deletes dir together with all its files and subdirectories.
     */
    public static void deleteFileTree(File dir) {
        // An empty allow list spares no name, so the whole tree, dir included, is removed.
        deleteExcept(dir, new String[0]);
    }

    /**
     * Copy all files and subdirectories from source to destination.
     */
    public static void copyFileTree(File source, File destination) {
        // Recurses depth-first: directories are recreated with mkdirs and each child is copied
        // under the same name, while files are streamed over in 1 KB chunks. Any I/O error is
        // rethrown as an unchecked RuntimeException, so a failure stops the whole copy partway.
        if (source.isDirectory()) {
            destination.mkdirs();
            for (File sourceChild : source.listFiles()) {
                copyFileTree(sourceChild, new File(destination.getAbsolutePath() + "/" + sourceChild.getName()));
            }
        } else {
            try {
                InputStream in = new FileInputStream(source);
                destination.createNewFile();   // File must exist before output stream write.
                // Opening a FileOutputStream truncates an existing destination file, so copying
                // over an older tree replaces file contents rather than appending to them.
                OutputStream out = new FileOutputStream(destination);
                // Copy file data from in stream to out stream.
                byte[] buffer = new byte[1024];
                int read;
                try {
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    // Deletes dir and its contents, skipping every entry whose name is in allow.
    public static void deleteExcept(File dir, String[] allow) {
        // The name test applies at every depth, so a matching entry is kept wherever it sits, and
        // a kept directory keeps its whole subtree. For example, allow = {"log.txt"} keeps
        // a/log.txt and a/b/log.txt while removing everything else.
        boolean delete = !Arrays.asList(allow)
                .contains(dir.getName());
        if (delete) {
            if (dir.isDirectory()) {
                for (File child : dir.listFiles()) {
                    deleteExcept(new File(dir.getAbsolutePath() + "/" + child.getName()), allow);
                }
            }
            // Children go first because File.delete fails on a non-empty directory; for the same
            // reason a directory that still holds a kept entry survives this call.
            dir.delete();
        }
    }

    //  Displays a message on screen
    private void showMessageDialog(String title, String message) {
        // Builds the dialog from the basic_dialog layout with zero padding; the OK listener is
        // empty because an AlertDialog button dismisses the dialog on its own.
        AlertDialog messageDialog = new AlertDialog.Builder(this).create();
        View dialogLayout = getLayoutInflater().inflate(R.layout.basic_dialog, null);
        TextView message_display = (TextView) dialogLayout.findViewById(R.id.TextView01);
        TextView title_display = (TextView) dialogLayout.findViewById(R.id.dialogTitle);
        messageDialog.setView(dialogLayout, 0, 0, 0, 0);
        messageDialog.setButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int responseCode) {
            }
        });
        message_display.setText(message);
        title_display.setText(title);
        title_display.setTextSize(27);
        messageDialog.show();
    }

    private void setupLoginButton() {
        final Resources resources = getResources();

        // The key returned by protectField for the password field is what storeSecret receives
        // below.
        passwordKey = SecureText.protectField(passwordEdit, true);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button stays disabled while the attempt runs; failure paths below call
                // setEnabled(true) to allow another try.
                loginButton.setEnabled(false);
                progressDialog = new ProgressDialog(Login.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(resources.getString(R.string.login_logging_in));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setProgress(0);
                progressDialog.show();

                // The Handler is created on the main thread, so the login work runs there 100 ms
                // later, after the spinner has been shown.
                new Handler().postDelayed(() -> {
                    // An emulator or rooted device stops the attempt here, before any credential
                    // is written to storage.
                    if (!isDeviceTrusted()) {
                        progressDialog.dismiss();
                        passwordEdit.setText("");
                        Toast.makeText(getApplicationContext(), getResources()
                                .getString(R.string.login_authenticity), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Credentials are stored first because verifyPassword and loginOffline read
                    // the password back from SecureStorage rather than from the field; the
                    // in-memory key is cleared right after.
                    SecureStorage.storeSecret(getApplicationContext(), "password", passwordKey);
                    SecureStorage.storeSecret(getApplicationContext(), "username", usernameEdit.getText()
                            .toString());
                    passwordKey.clear();

                    // Replaces any token left from an earlier session before a new one is
                    // obtained.
                    HttpRequest.setAuthToken("-1");
                    // If the databases cannot be opened or checked, the device counts as having no
                    // local account, which rules out the offline route.
                    try {
                        DatabaseManager.init(getApplicationContext());
                        hasLocalAccount = DatabaseManager.areDatabasesValid();
                    } catch (Exception e) {
                        hasLocalAccount = false;
                    }
                    hasNetwork = MainActivity.isNetworkConnected(getApplicationContext());

                    // No network and no local data fails at once; with a network the server (or a
                    // special username) is used; local data without a network goes offline.
                    if (!hasNetwork && !hasLocalAccount) {
                        progressDialog.dismiss();
                        String message = resources.getString(R.string.login_no_connection_failed);
                        String errorTitle = resources.getString(R.string.login_login_failed);

                        showMessageDialog(errorTitle, message);

                        loginButton.setEnabled(true);


                    } else if (hasNetwork) {
                        /*** Special user names trigger account recovery or deletion ***/
                        if (usernameEdit.getText()
                                .toString()
                                .equals("@recovery")) {
                            // The "@recovery" and "@delete" names are acted on only with a network
                            // connection; offline they are tried as ordinary usernames.
                            recoverAccount();
                        } else if (usernameEdit.getText()
                                .toString()
                                .equals("@delete")) {
                            deleteAccount();
                        } else {
                            /***Normal Authentication Process ***/

                            authenticateWithServer();
                        }
                    } else {
                        // A device clock reporting a year before 2012 blocks offline login with an
                        // invalid-date dialog; the offline lock-out compares stored dates against
                        // this clock.
                        if (Calendar.getInstance()
                                .get(Calendar.YEAR) < 2012) {
                            String message = resources.getString(R.string.login_invalid_date_message);
                            String errorTitle = resources.getString(R.string.login_invalid_date);
                            showMessageDialog(errorTitle, message);
                            loginButton.setEnabled(true);
                        } else {
                            loginOffline();
                        }
                    }
                }, 100);
            }
        });
    }

    /**
     * Looks up the user's setting group and user id case-insensitively (0 when no row matches) and
     * commits both to preferences synchronously. It then opens MainActivity, or VerifyMFA when the
     * user row has a non-empty secretkey. finish removes the login screen from the back stack.
     */
    private void completeLogin() {
        int settingGroupId;
        String user = usernameEdit.getText()
                .toString();

        String groupIdString = "select settinggroupid from users where username = ? COLLATE NOCASE";
        settingGroupId = DatabaseManager.mainHelper.queryIntWithArgs(groupIdString, new String[] { user }, 0);
        prefsEdit.putInt("settinggroupid", settingGroupId);

        int userId = DatabaseManager.mainHelper.queryIntWithArgs("select userid from users where username = ? COLLATE NOCASE", new String[] { user }, 0);
        prefsEdit.putInt("userId", userId);
        prefsEdit.commit();

        String mfaKey = DatabaseManager.mainHelper.queryString("select secretkey from users where username = ? COLLATE NOCASE", new String[] { user }, "");

        Intent intent;
        // Only the non-MFA route sets MainActivity.enabled here; the VerifyMFA route leaves it
        // unchanged.
        if (mfaKey.isEmpty()) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            MainActivity.enabled = true;
        } else {
            intent = new Intent(getApplicationContext(), VerifyMFA.class);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Recovery and deletion accept a daily code in place of a password: the hash of today's UTC
     * date, keyed by deviceCode followed by the customer's recoverysalt, cut to 12 chars. The code
     * changes at UTC midnight, so one computed the day before no longer matches.
     */
    private boolean verifyPassword() {
        SecureText passwordKey = SecureStorage.readSecret(getApplicationContext(), "password");
        String deviceCode = prefs.getString("deviceCode", "");
        String salt = DatabaseManager.mainHelper.queryStringWithArgs("select recoverysalt from customers", "");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // UTC keeps the yyyy-MM-dd string, and so the code, the same whatever time zone the device
        // is set to.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormatter.format(new Date());

        SecureText codeKey = new SecureText((deviceCode + salt).toCharArray());
        // copyOf pads with '\0' when the hash is shorter than 12 chars and truncates when it is
        // longer, so the comparison is always against exactly 12 chars.
        char[] recoveryKey = Arrays.copyOf(new SecureText(codeKey.hash(date.toCharArray())).getChars(), 12);

        // Arrays.equals requires equal length, so an entered code of 11 or 13 chars fails even
        // when its first chars match.
        if (!Arrays.equals(passwordKey.getChars(), recoveryKey)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_unsuccessful), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Moves data from the location in the "dbPath" preference into MainActivity's file area: the
     * destination is emptied, the old tree is copied in, and then it is deleted. Nothing happens
     * when no old path is stored.
     */
    private void migrateDbPath() {
        String oldDbPath = prefs.getString("dbPath", "");
        if (oldDbPath.isEmpty()) {
            return;
        }

        // Keep the old log under another name.
        File oldLog = new File(oldDbPath, "log.txt");
        // Renaming before the copy carries the old log across as old_log.txt, keeping it apart
        // from any log.txt written later in the new location.
        File newLog = new File(oldDbPath, "old_log.txt");
        oldLog.renameTo(newLog);

        // initPaths must have run before this lookup, which onCreate ensures by calling it before
        // migrateDbPath.
        File externalFiles = MainActivity.getFileByName("");
        Login.deleteFileTree(externalFiles); // Clean up
        File prevFiles = new File(oldDbPath);
        Login.copyFileTree(prevFiles, externalFiles);
        Login.deleteFileTree(prevFiles);
        // The removal is only staged in prefsEdit; it is persisted by the apply in onCreate that
        // follows this call.
        prefsEdit.remove("dbPath");
    }

    /**
     * After the daily code passes, copies the tree at MainActivity.getFile("", true) onto
     * getFile("", false) and reports the destination path. On every outcome the password field is
     * cleared, the button re-enabled and the spinner dismissed.
     */
    public void recoverAccount() {
        if (!hasLocalAccount) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_recovery_nothing), Toast.LENGTH_LONG)
                    .show();
        } else {
            if (verifyPassword()) {
                File sourceAccount = MainActivity.getFile("", true);
                File destinationAccount = MainActivity.getFile("", false);
                copyFileTree(sourceAccount, destinationAccount);
                String message = String.format(getResources().getString(R.string.login_recovery_message), destinationAccount.getAbsolutePath());
                showMessageDialog(getResources().getString(R.string.login_recovery_copied), message);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_unsuccessful), Toast.LENGTH_LONG)
                        .show();
            }
        }
        passwordEdit.setText("");
        loginButton.setEnabled(true);
        progressDialog.dismiss();
    }

    /**
     * Called by SyncManager with a status code. Success, or no connection while valid local data
     * exists, reopens the databases, prunes the current account folder and finishes the login; any
     * other status only re-enables the button.
     */
    @Override
    public void onStatus(int progress) {
        // Continue when the sync finished (0), or on status 3 when local data exists
        if (progress == SyncManager.STATUS_SUCCESS || (progress == SyncManager.STATUS_NO_CONNECTION && hasLocalAccount)) {
            //set last sync time
            prefsEdit.putString("lastSync", DateFormatter.formatNow(getApplicationContext()));

            // Reopening here makes completeLogin query the data as it stands after the sync.
            DatabaseManager.init(getApplicationContext());

            // Database is valid, removed extraneous files
            File paths = MainActivity.getFile("", false);
            // Entries named "previous" or "log.txt" are kept at any depth; the folder itself stays
            // as long as a kept entry remains inside it.
            Login.deleteExcept(paths, new String[] { "previous", "log.txt" });

            completeLogin();
        } else {
            loginButton.setEnabled(true);
        }
    }

    /**
     * Needs the daily code. The wipe happens only when OK is pressed in the confirmation, while
     * the field reset below runs as soon as the dialog is shown.
     */
    public void deleteAccount() {

        if (verifyPassword()) {
            final Resources resources = getResources();
            AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
            deleteDialog.setTitle(resources.getString(R.string.login_delete_title));

            deleteDialog.setMessage(resources.getString(R.string.login_delete_confirmation));
            deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int responseCode) {
                }
            });
            deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int responseCode) {

                    // The databases are closed before their files are deleted, so nothing holds
                    // them open during the wipe.
                    DatabaseManager.closeDatabases();
                    File backUp = MainActivity.getFile("", true);
                    File currentAccount = MainActivity.getFile("", false);

                    deleteFileTree(backUp); // Clean up
                    deleteFileTree(currentAccount);

                    // A fresh Login is started with the result in "ErrorMessage", which onCreate
                    // shows as a toast one second later; NEW_TASK is added because the start uses
                    // the application context.
                    Intent intent = new Intent(getApplicationContext(), Login.class);
                    intent.putExtra("ErrorMessage", resources.getString(R.string.login_delete_complete));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    finish();
                    startActivity(intent);
                }
            });

            deleteDialog.show();
        }
        passwordEdit.setText("");
        loginButton.setEnabled(true);
        progressDialog.dismiss();
    }

    /**
     * Posts the device code and app version to the authenticate endpoint, and HttpRequest calls
     * back with the outcome. Success stores the returned token and starts a sync whose result
     * arrives in onStatus.
     */
    public void authenticateWithServer() {
        final Resources resources = getResources();
        HttpRequest request = new HttpRequest(this, "POST", "/credentials/authenticate");
        request.putEncodedParam("deviceCode", prefs.getString("deviceCode", ""));
        request.putEncodedParam("clientVersion", getAppVersion(this));

        final Login loginActivity = this;

        request.setCallback(new HttpRequest.DefaultCallback() {
            @Override
            public void onSuccess(Object data, int statusCode) throws JSONException {
                passwordEdit.setText("");
                progressDialog.dismiss();

                //receive auth token and save it.
                String authToken = ((JSONObject) data).getString("authToken");
                HttpRequest.setAuthToken(authToken);

                //start syncing
                MainActivity.defaultEnabled = false;
                new SyncManager(loginActivity).startSync(loginActivity);
            }

            @Override
            public boolean onRetry(int code, int tryNumber) {
                progressDialog.setMessage(resources.getString(R.string.login_server_connection_attempt) + " " + tryNumber);
                return true;
            }

            @Override
            public void onError(String errorText, int statusCode) {
                passwordEdit.setText("");
                loginButton.setEnabled(true);
                progressDialog.dismiss();
                Toast loginError = null;
                // Statuses 401, 403, 405 and 423 each map to a specific message and never fall
                // back offline. Any other failure falls back to loginOffline when local data
                // exists, and otherwise shows a generic failure message.
                if (statusCode == 401 || statusCode == 403 || statusCode == 405 || statusCode == 423) {
                    String errorMsg = "";
                    if (statusCode == 401) {
                        errorMsg = getResources().getString(R.string.login_unsuccessful);
                    }
                    if (statusCode == 403) {
                        errorMsg = getResources().getString(R.string.login_device_not_registered);
                    }
                    if (statusCode == 405) {
                        errorMsg = getResources().getString(R.string.login_viewonly);
                    }
                    if (statusCode == 423) {
                        errorMsg = getResources().getString(R.string.login_locked);
                    }
                    loginError = Toast.makeText(loginActivity, errorMsg, Toast.LENGTH_LONG);
                } else if (hasLocalAccount) {
                    loginOffline();
                    return;
                } else {
                    loginError = Toast.makeText(loginActivity, resources.getString(R.string.login_unsuccessful_5_tries), Toast.LENGTH_LONG);
                }
                loginError.show();
            }
        });

        request.send();
    }

    /**
     * Token login used after SSO. It runs only when ssoAuthToken is non-empty, then sets that
     * token, checks local data the same way as the button route, and starts a sync whose result
     * reaches onStatus.
     */
    public void loginWithSavedToken() {
        Resources resources = getResources();

        if (!ssoAuthToken.equals("")) {
            //set button state
            loginButton.setEnabled(false);
            //show status updates while logging in.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.login_logging_in));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();

            progressDialog.dismiss();

            //save the auth token from the sso
            HttpRequest.setAuthToken(ssoAuthToken);
            try {
                DatabaseManager.init(getApplicationContext());
                // hasLocalAccount matters in onStatus, where a no-connection status still
                // completes the login when local data exists.
                hasLocalAccount = DatabaseManager.areDatabasesValid();
            } catch (Exception e) {
                hasLocalAccount = false;
            }

            //start syncing
            MainActivity.defaultEnabled = false;
            new SyncManager(this).startSync(this);
        }

    }

    /**
     * Checks the entered credentials against the local users table, with a lock-out after repeated
     * failures. The stored password secret is hashed with an empty input to form a salt, and the
     * salt then hashes CurrentDataVersion; the result must equal the user's saltedpassword. Only
     * the usertypes "receiver" and "customeradmin" are admitted.
     */
    public void loginOffline() {
        String currentDataVersion = DatabaseManager.mainHelper.queryStringNoArgs("select CurrentDataVersion from version");

        SecureText enteredKey = SecureStorage.readSecret(getApplicationContext(), "password");
        SecureText salt = new SecureText(enteredKey.hash(new char[0]));

        // "failed" is both the query default and the marker that no user row matched.
        String user = "failed";
        int loginAttempts = 0;
        if (prefs.contains("login_attempts")) {
            loginAttempts = prefs.getInt("login_attempts", 0);
        }

        String lockDateString = "";
        if (prefs.contains("lock_date")) {
            lockDateString = prefs.getString("lock_date", "");
        }

        // The lock lasts 1800000 ms, or 30 minutes, from the stored date. Example: with 17.5
        // minutes left, 1050000 / 1000 / 60 truncates to 17 in the message.
        if (!lockDateString.isEmpty()) {
            Date lockDate;
            try {
                // The pattern and Locale.US match the text Date.toString produces when the lock is
                // written; an unparseable value becomes the epoch, so the lock counts as expired.
                lockDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(lockDateString);
            } catch (ParseException e) {
                lockDate = new Date(0);
            }
            Date now = new Date();
            Long lockExpires = lockDate.getTime() + 1800000L;

            if (now.getTime() < lockExpires) {
                long minutesRemaining = (lockExpires - now.getTime()) / 1000 / 60;
                String message = String.format(getResources().getString(R.string.account_locked_message), minutesRemaining);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                passwordEdit.setText("");
                loginButton.setEnabled(true);
                progressDialog.dismiss();
                return;
            } else {
                // After expiry the lock date is removed and the counter restarts at 0, giving a
                // new set of tries.
                prefs.edit().remove("lock_date").apply();
                loginAttempts = 0;
            }
        }

        char[] saltedPassword = salt.hash(currentDataVersion.toCharArray());
        user = DatabaseManager.mainHelper.queryString("select usertype from users where username = ? and saltedpassword = ?", new String[] {
                usernameEdit.getText()
                        .toString(),
                new String(saltedPassword) }, user);

        // Both secrets are cleared as soon as the query has its hash, whatever the result.
        enteredKey.clear();
        salt.clear();

        if (user.equals("receiver") || user.equals("customeradmin")) {
            MainActivity.defaultEnabled = true;
            prefs.edit().remove("login_attempts").apply();
            completeLogin();
        } else {
            loginAttempts += 1;
            // Reaching the limit writes the lock date and removes the stored username but still
            // shows the normal failure; the next attempt within 30 minutes is stopped by the check
            // above. The higher branch locks again and reports the full 30 minutes.
            if (loginAttempts == maxLoginAttempts) {
                prefs.edit().putString("lock_date", new Date().toString()).apply();
                prefs.edit().remove("username").apply(); // Clear to force fresh login
            } else if (loginAttempts > maxLoginAttempts) {
                prefs.edit().putString("lock_date", new Date().toString()).apply();
                String message = String.format(getResources().getString(R.string.account_locked_message), 30);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                passwordEdit.setText("");
                loginButton.setEnabled(true);
                progressDialog.dismiss();
                prefs.edit().remove("username").apply();
                return;
            }
            // The counter is saved only on failure; a success removes it.
            prefs.edit().putInt("login_attempts", loginAttempts).apply();

            Toast errToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_unsuccessful), Toast.LENGTH_LONG);

            // A matching row with another usertype gets the view-only message instead of the
            // generic one.
            if (!user.equals("failed")) {
                errToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_viewonly), Toast.LENGTH_LONG);
            }

            passwordEdit.setText("");
            errToast.show();
            loginButton.setEnabled(true);
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true at once when the configured service URL matches the pattern for local or test
     * servers. Otherwise it rejects any device whose Build fields match common emulator
     * signatures, logging those fields, and then any device RootBeer reports as rooted.
     */
    boolean isDeviceTrusted() {

        String serverUrl = prefs.getString("serviceURL", "");
        Pattern p = Pattern.compile("^(http|https)://(192.168.|10.0.|(qa|qaui)\\.[a-zA-Z0-9.]*appcloud\\.example)");
        Matcher m = p.matcher(serverUrl);
        if (m.lookingAt()) {
            return true;
        }
        // QC_Reference_Phone boards count as emulators except for the XT30 and TC20 models.
        boolean isEmulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || (Build.BOARD.equals("QC_Reference_Phone") && !(Build.MODEL.equals("XT30") || Build.MODEL.equals("TC20")))
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HOST.startsWith("Build")

                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
        if (isEmulator) {
            AppLogger.writeLog(String.format(
                    "Emulator Detected\n FINGERPRINT: %s\n MODEL: %s\n MANUFACTURER: %s\n BRAND: %s\n DEVICE: %s\n BOARD: %s\n HOST: %s\n PRODUCT: %s\n ",
                    Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.BRAND, Build.DEVICE, Build.BOARD, Build.HOST, Build.PRODUCT), AppLogger.LEVEL_ERROR);
            return false;
        }

        RootBeer rootBeer = new RootBeer(getApplicationContext());
        if (rootBeer.isRooted()) {
            AppLogger.writeLog("Rooted Device Detected", AppLogger.LEVEL_ERROR);
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API levels above 19, a Login opened on top of an existing task closes itself at once,
        // so only a task-root instance runs.
        if (Build.VERSION.SDK_INT > 19 && !isTaskRoot()) {
            finish();
            return;
        }

        setContentView(R.layout.login);
        // Paths must be initialized before migrateDbPath, which resolves files through
        // MainActivity.
        MainActivity.initPaths(getApplicationContext());
        AppLogger.installCrashHandler(this);
        AppLogger.logStartupInfo(this, false);
        secureTouches(this);

        prefs = getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
        prefsEdit = prefs.edit();

        migrateDbPath();

        serviceUrl = prefs.getString("serviceURL", "");
        // The stored service URL is replaced with the result of buildServerUrl, and this apply
        // also commits the dbPath removal staged by migrateDbPath.
        prefsEdit.putString("serviceURL", SyncManager.buildServerUrl(getApplicationContext(), serviceUrl));
        prefsEdit.apply();

        Login.ssoServiceUrl = prefs.getString("ssoServiceUrl", "");
        Login.allowMobileSso = prefs.getBoolean("allowMobileSSO", false);

        hasNetwork = false;

        // Only the camera permission is checked, and the request is skipped when it is already
        // granted.
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), CAMERA_PERMISSION_REQUEST);
        }

        loginButton = (Button) findViewById(R.id.loginButton);
        // null clears the theme's all-caps transformation.
        loginButton.setTransformationMethod(null);   // Disable all-caps from theme
        loginButton.setBackgroundResource(R.drawable.btn_default_holo_light);
        usernameEdit = (EditText) findViewById(R.id.usernameEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        passwordToggle = (ImageView) findViewById(R.id.passwordToggle);

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between masked and plain text; the cursor is moved back to the end
                // because changing the transformation would otherwise move it.
                if (passwordEdit.getTransformationMethod() instanceof PasswordTransformationMethod) {
                    passwordEdit.setTransformationMethod(null);
                    passwordToggle.setImageResource(R.drawable.eye_on);
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.drawable.eye_off);
                }
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });

        setupLoginButton();

        if (getIntent().hasExtra("ErrorMessage")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getIntent().getStringExtra("ErrorMessage"), Toast.LENGTH_LONG).show();
                }
            }, 1000);
        }

        // SSO is used only with a non-empty URL that is not the text "null" and with
        // allowMobileSSO set; the WebView then replaces the native form until finishSSO restores
        // it.
        if (!Login.ssoServiceUrl.isEmpty() && !Login.ssoServiceUrl.equals("null") && Login.allowMobileSso) {
            ssoWebView = (WebView) findViewById(R.id.webview);
            ssoWebView.getSettings().setJavaScriptEnabled(true);
            WebViewClient client = new SsoWebViewClient(this);
            ssoWebView.setWebViewClient(client);
            SsoJsInterface jsInterface = new SsoJsInterface(this);
            // Page scripts reach the bridge as Android.finishSSO.
            ssoWebView.addJavascriptInterface(jsInterface, "Android");
            // A "?" after the first character means a query already exists, so "&forceAuthn=1" is
            // appended; otherwise "?forceAuthn=1" starts one. A URL ending in ?a=b becomes
            // ?a=b&forceAuthn=1.
            Login.ssoServiceUrl += (Login.ssoServiceUrl.indexOf("?") > 0 ? "&forceAuthn=1" : "?forceAuthn=1");
            usernameEdit.clearFocus();
            ssoWebView.loadUrl(Login.ssoServiceUrl);
            findViewById(R.id.layout_webview).setVisibility(View.VISIBLE);
            ssoWebView.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
            passwordToggle.setVisibility(View.GONE);
            usernameEdit.setVisibility(View.GONE);
            findViewById(R.id.usernameText).setVisibility(View.GONE);
            findViewById(R.id.passwordText).setVisibility(View.GONE);
            ssoWebView.loadUrl(Login.ssoServiceUrl);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Register and unregister are paired across onResume and onPause, so the receiver is
        // active only while the screen is in front.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        if (downloadReceiver != null) {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // 111 ms after each resume, the stored password secret is overwritten with an empty
        // string.
        passwordEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                SecureStorage.storeSecret(getApplicationContext(), "password", "");
            }
        }, 111);
    }

    /**
     * Bridge object exposed to the SSO page; its finishSSO call carries the SSO result into this
     * activity.
     */
    private class SsoJsInterface {
        Context context;

        SsoJsInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void finishSSO(String encryptedKey, String user, String shpassword, String token) {
            // Calls are ignored unless the page currently loaded matched the SSO host, scheme and
            // port in onPageStarted.
            if (!ssoPageTrusted) {
                return;
            }
            SecureStorage.storeSecret(getApplicationContext(), "shpassword", shpassword);
            SecureStorage.storeSecret(getApplicationContext(), "username", user);

            shpassword.toCharArray();
            // The SSO password keys the session hash: sessionKey is the hash of encryptedKey under
            // it, and sessionSecret holds the same chars as a String.
            SecureText passwordKey = new SecureText(shpassword.toCharArray());

            sessionKey = new SecureText(passwordKey.hash(encryptedKey.toCharArray()));
            sessionSecret = new String(sessionKey.getChars());
            ssoUsername = user;
            ssoEncryptedKey = encryptedKey;
            ssoAuthToken = token;
            final Login c = (Login) context;

            // This method runs on the WebView's bridge thread, so the view changes and the token
            // login are posted to the UI thread.
            c.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    c.findViewById(R.id.webview)
                            .setVisibility(View.GONE);
                    c.findViewById(R.id.layout_webview)
                            .setVisibility(View.GONE);
                    c.loginButton.setVisibility(View.VISIBLE);
                    c.findViewById(R.id.passwordEdit)
                            .setVisibility(View.VISIBLE);
                    c.findViewById(R.id.passwordToggle)
                            .setVisibility(View.VISIBLE);
                    c.findViewById(R.id.usernameEdit)
                            .setVisibility(View.VISIBLE);
                    c.findViewById(R.id.usernameText)
                            .setVisibility(View.VISIBLE);
                    c.findViewById(R.id.passwordText)
                            .setVisibility(View.VISIBLE);
                    // Filling in the username lets completeLogin find the user row once the sync
                    // finishes.
                    c.usernameEdit.setText(user);
                    c.loginWithSavedToken();
                }
            });
        }
    }

    /**
     * Re-evaluates ssoPageTrusted on every navigation and keeps all navigation inside the WebView.
     */
    private class SsoWebViewClient extends WebViewClient {
        private Activity activity = null;

        public SsoWebViewClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start resets the flag, so leaving the SSO host turns finishSSO off until
            // the SSO page loads again.
            ssoPageTrusted = url != null && isSsoPage(url);
        }

        /**
         * Host and scheme are compared ignoring case. getPort returns -1 when no port is written,
         * so a URL with no port and one naming port 443 count as different pages.
         */
        private boolean isSsoPage(String url) {
            Uri page = Uri.parse(url);
            Uri sso = Uri.parse(Login.ssoServiceUrl);
            return sso.getHost() != null && sso.getHost().equalsIgnoreCase(page.getHost())
                    && sso.getScheme() != null && sso.getScheme().equalsIgnoreCase(page.getScheme())
                    && sso.getPort() == page.getPort();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Because false is returned, the WebView follows every link itself, so each navigation
            // passes through onPageStarted.
            return false; // let the WebView load the URL itself
        }

    } public WebView ssoWebView = null;
}

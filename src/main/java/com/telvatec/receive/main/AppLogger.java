/*
 * Writes the app's log: each entry goes to logcat at a matching level and is also appended, with a
 * timestamp, to log.txt via MainActivity.getFile. archiveLog moves the current log into previous/
 * under a seconds-based name, then starts a fresh file with device details. logStartupInfo records
 * the app version in shared preferences so an upgrade is logged once. installCrashHandler logs any
 * uncaught exception, closes both database helpers, relaunches Login with an error message and
 * then kills the process.
 */
package com.telvatec.receive.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import net.sqlcipher.database.SQLiteException;

public class AppLogger {

    public static final int LEVEL_INFO = 0;
    public static final int LEVEL_WARNING = 1;
    public static final int LEVEL_ERROR = 2;

    /**
     * Does nothing if there is no log.txt. Otherwise it renames it to previous/log_<epoch
     * seconds>.txt, for example log_1700000000.txt, creates an empty log.txt, and writes the
     * startup details with isReset set to true.
     */
    public static void archiveLog(Activity activity) {
        File file = MainActivity.getFile("log.txt", false);
        if (file.exists()) {
            File dir = MainActivity.getFile("previous/", false);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            long timestamp = System.currentTimeMillis() / 1000;
            File newFile = new File(dir + "/log_" + Long.toString(timestamp) + ".txt");
            file.renameTo(newFile);
            try {
                file = MainActivity.getFile("log.txt", false);
                file.createNewFile();
                AppLogger.logStartupInfo(activity, true);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    /**
     * The device lines are written only when the log is empty or isReset is true. The version
     * check runs every time; when the stored version differs it logs either "App Updated: X" on a
     * first run or "old => new".
     */
    public static void logStartupInfo(Activity activity, boolean isReset) {
        File file = MainActivity.getFile("log.txt", false);
        if (file.length() == 0 || isReset) {
            AppLogger.logInfo("App Version: 4.4.9");
            AppLogger.logInfo("Device: " + Build.MODEL);
            AppLogger.logInfo("Android: " + Build.VERSION.SDK_INT + ", " +  Build.VERSION.RELEASE);
        }
        SharedPreferences preferences = activity.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
        String lastLoggedVersion = preferences.getString("logged_app_version", "");
        if (!lastLoggedVersion.equals("4.4.9")) {
            preferences.edit().putString("logged_app_version", "4.4.9").apply();
            AppLogger.logInfo("App Updated: " + ((lastLoggedVersion.isEmpty() ? "" : lastLoggedVersion + " => ") + "4.4.9"));
        }
    }

    public static void logException(Exception exception) {
        AppLogger.logException(exception, true);
    }

    /**
     * The entry text is the exception class plus its message, and optionally the full stack trace
     * on following lines; it is always logged at error level.
     */
    public static void logException(Exception exception, boolean logStackTrace) {
        String error = exception.getClass() + " - " + exception.getMessage();
        if (logStackTrace) {
            error += "\n" + Log.getStackTraceString(exception);
        }
        writeLog(error, LEVEL_ERROR);
    }

    public static void logInfo(String message) {
        AppLogger.writeLog(message, LEVEL_INFO);
    }

    /**
     * A level other than the three constants skips logcat but is still appended to the file. Each
     * call opens the file in append mode, writes one line of the form "yyyy-MM-dd HH:mm:ss:
     * message", and closes it. IO failures are printed and never rethrown.
     */
    public static void writeLog(String message, int level) {
        if (level == AppLogger.LEVEL_INFO) {
            Log.i("sqbx_log", message);
        }
        if (level == AppLogger.LEVEL_WARNING) {
            Log.w("sqbx_log", message);
        }
        if (level == AppLogger.LEVEL_ERROR) {
            Log.e("sqbx_log", message);
        }
        File file = MainActivity.getFile("log.txt", false);
        String timestamp = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
        file.setReadable(true);
        file.setWritable(true);
        BufferedWriter buffer = null;
        try {
            buffer = new BufferedWriter(new FileWriter(file, true));
            buffer.append(timestamp + ": ");
            buffer.append(message);
            buffer.newLine();
            buffer.flush();
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
    }

    /**
     * The handler keeps a reference to the given activity and uses it later to relaunch Login, so
     * the activity must be an ActionBarActivity for the cast below.
     */
    public static void installCrashHandler(Activity activity) {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                String message = exception.getMessage();
                String trace = Log.getStackTraceString(exception);
                // Keep SQL error details out of the log
                if (exception instanceof SQLException || exception instanceof SQLiteException) {
                    message = "SQL Error Hidden";
                    trace = "";
                    // The rebuilt trace lists only this exception's own frames, one per line,
                    // without the exception's text or its causes.
                    for (StackTraceElement element : exception.getStackTrace()) {
                        trace += "\tat " + element + "\n";
                    }
                }
                String error = String.format("Uncaught Exception: %s - %s", exception.getClass(), message);
                AppLogger.writeLog(error + "\n" + trace, LEVEL_ERROR);
                // The crash is logged before the databases are closed and the process ends, so the
                // entry is on disk before killProcess runs.
                if (DatabaseManager.receiptsHelper != null) {
                    DatabaseManager.receiptsHelper.closeDatabase(true);
                }
                if (DatabaseManager.mainHelper != null) {
                    DatabaseManager.mainHelper.closeDatabase(true);
                }
                MenuController.finishAllActivities((ActionBarActivity)activity);
                Intent intent = new Intent(activity, Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ErrorMessage", activity.getResources().getString(R.string.login_error));
                activity.startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }
}

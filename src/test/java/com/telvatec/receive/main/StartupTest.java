/*
 * Drives the app's startup screens under Robolectric: Welcome routing, Register with an install
 * code, Login's online, MFA, SSO, offline and recovery paths, the main screen's counts and quit
 * dialog, and the log file with the crash handler. Each test gets its setup from AppRun (phone,
 * register, signIn, start). It then acts on views, waits with AppRun.waitFor for work finished off
 * the main thread, and checks started activities, toasts, dialogs and the app's preferences file.
 * next() consumes one entry of the started-activity queue, so tests also call it to drop a
 * leftover start before checking a later one.
 */
package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;
import com.telvatec.sqbx.network.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import standin.server.StandInServer;

/** Welcome, Register, Login (online, MFA, offline, recovery), the main screen, and the log. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens the preferences file under the name the screens here read and write, so values written
	 * by a test are seen by the app and values the app saves can be asserted.
	 */
	private static SharedPreferences prefs() {
		return app().getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
	}

	/**
	 * Pops the next started intent and strips everything up to the last dot of its short class
	 * name, e.g. ".main.Login" becomes "Login"; returns null when nothing was started.
	 */
	private static String next() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
	}

	/** Presses Login on a fresh Login screen; returns it once it has answered. */
	private static Login press(String user, String password) throws Exception {
		Login login = AppRun.start(Login.class);
		((EditText) login.findViewById(R.id.usernameEdit)).setText(user);
		// AppRun.type enters the password as typed input, unlike setText, which the
		// password-manager case below uses to fill it in one go.
		AppRun.type((EditText) login.findViewById(R.id.passwordEdit), password);
		login.findViewById(R.id.loginButton).performClick();
		// Login either finishes on success or re-enables its button after a refusal, so waiting
		// for either lets callers read the outcome from isFinishing().
		AppRun.waitFor(() -> login.isFinishing() || login.findViewById(R.id.loginButton).isEnabled());
		return login;
	}

	@Test
	public void welcomeRoutesToRegisterWithoutACustomerNumberElseToLogin() throws Exception {
		// A fresh phone has no customerId, so Welcome starts nothing until Continue is pressed and
		// then opens Register.
		AppRun.phone();
		Welcome first = AppRun.start(Welcome.class);
		assertNull(next());
		first.findViewById(R.id.continueOn).performClick();
		assertEquals("Register", next());
		// With a customer number saved but external storage unmounted, Welcome starts no screen
		// and shows a dialog instead.
		prefs().edit().putInt("customerId", 1001).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Welcome unmounted = AppRun.start(Welcome.class);
		assertNull(next());
		// Idling the main looper after the positive button runs the work the click posted before
		// the next Welcome is started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppRun.phone();
		Welcome again = AppRun.start(Welcome.class);
		assertEquals("Login", next());
		// All three Welcome instances finish, whichever way each one routed.
		assertTrue(first.isFinishing() && unmounted.isFinishing() && again.isFinishing());
	}

	@Test
	public void registersWithTheServerAndAnInstallCodeAndRefusesAnUnknownCode() throws Exception {
		StandInServer server = AppRun.phone();
		// An unknown code yields no intent, the registering-error toast, and leaves customerId at
		// its default of 0.
		assertNull(AppRun.register(server, "NO-SUCH-CODE"));
		assertEquals(app().getString(R.string.register_error_registering), ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs().getInt("customerId", 0));
		// The install code registers: the returned intent targets Login, and the server's customer
		// number, service URL and a 12-character uppercase hex device code are saved.
		assertEquals(Login.class.getName(), AppRun.register(server, AppRun.INSTALL_CODE).getComponent().getClassName());
		assertEquals(1001, prefs().getInt("customerId", 0));
		assertEquals(server.address() + "/services/sqbx.php", prefs().getString("serviceURL", ""));
		assertTrue(prefs().getString("deviceCode", "").matches("[0-9A-F]{12}"));
	}

	@Test
	public void logsInOnlineThroughTheFirstSyncToTheMainScreenWithItsCountsAndQuitDialog() throws Exception {
		MainActivity main = AppRun.signIn("clerk", "clerk1");
		assertEquals("Welcome: clerk", main.getSupportActionBar().getTitle().toString());
		assertEquals(2, prefs().getInt("userId", 0));
		// The five receipts are in states 3, 2, 1, 1 and 5; "Modified packages: 2" matches the two
		// in state 1, and states 3, 2 and 5 each give one to the other counts.
		DatabaseManager.receiptsDb.execSQL("INSERT INTO receipt (id, state) VALUES ('disconnected1', 3), ('7', 2), ('8', 1), ('9', 1), ('10', 5)");
		// INSERT ... SELECT gives exactly one package per receipt row, so the counts follow
		// receipt states.
		DatabaseManager.receiptsDb.execSQL("INSERT INTO package (receipt_internalid, recipient_name) SELECT internalid, 'Alice Adams' FROM receipt");
		// refreshList rebuilds the items of the list's adapter, which is read only after this
		// call.
		MainActivity.refreshList();
		ItemListAdapter shown = (ItemListAdapter) ((ListView) main.findViewById(R.id.mainList)).getAdapter();
		assertEquals("Received packages: 1|Delivered packages: 1|Modified packages: 2|Verified packages: 1|Last sync: "
				+ prefs().getString("lastSync", "none"), String.join("|", shown.items));

		// Back opens the quit dialog instead of closing; the negative button keeps the screen, and
		// only the positive one, with the looper idled, finishes it.
		main.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.main_quit_application), ((TextView) quit.findViewById(R.id.dialogTitle)).getText().toString());
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void refusesWrongViewOnlyAndLockedAccountsByTheServersCodes() throws Exception {
		StandInServer server = AppRun.phone();
		// Registering and finishing one Login leaves the device registered before the refusals are
		// tried.
		AppRun.start(AppRun.register(server, AppRun.INSTALL_CODE), Login.class).finish();
		// Each row holds a username, a password and the string resource of the toast expected for
		// the server's answer.
		Object[][] refusals = {{"clerk", "nope", R.string.login_unsuccessful}, {"viewer", "viewer1", R.string.login_viewonly},
				{"locked", "locked1", R.string.login_locked}};
		for (Object[] refusal : refusals) {
			// Login stays open after each refusal, since its button is re-enabled instead.
			assertFalse(press((String) refusal[0], (String) refusal[1]).isFinishing());
			assertEquals(app().getString((Integer) refusal[2]), ShadowToast.getTextOfLatestToast());
		}
		// A password manager fills the password in one go: that logs in.
		Login filled = AppRun.start(Login.class);
		((EditText) filled.findViewById(R.id.usernameEdit)).setText("clerk");
		((EditText) filled.findViewById(R.id.passwordEdit)).setText("clerk1");
		filled.findViewById(R.id.loginButton).performClick();
		AppRun.waitFor(() -> filled.isFinishing() || filled.findViewById(R.id.loginButton).isEnabled());
		assertTrue(filled.isFinishing());
		// A device code the server does not know makes even correct credentials fail with the
		// device-not-registered toast.
		prefs().edit().putString("deviceCode", "UNKNOWN").commit();
		assertFalse(press("clerk", "clerk1").isFinishing());
		assertEquals(app().getString(R.string.login_device_not_registered), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mfaUserPassesVerifyMfaOnlyWithTheRightCode() throws Exception {
		StandInServer server = AppRun.phone();
		AppRun.start(AppRun.register(server, AppRun.INSTALL_CODE), Login.class).finish();
		// enabled is cleared first so the final true shows the passing code set it, not earlier
		// setup.
		MainActivity.enabled = false;
		VerifyMFA verify = AppRun.start(AppRun.login("mfauser", "mfauser1"), VerifyMFA.class);
		assertFalse(MainActivity.enabled);
		// The first code is refused, which shows errorText; the second passes, finishes the screen
		// and starts MainActivity.
		for (String code : new String[] {"246801", "135790"}) {
			verify.codeInput.setText(code);
			verify.submitButton.performClick();
			// Submit is hidden while a code is checked; it reappears after a refusal, and the
			// screen finishes on success, so either ends the wait.
			AppRun.waitFor(() -> verify.isFinishing() || verify.submitButton.getVisibility() == View.VISIBLE);
		}
		assertEquals(View.VISIBLE, verify.errorText.getVisibility());
		assertEquals("MainActivity", next());
		assertTrue(MainActivity.enabled);
	}

	@Test
	public void ssoLoginFromThePagesThreadOpensTheMainScreenAsTheUserThePageNames() throws Exception {
		AppRun.signIn("clerk", "clerk1").finish();
		// The settings group id from the online sign-in is kept to check the SSO path writes the
		// same one back.
		int groupId = prefs().getInt("settinggroupid", -1);
		// The sign-in page's token: one the server gave this device for clerk.
		Field authToken = HttpRequest.class.getDeclaredField("authToken");
		authToken.setAccessible(true);
		// HttpRequest keeps authToken in a static field; the value left by the sign-in is read by
		// reflection and used as the page's token.
		String token = (String) authToken.get(null);
		// userId and settinggroupid are removed so the later asserts prove the SSO path writes
		// them again; SSO is enabled with a service URL.
		prefs().edit().remove("userId").remove("settinggroupid").putString("ssoServiceUrl", "https://localhost/sso").putBoolean("allowMobileSSO", true).commit();
		// Drops the MainActivity start left by signIn so the next() below sees the SSO result.
		next();
		Login login = AppRun.start(Login.class);
		// The sign-in page starts loading, as the WebView reports it.
		shadowOf(login.ssoWebView).getWebViewClient().onPageStarted(login.ssoWebView, login.ssoWebView.getUrl(), null);
		// The page calls the JavaScript interface registered as "Android"; finishSSO takes the
		// key, username, SHA-1 hex of the password and the token.
		Object bridge = shadowOf(login.ssoWebView).getJavascriptInterface("Android");
		Method finishSso = bridge.getClass().getMethod("finishSSO", String.class, String.class, String.class, String.class);
		finishSso.setAccessible(true);
		// The call runs on its own thread, as a page's script would, and is joined before waiting,
		// so Login must bring the result back to its UI itself.
		Thread page = new Thread(() -> {
			try {
				finishSso.invoke(bridge, "sso-key", "clerk", AppRun.hex("SHA-1", "clerk1".getBytes()), token);
			}
			catch (ReflectiveOperationException | java.security.NoSuchAlgorithmException e) {
				throw new AssertionError(e);
			}
		});
		page.start();
		page.join();
		try {
			AppRun.waitFor(login::isFinishing);
			assertEquals("MainActivity", next());
			assertEquals(2, prefs().getInt("userId", 0));
			assertEquals(groupId, prefs().getInt("settinggroupid", -1));
		}
		finally {
			// sessionSecret is static, so it is reset even when an assert fails, keeping it out of
			// later tests.
			Login.sessionSecret = "";
		}
	}

	@Test
	public void logsInOfflineAndLocksTheAccountAfterTenFailures() throws Exception {
		AppRun.signIn("clerk", "clerk1").finish();
		// A null active network sends Login down its offline check; the correct password still
		// reaches MainActivity.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		next();
		assertTrue(press("clerk", "clerk1").isFinishing());
		assertEquals("MainActivity", next());
		// On a phone set to Berlin time.
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is JVM-wide, so it is changed only inside the try and restored in
		// finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// Ten wrong passwords bring login_attempts to 10 and remove the saved username.
			for (int i = 1; i <= 10; i++) {
				assertFalse(press("clerk", "wrong").isFinishing());
			}
			assertEquals(10, prefs().getInt("login_attempts", 0));
			assertFalse(prefs().contains("username"));
			// The correct password is then refused too; 29 or 30 allows for a minute boundary
			// passing while the test runs.
			assertFalse(press("clerk", "clerk1").isFinishing());
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("This account is locked. Try again in (29|30) minutes."));
			assertNull(next());
		}
		finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void recoveryCopiesAndDeleteRemovesTheLocalDataWithTheDailyCode() throws Exception {
		AppRun.signIn("clerk", "clerk1").finish();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		String salt = DatabaseManager.mainHelper.queryStringWithArgs("select recoverysalt from customers", "");
		// The daily code is the hex SHA-1 of deviceCode, the customer's recovery salt and today's
		// UTC date as yyyy-MM-dd, joined in that order; its first 12 characters serve as the
		// password.
		String code = AppRun.hex("SHA-1", (prefs().getString("deviceCode", "") + salt + day.format(new Date())).getBytes("UTF-8"));
		// data is the live database file and copy the path getPath gives for the same name with
		// false, where recovery writes.
		File data = MainActivity.getFile("sqbx.sqlite", true), copy = new File(MainActivity.getPath("sqbx.sqlite", false));

		// A wrong 12-character code is refused like a bad login and writes no copy.
		press("@recovery", "0123456789ab");
		assertEquals(app().getString(R.string.login_unsuccessful), ShadowToast.getTextOfLatestToast());
		assertFalse(copy.exists());
		press("@recovery", code.substring(0, 12));
		// Equal lengths show the whole database file was copied.
		assertTrue(copy.exists() && copy.length() == data.length());

		// @delete with the same code asks for confirmation; confirming removes both files and
		// starts a screen whose ErrorMessage extra is the delete-complete text.
		press("@delete", code.substring(0, 12));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(data.exists() || copy.exists());
		assertEquals(app().getString(R.string.login_delete_complete), shadowOf(app()).getNextStartedActivity().getStringExtra("ErrorMessage"));
	}

	@Test
	public void logsToTheFileAndTheCrashHandlerHidesSqlErrorsAndRestartsLogin() throws Exception {
		AppRun.phone();
		Login login = AppRun.start(Login.class);
		File log = MainActivity.getFile("log.txt", false);
		// Opening Login writes a header with the app version into log.txt.
		assertTrue(Files.readString(log.toPath()).contains("App Version: 4.4.9"));
		AppLogger.archiveLog(login);
		// Exactly one archive must exist under previous/, named log_ followed by digits and
		// keeping the header.
		File[] archived = MainActivity.getFile("previous/", false).listFiles();
		assertEquals(1, archived.length);
		assertTrue(archived[0].getName().matches("log_\\d+\\.txt") && Files.readString(archived[0].toPath()).contains("App Version"));

		// The default uncaught handler is called directly with an SQLException; AppRun.exitStatus
		// captures the exit status it ends with, expected 0.
		assertEquals(0, AppRun.exitStatus(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new SQLException("no such table: secret"))));
		String text = Files.readString(log.toPath());
		// The log keeps the exception class but replaces its message with "SQL Error Hidden", so
		// the table name never reaches the file.
		assertTrue(text.contains("App Version: 4.4.9") && text.contains("Uncaught Exception: class java.sql.SQLException - SQL Error Hidden"));
		assertFalse(text.contains("no such table"));
		// The handler also finishes Login, kills the process and starts a screen carrying the
		// login_error message.
		assertTrue(login.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(app().getString(R.string.login_error), shadowOf(app()).getNextStartedActivity().getStringExtra("ErrorMessage"));
	}
}

package com.telvatec.receive.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.telvatec.sqbx.R;
import com.telvatec.sqbx.database.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.device.PlainPhone;
import standin.server.StandInServer;

/** Drives the app as a user does, on the plain phone with the stand-in server. */
final class AppRun {
	static final String INSTALL_CODE = "STANDIN-1001";

	private AppRun() {
	}

	static StandInServer phone() throws Exception {
		return PlainPhone.setUp();
	}

	/** The stand-in server's work folder: its own records (server.sqlite) and the databases it serves. */
	static Path work(StandInServer server) {
		return server.trustStore().getParent().getParent();
	}

	static Connection open(Path file) throws SQLException {
		return org.sqlite.JDBC.createConnection("jdbc:sqlite:" + file, new Properties());
	}

	/** Lower-case hex of the bytes' digest by the algorithm (SHA-1, MD5). */
	static String hex(String algorithm, byte[] bytes) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Runs the main looper until the condition holds (background requests post their results to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}

	/** Types text key by key, as the password field's mask expects. */
	static void type(EditText field, String text) {
		for (char c : text.toCharArray()) {
			field.append(String.valueOf(c));
		}
	}

	/** Installs a camera app, which answers the app's photo requests. */
	static void camera() {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Take";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	static <T extends Activity> T start(Intent intent, Class<T> screen) throws ClassNotFoundException {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Registers this device with the stand-in server; returns the intent the success dialog's Continue starts. */
	static Intent register(StandInServer server, String installCode) throws Exception {
		// A fresh install, but app statics outlive a test: the database handles, the sync and the FileProvider
		// folders an earlier test left go.
		if (DatabaseManager.mainHelper != null) {
			DatabaseManager.closeDatabases();
		}
		SyncManager.syncing = false;
		Field paths = FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((Map<?, ?>) paths.get(null)).clear();
		Register register = start(Register.class);
		EditText url = (EditText) register.findViewById(R.id.url);
		url.setText(server.address().replace("https://", ""));
		type((EditText) register.findViewById(R.id.installCode), installCode);
		register.findViewById(R.id.register).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || register.findViewById(R.id.register).isEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null) {
			return null;
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(register).getNextStartedActivity();
	}

	/** Logs in on Login's screen; returns the screen Login starts (null if it starts none). */
	static Intent login(String user, String password) throws Exception {
		Login login = start(Login.class);
		type((EditText) login.findViewById(R.id.usernameEdit), user);
		type((EditText) login.findViewById(R.id.passwordEdit), password);
		login.findViewById(R.id.loginButton).performClick();
		waitFor(() -> login.isFinishing() || login.findViewById(R.id.loginButton).isEnabled());
		return shadowOf(login).getNextStartedActivity();
	}

	/** Runs what ends the process with System.exit, which this JVM turns into an exception; returns the exit status. */
	static int exitStatus(Runnable ending) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException(Integer.toString(status));
			}
		});
		try {
			ending.run();
			throw new AssertionError("no exit");
		}
		catch (SecurityException exit) {
			return Integer.parseInt(exit.getMessage());
		}
		finally {
			System.setSecurityManager(null);
		}
	}

	/** Registers, logs in (first sync included) and opens the main screen, as a user does. */
	static MainActivity signIn(String user, String password) throws Exception {
		StandInServer server = phone();
		start(register(server, INSTALL_CODE), Login.class).finish();
		return start(login(user, password), MainActivity.class);
	}
}

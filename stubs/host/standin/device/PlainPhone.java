/*
 * Stand-in for the device: the Robolectric runs (the tests and the start) set up the host as an
 * ordinary phone, never app code. It installs the "AndroidKeyStore" stand-in, gives Build the values
 * of a plain phone (Login's emulator and root checks stay as they are; the test JVM's PATH, set in
 * pom.xml, holds no su), mounts external storage, lets its media player play sounds, puts it on Wi-Fi, grants the permissions a user grants, and starts the
 * stand-in server on fresh data for each run, whose certificate it trusts.
 */
package standin.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.keystore.AndroidKeyStoreProvider;
import standin.server.StandInServer;

public final class PlainPhone {
    private static StandInServer server;
    private static Application serving;

    private PlainPhone() {
    }

    /** Call before each run; returns the stand-in server of this run, started on the run's first call. */
    public static synchronized StandInServer setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        ShadowBuild.setFingerprint("acme/phone/phone:11/RP1A/1:user/release-keys");
        ShadowBuild.setTags("release-keys");
        ShadowBuild.setBrand("acme");
        ShadowBuild.setDevice("phone");
        ShadowBuild.setProduct("phone");
        ShadowBuild.setModel("Phone 1");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setHardware("phone");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A spinner tells its listener of a new selection once, after layout, as a phone's does
        // (Robolectric's default also calls it at once from setSelection, so twice).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Its media player plays any sound the app gives it (a short clip, ready at once).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Application app = RuntimeEnvironment.getApplication();
        // On Wi-Fi (Robolectric's default network is a mobile EDGE one).
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        if (serving != app) {
            // A new run (Robolectric gives each test a new application): a new server on fresh data,
            // with the same certificate.
            Path work = Path.of("target", "standin-server-run");
            if (server != null) {
                server.stop();
            }
            else {
                Runtime.getRuntime().addShutdownHook(new Thread(PlainPhone::stop));
            }
            if (Files.exists(work)) {
                try (Stream<Path> files = Files.walk(work)) {
                    files.sorted(Comparator.reverseOrder()).filter(f -> !f.startsWith(work.resolve("tls")))
                            .forEach(f -> f.toFile().delete());
                }
            }
            server = StandInServer.launch(work);
            server.trust();
            serving = app;
        }
        return server;
    }

    private static synchronized void stop() {
        try {
            server.stop();
        } catch (Exception ignored) {
        }
    }
}

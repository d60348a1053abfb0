package com.dorleno.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.dorleno.AppLockManager;
import com.dorleno.config.DeviceParams;
import com.dorleno.fragment.base.RouteFragment;

import de.greenrobot.event.EventBus;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import lending.server.LendingServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric is the host: this does what Android does for the installed app, and no more. It
 * starts the replacement lending server (the JVM's hosts file, -Djdk.net.hosts.file, already maps
 * the app's hosts to it), gives the package its signing certificate, puts the server's public key
 * where the app pins keys per host, and trusts the server where the app uses the platform's trust
 * store. The certificate of the keystore the build makes (-Dserver.keystore) serves TLS and is also
 * the app's signing certificate here.
 */
public final class AppHost {

    private static LendingServer server;
    private static X509Certificate certificate;
    private static String keystore;

    private AppHost() {
    }

    /**
     * The server, started on the first call (once for each class loader: a second Robolectric
     * sandbox gets a fresh server in place of the first), with the digest of the signing
     * certificate as the app's integrity check computes it.
     */
    public static synchronized LendingServer server() {
        if (server == null) {
            try {
                keystore = System.getProperty("server.keystore", "target/server.p12");
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keystore)) {
                    ks.load(in, "changeit".toCharArray());
                }
                certificate = (X509Certificate) ks.getCertificate("server");
                String digest = Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA").digest(certificate.getEncoded()));
                server = new LendingServer(digest).start(keystore, System.getProperty("server.address"), 443, 80);
            } catch (Exception e) {
                throw new IllegalStateException("the lending server did not start", e);
            }
        }
        return server;
    }

    /** Stops the server, as a lost network does: the app's requests then fail as timeouts. */
    public static void serverDown() {
        server().stop();
    }

    /** Starts the stopped server again, with its state. */
    public static void serverUp() throws Exception {
        server().start(keystore, System.getProperty("server.address"), 443, 80);
    }

    /** For a test's @Before, once Robolectric has made the Application. */
    public static void install() {
        server();
        try {
            freshProcess();
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            info.signatures = new Signature[]{new Signature(certificate.getEncoded())};

            StringBuilder key = new StringBuilder();
            for (byte b : certificate.getPublicKey().getEncoded()) {
                key.append(String.format("%02x", b));
            }
            for (String host : LendingServer.HOSTS) {
                DeviceParams.certificates.put(host, key.toString());
            }

            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("server", certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("the host could not be set up", e);
        }
    }

    /**
     * Each test starts the app as a new process would: Robolectric keeps the class loader, and with
     * it the event bus and the lock listeners of the earlier tests' screens, which Android would
     * have dropped with their process.
     */
    private static void freshProcess() throws Exception {
        field(EventBus.class, "defaultInstance").set(null, null);
        AppLockManager lock = AppLockManager.getInstance();
        ((List<?>) field(AppLockManager.class, "listeners").get(lock)).clear();
        field(AppLockManager.class, "startedActivities").setInt(lock, 0);
        field(AppLockManager.class, "inBackground").setBoolean(lock, false);
        RouteFragment.routeEnabled = true;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs what the main looper has (answers of the app's requests arrive there) until the
     * condition holds or the time is up; true if it holds.
     */
    public static boolean idle(BooleanSupplier until, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}

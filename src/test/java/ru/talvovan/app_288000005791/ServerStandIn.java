package ru.talvovan.app_288000005791;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.AppServer;
import tools.UrlSettings;

/**
 * The tests' side of the stand-in for the app's server: as a rule, starts it on a free port of
 * this machine with the app's server address pointed at it for each test; and acts as another
 * client would.
 */
public class ServerStandIn extends ExternalResource {
    public AppServer server;

    public static AppServer start() throws IOException {
        AppServer server = AppServer.start();
        UrlSettings.setBaseUrl(server.getBaseUrl());
        return server;
    }

    @Override
    protected void before() throws IOException {
        server = start();
    }

    @Override
    protected void after() {
        // The app's requests under way end before the server goes, so none is left running into
        // the next test.
        settle();
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, while the app's requests go on in the
     * background; fails after thirty seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Waits until the app's background requests have ended and their results are on the screen
     * (Robolectric reports a spinner's selection twice, so a list can be asked for twice); a
     * request just handed to a new thread counts too.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getTaskCount() == pool.getCompletedTaskCount() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Registers an account the way another client does, in Moscow's Central district.
     */
    public static void registerAccount(AppServer server, String email, String password) throws Exception {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String salt = "APP_SECRET_PLACEHOLDER";
        StringBuilder key = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((salt + salt + time).getBytes(StandardCharsets.UTF_8))) {
            key.append(String.format("%02x", b));
        }
        String body = "reg[email]=" + URLEncoder.encode(email, "UTF-8") + "&reg[password]=" + password + "&reg[password2]=" + password
                + "&reg[name]=" + URLEncoder.encode("Пётр", "UTF-8") + "&reg[familia]=" + URLEncoder.encode("Иванов", "UTF-8")
                + "&reg[country]=2&reg[region]=77&reg[region_part]=1&reg[sity]=1";
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "/user/register?time=" + time + "&key=" + key + "&area=").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200 || server.getAccounts().find(email) == null) {
            fail("account not registered");
        }
    }
}

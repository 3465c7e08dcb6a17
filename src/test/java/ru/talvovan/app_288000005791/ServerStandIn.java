package ru.talvovan.app_288000005791;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.AppServer;
import standin.Companies;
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

    /** The app's background tasks not ended yet; they run one after another, as on Android. */
    private static final AtomicInteger tasks = new AtomicInteger();
    private static final ExecutorService taskThread = Executors.newSingleThreadExecutor();

    @Override
    protected void before() throws IOException {
        server = start();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    command.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    @Override
    protected void after() {
        // A task the test left running ends here, so the app's state (e.g. a sync under way) is
        // not carried into the next test.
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
     * (Robolectric reports a spinner's selection twice, so a list can be asked for twice).
     */
    public static void settle() {
        waitUntil(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Registers a company of the account, as its client sends the form (POST /org/add); its id. */
    public static int registerCompany(AppServer server, String email, String password, String title, String inn, String description) throws Exception {
        String boundary = "----test";
        StringBuilder body = new StringBuilder();
        String[][] fields = {{"title", title}, {"country_id", "2"}, {"company_type", "1"}, {"inn", inn}, {"description", description}};
        for (String[] field : fields) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n")
                    .append(URLEncoder.encode(field[1], "UTF-8")).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "/org/add").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        List<Companies.Company> companies = server.getCompanies().list();
        if (code != 200 || companies.isEmpty() || !companies.get(companies.size() - 1).fields.get("title").equals(title)) {
            fail("company not registered");
        }
        return companies.get(companies.size() - 1).id;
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

/*
 * sendReport draws the screenshot on the caller's thread before the task exists, then hands the
 * text, the label, the picture and both callbacks to a ReportTask. The task runs onStart in
 * onPreExecute. In doInBackground it posts one multipart form (text, device, log, optional
 * screenshot) to /log/report and records the result in its sent field. onPostExecute runs onDone,
 * then reads that field and shows the toast only while the activity is still alive.
 */
package common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import animation.ConnectionHelper;
import app.animation.BaseAsyncTask;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import tools.MultipartWriter;
import tools.UrlSettings;
import util.StringUtils;

/**
 * Sends a report to the server: a text, the device, the app's recent log and, if asked, a
 * picture of the screen. onStart runs before the request and onDone after it, on the main
 * thread; the user is told the outcome in a toast naming what was sent ("отчета", "журнала").
 */
public class LogSender {

    public static void sendReport(Activity activity, String text, String what, boolean withScreenshot, Runnable onStart, Runnable onDone) {
        // The picture is taken here, not in the background, because it draws the live window's
        // views; null (not asked for, or drawing failed) leaves the screenshot part out of the
        // form.
        byte[] screenshot = withScreenshot ? takeScreenshot(activity) : null;
        new ReportTask(activity, text, what, screenshot, onStart, onDone).execute();
    }

    /**
     * The screen as PNG bytes, or null when it can't be drawn.
     */
    private static byte[] takeScreenshot(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView();
            // createBitmap refuses a side of zero, so a window not yet laid out (0 x 0) gives a
            // blank 1 x 1 picture instead of an error.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        } catch (Exception e) {
            Logger.recordException(e);
            return null;
        }
    }

    private static class ReportTask extends BaseAsyncTask {
        private final Activity activity;
        private final String text;
        private final String what;
        private final byte[] screenshot;
        private final Runnable onStart;
        private final Runnable onDone;
        /**
         * Set only in doInBackground and read in onPostExecute; it stays false on any exception or
         * on any status other than 200.
         */
        private boolean sent = false;

        ReportTask(Activity activity, String text, String what, byte[] screenshot, Runnable onStart, Runnable onDone) {
            this.activity = activity;
            this.text = text;
            this.what = what;
            this.screenshot = screenshot;
            this.onStart = onStart;
            this.onDone = onDone;
        }

        @Override
        public boolean isActivityValid() {
            // Checked in onPostExecute, so no toast is shown for an activity that has gone.
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected void onPreExecute() {
            if (onStart != null) {
                onStart.run();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(UrlSettings.withBase("/log/report")).openConnection();
                ConnectionHelper.configure(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Current milliseconds make the separator unlikely to occur inside the text or log
                // it separates.
                String boundary = "----report" + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                MultipartWriter.writeStart(out, boundary);
                MultipartWriter.writeField(out, boundary, "text", StringUtils.orDefault(text, ""), false);
                MultipartWriter.writeField(out, boundary, "device", String.format("%s %s, Android %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE), true);
                MultipartWriter.writeField(out, boundary, "log", Logger.getRecentLog(), true);
                if (screenshot != null) {
                    MultipartWriter.writeFile(out, boundary, "Content-Disposition: form-data; name=\"screenshot\"; filename=\"screen.png\"",
                            "screen.png", new ByteArrayInputStream(screenshot), true);
                }
                MultipartWriter.writeEnd(out, boundary);
                // Reading the status completes the request; only 200 counts as sent, so even 201
                // or 204 is reported as a failure.
                sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                Logger.recordException(e);
            } finally {
                // Runs whether the request succeeded or threw.
                Logger.closeConnection(connection);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onDone runs before the toast, whatever the outcome and whether or not the activity
            // is still alive.
            if (onDone != null) {
                onDone.run();
            }
            if (isActivityValid()) {
                // what completes the message; for example, with what set to "журнала" either text
                // ends with that word.
                Toast.makeText(activity, sent ? "Отправка " + what + " выполнена" : "Не удалось выполнить отправку " + what, Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Resolves a path postfix into a contact element through one GET against the configured server,
 * running the network work in doInBackground. Three fields form the shared state: onPreExecute
 * clears error, talvovanId and element; doInBackground fills them, with parseResponse writing
 * talvovanId; onPostExecute reads them afterwards. An empty error marks success, and every failure
 * branch sets a message and returns early.
 */
package app.animation;

import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import animation.ConnectionHelper;
import core.TextHelper;
import contacts.ContactItem;
import elements.ElementFactory;
import logging.Logger;
import tools.UrlSettings;
import util.StringUtils;
import ru.talvovan.app_288000005791.BaseActivity;

/**
 * Fetches base URL plus postfix with GET, expects JSON carrying talvovan_id and builds a ContactItem
 * from it. The result goes to the listener if one is set; otherwise the element is opened or a
 * toast is shown.
 */
public class HttpRequestTask extends BaseAsyncTask {
    /**
     * Kept for the result step, which may run after the activity is gone, so each use is guarded
     * by isActivityValid.
     */
    private BaseActivity activity;

    public interface ResultListener {
        /**
         * Receives an empty error and a built element on success, or a message and usually a null
         * element on failure; onPostExecute ignores the returned boolean.
         */
        boolean onComplete(String error, ContactItem element);
    }

    private String postfix;
    private ContactItem element;
    private String error = "";
    private String talvovanId = "";
    private ResultListener listener;

    /**
     * Without a listener, onPostExecute falls back to opening the element or showing a toast.
     */
    public HttpRequestTask(BaseActivity in_activity, String in_postfix) {
        activity = in_activity;
        postfix = in_postfix;
        listener = null;
    }

    public HttpRequestTask(BaseActivity in_activity, String in_postfix, ResultListener in_listener) {
        activity = in_activity;
        postfix = in_postfix;
        listener = in_listener;
    }

    @Override
    public boolean isActivityValid() {
        return BaseActivity.isAlive(activity);
    }

    @Override
    protected Void doInBackground(Void... unused_params) {
        HttpURLConnection urlConnection = null;
        String base_url = UrlSettings.getBaseUrl();
        // With no server configured, no connection is opened and element stays null.
        if (base_url.length() == 0) {
            error = "no base url in DB";
            return null;
        }
        // The postfix is appended verbatim, without URL encoding, after the base has passed
        // through TextHelper.
        String url = TextHelper.ensureTrailingSlash(base_url) + postfix;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            ConnectionHelper.configure(urlConnection);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setUseCaches(false);
            // Reading the code sends the request; any code other than 200, including other 2xx
            // codes, is treated as a failure.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                error = "Неправильный код ответа = " + String.valueOf(responseCode);
                Logger.warning("BIRT", String.format("responseCode error=%s url=%s for %s", error, url, postfix));
                Logger.disconnect(urlConnection);
                return null;
            }
            talvovanId = "";
            InputStream responseStream = urlConnection.getInputStream();
            String responseJson = StringUtils.readStream(responseStream);

            // parseResponse fills talvovanId as a side effect, which is why talvovanId is cleared just
            // above. A non-empty return means a server error or an unparsable body.
            error = parseResponse(responseJson);
            if (error.length() > 0) {
                Logger.warning("BIRT", String.format("error_from_server=%s url=%s for %s", error, url, postfix));
                return null;
            }
            if (talvovanId.length() == 0) {
                error = "no talvovan_id in response " + responseJson;
                Logger.warning("BIRT", String.format("error url=%s for %s error_text=%s ", url, postfix, error));
                return null;
            }
            // A negative part means talvovanId could not be split into a valid id.
            Logger.ElementId id = ContactItem.parseId(talvovanId);
            // Both parts of the parsed id must be non-negative before an element is built.
            if (id.first < 0 || id.second < 0) {
                error = "wrong minitel " + talvovanId;
                Logger.warning("BIRT", String.format("error=%s url=%s for %s", error, url, postfix));
                return null;
            }

            // The parts are passed in reverse order: second first, then first.
            element = ElementFactory.create(id.second, id.first);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("BIRT", String.format("exception url=%s for %s", url, postfix), e);
            error = "Ошибка отправки" + core.CurrentUser.getSuffix(" - не удалось сделать запрос на сервер");
        } finally {
            Logger.disconnect(urlConnection);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Resets the outcome fields on the UI thread before the background work, so onPostExecute
        // sees only this run's results.
        error = "";
        talvovanId = "";
        element = null;
    }

    /**
     * Returns the server's error text, "unknown error" for a false status, a format message if the
     * JSON cannot be parsed, or an empty string on success. For example, {"status":"FALSE"} yields
     * "unknown error", while {"talvovan_id":"..."} returns "" and stores the id.
     */
    public String parseResponse(String json_data) {
        try {
            JSONObject json = new JSONObject(json_data);

            String status = JsonUtils.getString(json, "status", "");
            String error = JsonUtils.getString(json, "error", "");
            if (error.length() > 0) return error;
            // Only a status equal to "false", in any letter case, fails; a missing status passes.
            if (status.length() > 0 && status.toLowerCase().equals("false")) {
                return error.length() > 0 ? error : "unknown error";
            }

            JsonUtils.getString(json, "result", "");
            JsonUtils.getString(json, "name", "");
            talvovanId = JsonUtils.getString(json, "talvovan_id", "");
            JsonUtils.getString(json, "talvovan_uniqname", "");
            return "";
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("BIRT", "error parseResponse()=" + json_data, e);
        }
        // Reached only when parsing throws.
        return "Неправильный формат ответа";
    }

    @Override
    protected void onPostExecute(Void result) {
        // The listener takes precedence and is called even if the activity is no longer alive.
        if (listener != null) {
            listener.onComplete(error, element);
        } else {
            if (error.length() > 0) {
                Logger.warning("BIRT", String.format("error %s postfix=%s", error, postfix));
                if (!isActivityValid()) {
                    return;
                }
                Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
            } else {
                // Opening needs both a live activity and a non-null element; otherwise the branch
                // below logs which one is missing.
                if (isActivityValid() && element != null) {
                    BaseActivity.openElement(activity, element.getLabel(), element.getNumber());
                } else {
                    if (!isActivityValid()) {
                        Logger.warning("BIRT", "!!! no activity postfix=" + postfix);
                    } else {
                        Logger.warning("BIRT", "!!! no element postfix=" + postfix);
                        if (!isActivityValid()) {
                            return;
                        }
                        Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}

/*
 * Runs a form for registering a company. Country and company-type lists come from built-in option
 * markup, while regions, provinces and cities are fetched from URLs as the user picks each level.
 * The user can attach a logo from the gallery or camera, and the collected fields plus the logo
 * are posted as one multipart request. Selection callbacks chain country, region, province (only
 * for country id 2) and city, and each one first hides the levels below it, so hidden rows
 * contribute nothing to the form data. GeographicItemsTask turns option markup into names and ids
 * for the on*Loaded methods. CompanyRegisterTask sends the form and, on field errors, calls
 * showErrors, which maps server tags to registered error views and scrolls to the topmost one.
 */
package ru.talvovan.app_288000005791;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import util.StringUtils;
import util.OptionParser;
import app.torvenor.AppSettings;
import common.SystemUtils;
import core.CoreUtils;
import core.CurrentUser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.animation.JsonUtils;
import tools.MultipartWriter;
import animation.ConnectionHelper;
import logging.Logger;
import styling.ViewStyler;
import app.animation.BackgroundUtils;
import app.animation.ResourceUtils;
import app.animation.DisplayUtils;
import app.animation.Analytics;
import tools.ImagePicker;
import app.animation.BaseAsyncTask;

import org.json.JSONObject;

import ru.talvovan.app_288000005791.utils.CameraUtils;
import tools.UrlSettings;

/**
 * The logo-load text, the logo delete text and the OK and Cancel buttons all use this activity as
 * their click listener, wired in onCreate and dispatched in onClick.
 */
public class RegisterCompanyActivity extends BaseActivity implements View.OnClickListener  
{   
    // main scroll view
    private ScrollView scrollView = null;
    
    // captions of inputs
    private TextView countryCaption = null;
    private TextView regionCaption = null;
    private TextView provinceCaption = null;
    private TextView cityCaption = null;
    private TextView streetAddressCaption = null;
    private TextView typeCaption = null;
    private TextView nameCaption = null;
    private TextView innCaption = null;
    private TextView kppCaption = null;
    private TextView descriptionCaption = null;
    private TextView phoneCaption = null;
    private TextView faxCaption = null;
    private TextView emailCaption = null;
    private TextView siteCaption = null;
    private TextView postAddressCaption = null;
    private TextView legalAddressCaption = null;
    private TextView logoCaption = null;
    
    /**
     * Free-text inputs. collectFormData always sends each one's text, even when empty, under the
     * key given to collectFieldValue; nameEdit, for example, goes out as "title".
     */
    private EditText streetAddressEdit = null;
    private EditText nameEdit = null;
    private EditText innEdit = null;
    private EditText kppEdit = null;
    private EditText descriptionEdit = null;
    private EditText phoneEdit = null;
    private EditText faxEdit = null;
    private EditText emailEdit = null;
    private EditText siteEdit = null;
    private EditText postAddressEdit = null;
    private EditText legalAddressEdit = null;
    
    /**
     * Captions above the four phone-part edits. onCreate styles them at 0.7 of the normal text
     * scale, and alignPhoneField gives each one the width of its edit.
     */
    private TextView phoneCountryCodeCaption = null;
    private TextView phoneOperatorCodeCaption = null;
    private TextView phoneNumberCaption = null;
    private TextView phoneAddNumberCaption = null;
    
    /**
     * Code writes only the country-code part, through setPhoneCode, when a country is chosen or
     * regions are hidden. collectFormData does not read these four edits; the phone it sends is
     * phoneEdit under "phones".
     */
    private EditText phoneCountryCodeEdit = null;
    private EditText phoneOperatorCodeEdit = null;
    private EditText phoneNumberEdit = null;
    private EditText phoneAddNumberEdit = null;
    
    // bottom buttons
    private TextView logoLoadText = null;
    /**
     * OK starts CompanyRegisterTask with the current form data and Cancel finishes the activity.
     * styleButton gives both a fixed tint.
     */
    private TextView okText = null;
    private TextView cancelText = null;
    
    // logo preview
    private LinearLayout logoPreviewLayout = null;
    /**
     * onActivityResult shows the preview after a logo is picked. The delete text hides it again
     * and also clears logoPath and logoUri.
     */
    private ImageView logoPreviewImage = null;
    private TextView logoPreviewDeleteText = null;
    
    // error info views by tag
    private ArrayList<String> errorFieldTags = new ArrayList<String>();
    /**
     * errorFieldTags keeps tags in registration order, and showErrors scrolls to the smallest
     * index among the reported tags. Registering in on-screen order therefore scrolls to the
     * topmost error. errorViews maps each tag to its view, and several tags may share one view.
     */
    private Map<String, View> errorViews = new HashMap<String, View>();

    // text scale used for all text sizes
    private float density = 0;
    
    // captions that we can compute size of for auto adjust to user screen
    private ArrayList<TextView> captionViews = new ArrayList<TextView>();
    
    // layouts for captions and separators between them
    private LinearLayout countryLayout = null;
    /**
     * Rows holding the spinners. getSpinnerId returns -1 for any row whose layout is GONE, so
     * hiding a row is what removes its value from the submitted form. Only the region, province
     * and city rows are ever hidden here.
     */
    private LinearLayout regionLayout = null;
    private LinearLayout provinceLayout = null;
    private LinearLayout cityLayout = null;
    private LinearLayout typeLayout = null;
    
    // controls to manage information and control user interaction with fields
    private String logoPath = null;
    /**
     * Both must be non-null for CompanyRegisterTask to attach a photo part. logoPath also picks
     * PNG or JPEG, depending on whether it contains "png".
     */
    private Uri logoUri = null;
    
    /**
     * Each adapter is built over the matching names list below. Refilling that list in place and
     * calling notifyDataSetChanged is how new items reach a spinner, so the lists must never be
     * replaced by new objects.
     */
    private Spinner countrySpinner = null;
    private ArrayAdapter<String> countryAdapter = null;
    private Spinner regionSpinner = null;
    private ArrayAdapter<String> regionAdapter = null;
    private Spinner provinceSpinner = null;
    private ArrayAdapter<String> provinceAdapter = null;
    private Spinner citySpinner = null;
    private ArrayAdapter<String> cityAdapter = null;
    private Spinner typeSpinner = null;
    private ArrayAdapter<String> typeAdapter = null;
    
    /**
     * The lists hold display names in spinner order. The maps key ids, and for countries the
     * data-code phone prefix, by that same display name, which lets getSpinnerId turn the selected
     * text back into an id. Two items with the same name would share the last id stored.
     */
    private ArrayList<String> countryNames = new ArrayList<String>();
    private HashMap<String, Integer> countryIds = new HashMap<String, Integer>();
    private HashMap<String, String> countryCodes = new HashMap<String, String>();
    private ArrayList<String> regionNames = new ArrayList<String>();
    private HashMap<String,Integer> regionIds = new HashMap<String,Integer>();
    private ArrayList<String> provinceNames = new ArrayList<String>();
    private HashMap<String,Integer> provinceIds = new HashMap<String,Integer>();
    private ArrayList<String> cityNames = new ArrayList<String>();
    private HashMap<String,Integer> cityIds = new HashMap<String,Integer>();
    private ArrayList<String> typeNames = new ArrayList<String>();
    private HashMap<String,Integer> typeIds = new HashMap<String,Integer>();
    
    // loads options for the geographic spinners
    public class GeographicItemsTask extends BaseAsyncTask
    {
        // input parameters
        private String url = null;
        /**
         * onPostExecute calls this only when the page was fetched and its select section was
         * found.
         */
        private OnItemsLoadedListener listener;
        
        // output values
        private boolean failed = false;
        private ArrayList<String> names = new ArrayList<String>();
        private HashMap<String,Integer> ids = new HashMap<String,Integer>();
        /**
         * Position to preselect: the first empty-valued option, replaced by any later option that
         * has a selected attribute and a numeric value. Stays -1 when neither occurs.
         */
        private int selectedIndex = -1;
        
        /**
         * Only stores the URL to GET and the callback; nothing is fetched until the task is
         * executed.
         */
        public GeographicItemsTask(String url, OnItemsLoadedListener listener)
        {
            this.url = url;
            this.listener = listener;
        }
        
        /**
         * Resets the outputs so the task reports failure unless doInBackground reaches the select
         * section. failed stays true on a bad status, an empty body or a missing section.
         */
        @Override
        protected void onPreExecute() 
        {
            failed = true;
            names.clear();
            ids.clear();
            selectedIndex = -1;
        }
        
        /**
         * Fetches the URL with GET and scans the options of the select section. Only options that
         * have a value attribute advance the index, and only those whose value parses as an
         * integer go into names and ids. All results are reported through fields; the return value
         * is always null.
         */
        @Override
        protected Void doInBackground(Void... params) 
        {
            if(!isActivityValid()) return null;
            try
            {   
                URL linkUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection)linkUrl.openConnection();
                ConnectionHelper.configure(urlConnection);
                // Redirects are not followed, so a 3xx answer fails the 200 check below and the
                // task reports failure.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                int statusCode = urlConnection.getResponseCode();
                if(statusCode != HttpURLConnection.HTTP_OK)
                {
                    Logger.w("RCA", String.format("getGeographicItemsTask responseCode error=%s, url=%s", "Неправильный код ответа = " + String.valueOf(statusCode), url));
                    Logger.closeConnection(urlConnection);
                    return null;
                }

                String content = StringUtils.readStream(urlConnection.getInputStream());
                // An empty body leaves failed true. The listener is then not called, and the
                // dependent row stays hidden.
                if(content.length() == 0) return null;
                
                // Only the markup inside the select section is scanned. If that section is
                // missing, failed stays true.
                String selectOptions = OptionParser.extractSection(content, "select", "");
                if(selectOptions.length() == 0) return null;
                
                // failed is cleared before parsing starts. An exception inside the loop therefore
                // returns with failed false, and the listener still gets the items read up to that
                // point.
                failed = false;
                OptionParser scanner = new OptionParser(selectOptions);

                // index counts only items that have a value
                int i = 0;
                while(true)
                {
                    try
                    {
                        // stop if no more tokens
                        if(!scanner.hasNext()) break;

                        // read attributes
                        String itemValue = scanner.attribute("value", null);
                        boolean isSelected = scanner.attribute("selected", null) != null;
                        String itemText = scanner.text();

                        // skip items without value
                        if(itemValue != null) 
                        {
                            // An empty value marks a placeholder option: it is stored with id 0
                            // and becomes the preselected position unless one was already set.
                            // Example: options with values "" and "12" (selected) give index 0
                            // first, then index 1 from the selected flag.
                            if(itemValue.length() == 0) 
                            {
                                itemValue = "0";
                                if(this.selectedIndex < 0) this.selectedIndex = i;
                            }

                            // try to get int from value - if success it is normal item
                            Integer id = null;
                            // A value such as "abc" fails to parse and is not added, but it still
                            // advances i below.
                            try {
                                id = Integer.parseInt(itemValue);
                            } catch(Exception ex1) {} // non-numeric values are skipped
                            if(id != null)
                            {
                                names.add(itemText);
                                ids.put(itemText, id);
                                // A later selected option replaces any earlier preselected
                                // position, including a placeholder's.
                                if(isSelected) this.selectedIndex = i;
                            }
                            i++;
                        }
                    }
                    catch(Exception ex2)
                    {
                        // A failure on one option aborts the rest of the scan. Items collected so
                        // far remain and are delivered, because failed is already false.
                        Logger.logException(ex2);
                        Logger.error("RCA", String.format("exception getGeographicItemsTask, url=%s", url), ex2);
                        return null;
                    }
                }
            }
            catch(Exception e)
            {
                Logger.logException(e);
                Logger.error("RCA", String.format("exception getGeographicItemsTask, url=%s", url), e);
            }
            
            return null;
        }
        
        /**
         * When the select section was not found, the listener is skipped. The level that the
         * caller hid before starting the task then simply stays hidden.
         */
        @Override
        protected void onPostExecute(Void result) 
        {
            if(!failed && listener != null) 
            {
                listener.onItemsLoaded(names, ids, selectedIndex);
            }
        }
    }
    
    // to manage multipart POST request
    public static class CompanyRegisterTask extends BaseAsyncTask
    {
        // input parameters
        private RegisterCompanyActivity activity;
        /**
         * The task is static, so it holds the activity explicitly and checks it with
         * BaseActivity.isAlive before network work and before touching the UI.
         */
        private String url;
        private Uri logoUri = null;
        private String logoPath = null;
        private HashMap<String, String> params = null;
        private String title = "";
        private String taskName;
        
        // output values
        private String errorMessage = "";
        private boolean success = false;
        
        // internal values
        private String requestTag = null;
        /**
         * Maps a server field tag to its translated message. It is handed to activity.showErrors
         * when the server rejects the company.
         */
        private HashMap<String, String> fieldErrors = new HashMap<String, String>();

        // constructor
        public CompanyRegisterTask(RegisterCompanyActivity activity, String url, Uri logoUri, String logoPath, HashMap<String, String> params, String title, String taskName)
        {
            this.activity = activity;
            this.url = url;
            this.logoUri = logoUri;
            this.logoPath = logoPath;
            this.params = params;
            this.title = title;
            this.taskName = taskName;
        }

        /**
         * Liveness is judged from the stored activity. It is checked at the start of
         * doInBackground and again in onPostExecute.
         */
        @Override
        public boolean isActivityValid() {
            return BaseActivity.isAlive(activity);
        }

        /**
         * Clears the outputs, so an empty errorMessage in onPostExecute means the request
         * completed and its answer was parsed.
         */
        @Override
        protected void onPreExecute() 
        {
            errorMessage = "";
            fieldErrors.clear();
            success = false;
            requestTag = null;
        }

        /**
         * Returns false only when the content is not valid JSON or reading it throws. Otherwise it
         * returns true and leaves the outcome in success, errorMessage and fieldErrors. The
         * company value decides: anything other than "false", compared case-insensitively, counts
         * as success.
         */
        private boolean parseResponse(String content)
        {
            success = false;
            fieldErrors.clear();

            // parse json
            try 
            {
                // create main json object
                JSONObject json = new JSONObject(content);

                // try to get company attribute
                String companyJson = JsonUtils.getString(json, "company", "").toLowerCase();

                // try success
                if(!companyJson.equals("false"))
                {
                    // A company value read as an empty string also lands here and counts as
                    // success.
                    success = true;
                }
                // try fail
                else
                {
                    // try error message
                    String errorJson = JsonUtils.getString(json,  "error", "");
                    // A general error wins over per-field errors: errorMessage is set, fieldErrors
                    // stays empty, and onPostExecute shows a toast. Example: company "false" with
                    // error "invalid inn" gives the translated INN message.
                    if(errorJson.length() > 0)
                    {
                        errorMessage = translateError(errorJson);
                        return true;
                    }

                    // try errors list
                    JSONObject errorsJson = JsonUtils.getObject(json, "errors", null);
                    // Each key of the errors object is a form field tag such as "inn"; keys whose
                    // value cannot be read as a string are skipped. If company is "false" and
                    // neither error nor errors is present, nothing is recorded and onPostExecute
                    // shows nothing.
                    if(errorsJson != null)
                    {
                        Iterator<String> errorsIterator = errorsJson.keys();
                        while(errorsIterator.hasNext())
                        {
                            String errorAttribute = errorsIterator.next();
                            if(errorAttribute != null)
                            {
                                String errorText = JsonUtils.getString(errorsJson, errorAttribute, null);
                                if(errorText != null)
                                {
                                    fieldErrors.put(errorAttribute, translateError(errorText));
                                }
                            }
                        }
                    }
                }

                // return success to fill local fields
                return true;
            }
            // catch json exception
            catch (Exception err) 
            {
                // report about json parse error with exception only
                Logger.logException(err);
                // A false result makes doInBackground set a response-format message and log the
                // raw answer.
                return false;
            }
        }

        /**
         * Maps known server messages, compared lower-cased and trimmed, to Russian texts for the
         * user. Unrecognised text, null and empty input are returned unchanged. Example: "
         * Invalid KPP " matches "invalid kpp".
         */
        private String translateError(String error)
        {
            if(error != null && error.length() > 0)
            {
                switch(error.toLowerCase().trim())
                {
                case "invalid unique name": error = "Неправильный формат уникального имени"; break;
                case "invalid region part": error = "Район указан неправильно"; break;
                case "invalid inn": error = "Неправильный ИНН"; break;
                case "invalid kpp": error = "Неправильный КПП"; break;
                case "company country is empty": error = "Не указана страна"; break;
                case "the unique name is not available": error = "Недопустимое значение уникального имени"; break;
                case "invalid country": error = "Страна указана неправильно"; break;
                case "invalid company type": error = "Неправильная организационно-правовая форма"; break;
                case "invalid region": error = "Регион указан неправильно"; break;
                case "empty title": error = "Не указано название организации"; break;
                case "invalid city": error = "Населенный пункт указан неправильно"; break;
                case "invalid user": error = "Ошибка авторизации"; break;
                case "inn is empty": error = "Не указан ИНН"; break;
                case "invalid website format": error = "Неправильная ссылка на сайт"; break;
                case "creation failed": error = "Ошибка при создании организации"; break;
                case "the unique name is too short": error = "Уникальное имя должно быть длиннее"; break;
                case "the unique name is already in use": error = "Уникальное имя уже занято"; break;
                case "the unique name is too long": error = "Уникальное имя должно быть короче"; break;
                case "company type is empty": error = "Не указана организационно-правовая форма"; break;
                default: break;
                }
            }

            return error;
        }

        // hides the session id before a url goes to the log
        private static String maskSession(String url)
        {
            // Example: "a?user_id=5&session_id=abc&x=1" becomes "a?user_id=5&session_id=***&x=1".
            // The value is replaced up to the next ampersand or the end of the string.
            if(url == null) return null;
            return url.replaceAll("session_id=[^&]*", "session_id=***");
        }
        
        /**
         * Sends one multipart POST in this order: every field of params with non-null key and
         * value, then the logo when both logoUri and logoPath are set, then the closing boundary.
         * It then reads and parses the JSON answer. Every early exit sets errorMessage, which
         * onPostExecute turns into a toast.
         */
        @Override
        protected Void doInBackground(Void... paramsVoid) 
        {
            // turn off if activity is not valid already
            if(!isActivityValid()) return null;
            
            // start analytics event
            if(title != null && title.length() > 0) Analytics.beginEvent(title);
            
            // Declared outside the try so the IOException handler can close it.
            HttpURLConnection urlConnection = null;
            try
            {
                // create connection to server
                URL linkUrl = new URL(url);
                urlConnection = (HttpURLConnection)linkUrl.openConnection();
                ConnectionHelper.configure(urlConnection);
                // Output must be enabled before getOutputStream is called below, or the body
                // cannot be written.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                
                // create request tag (boundary)
                String requestTag = String.format("----bimv%sregorg%d", "1.11.77.9", System.currentTimeMillis());
                // The boundary embeds the current time in milliseconds, so each request gets a
                // different one. The same string must be used in this header and for every part
                // written below.
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + requestTag);    
                
                // create output stream
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                
                // write params
                boolean hasAnyParams = false;
                
                // From the OK button this map is never empty, because collectFormData always adds
                // is_company and is_department. The else branch covers other callers.
                if(params != null && params.size() > 0)
                {
                    // write initial separator tag
                    MultipartWriter.writeStart(out, requestTag);
                    
                    // add all params
                    for(Iterator<Map.Entry<String, String>> i = params.entrySet().iterator(); i.hasNext(); )
                    {
                        Map.Entry<String, String> entry = i.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if(key != null && value != null)
                        {
                            // Values are URL-encoded before being written. The last argument
                            // passes whether an earlier field has already been written.
                            MultipartWriter.writeField(out, requestTag, key, StringUtils.urlEncode(value), hasAnyParams);
                            hasAnyParams = true;
                        }
                    }
                }
                // if no params - request is failed
                else
                {
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }
                
                // if no params added - all params are empty
                if(!hasAnyParams)
                {
                    // Reached only when every key or value in params is null.
                    errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }
                
                // add all files
                if(logoUri != null && logoPath != null)
                {
                    // Logo failures are logged and swallowed, so the form is still sent without a
                    // photo part.
                    try
                    {
                        // get content resolver 
                        ContentResolver cr = activity.getContentResolver();
                        if(cr != null)
                        {
                            // open stream
                            InputStream imageStream = cr.openInputStream(logoUri);
                            
                            // determine types and urls
                            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                            String extension = "jpg";
                            // Example: a path ending in "logo.PNG" lower-cases to contain "png",
                            // so the image is re-encoded as PNG and named avatar.png. Any other
                            // path is sent as JPEG named avatar.jpg.
                            if(logoPath.toLowerCase().contains("png"))
                            {
                                compressFormat = Bitmap.CompressFormat.PNG;
                                extension = "png";
                            }
                            
                            // write file
                            String fileName = String.format("avatar.%s", extension);
                            // Scales with 1600 as the size argument. The original stream is closed
                            // and replaced by the scaled one; if scaling yields null, no photo
                            // part is written.
                            InputStream scaledStream = DisplayUtils.scaleImageToStream(imageStream, 1600, compressFormat);
                            if(imageStream != null) imageStream.close();
                            imageStream = scaledStream;
                            if(imageStream != null)
                            {
                                String fileHeader = String.format("Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"", fileName);
                                // The part's form name is "photo". logoPath is passed to the
                                // writer along with this header.
                                MultipartWriter.writeFile(out, requestTag, fileHeader, logoPath, imageStream, hasAnyParams);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Logger.logException(e);
                        Logger.w("RCA", String.format("!!! error when adding logo to post request -> %s", e.getMessage()));
                    }
                }
                
                // write final tag
                MultipartWriter.writeEnd(out, requestTag);
                
                // check status code
                int statusCode = urlConnection.getResponseCode();
                // Any status other than 200 ends the task with a connection error message, and the
                // body is not read.
                if(statusCode != HttpURLConnection.HTTP_OK)
                {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.w("RCA", String.format("error for %s, code=%d url=%s", taskName, statusCode, maskSession(url)));
                    Logger.closeConnection(urlConnection);
                    return null;
                }
                
                // get answer and if all right, try to parse it
                String jsonString = StringUtils.readStream(urlConnection.getInputStream());
                // A null or empty body is treated as failure, with its own message.
                if(jsonString == null || jsonString.length() == 0)
                {
                    errorMessage = "Не удалось получить ответ";
                    Logger.w("RCA", String.format("error %s, empty response, url=%s", taskName, maskSession(url)));
                    Logger.closeConnection(urlConnection);
                    return null;
                }
                else if(!parseResponse(jsonString))
                {
                    // parseResponse returned false, meaning the body was not JSON. The log masks
                    // the session id but includes the params and the raw answer.
                    errorMessage = "Неправильный формат ответа";
                    Logger.w("RCA", String.format("error %s, url=%s, params=%s, wrong format answer=%s", taskName, maskSession(url), params.toString(), jsonString));
                    Logger.closeConnection(urlConnection);
                    return null;
                }
                
            } 
            // catch I/O error
            catch (IOException ioe) 
            {
                // Only I/O errors are caught here. The message shown is the send error followed by
                // the hint text from CurrentUser.
                Logger.logException(ioe);
                Logger.error("RCA", String.format("ioexception for %s, url=%s", taskName, maskSession(url)), ioe);
                errorMessage = "Ошибка отправки" + CurrentUser.getConnectionHint(" - не удалось сделать запрос на сервер");
                Logger.closeConnection(urlConnection);
            }
            // finish analytics event
            finally
            {
                // finally runs on every exit from the try, including the early returns for empty
                // params. endEvent therefore runs even when title was empty and beginEvent was
                // skipped.
                Analytics.endEvent();
            }
            
            // done 
            return null;
        }
        
        /**
         * Three outcomes. A set errorMessage gives a toast; success gives a toast and closes the
         * activity; otherwise any field errors are shown beside the fields. A rejection with no
         * recognised errors shows nothing.
         */
        @Override
        protected void onPostExecute(Void result) 
        {
            // do nothing if activity already not valid
            if(!isActivityValid()) return;
            
            // if no error - try to show result
            if(errorMessage.length() == 0)
            {
                // if not success show errors for fields - red texts at editors, no toast
                if(!success)
                {
                    // Field errors only: the activity clears old errors, fills the new ones and
                    // scrolls to the topmost reported field.
                    if(fieldErrors.size() > 0)
                    {
                        activity.showErrors(fieldErrors);
                    }
                }
                // success - inform user and close the form
                else
                {
                    Toast.makeText(activity, "Организация успешно зарегистрирована", Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            }
            // else show error as toast
            else
            {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    // callback for loaded spinner items
    public static interface OnItemsLoadedListener
    {
        /**
         * Receives parallel data: names in display order, ids keyed by those names, and the
         * position to preselect or -1.
         */
        public void onItemsLoaded(ArrayList<String> names, HashMap<String,Integer> ids, int selectedIndex);
    }
    
    /**
     * Sums getTop of the view and of each ancestor until the next parent is topViewParent, giving
     * the view's y inside the scroll content. Example: a view at top 40 in a row at top 500 inside
     * the scroll's child at top 0 gives 40 + 500 + 0 = 540.
     */
    private int computeTopOffset(ViewGroup topViewParent, ViewParent targetParent, View targetView, int offsetIn) 
    {
        // create the offset to return
        ViewGroup target = (ViewGroup)targetParent;
        // offsetIn carries the tops already summed from the levels below.
        int offset = offsetIn + targetView.getTop();
    
        // recursively loop till topLevel is met, or we exit the view tree
        if (target != null && !target.equals(topViewParent)) 
        {
            return computeTopOffset(topViewParent, target.getParent(), target, offset);
        }
    
        // else we are done, return the recursive call stack result
        return offset;
    }
    
    // helpers
    public int fillCountries()
    {
        // clear old data
        countryIds.clear();
        // Rebuilds the three country collections from the built-in option markup and returns the
        // position of the option with a selected attribute. The loop index counts every option,
        // placeholder included, so positions match countryNames. Here the placeholder is at 0 and
        // the selected entry (value 2) at 1, so 1 is returned; with no selected option it would be
        // 0.
        countryNames.clear();
        countryCodes.clear();
        
        // built-in list of countries
        String testOptions = "" 
            + "    \t\t\t<option value=\"\">Выберите страну</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n"
            + "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>";

        // create scanner
        OptionParser scanner = new OptionParser(testOptions);

        // parse inputed country options
        int selectedIndex = 0;
        // Unlike GeographicItemsTask, every option here becomes an entry and advances i, whether
        // or not its value is empty.
        for(int i = 0;;i++)
        {
            // stop if no more tokens
            if(!scanner.hasNext()) break;

            // read attributes
            String phoneCode = scanner.attribute("data-code", "");
            // The placeholder has an empty value, so it is stored with the fallback 0 passed to
            // parseIntOrDefault, and sent as an empty field.
            String countryId = scanner.attribute("value", "");
            // A selected attribute marks the preselected entry even when its value is empty, as in
            // this markup. A later selected option would replace it.
            boolean isSelected = scanner.attribute("selected", null) != null;
            String countryName = scanner.text();

            // select this index if selected
            if(isSelected) selectedIndex = i;

            // add this code
            addCountry(countryName, StringUtils.parseIntOrDefault(countryId, 0), phoneCode);
        }

        // index of the preselected country
        return selectedIndex;
    }
    
    /**
     * Applies the theme, the scaled text size and the shared edit background, then sets a 5 dp
     * left padding only. onCreate uses it for the four phone-part edits; a null edit is ignored.
     */
    public void styleEditText(EditText editText)
    {
        if(editText == null) return;
        ViewStyler.applyViewTheme(editText, this);
        ViewStyler.applyTextSize(editText, density);
        editText.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        editText.setPadding(ViewStyler.dpToPx(5.0f, this), 0, 0, 0);
    }
    
    /**
     * The density parameter, not the field, sets the text scale, so callers can shrink text; the
     * phone captions pass 0.7 of it.
     */
    public void styleTextView(TextView textView, float density, boolean noBlack)
    {
        if(textView == null) return;

        // base theme style
        ViewStyler.applyTextStyle(textView, this, density);
        
        // captions not marked to keep their color become black
        if(!noBlack)
        {
            // Forcing black overrides the color set by applyTextStyle. Callers pass noBlack true
            // to keep the theme color.
            textView.setTextColor(Color.parseColor("#000000"));
        }
    }

    
    /**
     * Sizes an edit to fit testNumbersCount digits at its current text size and gives its caption
     * the same width, so the columns line up. A field that is not last gets a 5 dp right margin,
     * also added to its caption width. Example: if one "9" measures 20 px and 5 dp is 10 px, a
     * four-digit edit is 80 px with a 90 px caption.
     */
    public void alignPhoneField(EditText editText, TextView caption, int testNumbersCount, boolean isLastInGroup)
    {
        if(editText == null || caption == null || testNumbersCount < 0) return;

        // measure max length of field in pixels (pixel need for fast measure before shown views)
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(editText.getTextSize());
        StringBuilder testText = new StringBuilder();
        for(int i = 0; i < testNumbersCount; i++) testText.append("9"); // need "9" as max digit width
        // The text size must already be applied, as styleEditText does first in onCreate, or the
        // width is measured at the old size.
        int editTextMaxLength = (int) textPaint.measureText(testText.toString(), 0, testText.length());

        // set max length to edit
        int margin = ViewStyler.dpToPx(5.0f, this);
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(editTextMaxLength, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(!isLastInGroup)
        {
            editTextParams.rightMargin = margin;
            editTextMaxLength += margin;
        }
        editText.setLayoutParams(editTextParams);

        // caption gets the same width as its edit, the last one stretches
        LinearLayout.LayoutParams captionParams = new  LinearLayout.LayoutParams(editTextMaxLength, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(isLastInGroup) 
        {
            // The last caption wraps its content, and its parent row takes the remaining space
            // with weight 1. The cast assumes that parent is a LinearLayout.
            captionParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if(caption.getParent() != null)
            {
                LinearLayout.LayoutParams captionLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                captionLayoutParams.weight = 1.0f;
                ((LinearLayout)caption.getParent()).setLayoutParams(captionLayoutParams);
            }
        }

        caption.setLayoutParams(captionParams);
    }

    /**
     * Changes only the width on the existing params, so other layout settings stay. A caption with
     * no params is left alone.
     */
    public void setCaptionWidth(TextView captionView, int width)
    {
        if(captionView == null) return;
        ViewGroup.LayoutParams captionLayoutParams = captionView.getLayoutParams();
        if(captionLayoutParams != null)
        {
            captionLayoutParams.width = width;
            captionView.setLayoutParams(captionLayoutParams);
        }
    }
    
    /**
     * Null or empty text clears the view and hides its parent row. Other text is appended on a new
     * line to what is already shown, so several tags sharing one view stack their messages until
     * clearErrors runs. Example: "Неправильный ИНН" then "Не указан ИНН" shows both, one per line.
     * Only TextViews are handled.
     */
    public void setErrorText(View error, String text)
    {
        if(error == null) return;
        if(error instanceof TextView == false) return;
        TextView errorView = (TextView)error;
        ViewParent errorParent = error.getParent();
        
        boolean needShow = true;
        if(text == null || text.length() == 0) 
        {
            errorView.setText("");
            needShow = false;
        }
        else
        {
            String allText = errorView.getText().toString();
            if(allText.length() > 0) text = allText + "\r\n" + text;
            errorView.setText(text);
        }
        
        // Only a LinearLayout parent is shown or hidden; the error view's own visibility is never
        // changed here.
        if(errorParent instanceof LinearLayout) ((LinearLayout)errorParent).setVisibility(needShow ? View.VISIBLE : View.GONE);
    }
    
    // methods
    public void showErrors(HashMap<String, String> errors)
    {
        // Clears all error views, writes each message to the view registered for its tag, and
        // scrolls to the reported tag that was registered earliest. Null entries and tags with no
        // registered view are skipped. If nothing matches, minIndex stays -1 and
        // scrollToErrorField does nothing.
        int minIndex = -1;
        clearErrors();
        if(errors != null && errors.size() > 0)
        {
            for(Map.Entry<String, String> item : errors.entrySet())
            {
                if(item == null) continue;

                String tag = item.getKey();
                String error = item.getValue();
                if(tag == null || error == null) continue;
                
                // indexOf returns the first registration of the tag, which fixes its place in the
                // scroll order.
                int errorIndex = errorFieldTags.indexOf(tag);
                if(errorIndex < 0)
                {
                    Logger.w("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", tag, error));
                    continue;
                }
                
                // Example: errors for "inn" (index 9) and "kpp" (index 10) give minIndex 9, so the
                // INN row is scrolled to.
                if(minIndex < 0 || errorIndex < minIndex) minIndex = errorIndex;
                setErrorText(errorViews.get(tag), error);
            }
        }
        
        scrollToErrorField(minIndex);
    }
    
    /**
     * Each getter resolves its spinner's selected name to an id through getSpinnerId. -1 means the
     * row is hidden or has no match; 0 means a placeholder is selected.
     */
    public int getCompanyTypeId()
    {
        return getSpinnerId(typeLayout, typeSpinner, typeNames, typeIds);
    }
    
    public int getCityId()
    {
        return getSpinnerId(cityLayout, citySpinner, cityNames, cityIds);
    }
    
    public int getCountryId()
    {
        return getSpinnerId(countryLayout, countrySpinner, countryNames, countryIds);
    }
    
    public int getRegionId()
    {
        return getSpinnerId(regionLayout, regionSpinner, regionNames, regionIds);
    }
    
    public int getProvinceId()
    {
        return getSpinnerId(provinceLayout, provinceSpinner, provinceNames, provinceIds);
    }

    // returns id of the selected item, or -1 if the layout is hidden or nothing is selected
    public int getSpinnerId(LinearLayout layout, Spinner spinner, ArrayList<String> names, HashMap<String,Integer> ids)
    {
        // if layout invisible - no data - no problem
        if(layout == null || layout.getVisibility() == View.GONE) return -1;
        
        // no spinner - no id
        if(spinner == null) return -1;
        
        // get current name
        if(names.size() == 0 || ids.size() == 0) return -1;
        // The selected item is the display string, and its text is the key into ids.
        Object selectedName = spinner.getSelectedItem();
        if(selectedName == null) return -1;

        // get id
        Integer id = ids.get(selectedName.toString());
        // A name missing from ids gives -1, the same as a hidden row.
        return id != null ? id : -1;
    }
    
    /**
     * Returns null only when the edit or its Editable is null; an empty field gives "".
     */
    public String readText(EditText editText)
    {
        if(editText == null) return null;
        Editable editable = editText.getText();
        if(editable == null) return null;
        String result = editable.toString();
        return result;
    }
    
    /**
     * Hides only the city row. Its items stay in cityNames until the next load replaces them, but
     * getCityId reports -1 while the row is hidden.
     */
    public void hideCities()
    {
        if(cityLayout != null) cityLayout.setVisibility(View.GONE);
    }
    
    public void hideProvinces()
    {
        if(provinceLayout != null) provinceLayout.setVisibility(View.GONE);
        hideCities();
    }
    
    /**
     * Hiding cascades downward: hideRegions also hides provinces and cities, and clears the phone
     * country code. Choosing a country that yields no regions therefore empties the code that
     * onCountrySelected had just set.
     */
    public void hideRegions()
    {
        if(regionLayout != null) regionLayout.setVisibility(View.GONE);
        hideProvinces();
        setPhoneCode("");
    }
    
    /**
     * Rebuilds the type list from built-in option markup. The first option has value 0, which
     * collectFieldValue sends as an empty company_type. No option carries a selected attribute, so
     * the spinner starts on its first entry.
     */
    public void fillCompanyTypes()
    {
        typeIds.clear();
        typeNames.clear();
        
        String allOptions = ""
            + "\n"
            + "    <option value=\"0\" label=\"Выберите тип предприятия\">Выберите тип предприятия</option>\n"
            + "    <option value=\"1\" label=\"ИП (Индивидуальный предприниматель)\">ИП (Индивидуальный предприниматель)</option>\n"
            + "    <option value=\"15\" label=\"Адвокат\">Адвокат</option>\n"
            + "    <option value=\"16\" label=\"Нотариус\">Нотариус</option>\n"
            + "    <option value=\"2\" label=\"ООО (Общество с ограниченной ответственностью)\">ООО (Общество с ограниченной ответственностью)</option>\n"
            + "    <option value=\"3\" label=\"АО (Акционерное общество)\">АО (Акционерное общество)</option>\n"
            + "    <option value=\"5\" label=\"ПАО (Публичное акционерное общество)\">ПАО (Публичное акционерное общество)</option>\n"
            + "    <option value=\"6\" label=\"ГУП (Государственное унитарное предприятие)\">ГУП (Государственное унитарное предприятие)</option>\n"
            + "    <option value=\"7\" label=\"ФГУП (Федеральное государственное унитарное предприятие)\">ФГУП (Федеральное государственное унитарное предприятие)</option>\n"
            + "    <option value=\"8\" label=\"ГОУ (Государственное образовательное учреждение)\">ГОУ (Государственное образовательное учреждение)</option>\n"
            + "    <option value=\"12\" label=\"ГКФХ (Глава крестьянского фермерского хозяйства)\">ГКФХ (Глава крестьянского фермерского хозяйства)</option>\n"
            + "    <option value=\"13\" label=\"КФХ (Крестьянское фермерское хозяйство)\">КФХ (Крестьянское фермерское хозяйство)</option>\n"
            + "    <option value=\"9\" label=\"Филиал\">Филиал</option>\n"
            + "    <option value=\"10\" label=\"Представительство\">Представительство</option>\n"
            + "    <option value=\"11\" label=\"Другая организационно-правовая форма\">Другая организационно-правовая форма</option>\n"
            + "    <option value=\"14\" label=\"ОАО (форма выведена в 2014г.)\">ОАО (форма выведена в 2014г.)</option>\n"
            + "    <option value=\"4\" label=\"ЗАО (форма выведена в 2014г.)\">ЗАО (форма выведена в 2014г.)</option>\n"
            + "";

        // create scanner
        OptionParser scanner = new OptionParser(allOptions);

        // parse inputed company options
        while(scanner.hasNext())
        {
            // read attributes
            String typeId = scanner.attribute("value", "");

            // add this code
            addCompanyType(scanner.text(), StringUtils.parseIntOrDefault(typeId, -1));
        }
    }
    
    /**
     * A null code becomes an empty string, and the text goes only to the country-code edit.
     */
    public void setPhoneCode(String phoneCode)
    {
        phoneCode = StringUtils.defaultIfNull(phoneCode, "");
        if(phoneCountryCodeEdit != null) phoneCountryCodeEdit.setText(phoneCode);
    }
    
    /**
     * Appends the name to the list and overwrites both maps for that name.
     */
    public void addCountry(String name, int id, String phoneCode)
    {
        countryNames.add(name);
        countryIds.put(name, id);
        countryCodes.put(name, phoneCode);
    }
    
    public void addCompanyType(String name, int id)
    {
        typeNames.add(name);
        typeIds.put(name, id);
    }
    
    /**
     * Styles a TextView error view red and centred, records the tag in order, maps it to the view,
     * then empties it and hides its row through setErrorText. Null or empty tags and null views
     * are ignored, so showErrors never matches their tags.
     */
    public void registerErrorView(String tag, View errorView)
    {
        if(tag == null || tag.length() <= 0 || errorView == null) return;
        
        if(errorView instanceof TextView)
        {
            TextView scaleTarget = (TextView)errorView;
            styleTextView(scaleTarget, density, true);
            scaleTarget.setGravity(Gravity.CENTER);
            scaleTarget.setTextColor(Color.parseColor("#ff0000"));
        }
        
        // The same view may be registered under several tags. A tag registered twice would appear
        // twice in the list, and indexOf would find the first.
        errorFieldTags.add(tag);
        errorViews.put(tag, errorView);
        setErrorText(errorView, "");
    }
    
    /**
     * Posting defers the scroll until the view tree has been laid out, so rows just made visible
     * by setErrorText are at their final positions. A non-empty message is shown as a toast after
     * scrolling.
     */
    public void scrollToView(final View view, final String message)
    {
        if(scrollView == null || view == null) return;
        
        // scroll is posted so it runs after layout
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable may run later, so scrollView is checked again.
                if(scrollView != null)
                {
                    // compute real offset by views tree from scroll to target view
                    int offset = computeTopOffset(scrollView, view.getParent(), view, 0);
                    
                    // pass to scroll view
                    scrollView.scrollTo(0, offset);
                    
                    // show toast if set
                    if(message != null && message.length() > 0)
                    {
                        Toast.makeText(RegisterCompanyActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
    
    public void scrollToErrorField(int index)
    {
        if(scrollView == null) return;
        // Index -1 comes from showErrors when no reported tag matched, and nothing is scrolled.
        if(index < 0 || index >= errorFieldTags.size()) return;
        String tag = errorFieldTags.get(index);
        
        View errorView = errorViews.get(tag);
        if(errorView != null)
        {
            ViewParent errorParent = errorView.getParent();
            if(errorParent instanceof LinearLayout)
            {
                // The scroll target is the row containing the error text. An error view without a
                // LinearLayout parent is not scrolled to.
                scrollToView((LinearLayout)errorParent, null);
            }
        }
    }

    // callbacks
    public void onCountrySelected(int position)
    {
        // IMPORTANT: allways hide before set current, because callback works as async
        try
        {
            // hide previous data
            hideRegions();

            // skip items without name
            String selectedName = countryNames.get(position);
            // By this point regions were already hidden, so a late or failed load never leaves
            // rows from the previous country visible. Any exception here, such as a position
            // outside countryNames, is swallowed.
            if(selectedName == null || selectedName.length() <= 0) return;

            // try to find this country id and phone code
            Integer phoneCode = countryIds.get(selectedName);
            String phoneCodeName = countryCodes.get(selectedName);
            // Example: data-code "+380" puts "380" into the country-code edit.
            if(phoneCodeName != null) phoneCodeName = phoneCodeName.replace("+", ""); // digits only
            // phoneCode here holds the country id. The placeholder, with id 0, stops here after
            // hideRegions has already cleared the code, so no regions load.
            if(phoneCode == null || phoneCode <= 0) return;

            // set new phone code
            setPhoneCode(phoneCodeName);

            // load regions of this country
            String url = UrlSettings.getRegionsUrl().replace("__COUNTRY_ID__", String.valueOf(phoneCode));
            // The country id replaces the __COUNTRY_ID__ marker in the regions URL taken from
            // UrlSettings.
            GeographicItemsTask task = new GeographicItemsTask(url, 
                new OnItemsLoadedListener() {

                    @Override
                    public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex) {
                        onRegionsLoaded(names, ids, selectedIndex);
                    }
                    
                }
            );
            // The result arrives later through the listener; any selection made before then has
            // already hidden the region row again.
            task.execute();
        }
        catch(Exception ex)
        {
        }
    }
    
    /**
     * Copies loaded items into the shared list and map, shows the region row and applies the
     * server's preselection. An empty result hides regions, which also clears the phone code. A
     * missing adapter just drops the old items.
     */
    public void onRegionsLoaded(ArrayList<String> regions, HashMap<String, Integer> ids, int selectedRegionIndex)
    {
        boolean empty = regions == null || ids == null || regions.size() == 0 || ids.size() == 0;

        if(empty)
        {
            hideRegions();
        }
        else if(regionAdapter != null)
        {
            regionNames.clear();
            regionNames.addAll(regions);
            regionIds.clear();
            regionIds.putAll(ids);
            regionAdapter.notifyDataSetChanged();
            if(regionLayout != null) regionLayout.setVisibility(View.VISIBLE);
            // With selectedRegionIndex -1 no selection is applied here, so the next level loads
            // only when the user chooses.
            if(selectedRegionIndex >= 0 && regionSpinner != null) 
            {
                int currentSelectedIndex = regionSpinner.getSelectedItemPosition();
                regionSpinner.setSelection(selectedRegionIndex);

                // if same index - no listener event for spinner - need call it manually
                if(currentSelectedIndex == selectedRegionIndex)
                {
                    onRegionSelected(selectedRegionIndex);
                }
            }
            // Returns early so the clearing below runs only for empty data or a missing adapter.
            return;
        }

        // no data or no adapter - drop old items
        regionNames.clear();
        regionIds.clear();
    }
    
    /**
     * Hides provinces and cities, then loads the next level for the chosen region: provinces when
     * the country id is 2 (the preselected entry of the built-in list), cities otherwise. A
     * missing or non-positive region id stops the chain.
     */
    public void onRegionSelected(int position)
    {
        // IMPORTANT: allways hide before set current, because callback works as async
        try
        {
            // hide previous data
            hideProvinces();

            // skip items without name
            String selectedName = regionNames.get(position);
            if(selectedName == null || selectedName.length() <= 0) return;

            // try to find this region id
            int countryId = getCountryId();
            Integer regionId = regionIds.get(selectedName);
            if(regionId == null || regionId <= 0) return;

            // determine URL by country type (russia need provinces list, other - cities)
            boolean isRussia = countryId == 2;
            // The region id replaces __REGION_ID__ in the base URL, which UrlSettings chooses by
            // isRussia.
            String url = UrlSettings.getRegionChildrenUrl(isRussia).replace("__REGION_ID__", String.valueOf(regionId));

            // load provinces or cities of this region
            GeographicItemsTask task = new GeographicItemsTask(url, 
                new OnItemsLoadedListener() {
                    @Override
                    public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex) {
                        // isRussia is captured when the request starts, so the answer is routed by
                        // the country chosen at that moment.
                        if(isRussia)
                        {
                            onProvincesLoaded(names, ids, selectedIndex);
                        }
                        else
                        {
                            onCitiesLoaded(names, ids, selectedIndex);
                        }
                    }

                }
            );
            task.execute();
        }
        catch(Exception ex)
        {
        }
    }
    
    /**
     * Same pattern as onRegionsLoaded, applied to provinces. On empty data the lists are cleared
     * before the row is hidden.
     */
    public void onProvincesLoaded(ArrayList<String> provinces, HashMap<String, Integer> ids, int selectedProvinceIndex)
    {
        if(provinces == null || ids == null || provinces.size() == 0 || ids.size() == 0)
        {
            provinceNames.clear();
            provinceIds.clear();
            hideProvinces();
            return;
        }

        // Without an adapter the spinner could not show new items, so the old ones are only
        // dropped.
        if(provinceAdapter == null)
        {
            provinceNames.clear();
            provinceIds.clear();
            return;
        }

        provinceNames.clear();
        provinceNames.addAll(provinces);
        provinceIds.clear();
        provinceIds.putAll(ids);
        provinceAdapter.notifyDataSetChanged();
        if(provinceLayout != null) provinceLayout.setVisibility(View.VISIBLE);
        // A repeated selection of the same index fires no spinner event, hence the manual call
        // below.
        if(selectedProvinceIndex >= 0 && provinceSpinner != null) 
        {
            int currentSelectedIndex = provinceSpinner.getSelectedItemPosition();
            provinceSpinner.setSelection(selectedProvinceIndex);

            // if same index - no listener event for spinner - need call it manually
            if(currentSelectedIndex == selectedProvinceIndex)
            {
                onProvinceSelected(selectedProvinceIndex);
            }
        }
    }
    
    /**
     * Loads the cities of a province, but only when a region with id above 0 is selected and the
     * country id is 2. The local named countryId holds the region id.
     */
    public void onProvinceSelected(int position)
    {
        // IMPORTANT: allways hide before set current, because callback works as async
        try
        {
            hideCities();
            
            // has region?
            int countryId = getRegionId();
            if(countryId <= 0) return;
            
            // russia?
            if(getCountryId() != 2) return;
            
            // we have this province data
            String selectedName = provinceNames.get(position);
            if(selectedName == null || selectedName.length() <= 0) return;
            
            // try to find this province id
            Integer regionPartId = provinceIds.get(selectedName);
            // Both the region id and the province id go into the cities URL, replacing
            // __REGION_ID__ and __REGION_PART_ID__.
            if(regionPartId == null || regionPartId <= 0) return;
            
            // load cities of this province
            String url = UrlSettings.getRegionPartCitiesUrl().replace("__REGION_ID__", String.valueOf(countryId)).replace("__REGION_PART_ID__", String.valueOf(regionPartId));
            GeographicItemsTask task = new GeographicItemsTask(url, 
                new OnItemsLoadedListener() {

                    @Override
                    public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex) {
                        onCitiesLoaded(names, ids, selectedIndex);
                    }
                    
                }
            );
            task.execute();
        }
        catch(Exception ex)
        {
        }
    }
    
    /**
     * Last level: preselection is applied without a manual callback because the city spinner has
     * no selection listener. Empty data hides the city row and clears its items.
     */
    public void onCitiesLoaded(ArrayList<String> cities, HashMap<String, Integer> ids, int selectedCityIndex)
    {
        boolean empty = cities == null || ids == null || cities.size() == 0 || ids.size() == 0;

        if(empty)
        {
            hideCities();
        }
        else if(cityAdapter != null)
        {
            cityNames.clear();
            cityNames.addAll(cities);
            cityIds.clear();
            cityIds.putAll(ids);
            cityAdapter.notifyDataSetChanged();
            if(cityLayout != null) cityLayout.setVisibility(View.VISIBLE);
            // With selectedCityIndex -1 the spinner keeps its current position over the new items.
            if(selectedCityIndex >= 0 && citySpinner != null) 
            {
                citySpinner.setSelection(selectedCityIndex);
            }
            return;
        }

        // no data or no adapter - drop old items
        cityNames.clear();
        cityIds.clear();
    }

    /**
     * 159 is the request code used when asking for read access from the logo menu. The permission
     * is checked again rather than reading grantResults: granted opens the gallery, otherwise a
     * toast appears. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        // only media access needed
        if(requestCode == 159 && SystemUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
        {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED) 
            {
                // successful granted
                openGallery();
            }
            else
            {
                // not allowed by user - show toast
                Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
            }
            return;
        }
        
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Maps a successful result to the picker that produced it: 160 (gallery) gives 1 and 5566
     * (camera) gives 2. Cancelled results and other codes give -1, which onActivityResult ignores.
     */
    public int getPickSource(int requestCode, int resultCode)
    {
        if(resultCode != RESULT_OK) return -1;
        if(requestCode == 160) return 1;
        if(requestCode == 5566) return 2;
        return -1;
    }
    
    /**
     * Creates a file for the camera, gets a URI for it, and starts the capture intent with that
     * URI as EXTRA_OUTPUT under request code 5566, the code getPickSource treats as camera. Each
     * failing step shows its own toast.
     */
    private void openCamera()
    {
        // open
        Logger.d("RCA", "before openCamera");
        
        // create file
        final int requestCode = 5566;
        // The same request code is passed when creating the file, so the file matches the later
        // result for 5566.
        File tempFile = CameraUtils.createImageFileForRequest(requestCode);
        if(tempFile == null)
        {
            Logger.d("RCA", "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }
        
        // create uri for file
        Uri phoneImageUri = CameraUtils.getUriForFile(tempFile);
        if(phoneImageUri != null)
        {
            // create intent to start camera
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            
            // check all available package can handle this action
            boolean hasAppsToShot = false;
            // On Android 11 (R) and later the handler check is skipped and a camera app is
            // assumed; earlier versions resolve the intent first.
            if(SystemUtils.isSdkAtLeast(Build.VERSION_CODES.R))
            {
                hasAppsToShot = true;
            }
            else
            {
                ComponentName cn = cameraIntent.resolveActivity(getPackageManager());
                hasAppsToShot = (cn != null);
            }
            
            // camera capable
            if(hasAppsToShot)
            {
                // pass path to image
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, phoneImageUri);
                
                // run
                BaseActivity.startActivityWithTag(this, cameraIntent, requestCode, "rca:openCamera");
            }
            // no camera
            else
            {
                Logger.w("RCA", "! openCamera failed !");
                Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            }
        }
        // no uri
        else
        {
            Logger.w("RCA", "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Shows a chooser over a GET_CONTENT image intent, with a media-store ACTION_PICK intent added
     * as an extra choice. The result comes back with request code 160.
     */
    private void openGallery()
    {
        // open
        Logger.d("RCA", "before openGallery");
        
        // use pick activity
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");
    
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // show
        Intent chooserIntent = Intent.createChooser(getIntent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {pickIntent});
        BaseActivity.startActivityWithTag(this, chooserIntent, 160, "rca:openGallery");
    }
    
    /**
     * Reads the picked image, scales a copy to the screen's long side for the preview, and stores
     * its URI and path for upload. The preview bitmap is not uploaded: CompanyRegisterTask reopens
     * logoUri and scales it on its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // get source and skip if unknown
        int pickSource = getPickSource(requestCode, resultCode);
        if(pickSource <= 0) return;
        
        // try to read image
        HashMap<Object, String> images = new HashMap<Object, String>();
        // pickSource 2 tells the picker the image came from the camera, and 5566 is the same
        // camera request code openCamera uses.
        if(ImagePicker.extractPickedImage(this, images, data, pickSource == 2, 5566) < 0)
        {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            return;
        }
        
        // one image pass always
        Uri imageUri = (Uri)images.keySet().iterator().next();
        // Only the first entry of the map is used; without both a URI and a path nothing changes.
        String logoPath = images.get(imageUri);
        if(imageUri == null || logoPath == null) return;
        
        // read image data to bitmap and resize if more than max long side
        try
        {
            InputStream imageStream = getContentResolver().openInputStream(imageUri);
            Bitmap logoBit = BitmapFactory.decodeStream(imageStream);
            if(imageStream != null) imageStream.close();
            // Example: on a 1080 x 2340 screen the limit is 2340. A 4000 x 3000 photo is
            // landscape, so width becomes 2340 and height 2340 * 3000 / 4000 = 1755. Images within
            // the limit are kept as decoded.
            int maxLongSide = Math.max(ResourceUtils.getScreenBounds().width, ResourceUtils.getScreenBounds().height);
            int logoWidth = logoBit.getWidth();
            int logoHeight = logoBit.getHeight();
            int logoLongSide = Math.max(logoWidth, logoHeight);
            if(logoLongSide > maxLongSide)
            {
                int resizedLogoWidth;
                int resizedLogoHeight;
        
                // landscape logo
                if(logoWidth > logoHeight)
                {
                    // we need full fit
                    resizedLogoWidth = maxLongSide;
                    resizedLogoHeight = (resizedLogoWidth * logoHeight) / logoWidth;
                }
                // portrait logo
                else
                {
                    // we need full fit
                    resizedLogoHeight = maxLongSide;
                    resizedLogoWidth = (resizedLogoHeight * logoWidth) / logoHeight;
                }
        
                // resize
                logoBit = Bitmap.createScaledBitmap(logoBit, resizedLogoWidth, resizedLogoHeight, true);
            }
            
            // The logo fields change only after decoding worked. A failed decode throws, the error
            // is swallowed, and any earlier logo stays in place.
            if(logoBit != null)
            {
                // convert to drawable
                BitmapDrawable logoDrawable = new BitmapDrawable(getResources(), logoBit);
                
                // store logo and update
                this.logoPath = logoPath;
                this.logoUri = imageUri;
                
                if(logoLoadText != null) logoLoadText.setVisibility(View.GONE);
                if(logoPreviewLayout != null)
                {
                    if(logoPreviewImage != null) logoPreviewImage.setImageDrawable(logoDrawable);
                    logoPreviewLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(Exception ex)
        {
            // catch errors and ignore (skip)
        }
    }
    
    /**
     * Caption widths depend on the window width, so they are recomputed on every configuration
     * change, rotation included.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateCaptionWidths();
    }
    
    /**
     * Gives every caption one common width: the widest measured caption, capped at 40% of the
     * window width minus 10 dp on each side. Example: a 1080 px window with 10 dp = 30 px gives a
     * cap of 432 - 60 = 372 px.
     */
    public void updateCaptionWidths()
    {
        // each time recompute captions width (due orientation or not due)
        int availableWidth = (int)(getWindowSize().x * 0.40f) - ViewStyler.dpToPx(10.0f, RegisterCompanyActivity.this) * 2;
        int targetCaptionsWidth = computeCaptionWidth(availableWidth);
        for(int i = 0; i < captionViews.size(); i++)
        {
            setCaptionWidth(captionViews.get(i), targetCaptionsWidth);
        }
    }

    /**
     * Stops measuring as soon as one caption reaches maxWidth and returns the cap. If every
     * measurement is zero, the cap itself is used.
     */
    public int computeCaptionWidth(int maxWidth)
    {
        // measure all and select maximum length
        int maxCaptionWidth = 0;
        for(int i = 0; i < captionViews.size(); i++)
        {
            TextView caption = captionViews.get(i);
            int calculatedWidth = measureWidth(caption);
            if(calculatedWidth > maxCaptionWidth) maxCaptionWidth = calculatedWidth;
            if(maxCaptionWidth >= maxWidth) return maxWidth;
        }

        // if no caption measured
        if(maxCaptionWidth <= 0) maxCaptionWidth = maxWidth;

        // return result
        return maxCaptionWidth;
    }
    
    /**
     * A null caption counts as width 0, so it never raises the maximum.
     */
    public int measureWidth(TextView captionView)
    {
        if(captionView == null) return 0;
        captionView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return captionView.getMeasuredWidth();
    }

    /**
     * The title is set after the base setup so that setup cannot overwrite it; the bar is then
     * refreshed.
     */
    @Override
    public void setupActionBar()
    {
        super.setupActionBar();
        setActionBarTitle("Новая организация");
        updateActionBar();
    }

    @Override 
    public String getAnalyticsName() 
    {
        return "RegisterCompanyActivity";
    }
    
    /**
     * Order matters here. density is computed before any styling, and fillCountries runs before
     * the country adapter is built over countryNames. The country listener is attached before the
     * initial selection, and error views are registered in on-screen order for showErrors'
     * scrolling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // base create
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_registration_layout);
        
        // get all needed
        density = ViewStyler.computeDensity(AppSettings.getDisplayScale());
        scrollView = (ScrollView)findViewById(R.id.talvovanRegisterCompanyScrollView);
        
        // common for all styles
        countryCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyCountryTextView);
        regionCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyRegionTextView);
        provinceCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyProvinceTextView);
        cityCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyCityTextView);
        streetAddressCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyStreetAddressTextView);
        typeCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyTypeTextView);
        nameCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyNameTextView);
        innCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyInnTextView);
        kppCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyKppTextView);
        descriptionCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyDescriptionTextView);
        phoneCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneTextView);
        faxCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyFaxTextView);
        emailCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyEmailTextView);
        siteCaption = (TextView)findViewById(R.id.talvovanRegisterCompanySiteTextView);
        postAddressCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyPostAddressTextView);
        legalAddressCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyLegalAddressTextView);
        logoCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyLogoTextView);
        
        // Each caption's index in captionViews drives the black-or-theme choice below, so
        // reordering these adds changes caption colors.
        captionViews.add(countryCaption);
        captionViews.add(regionCaption);
        captionViews.add(provinceCaption);
        captionViews.add(cityCaption);
        captionViews.add(streetAddressCaption);
        captionViews.add(typeCaption);
        captionViews.add(nameCaption);
        captionViews.add(innCaption);
        captionViews.add(kppCaption);
        captionViews.add(descriptionCaption);
        captionViews.add(phoneCaption);
        captionViews.add(faxCaption);
        captionViews.add(emailCaption);
        captionViews.add(siteCaption);
        captionViews.add(postAddressCaption);
        captionViews.add(legalAddressCaption);
        captionViews.add(logoCaption);
        
        // Worked out, indices 4, 8 and 10 to 16 become black: street address, KPP, and phone
        // through logo. Country, region, province, city, type, name, INN and description keep the
        // theme color.
        for(int i = 0; i < captionViews.size(); i++)
        {
            // skip some captions for this theme as not black
            boolean noBlack = !(i >= 4 && (i < 5 || i > 7) && i != 9);
            styleTextView(captionViews.get(i), density, noBlack);
        }
        
        styleTextView((TextView)findViewById(R.id.talvovanRegisterCompanyPhonePlusText), density, false);
        styleTextView((TextView)findViewById(R.id.talvovanRegisterCompanyPhonePlusCaptionText), density, false);
        
        // edit views
        streetAddressEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyStreetAddressEditText);
        nameEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyNameEditText);
        innEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyInnEditText);
        kppEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyKppEditText);
        descriptionEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyDescriptionEditText);
        phoneEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneEditText);
        faxEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyFaxEditText);
        emailEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyEmailEditText);
        siteEdit = (EditText)findViewById(R.id.talvovanRegisterCompanySiteEditText);
        postAddressEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPostAddressEditText);
        legalAddressEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyLegalAddressEditText);
        
        ViewStyler.applyTextStyle(streetAddressEdit, this, density);
        ViewStyler.applyTextStyle(nameEdit, this, density);
        ViewStyler.applyTextStyle(innEdit, this, density);
        ViewStyler.applyTextStyle(kppEdit, this, density);
        ViewStyler.applyTextStyle(descriptionEdit, this, density);
        ViewStyler.applyTextStyle(phoneEdit, this, density);
        ViewStyler.applyTextStyle(faxEdit, this, density);
        ViewStyler.applyTextStyle(emailEdit, this, density);
        ViewStyler.applyTextStyle(siteEdit, this, density);
        ViewStyler.applyTextStyle(postAddressEdit, this, density);
        ViewStyler.applyTextStyle(legalAddressEdit, this, density);
        
        // The phone part captions use 70% of the normal text scale.
        float captionsScaleK = 0.7f;
        phoneCountryCodeCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeText);
        phoneOperatorCodeCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeText);
        phoneNumberCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneNumberText);
        phoneAddNumberCaption = (TextView)findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberText);
        styleTextView(phoneCountryCodeCaption, density * captionsScaleK, false);
        styleTextView(phoneOperatorCodeCaption, density * captionsScaleK, false);
        styleTextView(phoneNumberCaption, density * captionsScaleK, false);
        styleTextView(phoneAddNumberCaption, density * captionsScaleK, false);
        
        phoneCountryCodeEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeEdit);
        phoneOperatorCodeEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeEdit);
        phoneNumberEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneNumberEdit);
        phoneAddNumberEdit = (EditText)findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberEdit);
        
        styleEditText(phoneCountryCodeEdit);
        styleEditText(phoneOperatorCodeEdit);
        styleEditText(phoneNumberEdit);
        styleEditText(phoneAddNumberEdit);
        
        // The country and operator codes fit four digits, the number ten and the extension four.
        // Only the extension, as the last in its row, stretches.
        alignPhoneField(phoneCountryCodeEdit, phoneCountryCodeCaption, 4, false);
        alignPhoneField(phoneOperatorCodeEdit, phoneOperatorCodeCaption, 4, false);
        alignPhoneField(phoneNumberEdit, phoneNumberCaption, 10, false);
        alignPhoneField(phoneAddNumberEdit, phoneAddNumberCaption, 4, true);
        
        logoLoadText = (TextView)findViewById(R.id.talvovanRegisterCompanyLogoLoadText);
        // The logo text opens a popup menu in onClick, and its text is forced white after styling.
        logoLoadText.setOnClickListener(this);
        styleTextView(logoLoadText, density, false);
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));
        okText = (TextView)findViewById(R.id.talvovanRegisterCompanyOkText);
        cancelText = (TextView)findViewById(R.id.talvovanRegisterCompanyCancelText);
        
        String okButtonColor = "#00B300";
        String cancelButtonColor = "#BFBFBF";
        styleButton(okText, okButtonColor);
        styleButton(cancelText, cancelButtonColor);
        
        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        
        logoPreviewLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyLogoPreviewLayout);
        logoPreviewImage = (ImageView)findViewById(R.id.talvovanRegisterCompanyLogoPreviewImg);
        logoPreviewDeleteText = (TextView)findViewById(R.id.talvovanRegisterCompanyLogoPreviewDeleteText);
        // The preview starts hidden and appears only after a logo is picked.
        logoPreviewLayout.setVisibility(View.GONE);
        logoPreviewDeleteText.setOnClickListener(this);
        styleTextView(logoPreviewDeleteText, density, false);
        
        // caption layouts
        countryLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyCountryLayout);
        regionLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyRegionLayout);
        provinceLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyProvinceLayout);
        cityLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyCityLayout);
        typeLayout = (LinearLayout)findViewById(R.id.talvovanRegisterCompanyTypeLayout);
        
        // base data
        int selectedCountryIndex = fillCountries();
        
        // hide regions until a country is selected
        hideRegions();
        
        // create country adapter
        countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames) 
        {
            // Dropdown rows are restyled every time they are produced, since convertView may be a
            // reused row. Text wraps onto several lines instead of being cut off. The same adapter
            // body is repeated for regions, provinces, cities and types.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                // If the base class returns null, the recycled view is returned untouched.
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                item.setSingleLine(false);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                int sidePadding = ViewStyler.dpToPx(5.0f, RegisterCompanyActivity.this);
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                item.setPadding(0, sidePadding, item.getPaddingRight(), sidePadding);
                ViewStyler.applyTextSize(item, density);
                
                return view;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                ViewStyler.applyTextSize(item, density);
                
                // item is the same object as view, cast to TextView. The cast relies on
                // simple_spinner_item being a single TextView.
                return item;
            }
            
            // Every position is selectable, placeholders included; a placeholder resolves to id 0.
            @Override
            public boolean isEnabled(int position)
            {
                return true;
            }
        
        };
        
        countrySpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyCountrySpinner);
        countrySpinner.setAdapter(countryAdapter);
        // The listener is attached before the initial setSelection, so selecting the preselected
        // country runs onCountrySelected and starts loading its regions. onRegionsLoaded copes
        // with a region adapter that does not exist yet by clearing the lists.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
                {
                    // Negative positions, such as an invalid position, are ignored.
                    if(position < 0) return;
                    onCountrySelected(position);
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> parent) 
                {
                
                }
        });
        
        // set active index
        countrySpinner.setSelection(selectedCountryIndex);
        
        // compile regions
        regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames) 
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                item.setSingleLine(false);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                int sidePadding = ViewStyler.dpToPx(5.0f, RegisterCompanyActivity.this);
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                item.setPadding(0, sidePadding, item.getPaddingRight(), sidePadding);
                ViewStyler.applyTextSize(item, density);
                
                return view;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                ViewStyler.applyTextSize(item, density);
                
                return item;
            }
            
            @Override
            public boolean isEnabled(int position)
            {
                return true;
            }
        
        };
        
        // The region row starts hidden, because hideRegions ran right after fillCountries.
        // onRegionsLoaded shows it.
        regionSpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyRegionSpinner);
        regionSpinner.setAdapter(regionAdapter);
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
                {
                    if(position < 0) return;
                    onRegionSelected(position);
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> parent) 
                {
                
                }
        });
        
        // compile provinces
        provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provinceNames) 
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                item.setSingleLine(false);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                int sidePadding = ViewStyler.dpToPx(5.0f, RegisterCompanyActivity.this);
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                item.setPadding(0, sidePadding, item.getPaddingRight(), sidePadding);
                ViewStyler.applyTextSize(item, density);
                
                return view;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                ViewStyler.applyTextSize(item, density);
                
                return item;
            }
            
            @Override
            public boolean isEnabled(int position)
            {
                return true;
            }
        
        };
        
        // Selecting a province loads its cities, but only for country id 2.
        provinceSpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyProvinceSpinner);
        provinceSpinner.setAdapter(provinceAdapter);
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
                {
                    if(position < 0) return;
                    onProvinceSelected(position);
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> parent) 
                {
                
                }
        });
        
        // compile cities
        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityNames) 
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                item.setSingleLine(false);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                int sidePadding = ViewStyler.dpToPx(5.0f, RegisterCompanyActivity.this);
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                item.setPadding(0, sidePadding, item.getPaddingRight(), sidePadding);
                ViewStyler.applyTextSize(item, density);
                
                return view;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                ViewStyler.applyTextSize(item, density);
                
                return item;
            }
            
            @Override
            public boolean isEnabled(int position)
            {
                return true;
            }
        
        };
        
        // The city spinner gets no selection listener: it is the last level, and its value is read
        // only when the form is collected.
        citySpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyCitySpinner);
        citySpinner.setAdapter(cityAdapter);
        
        // compile types
        fillCompanyTypes();
        // The type list is filled before its adapter is built over typeNames. No listener is
        // needed, since collectFormData alone reads the type id.
        typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeNames) 
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                item.setSingleLine(false);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                int sidePadding = ViewStyler.dpToPx(5.0f, RegisterCompanyActivity.this);
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                item.setPadding(0, sidePadding, item.getPaddingRight(), sidePadding);
                ViewStyler.applyTextSize(item, density);
                
                return view;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                if(view == null) return convertView;
                
                TextView item = (TextView)view;
                item.setBackgroundColor(Color.WHITE);
                item.setEllipsize(null);
                
                // write theme style to text views to apply colors (we have no any other views in dropdown list)
                ViewStyler.applyViewTheme(item, RegisterCompanyActivity.this);
                ViewStyler.applyTextSize(item, density);
                
                return item;
            }
            
            @Override
            public boolean isEnabled(int position)
            {
                return true;
            }
        
        };
        
        typeSpinner = (Spinner)findViewById(R.id.talvovanRegisterCompanyTypeSpinner);
        typeSpinner.setAdapter(typeAdapter);
        
        // errors
        registerErrorView("country_id", findViewById(R.id.talvovanRegisterCompanyWrongCountryText));
        // Registration order sets the errorFieldTags indices, and so which field showErrors
        // scrolls to first. These follow the form from top to bottom.
        registerErrorView("region_id", findViewById(R.id.talvovanRegisterCompanyWrongRegionText));
        registerErrorView("region_part_id", findViewById(R.id.talvovanRegisterCompanyWrongProvinceText));
        registerErrorView("city_id", findViewById(R.id.talvovanRegisterCompanyWrongCityText));
        registerErrorView("actual_address", findViewById(R.id.talvovanRegisterCompanyWrongStreetAddressText));
        registerErrorView("company_type", findViewById(R.id.talvovanRegisterCompanyWrongTypeText));
        // One name error view serves unique_name, full_name and title, so messages for any of them
        // appear under the name edit, one per line.
        TextView nameErrorView = (TextView)findViewById(R.id.talvovanRegisterCompanyWrongNameText);
        registerErrorView("unique_name", nameErrorView);
        registerErrorView("full_name", nameErrorView);
        registerErrorView("title", nameErrorView);
        registerErrorView("inn", findViewById(R.id.talvovanRegisterCompanyWrongInnText));
        registerErrorView("kpp", findViewById(R.id.talvovanRegisterCompanyWrongKppText));
        registerErrorView("description", findViewById(R.id.talvovanRegisterCompanyWrongDescriptionText));
        registerErrorView("phones", findViewById(R.id.talvovanRegisterCompanyWrongPhoneText));
        registerErrorView("fax", findViewById(R.id.talvovanRegisterCompanyWrongFaxText));
        registerErrorView("emails", findViewById(R.id.talvovanRegisterCompanyWrongEmailText));
        registerErrorView("website", findViewById(R.id.talvovanRegisterCompanyWrongSiteText));
        registerErrorView("post_address", findViewById(R.id.talvovanRegisterCompanyWrongPostAddressText));
        registerErrorView("legal_address", findViewById(R.id.talvovanRegisterCompanyWrongLegalAddressText));
        registerErrorView("logo", findViewById(R.id.talvovanRegisterCompanyWrongLogoText));
        // Hides every error row once more after all views are registered.
        clearErrors();
        
        // update captions size
        updateCaptionWidths();
    }
    
    /**
     * Empties every registered error view and hides its LinearLayout parent. A view shared by
     * several tags is simply cleared more than once.
     */
    public void clearErrors()
    {
        if( errorViews.size() == 0) return;
        for(View errorView : errorViews.values())
        {
            if(errorView == null) continue;
            if(errorView instanceof TextView)
            {
                TextView errorTextView = (TextView)errorView;
                errorTextView.setText("");
            }
            
            ViewParent errorParent = errorView.getParent();
            if(errorParent != null && errorParent instanceof LinearLayout)
            {
                LinearLayout errorContainer = (LinearLayout)errorParent;
                errorContainer.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Sets the rounded drawable, then replaces it with a copy tinted with color. The cast requires
     * that drawable resource to be a GradientDrawable. Width is left to weight 1, so buttons in
     * one row share the space equally.
     */
    public void styleButton(TextView button, String color)
    {
        if(button == null || color == null) return;
        
        // base styles
        styleTextView(button, density, false);

        // rounded background tinted with the given color
        Drawable btnBg = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if(btnBg != null)
        {
            BackgroundUtils.setBackground(button, btnBg);
            
            // newDrawable from the constant state gives a separate instance. Without it, the
            // mutate and setColor below would act on the drawable the button already shows.
            Drawable bg = button.getBackground();
            Drawable newBg = bg.getConstantState().newDrawable();
            newBg = newBg.mutate(); // own copy so the shared drawable state is not changed
            GradientDrawable gd = (GradientDrawable)newBg; 
            gd.setColor(Color.parseColor(color));
            BackgroundUtils.setBackground(button, newBg);
        }

        // horizontally stretched background
        button.setGravity(Gravity.CENTER);
        // Vertical padding of 10 dp gives the button its height; the horizontal size comes from
        // the weight.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonParams.weight = 1.0f;
        int btnSidePadding = ViewStyler.dpToPx(10.0f, this);
        button.setPadding(0, btnSidePadding, 0, btnSidePadding);
        button.setLayoutParams(buttonParams);
        button.setTextColor(Color.parseColor("#FFFFFF"));
    }
    
    /**
     * Dispatches by view id to the logo menu, logo removal, form submission or cancel.
     */
    @Override
    public void onClick(View v) 
    {
        // defaults
        if(v == null) return;
        
        // try to process clicks
        switch(v.getId())
        {
        // logo load - open popup menu or camera or gallery
        case R.id.talvovanRegisterCompanyLogoLoadText:
            {
                // create menu and change its icons
                PopupMenu popup = new PopupMenu(this, v, Gravity.TOP);
                // Reflection reaches the helper held in the private mPopup field of PopupMenu and
                // calls setForceShowIcon(true) on it, so item icons are drawn. Any failure is
                // logged and the menu is shown without icons.
                try
                {
                    Field[] fields = PopupMenu.class.getDeclaredFields();
                    for (Field field : fields) 
                    {
                        if("mPopup".equals(field.getName()))
                        {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                }
                catch(Exception ex)
                {
                    Logger.logException(ex);
                }
                
                // fill with menu
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                
                // theme style for it
                ViewStyler.applyPopupTheme(popup.getMenu(), this);
                
                // shows
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning true marks every click as handled, including a null item.
                        if(item == null) return true;

                        switch(item.getItemId())
                        {
                        // On JELLY_BEAN and later, read permission is checked first. When it is
                        // missing, the request goes out with code 159 and
                        // onRequestPermissionsResult opens the gallery if access is granted. Below
                        // JELLY_BEAN this branch does nothing.
                        case R.id.action_gallery_attach: 
                            {
                                // get all needed permissions first
                                if(SystemUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
                                {
                                    // check permission
                                    int permissionCheck = ContextCompat.checkSelfPermission(RegisterCompanyActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                                    if(permissionCheck != PackageManager.PERMISSION_GRANTED) 
                                    {
                                        Logger.d("RCA", "need get permissions");
                                        ActivityCompat.requestPermissions(RegisterCompanyActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 159); 
                                    }
                                    // permissions granted - open 
                                    else
                                    {
                                        openGallery();
                                    }
                                }
                            }
                            break;
                        // The camera path asks for no permission here.
                        case R.id.action_camera_attach: 
                            {
                                openCamera();
                            }
                            break;
                        }
                        
                        return true;
                    }
                });
                popup.show();
                
            }
            break;
        // logo delete - clear controls
        case R.id.talvovanRegisterCompanyLogoPreviewDeleteText:
            {
                // Removing the logo resets the preview and the stored path and URI, so the next
                // submit sends no photo part.
                if(logoPreviewLayout != null)
                {
                    logoPreviewLayout.setVisibility(View.GONE);
                    if(logoPreviewImage != null) logoPreviewImage.setImageDrawable(null);
                }
                if(logoLoadText != null) logoLoadText.setVisibility(View.VISIBLE);
                this.logoPath = null;
                this.logoUri = null;
            }
            break;
        // ok button - add company
        case R.id.talvovanRegisterCompanyOkText:
            {
                // check have url for request
                String registerCommunityUrl = AppSettings.getString("RVS_SETTINGS_TYPE", "REALTY_URLS", "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__");
                // The setting is read with its default, then the talvovan_create_community section
                // is extracted from it. An empty result stops with a toast before any form data is
                // gathered.
                registerCommunityUrl = OptionParser.extractSection(registerCommunityUrl, "talvovan_create_community", "");
                if(registerCommunityUrl == null || registerCommunityUrl.length() == 0)
                {
                    Toast.makeText(RegisterCompanyActivity.this, "Нет ссылки для регистрации организации", Toast.LENGTH_LONG).show();
                    return;
                }
                
                // resolve url and collect form data
                registerCommunityUrl = CoreUtils.prepareUrl(registerCommunityUrl);
                // No checks run on the device; problems come back from the server through
                // CompanyRegisterTask as toasts or field errors. The title starts the analytics
                // event, and the task name appears in log messages.
                HashMap<String, String> data = collectFormData();
                // The logo fields are read at this moment, so removing the logo after pressing OK
                // does not affect a request already started.
                CompanyRegisterTask task = new CompanyRegisterTask(RegisterCompanyActivity.this, registerCommunityUrl, logoUri, logoPath, data, "Регистрация организации", "register company");
                task.execute();
            }
            break;
        // cancel button
        case R.id.talvovanRegisterCompanyCancelText:
            {
                this.finish();
            }
            break;
        }
    }
    
    /**
     * Builds the request fields: fixed flags for a top-level company, then one entry per spinner
     * or edit. Edits always contribute their text, possibly empty. Spinners contribute only when
     * their row is visible and the name matches, and a placeholder goes out as an empty value.
     */
    public HashMap<String, String> collectFormData()
    {
        HashMap<String, String> data = new HashMap<String, String>();

        // registering a company, not a department
        putIfNotEmpty(data, "is_company", "1");
        putIfNotEmpty(data, "is_department", "0");
        // putIfNotEmpty rejects only null, so parent_id is sent as an empty field.
        putIfNotEmpty(data, "parent_id", "");
        
        // collect variable fields from spinners and edits
        collectFieldValue(countrySpinner, "country_id", data);
        collectFieldValue(regionSpinner, "region_id", data);
        collectFieldValue(provinceSpinner, "region_part_id", data);
        collectFieldValue(citySpinner, "city_id", data);
        collectFieldValue(typeSpinner, "company_type", data);
        collectFieldValue(descriptionEdit, "description", data);
        collectFieldValue(phoneEdit, "phones", data);
        collectFieldValue(faxEdit, "fax", data);
        collectFieldValue(emailEdit, "emails", data);
        collectFieldValue(siteEdit, "website", data);
        collectFieldValue(postAddressEdit, "post_address", data);
        collectFieldValue(legalAddressEdit, "legal_address", data);
        collectFieldValue(streetAddressEdit, "actual_address", data);
        collectFieldValue(innEdit, "inn", data);
        collectFieldValue(kppEdit, "kpp", data);
        // The name edit is sent as "title". Error tags unique_name, full_name and title all map to
        // the name's error view.
        collectFieldValue(nameEdit, "title", data);
        
        return data;
    }

    /**
     * Despite the name, only a null map, tag or value is rejected; empty strings are stored.
     */
    public void putIfNotEmpty(HashMap<String, String> data, String tag, String value)
    {
        if(data == null) return;
        if(tag == null || value == null) return;
        data.put(tag, value);
    }

    /**
     * For spinners the tag selects the getter, so a spinner passed with an unknown tag yields -1
     * and is skipped. Examples: id -1 adds nothing, 0 adds "", 15 adds "15".
     */
    public void collectFieldValue(View field, String tag, HashMap<String, String> data)
    {
        if(field == null || tag == null || data == null) return;

        String value = "";

        // edit
        if(field instanceof EditText)
        {
            EditText edit = (EditText)field;
            // A null text from readText becomes "", so every edit that exists adds its key.
            value = StringUtils.defaultIfNull(readText(edit), "");
            data.put(tag, value);
        }
        else if(field instanceof Spinner)
        {
            // spinners
            int spinnerValue = -1;
            switch(tag)
            {
            case "country_id": spinnerValue = getCountryId(); break;
            case "region_part_id": spinnerValue = getProvinceId(); break;
            case "region_id": spinnerValue = getRegionId(); break;
            case "city_id": spinnerValue = getCityId(); break;
            case "company_type": spinnerValue = getCompanyTypeId(); break;
            default: break;
            }

            // process value: no id - skip, zero - empty value
            if(spinnerValue < 0) value = null;
            else if(spinnerValue != 0) value = String.valueOf(spinnerValue);
            // value is null only for a missing id; a placeholder keeps the initial "" and is still
            // sent.
            if(value != null) data.put(tag, value);
        }
    }
}

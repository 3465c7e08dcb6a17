package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.torvenor.AppSettings;

import adapters.InviteUsersAdapter;

import core.CoreUtils;
import core.CurrentUser;

import util.StringUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.animation.Analytics;
import app.animation.BackgroundUtils;
import app.animation.BaseAsyncTask;
import app.animation.BundleUtils;
import animation.ConnectionHelper;
import app.animation.DisplayUtils;
import app.animation.JsonUtils;
import app.animation.ListViewHelper;
import logging.Logger;
import tools.MultipartWriter;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import org.json.JSONObject;

// активность для приглашения пользователей в сообщество
public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {
    // три четверти ширины экрана
    private float captionMaxWidth = 0;
    // ширина экрана
    private float screenWidth = 0;
    // доступная на экране высота
    private int availableHeight = -1;
    // ид текущего сообщества
    private int communityId = -1;
    // приглашенные пользователи
    private ArrayList<String> invitedUsers = new java.util.ArrayList<>();
    // результаты приглашения пользователей (true-ok)
    private HashMap<String,String> inviteResults = new HashMap<>();

    private ArrayList<LinearLayout> userRows = new ArrayList<>();

    private Button sendButton;
    private Button closeButton;
    private ImageView addButton;
    private LinearLayout totalLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout enterLayout;
    private TextView captionText;
    private EditText userInfoEdit;
    private ListView userListView;
    private InviteUsersAdapter userAdapter;

    @Override
    public void setupScreen() {
        super.setupScreen();
        setScreenTitle("Пригласить в сообщество");
        refreshHeader();
    }
    // попытка добавить пользователя
    public boolean addUser(String userInfo) {
        // Null, empty or whitespace-only input is rejected, so nothing blank is ever sent.
        if(userInfo==null || userInfo.trim().length()==0) {
            return false;
        }
        // The trimmed text is both the duplicate key and the value stored and sent.
        final String name = userInfo.trim();

        // проверим адаптер
        if(userAdapter==null) {
            // Before onCreate builds the adapter, nothing can be shown, so the user is not added.
            return false;
        }

        // проверим, что пользователь с таким значением ещё не добавлен
        if(invitedUsers.contains(name)) {
            // ArrayList.contains uses String.equals, so the match is exact and case-sensitive on
            // the trimmed text.
            return false;
        }

        // выполним в потоке интерфейса
        runOnUi(this, new Runnable() {
            // The list is changed on the UI thread, the same place the adapter is notified.
            public void run() {
                // добавим в список приглашаемых
                invitedUsers.add(name);
                // сообщим об изменении
                if(userAdapter!=null) {
                    userAdapter.notifyDataSetChanged();
                }
            }
        });

        // запланируем отрисовку
        scheduleListResize();

        // True means the add was queued; onClick clears the input field only in that case.
        return true;
    }
    // применим результаты приглашений
    public void applyInviteResults(HashMap<String,String> results) {
        // проверим подставной результат
        String ownError = results.get("own_post_error_key");
        // This key is set only by InviteUsersTask.onPostExecute when the request itself failed.
        // The toast replaces any per-user update, so the rows keep no result, because sending
        // already cleared them.
        if(ownError!=null) {
            Toast.makeText(this,ownError, Toast.LENGTH_LONG).show();
            return;
        }

        // проверим ошибку
        String error = results.get("error");
        final boolean hasErrror = error!=null;

        // выведем в лог, если ошибка
        if(hasErrror) {
            Logger.warn("IUTBCA", "inviting users to community total error = " + error);
        }

        // результаты всех
        final HashMap<String,String> totalResults = new HashMap<>();

        // проверим все invited
        for(int usersIndex=0;usersIndex<invitedUsers.size();usersIndex++) {
            // код юзер
            String userId = invitedUsers.get(usersIndex);
            // если нет ошибки общей
            if(!hasErrror) {
                // проверим, что его результат есть в присланных
                String userResult = results.get(userId);
                // Only the exact string "true" counts. A user missing from the reply, or any other
                // value, is marked "false". A general "error" marks every user "false".
                if(userResult!=null && userResult.equals("true")) {
                    totalResults.put(userId, "true");
                    continue;
                }
            }
            // иначе false
            totalResults.put(userId, "false");
        }

        // выполним в потоке интерфейса
        runOnUi(this, new Runnable() {
            public void run() {
                // запомним результаты
                inviteResults.clear();
                // The map is replaced whole, so every row in the current list gets an entry and no
                // stale entry stays for anyone else.
                inviteResults.putAll(totalResults);

                // сообщим адаптеру
                if(userAdapter!=null) {
                    userAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    // вычислить доступную на экране высоту под список
    public int computeListHeight() {
        // A value of -1 means not yet computed. Once computed, the value is cached until
        // onConfigurationChanged resets it, so the offsets read on the first call stay in use.
        if(availableHeight<0) {
            // получим размер экрана
            Point screenSize = DisplayUtils.getDisplaySize(this);
            // высота экрана
            int totalLen = screenSize.y;
            availableHeight = totalLen;
            // отступ в dp: 40 в альбомной ориентации, 60 в портретной
            int coeff = screenSize.x>totalLen?40:60;
            // For example, a 1080x1920 portrait screen with 60 dp coming to 180 px leaves 1740 px
            // before the layout offset and the measured parts are taken off.
            int availablePx = ViewUtils.dpToPx(coeff, this);
            // вычтем отступ
            availableHeight = totalLen - availablePx;
            // если есть лайаут
            if(totalLayout!=null) {
                Rect rect = new Rect();
                // getGlobalVisibleRect returns false when the layout is not on screen. The top
                // offset is subtracted only when it is real.
                boolean isShown = totalLayout.getGlobalVisibleRect(rect);
                if(isShown) {
                    availableHeight-=rect.top;
                }
            }
            // если есть каркас ввода
            if(enterLayout!=null) {
                // измерим его
                enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                // получим его высоту
                int enterHeight = enterLayout.getMeasuredHeight();
                // вычтем высоту каркаса ввода
                availableHeight-=enterLayout.getMeasuredHeight();
            }
            // если есть каркас кнопок
            if(buttonsLayout!=null) {
                // измерим его
                buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                // получим его высоту
                int buttonHeight = buttonsLayout.getMeasuredHeight();
                // вычтем высоту каркаса с кнопками
                availableHeight-=buttonsLayout.getMeasuredHeight();
            }
            // если есть надпись
            if(captionText!=null) {
                // измерим её
                captionText.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                // получим её размер
                int readHeight = captionText.getMeasuredHeight();
                // вычтем высоту надписи
                availableHeight-=captionText.getMeasuredHeight();
            }
        }
        // вернём доступную высоту
        return availableHeight;
    }
    // построить параметры отправки приглашений
    public HashMap<String,String> buildInviteParams() {
        // параметры для отправки приглашения
        HashMap<String,String> params = new HashMap<>();

        // добавим сообщество "to", от кого "from"
        params.put("to",String.valueOf(communityId));
        // "to" and "from" are always present; "users" is added only below.
        params.put("from",String.valueOf(CurrentUser.getId()));

        // добавим пользователей users(через запятую)
        StringBuilder usersBuilder = new StringBuilder();
        for(int index=0;index<invitedUsers.size();index++) {
            if(index>0) {
                usersBuilder.append(",");
            }
            usersBuilder.append(invitedUsers.get(index));
        }
        // With no invited users, "users" is left out and the map has size 2, which onClick
        // rejects. Two users u1 and u2 give "u1,u2".
        if(usersBuilder.length()>0) {
            params.put("users",usersBuilder.toString());
        }

        // вернём
        return params;
    }
    // стилизовать кнопку
    public void styleButton(Button button, String color) {
        // With a null button or colour, nothing is styled and no click listener is attached.
        if(button==null) {
            return;
        }
        if(color==null) {
            return;
        }
        // без апперкейса
        button.setAllCaps(false);
        // фон кнопки
        Drawable layoutDrawable = ResourceUtils.getDrawable(this,R.drawable.create_talvovan_community_btn_more_rounded);
        // If the drawable cannot be loaded, the default background stays and no colour is applied.
        if(layoutDrawable!=null) {
            // The background is set first so getBackground returns it. The copy from
            // getConstantState().newDrawable().mutate() then takes the colour without changing
            // other views built from the same resource. The cast requires that resource to be a
            // GradientDrawable, and Color.parseColor throws on a malformed colour.
            BackgroundUtils.setBackground(button, layoutDrawable);
            // получим копию и закрасим
            Drawable colorDrawable = button.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) colorDrawable).setColor(Color.parseColor(color));
            // установим цвет
            BackgroundUtils.setBackground(button, colorDrawable);
        }
        // по центру
        button.setGravity(Gravity.CENTER);
        // лайаут параметры
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // цвет текста
        button.setTextColor(Color.parseColor("#FFFFFF"));
        // без отступов шрифта
        button.setIncludeFontPadding(false);
        // горизонтальные отступы 10 dp
        int extraHor = ViewUtils.dpToPx(10f, this);
        // Vertical padding is zero so the height comes from the text alone.
        button.setPadding(extraHor,0,extraHor,0);
        // подпишемся на нажатие
        button.setOnClickListener(this);
    }
    // изменить размер списка пользователей
    public void resizeUserList() {
        // если нет вьюшки
        if(userListView==null) {
            // Below, the content height is first raised to at least 100 dp, then capped at the
            // free height, so the free height wins when it is the smaller. For example, content
            // 900 px and free 700 px give 700. The cast below needs the list's parent to be a
            // LinearLayout.
            return;
        }
        // минимальная высота 100 dp
        final int minHeight = ViewUtils.dpToPx(100f, this);
        // высота содержимого списка
        int codeHeight = BaseActivity.measureListHeight(userListView);
        // доступная на устройстве
        int freeHeight = computeListHeight();
        // не меньше минимальной
        codeHeight=codeHeight<minHeight?minHeight:codeHeight;
        // не больше доступной
        int usedHeight = codeHeight<freeHeight?codeHeight:freeHeight;
        // получим параметры вьюшки
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) userListView.getLayoutParams();
        // сохраним высоту
        params.height = usedHeight;
        // установим их
        userListView.setLayoutParams(params);
        // перестроим разметку
        userListView.requestLayout();
    }
    // перезапланировать уточнение размера списка
    public void scheduleListResize() {
        // перезапланируем перемасштабирование списка
        runOnUi(this, new Runnable() {
            public void run() {
                // если есть элемент списка
                if(userListView!=null) {
                    // запланируем его переразмер
                    userListView.post(new Runnable() {
                        public void run() {
                            // Posting to the view delays the resize to a later pass of the UI
                            // queue, after queued adapter changes, so the measured height includes
                            // the new rows.
                            resizeUserList();
                        }
                    });
                }
            }
        });
    }
    @Override
    public void onClick(View view) {
        if(view==null) {
            return;
        }
         switch(view.getId()){
            case R.id.talvovanInviteUsersBtnAdd:
                // проверяем, что мы инициализировали поле ввода
                if (userInfoEdit == null) {
                    return;
                }
                // попытка добавить
                boolean success = addUser(userInfoEdit.getText().toString());
                // если добавлено
                if (success) {
                    // The text is cleared only when added, so empty or duplicate input stays for
                    // the user to correct.
                    userInfoEdit.setText("");
                }
                break;
            case R.id.talvovanInviteUsersBtnClose:
                finish();
                break;
             case R.id.talvovanInviteUsersBtnSend:
                 String errorMessage = null;
                 // проверим есть ли ссылка
                 String inviteUrl = CreateTalvovanCommunityActivity.getApiUrl(2);
                 // The message is shown by the toast below; no request is made.
                 if(inviteUrl==null || inviteUrl.length()==0) {
                     errorMessage="Нет ссылки для приглашения";
                 } else {
                     // подготовим url
                     inviteUrl = CoreUtils.prepareUrl(inviteUrl);
                     // параметры отправки
                     HashMap<String,String> parameters = buildInviteParams();
                     // проверим успешность
                     if(parameters.size()<3) {
                         // "to" and "from" are always set, so fewer than 3 entries means no users
                         // were added.
                         errorMessage = "Не хватает параметров";
                     } else {
                         // очистим предыдущие результаты
                         inviteResults.values().clear();
                         // The line above empties the map, since clearing its values view removes
                         // every entry. The rows are redrawn without a status until the reply
                         // arrives.
                         runOnUi(this, new Runnable() {
                             public void run() {
                                 if(userAdapter!=null) {
                                     userAdapter.notifyDataSetChanged();
                                 }
                             }
                         });
                         // создадим и запустим задачу
                         InviteUsersTask task = new InviteUsersTask(this, inviteUrl, "Отправка приглашений", "sending invitations to " + String.valueOf(communityId), parameters);
                         // The request runs in the task, and its outcome comes back through
                         // applyInviteResults.
                         task.execute();
                     }
                 }
                 // если есть ошибка
                 if(errorMessage!=null) {
                     Toast.makeText(this,errorMessage, Toast.LENGTH_LONG).show();
                 }
                 break;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newOne) {
        super.onConfigurationChanged(newOne);
        // сбросим доступную высоту, она расчитается по изменению
        availableHeight = -1;
        // перезапланируем отрисовку списка
        scheduleListResize();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // если только получили фокус
        if(hasFocus) {
            // перезапланируем отрисовку списка
            scheduleListResize();
        }
    }
    @Override
    public String getScreenTag() {
        // communityId is -1 when the screen was opened without the id.
        return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", this.communityId);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // вызовем верхний
        super.onCreate(savedInstanceState);
        // зададим контент
        setContentView(R.layout.activity_invite_users_to_talvovan_community);
        // параметры
        Intent bundleIntent = getIntent();
        // With no intent or no extra, the id stays -1 and is still sent as "to".
        if(bundleIntent!=null) {
            // получим ид сообщества
            this.communityId = BundleUtils.getInt(bundleIntent, "community_id_param", -1);
        }
        // назначим ширины
        this.screenWidth = AppSettings.getScreenWidth();
        // For example, a screen width of 1080 gives 810.
        this.captionMaxWidth = this.screenWidth*0.75f;
        // кнопка отправки приглашений
        this.sendButton = (Button)findViewById(R.id.talvovanInviteUsersBtnSend);
        ViewUtils.prepareView(this.sendButton);
        // кнопка закрытия без отправки
        this.closeButton = findViewById(R.id.talvovanInviteUsersBtnClose);
        ViewUtils.prepareView(this.closeButton);
        // кнопка добавления пользователя
        this.addButton = findViewById(R.id.talvovanInviteUsersBtnAdd);
        ViewUtils.prepareView(this.addButton);
        // The add button is an ImageView and skips styleButton, so its listener is set here. The
        // send and close buttons get theirs inside styleButton.
        this.addButton.setOnClickListener(this);
        // поле ввода пользователя
        this.userInfoEdit = findViewById(R.id.talvovanInviteUsersUserInfo);
        ViewUtils.prepareView(this.userInfoEdit);
        // тотальный лайоут
        this.totalLayout = findViewById(R.id.talvovanInviteUsersTotatLayout);
        // лайоут с кнопками
        this.buttonsLayout = findViewById(R.id.talvovanInviteUsersButtonsLayout);
        // лайоут с полем ввода и кнопкой
        this.enterLayout = findViewById(R.id.talvovanInviteUsersEnterLayout);
        // надпись
        this.captionText = findViewById(R.id.talvovanInviteUsersCaptionText);
        // стилизуем
        ViewUtils.styleText(this.captionText, this, this.screenWidth);
        // установим текст
        this.captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на portal.example в список:");
        // цвет текста
        this.captionText.setTextColor(Color.parseColor("#000000"));
        // стилизуем кнопки
        // стилизуем кнопку отправки приглашений
        styleButton(this.sendButton, "#00B300");
        // стилизуем кнопку закрытия
        styleButton(this.closeButton, "#BFBFBF");
        // адаптер списка приглашаемых
        this.userAdapter = new InviteUsersAdapter(this,this.invitedUsers, this.inviteResults, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // проверяем
                if(view==null) {
                    return;
                }
                // получаем значение из тега
                final String tag = (String) view.getTag();
                // проверяем строчку
                if(tag==null) {
                    // The tag holds the user text exactly as stored in invitedUsers.
                    return;
                }
                // выполним в потоке интерфейса
                runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
                    public void run() {
                        // удалим из списка
                        boolean canRemove = invitedUsers.remove(tag);
                        // This is false when an earlier tap already removed the user. The result
                        // is dropped too, so a re-added user starts with no status.
                        if(canRemove) {
                            // попытка убрать результат
                            inviteResults.remove(tag);
                            // сообщим адаптеру
                            if (userAdapter != null) {
                                userAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        });
        // список
        this.userListView = (ListView) findViewById(R.id.talvovanInviteUsersListView);
        // без автопрокрутки
        this.userListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        // скролы всегда видны
        this.userListView.setScrollbarFadingEnabled(false);
        // без разделителей
        this.userListView.setDivider(null);
        // настроим список
        ListViewHelper.setup(this.userListView, this, true);
        // присваиваем адаптер
        this.userListView.setAdapter(this.userAdapter);
        // проверим список и при нужде уменьшим
        scheduleListResize();
    }
    /*
    Поток, отсылающий приглашения в сообщество
     */
    public static class InviteUsersTask extends BaseAsyncTask {
        // активити, в который работаем
        private InviteUsersToTalvovanCommunityActivity activity = null;
        // url запроса на приглашение
        private String url = "";
        // параметры приглашения
        private HashMap<String, String> formParams = new HashMap<>();
        // ошибка
        private String errorMessage = "";
        // текст статуса
        private String statusText = "";
        // сообщение о процессе
        private String progressMessage = "";
        // описание в логе
        private String logDescription = "";
        // результаты приглашений
        private HashMap<String,String> results = new HashMap<>();
        // конструктор
        public InviteUsersTask(InviteUsersToTalvovanCommunityActivity inActivity, String inUrl, String inProgressMessage, String inLogDescription, HashMap<String, String> inFormParams) {
            this.activity = inActivity;
            this.url = inUrl;
            this.progressMessage = inProgressMessage;
            this.logDescription = inLogDescription;
            // The map built by buildInviteParams is kept by reference and written out in
            // doInBackground.
            this.formParams = inFormParams;
        }
        // разобрать ответ на приглашения
        // в случае ошибки вернёт ключ "error"
        public static HashMap<String,String> parseInviteResponse(String response) {
            // The method never returns null; on any failure the map is empty or partly filled.
            HashMap<String,String> result = new HashMap<>();
            try {
                JSONObject root = new JSONObject(response);
                // получим ошибку
                String error = JsonUtils.getString(root, "error", "");
                // если есть
                if(error.length()>0) {
                    // A non-empty "error" yields a map with only that key, which
                    // applyInviteResults treats as failure for every user.
                    result.put("error", error);
                } else {
                    // проверим, что есть объект users
                    if(root.has("users")) {
                        // получим этот объект
                        JSONObject usersObject = JsonUtils.getObject(root, "users", null);
                        // если удалось получить, переберём все пары ключ/значение
                        if(usersObject!=null) {
                            Iterator<String> keys = usersObject.keys();
                            // переберём ключи
                            while(keys.hasNext()) {
                                // код пользователя
                                String userId = keys.next();
                                // проверим его
                                if(userId!=null) {
                                    // Entries that are not objects are skipped, and
                                    // applyInviteResults later marks those users "false".
                                    JSONObject userMemory = JsonUtils.getObject(usersObject, userId, null);
                                    if(userMemory!=null) {
                                        // The comparison ignores case; any other value, or a
                                        // missing "result", is stored as "false".
                                        String userResult = JsonUtils.getString(userMemory, "result", "");
                                        // проверим, что true
                                        boolean success = userResult.toLowerCase().equals("true");
                                        // если успех
                                        String writeResult = success ? "true" : "false";
                                        // запишем под ид пользователя результат
                                        result.put(userId, writeResult.toLowerCase());
                                    }
                                }
                            }
                        }
                    } else {
                        // Without "users", the map stays empty, so every invited user ends up
                        // "false".
                        Logger.warn("IUTBCA", "error format parseResponse()=" + response);
                    }
                }
            } catch(Exception ex) {
                // Invalid JSON ends here and returns whatever was collected before the exception.
                Logger.report(ex);
                Logger.error("IUTBCA","error except parseResponse()=" + response, ex);
            }

            // вернём
            return result;
        }
        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isAlive(this.activity);
        }
        @Override
        protected void onPreExecute() {
            // очистим ошибки
            this.errorMessage = "";
            // очистим статус
            this.statusText = "";
        }
        @Override
        protected Void doInBackground(Void... params) {
            // если есть сообщение о процессе
            if (this.progressMessage != null && this.progressMessage.length() > 0) {
                // сообщим об этом
                Analytics.begin(this.progressMessage);
            }
            // Every failure below ends as errorMessage with results left empty, and onPostExecute
            // turns that into the toast key.
            try {
                // соединение
                HttpURLConnection connection;
                // создаём соединение
                connection = (HttpURLConnection) new URL(this.url).openConnection();
                // прикрепляем дополнительные заголовки
                ConnectionHelper.addHeaders(connection);
                // соединение на вывод
                connection.setDoOutput(true);
                // метод - POST
                connection.setRequestMethod("POST");
                // не кешируем запросы
                connection.setUseCaches(false);
                // генерируем границу
                String BOUNDARY = String.format("----bimv%siutbca%d", "1.11.77.9", System.currentTimeMillis());
                // установим заголовок
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                // поток вывода в виде DataOutputStream
                DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                // начинаем тело запроса
                MultipartWriter.begin(outStream, BOUNDARY);
                // запишем все параметры в закодированном виде
                Iterator<Map.Entry<String,String>> valuesIterator = this.formParams.entrySet().iterator();
                // добавляем
                boolean hasPrev = false;
                // hasPrev tells the writer whether a field was already written. Pairs with a null
                // key or value are skipped and do not change it.
                while (valuesIterator.hasNext()) {
                    // получаем следующую пару
                    Map.Entry<String,String> curentPair = valuesIterator.next();
                    // ключ текущего
                    String key = curentPair.getKey();
                    // значение текущего
                    String value = curentPair.getValue();
                    // пишем его
                    if (key != null && value != null) {
                        // закодированное значение
                        String encode = StringUtils.encode(value);
                        // записываем
                        MultipartWriter.writeField(outStream, BOUNDARY, key, encode, hasPrev);
                        // запомним предыдущий
                        hasPrev = true;
                    }
                }
                // завершаем тело запроса
                MultipartWriter.end(outStream, BOUNDARY);

                // получим код ответа
                int responseCode = connection.getResponseCode();
                // если не успех
                if (responseCode != 200) {
                    // Any code other than 200, including other 2xx codes, is treated as failure.
                    this.errorMessage = "Ошибка соединения с сервером";
                    Logger.warn("IUTBCA", String.format("error inviting users to community %s code=%d url=%s", this.logDescription, responseCode, this.url));
                    // попытка дать информацию об ошибке
                    Logger.logResponse(connection);
                    // возвращаем ничего
                    return null;
                }
                // читаем ответ как строку
                String response = StringUtils.readStream(connection.getInputStream());
                // если ответ не пустой
                if (response.length() != 0) {
                    // разберём результаты
                    this.results = parseInviteResponse(response);
                }else {
                    // ошибка при получении ответа
                    this.errorMessage = "Не удалось получить ответ";
                    // An empty body counts as failure; results stay empty.
                    Logger.warn("IUTBCA", String.format("error changing name %s - response is empty, url=%s", this.logDescription, this.url));
                    // попытка дать информацию об ошибке
                    Logger.logResponse(connection);
                }
            } catch (Exception ex) {
                // сообщим об исключении
                Logger.report(ex);
                // пишем свою ошибку
                Logger.error("IUTBCA", String.format("exception inviting users to community %s url=%s", this.logDescription, StringUtils.orDefault(this.url, "null")), ex);
                // запишем ошибку
                this.errorMessage = "Ошибка отправки" + CurrentUser.detailsText(" - не удалось сделать запрос на сервер");
            }
            finally {
                // завершим
                Analytics.end();
            }
            // возвращаем пустоту
            return null;
        }
        /**
         * Nothing is delivered once the activity is no longer alive.
         */
        @Override
        protected void onPostExecute(Void result) {
            // если ок
            if(isActivityAlive()) {
                // если есть ошибка о сбое при получении данных
                if(this.errorMessage.length()>0) {
                    // пропишем в результат
                    this.results.put("own_post_error_key", this.errorMessage);
                }
                // отошлём результат
                this.activity.applyInviteResults(this.results);
            }
        }
    }

}

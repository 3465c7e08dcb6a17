/*
 * Base class for fragments that ties each fragment's lifecycle to app-wide services. On resume it
 * reports the active screen, registers the notification subscriptions and timed listeners
 * collected so far, posts pending delayed runnables and starts watching layout changes for the
 * soft keyboard. On pause it unregisters the subscriptions and listeners, removes the runnables,
 * detaches the keyboard watcher and releases registered objects. Subclasses hook in by overriding
 * empty methods such as onKeyboardShown, onTabActiveChanged, loadState, saveState and
 * applyPendingState. Because registration happens only in onResume, a subscription added with
 * addTask takes effect at the next resume.
 */
package app.messages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.animation.AppState;
import app.animation.Analytics;
import app.animation.DisplayUtils;
import logging.Logger;
import app.animation.MainThreadRunner;
import app.animation.NotificationHelper;
import app.animation.ViewUtils;
import contacts.ContactItem;
import common.SystemUtils;

import ru.talvovan.app_288000005791.ApplicationCustom;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.NotificationResponseActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;

public class BaseFragment extends Fragment implements Handler.Callback {
    /**
     * When true, onPause and onStop leave the fragment marked active with the host activity.
     */
    protected boolean keepActive = false;
    /**
     * The last keyboard state seen by the layout listener. It is reset to false on pause and stop,
     * so the first layout after resuming can report the keyboard as shown again.
     */
    public boolean keyboardVisible = false;
    private View rootView = null;
    public boolean resumed = false;
    /**
     * When true, both onStart and onResume report getTabName to setActiveScreen. notifyOnStop is
     * passed along as the second argument.
     */
    public boolean notifyOnStart = true;
    public boolean notifyOnStop = true;

    /**
     * Created lazily once and reused, so the same instance that was added can later be removed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;

    /**
     * Each pair holds a delay in milliseconds and a runnable. They are posted on resume and
     * removed on pause.
     */
    private ArrayList<Pair<Integer, Runnable>> pendingRunnables = null;
    /**
     * Maps an id to a set of objects. The whole map is released and dropped in onPause, so
     * registrations do not survive a pause.
     */
    private HashMap<Integer, HashSet<Object>> registeredObjects = null;
    /**
     * Unlike registeredObjects, these sets are kept across pauses and registered again on every
     * resume.
     */
    private Set<NotificationHelper.Subscription> registeredTasks;
    private Set<NotificationHelper.TimedSubscription> registeredListeners;


    /**
     * Weak, so holding the view here does not keep it alive. It is cleared in onDestroyView.
     */
    private WeakReference<View> cachedViewRef = null;

    private StringCallback stringCallback = null;
    private VoidCallback voidCallback = null;
    private boolean stopped = false;
    /**
     * Set by onPause after it hides the keyboard, so the onStop that follows skips a second hide.
     */
    private boolean skipKeyboardHide = false;
    /**
     * Consumed exactly once by applyPendingState in the next onResume, then cleared.
     */
    private Bundle pendingArgs = null;
    /**
     * Holds the result of loadState. It stays false when there is no saved state, because
     * loadState is not called then.
     */
    private boolean stateLoaded = false;

    /**
     * Null-safe label for logging. BaseFragment subclasses supply their own getLogName.
     */
    public static String describeFragment(Fragment fragment) {
        if (fragment == null) {
            return "fragment_is_null";
        } else {
            if (fragment instanceof BaseFragment) {
                return ((BaseFragment) fragment).getLogName();
            } else {
                return fragment.toString();
            }
        }
    }

    public static String describe(Fragment fragment) {
        return describeFragment(fragment);
    }

    private void clearPendingArgs() {
        pendingArgs = null;
    }

    protected void applyPendingState(Bundle savedInstanceState) {

    }

    private void toggleKeyboardListener(boolean b) {
        if (keyboardListener == null) {
            keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (rootView != null) {
                        // The height of the window's root view minus this fragment's root height.
                        // For example, a root of 2000 px and a fragment of 1100 px at density 3
                        // give 900 px, which is above 200 dp (600 px), so the keyboard counts as
                        // shown. Callbacks fire only when the state changes.
                        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                        if (heightDiff > ViewUtils.dpToPx(200.f, ApplicationCustom.getAppContext())) {
                            // keyboard opened
                            if (!keyboardVisible) {
                                onKeyboardShown(heightDiff);
                                keyboardVisible = true;
                            }
                        } else {
                            // keyboard closed
                            if (keyboardVisible) {
                                onKeyboardHidden(heightDiff);
                                keyboardVisible = false;
                            }
                        }
                    }
                }
            };
        }

        // With no rootView (before onViewCreated or after onDestroyView) nothing is added or
        // removed.
        if ((rootView != null) && (keyboardListener != null)) {
            if (b) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
            } else {
                // removeOnGlobalLayoutListener exists from API 16 on; older versions use the
                // deprecated name.
                if (SystemUtils.isApiAtLeast(16)) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
                }
            }
        }
    }
    public String getTabName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateLoaded = false;
        if (savedInstanceState != null) {
            Logger.debug("BF", String.format("%s>load_state", toString()));
            stateLoaded = loadState(savedInstanceState);
        }
    }

    public void onReadyForUi() {

    }

    public void onPageShown() {
        onReadyForUi();
    }

    public String getSelectedText() {
        return getTag();
    }

    public Point getScreenSize() {
        try {
            return DisplayUtils.getActivityDisplaySize(getActivity());
        } catch (Exception exception) {
            Logger.error(exception);
            return new Point(0, 0);
        }
    }

    public String getLogName() {
        return this.toString();
    }

    public Handler getActivityHandler() {
        if (getHostActivity() instanceof BaseActivity) {
            return getHostActivity().getHandler();
        } else {
            return null;
        }
    }

    public String getFragmentId() {
        return this.toString();
    }

    public BaseActivity getHostActivity() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return null;
        } else if (activity instanceof BaseActivity) {
            return (BaseActivity) activity;
        } else {
            return null;
        }
    }

    /**
     * Returns the given bundle when it is non-null, otherwise the fragment arguments. The result
     * can still be null.
     */
    public Bundle resolveArguments(Bundle args) {
        if (args == null) {
            args = getArguments();
        }

        return args;
    }

    public View getCachedView() {
        if (cachedViewRef == null) {
            return null;
        }

        return cachedViewRef.get();
    }

    public boolean shouldRetainState() {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A null obj means no tab is active, so this fragment is told it is inactive and the
        // message stays unconsumed. A String obj is consumed only when it equals getFragmentId
        // (this fragment's toString), and then arg2 == 0 means active. Any other string falls
        // through to false.
        switch (msg.what) {
            // active tab changed
            case ContactsMainMenuActivity.MSG_ACTIVE_TAB_CHANGED: {
                if (msg.obj == null) {
                    onTabActiveChanged(false);
                    return false;
                } else if (msg.obj instanceof String) {
                    String tabName = (String) msg.obj;
                    if (tabName.equals(getFragmentId())) {
                        onTabActiveChanged(msg.arg2 == 0);
                        return true;
                    }
                }
            }
            break;
        }

        return false;
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void invokeVoidCallback() {
        if (voidCallback != null) {
            voidCallback.run();
        }
    }

    public void notifyStringCallback(String s) {
        if (stringCallback != null) {
            stringCallback.onResult(s);
        }
    }

    public void onKeyboardHidden(int heightDiff) {

    }

    public void onKeyboardShown(int heightDiff) {

    }

    public boolean loadState(Bundle state) {
        return false;
    }

    public void saveState(Bundle outState) {

    }

    @Override
    public void onPause() {
        // The subscription sets are kept after unregistering so that onResume can register them
        // again.
        stopped = true;
        Logger.logEvent("EVENT", "onPause:" + this);

        resumed = false;
        // Unregistering happens here, but the sets stay so that onResume can register them again.
        if (!keepActive) {
            setFragmentActive(false);
        }

        // Removes each pending runnable with the same delay it was posted with.
        setRunnablesEnabled(false);

        // The map is released and then dropped. setObjectRegistered starts a new one when it is
        // next used.
        BaseActivity.releaseObjects(registeredObjects, "bf.onpause");
        registeredObjects = null;

        if (registeredTasks != null) {
            for (NotificationHelper.Subscription o : registeredTasks) {
                if (o != null) {
                    NotificationHelper.unregister(o.owner, o.what, -1);
                }
            }
        }

        if (registeredListeners != null) {
            for (NotificationHelper.TimedSubscription o : registeredListeners) {
                if (o != null) {
                    NotificationHelper.unregisterTimed(o.getOwner(), o.what, o.data);
                }
            }
        }

        hideKeyboard();
        skipKeyboardHide = true;
        Analytics.onScreenPaused(getFragmentId());
        // Every pause reports the tab as inactive, whatever keepActive says.
        onTabActiveChanged(false);
        keyboardVisible = false;

        toggleKeyboardListener(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        stopped = false;
        Logger.logEvent("EVENT", "onResume:" + this);

        super.onResume();
        SystemUtils.refresh();

        // Runs with null when no args were set, then clears them so the same bundle is not applied
        // on a later resume.
        applyPendingState(pendingArgs);
        clearPendingArgs();

        if (notifyOnStart) {
            NotificationResponseActivity.setActiveScreen(getTabName(), notifyOnStop);
        }

        resumed = true;
        AppState.refresh();
        // Registers again the subscriptions that onPause unregistered, plus any added since.
        if (registeredTasks != null) {
            for (NotificationHelper.Subscription o : registeredTasks) {
                if (o != null) {
                    NotificationHelper.register(o.owner, o.what);
                }
            }
        }

        if (registeredListeners != null) {
            for (NotificationHelper.TimedSubscription o : registeredListeners) {
                if (o != null) {
                    NotificationHelper.registerTimed(o.getOwner(), o.what, o.data);
                }
            }
        }

        setFragmentActive(true);
        setRunnablesEnabled(true);

        toggleKeyboardListener(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Exceptions from a subclass saveState are swallowed so that saving the framework's own
        // state still completes.
        try {
            Logger.debug("BF", String.format("%s>save_state", this.toString()));
            saveState(outState);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onStart() {
        stopped = false;
        Logger.logEvent("EVENT", "onStart:" + this);

        super.onStart();

        if (notifyOnStart) {
            NotificationResponseActivity.setActiveScreen(getTabName(), notifyOnStop);
        }

        AppState.refresh();

        setFragmentActive(true);
    }

    @Override
    public void onStop() {
        stopped = true;
        Logger.logEvent("EVENT", "onStop:" + this);

        if (!keepActive) {
            setFragmentActive(false);
        }

        // Only an onStop that directly follows onPause skips the hide. The flag is cleared so a
        // later onStop hides again.
        if (skipKeyboardHide) {
            //Избегаем дополнительное сокрытие
            skipKeyboardHide = false;
        } else {
            hideKeyboard();
        }
        keyboardVisible = false;

        toggleKeyboardListener(false);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle in) {
        // rootView must be set before toggleKeyboardListener, which does nothing while it is null.
        rootView = view;
        super.onViewCreated(view, in);
        toggleKeyboardListener(true);
    }

    protected void addTask(ContactItem itemTaskOwner, int msg) {
        if (registeredTasks == null) {
            registeredTasks = new HashSet<>();
        }

        // Only records the subscription. If this runs after onResume, it is not registered until
        // the next resume.
        NotificationHelper.Subscription subs = new NotificationHelper.Subscription(itemTaskOwner, msg, 0L, -1);
        registeredTasks.add(subs);
    }

    public void setFragmentActive(boolean b) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setFragmentActive(this, b);
        }
    }

    public void setVoidCallback(VoidCallback voidCallback) {
        this.voidCallback = voidCallback;
    }

    public void setStringCallback(StringCallback stringCallback) {
        this.stringCallback = stringCallback;
    }

    public void setPendingArgs(Bundle pendingArgs) {
        this.pendingArgs = pendingArgs;
    }

    public void setCachedView(View cachedView) {
        cachedViewRef = new WeakReference<>(cachedView);
    }

    public void onTabActiveChanged(boolean b) {

    }

    public void detachCachedView() {
        try {
            View cachedView = getCachedView();
            if (cachedView == null) {
                return;
            }
            ViewGroup parent = ((ViewGroup) cachedView.getParent());
            if (parent != null) {
                parent.removeAllViews();
            }
        } catch (Exception e) {
            Logger.error(e);
            Logger.warn("BFRAGM", String.format("%s invalidateTotalView e=%s", toString(), e.getMessage()));
        }
    }

    /**
     * Null objects are ignored. The set for the id is fetched or created, changed, and put back,
     * so removing from an empty id still leaves an empty set stored under it.
     */
    public void setObjectRegistered(int objId, Object o, boolean remainRegistered) {
        if (o == null) {
            return;
        }

        if (registeredObjects == null) {
            registeredObjects = new HashMap<>();
        }

        HashSet<Object> objSet = registeredObjects.get(objId);
        //Гарантируем синхронизацию при обработке списков и словарей
        if (objSet == null) {
            objSet = new HashSet<>();
        }

        if (registeredObjects != null) {
            synchronized (registeredObjects) {
                if (remainRegistered) {
                    objSet.add(o);
                } else {
                    objSet.remove(o);
                }
                registeredObjects.put(objId, objSet);
            }
        }
    }

    /**
     * An empty or missing list does nothing, and null entries are skipped. Enabling posts each
     * runnable with its delay; disabling removes it with the same delay.
     */
    public void setRunnablesEnabled(boolean runnablesEnabled) {
        if (pendingRunnables == null || pendingRunnables.size() == 0) {
            return;
        }

        Iterator<Pair<Integer, Runnable>> iter = pendingRunnables.iterator();
        if (iter == null) {
            return;
        }

        while (iter.hasNext()) {
            Pair<Integer, Runnable> current = iter.next();
            if (current == null) {
                continue;
            }

            int delayMillis = current.first;
            Runnable r = current.second;

            if (runnablesEnabled) {
                MainThreadRunner.post(delayMillis, r);
            } else {
                MainThreadRunner.remove(delayMillis, r);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping both references makes the next onCreateView inflate a new view and stops the
        // keyboard listener from measuring a destroyed view.
        cachedViewRef = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface VoidCallback {
        void run();
    }

    public interface StringCallback {
        void onResult(String text);
    }
}

package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.messages.BaseFragment;
import logging.Logger;

/**
 * Base of every screen: a main-thread handler whose messages go to the screen's fragments that
 * are in front, and the logged start helpers.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final ArrayList<BaseFragment> activeFragments = new ArrayList<>();

    public Handler getHandler() {
        return handler;
    }

    /**
     * BaseFragment reports here when it comes to the front or leaves it.
     */
    public void setFragmentActive(BaseFragment fragment, boolean active) {
        activeFragments.remove(fragment);
        if (active) {
            activeFragments.add(fragment);
        }
    }

    /**
     * Hands the message to the active fragments in turn until one takes it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        for (BaseFragment fragment : new ArrayList<>(activeFragments)) {
            if (fragment.handleMessage(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the objects a fragment registered under each id, e.g. the views its animations ran
     * on, so nothing keeps them once the fragment has left the front.
     */
    public static void releaseObjects(HashMap<Integer, HashSet<Object>> registeredObjects, String context) {
        if (registeredObjects == null) {
            return;
        }
        synchronized (registeredObjects) {
            int count = 0;
            for (HashSet<Object> objects : registeredObjects.values()) {
                count += objects.size();
                objects.clear();
            }
            registeredObjects.clear();
            Logger.debug("BA", String.format("%s released %d objects", context, count));
        }
    }

    /**
     * Starts for a result from the fragment; a failure to start is thrown to the caller.
     */
    public static void startActivityForResultFromFragment(BaseFragment fragment, Intent intent, int requestCode, String context) {
        Logger.debug("BA", String.format("%s start for result %d: %s", context, requestCode, intent));
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResultFromActivity(BaseActivity activity, Intent intent, int requestCode, String context) {
        Logger.debug("BA", String.format("%s start for result %d: %s", context, requestCode, intent));
        activity.startActivityForResult(intent, requestCode);
    }
}

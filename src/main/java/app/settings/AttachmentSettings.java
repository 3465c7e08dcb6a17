package app.settings;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.alarms.AlarmHandler;
import app.animation.MainThreadRunner;
import app.animation.PreferencesUtils;
import app.core.Attachments;
import data.AppDataManager;
import data.Queries;
import logging.Logger;

/**
 * The stores of what the account attaches to objects (flags, reminders, attention marks), one
 * preference group each, values keyed by the object's id. A committed change is kept in the
 * history (attachment_history: the store, when, the values put and "<name>" for each name put),
 * tells the screens with message 66 (arg1 the store's subtype) and sets the reminders' alarm anew.
 */
public class AttachmentSettings {
    /** Message to the screens: an attachment store changed; arg1 is its subtype. */
    public static final int MSG_ATTACHMENTS_CHANGED = 66;

    public static AttachmentSettingsStore getStore(int key) {
        return new AttachmentSettingsStore(key);
    }

    public static AttachmentSettingsStore forSubtype(int key) {
        return getStore(key);
    }

    public static class AttachmentSettingsStore {
        private final int key;
        /** The values of a history row once load ran; null while the store reads its preferences. */
        private HashMap<String, String> loaded = null;
        /** The names put since the change began, with their values, in order. */
        private final LinkedHashMap<String, String> edited = new LinkedHashMap<String, String>();

        public AttachmentSettingsStore(int key) {
            this.key = key;
        }

        /**
         * The store of the kind and subtype, e.g. (3, 36) for the objects' reminders.
         */
        public AttachmentSettingsStore(int kind, int subtype) {
            this(Attachments.makeKey(kind, subtype));
        }

        /**
         * Holds the values of a history row's settings (a JSON object of names and values) in
         * memory, and reads them from then on; text that is not such an object holds none. The
         * owner is not used by a store held in memory.
         */
        public void load(String json, Object owner) {
            loaded = new HashMap<String, String>();
            try {
                JSONObject values = new JSONObject(json != null ? json : "");
                for (Iterator<String> names = values.keys(); names.hasNext(); ) {
                    String name = names.next();
                    loaded.put(name, values.optString(name, ""));
                }
            } catch (Exception e) {
                Logger.debug("AS", "history settings not read: " + json);
            }
        }

        public String getGroup() {
            return "Attachments_" + key;
        }

        public String getString(String name, String defaultValue) {
            if (loaded != null) {
                String value = loaded.get(name);
                return value != null ? value : defaultValue;
            }
            return PreferencesUtils.getString(getGroup(), name, defaultValue, false);
        }

        public String read(String name, String defaultValue) {
            return getString(name, defaultValue);
        }

        public String getValue(String name, String defaultValue) {
            return getString(name, defaultValue);
        }

        /**
         * Starts a change; the values put are kept at once and told by commitEdit.
         */
        public void beginEdit() {
            edited.clear();
        }

        /**
         * Keeps the value; "" removes the entry.
         */
        public void putString(String name, String value) {
            edited.put(name, value != null ? value : "");
            if (value == null || value.length() == 0) {
                PreferencesUtils.remove(getGroup(), name, true);
            } else {
                PreferencesUtils.putString(getGroup(), name, value, true);
            }
        }

        /**
         * Keeps the change in the history, then tells it.
         */
        public void commitEdit() {
            if (!edited.isEmpty()) {
                StringBuilder links = new StringBuilder();
                for (String name : edited.keySet()) {
                    links.append('<').append(name).append('>');
                }
                AppDataManager.getDatabase().execSQL(Queries.ReminderQuery.INSERT,
                        new Object[]{key, System.currentTimeMillis(), new JSONObject(edited).toString(), links.toString()});
                edited.clear();
            }
            AlarmHandler.scheduleReminders();
            MainThreadRunner.post(MSG_ATTACHMENTS_CHANGED, Attachments.subtypeOf(key), 0, null);
        }
    }
}

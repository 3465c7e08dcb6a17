package app.settings;

import app.alarms.AlarmHandler;
import app.animation.MainThreadRunner;
import app.animation.PreferencesUtils;
import app.core.Attachments;

/**
 * The stores of what the account attaches to objects (flags, reminders, attention marks), one
 * preference group each, values keyed by the object's id. A committed change tells the screens
 * with message 66 (arg1 the store's subtype) and sets the reminders' alarm anew.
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

        public AttachmentSettingsStore(int key) {
            this.key = key;
        }

        public String getGroup() {
            return "Attachments_" + key;
        }

        public String getString(String name, String defaultValue) {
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
        }

        /**
         * Keeps the value; "" removes the entry.
         */
        public void putString(String name, String value) {
            if (value == null || value.length() == 0) {
                PreferencesUtils.remove(getGroup(), name, true);
            } else {
                PreferencesUtils.putString(getGroup(), name, value, true);
            }
        }

        public void commitEdit() {
            AlarmHandler.scheduleReminders();
            MainThreadRunner.post(MSG_ATTACHMENTS_CHANGED, Attachments.subtypeOf(key), 0, null);
        }
    }
}

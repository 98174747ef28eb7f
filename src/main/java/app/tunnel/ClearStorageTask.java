/*
 * Reports to a method-channel result whether clearing stored presence data worked. When the flag
 * is true, it removes the "session" entry from the preferences held by the helper and replies
 * success with null. Otherwise it replies with the storage error code and a fixed message.
 */
package app.tunnel;

import android.content.SharedPreferences;

import net.beltevan.vpn.MainActivity;
import results.MethodResult;

public final class ClearStorageTask implements Runnable {
    /**
     * True takes the removal-and-success path; false only sends the error.
     */
    public final boolean clear;
    public final HostHelper prefsHolder;
    public final MethodResult result;

    public ClearStorageTask(boolean clear, HostHelper prefsHolder, MethodResult result) {
        this.clear = clear;
        this.prefsHolder = prefsHolder;
        this.result = result;
    }

    public final void run() {
        kotlin.text.Regex codePattern = MainActivity.CODE_PATTERN;
        String message = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0441\u043b\u0443\u0436\u0435\u0431\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438";
        boolean succeeded = this.clear;
        MethodResult methodResult = this.result;
        if (succeeded) {
            ((SharedPreferences) this.prefsHolder.target).edit().remove("session").apply();
            methodResult.success(null);
        } else {
            // This uses the same error code as SaveStorageTask, so callers see one code for save
            // and clear failures.
            methodResult.error("awg2_presence_storage", message, null);
        }
    }
}

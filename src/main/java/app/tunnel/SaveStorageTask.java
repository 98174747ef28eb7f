/*
 * Replies to a method-channel result after an attempt to save presence settings. A true flag sends
 * success with null; false sends the shared storage error code with a fixed message.
 */
package app.tunnel;

import net.beltevan.vpn.MainActivity;
import results.MethodResult;

public final class SaveStorageTask implements Runnable {
    /**
     * True sends success. Unlike ClearStorageTask, this task touches no preferences itself.
     */
    public final boolean clear;
    public final MethodResult result;

    public SaveStorageTask(boolean clear, MethodResult result) {
        this.clear = clear;
        this.result = result;
    }

    public final void run() {
        kotlin.text.Regex codePattern = MainActivity.CODE_PATTERN;
        String message = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u043b\u0443\u0436\u0435\u0431\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438";
        boolean succeeded = this.clear;
        MethodResult methodResult = this.result;
        if (succeeded) {
            methodResult.success(null);
        } else {
            // Same error code as ClearStorageTask, with a different message.
            methodResult.error("awg2_presence_storage", message, null);
        }
    }
}

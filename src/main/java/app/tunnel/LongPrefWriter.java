package app.tunnel;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function2;

/**
 * Variant 2 stores a long preference of the presence manager under a key, committed at once;
 * the writing partner of PrefReadOrConnect's variant 0.
 */
public final class LongPrefWriter implements Function2<Object, Object, Object> {
    public final int variant;
    public final Object target;

    public LongPrefWriter(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public Object invoke(Object key, Object value) {
        SharedPreferences prefs = ((PresenceManager) target).prefs;
        return prefs.edit().putLong((String) key, ((Number) value).longValue()).commit();
    }
}

/*
 * Consumer that stores a settings string in SharedPreferences under settings_v1, the same key
 * SettingsSource reads. The write is synchronous, and accept returns whether the commit succeeded.
 */
package app.tunnel;

import android.content.SharedPreferences;
import app.checks.Checks;
import function.Consumer;


public final class SettingsWriter implements Consumer {
   public final int kind;
   public final SharedPreferences preferences;

   public SettingsWriter(SharedPreferences preferences, int kind) {
      this.kind = kind;
      this.preferences = preferences;
   }

   @Override
   public final Object accept(Object input) {
      int kind = this.kind;
      // A non-null input that is not a String fails here with ClassCastException, before the null
      // check runs.
      String value = (String) input;
      boolean committed;
      switch (kind) {
         case 0:
            Checks.checkNotNull(value, "value");
            // commit() finishes the write before returning and yields false if the write fails;
            // that boolean is boxed as the returned Object.
            committed = this.preferences.edit().putString("settings_v1", value).commit();
            break;
         default:
            Checks.checkNotNull(value, "value");
            committed = this.preferences.edit().putString("settings_v1", value).commit();
            break;
      }
      return committed;
   }
}

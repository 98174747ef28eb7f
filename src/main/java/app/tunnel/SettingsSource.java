/*
 * Supplier that reads the stored settings string from SharedPreferences under the settings_v1 key.
 * It returns null when that key has never been written, whatever kind holds.
 */
package app.tunnel;

import android.content.SharedPreferences;

import functions.Supplier;

public final class SettingsSource implements Supplier {
   public final int kind;
   public final SharedPreferences preferences;

   public SettingsSource(SharedPreferences preferences, int kind) {
      this.kind = kind;
      this.preferences = preferences;
   }

   @Override
   public final Object get() {
      switch (this.kind) {
         case 0:
            // The null passed here is the default that getString returns when the key is absent.
            return this.preferences.getString("settings_v1", null);
         default:
            return this.preferences.getString("settings_v1", null);
      }
   }
}

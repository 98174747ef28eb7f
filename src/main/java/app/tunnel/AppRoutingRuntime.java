/*
 * Immutable snapshot of three runtime flags: VPN active, busy, and a tri-state lockdown value.
 * Equality, hashing and the string form all cover the three flags, and a null lockdown counts as
 * its own value.
 */
package app.tunnel;

import app.checks.Checks;


public final class AppRoutingRuntime {

   public final boolean vpnActive;

   public final boolean busy;

   /**
    * Nullable: null is a third state, distinct from false. It is compared with Checks.areEqual and
    * hashed as 0.
    */
   public final Boolean lockdownEnabled;

   public AppRoutingRuntime(boolean vpnActive, boolean busy, Boolean lockdownEnabled) {
      this.vpnActive = vpnActive;
      this.busy = busy;
      this.lockdownEnabled = lockdownEnabled;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AppRoutingRuntime)) {
         return false;
      } else {
         AppRoutingRuntime that = (AppRoutingRuntime)other;
         if (this.vpnActive != that.vpnActive) {
            return false;
         } else if (this.busy != that.busy) {
            return false;
         } else {
            // Reached only when both primitive flags match, so the nullable lockdown value is the
            // last thing checked.
            return Checks.areEqual(this.lockdownEnabled, that.lockdownEnabled);
         }
      }
   }

   @Override
   public final int hashCode() {
      int vpnActiveHash = Boolean.hashCode(this.vpnActive);
      int busyHash = Boolean.hashCode(this.busy);
      Boolean lockdown = this.lockdownEnabled;
      int lockdownHash = 0;
      if (lockdown != null) {
         lockdownHash = lockdown.hashCode();
      }

      // Example: vpnActive true, busy false and lockdown null give (1231*31+1237)*31 + 0 =
      // 1221338. With lockdown true, 1231 is added instead, giving 1222569.
      return ((vpnActiveHash * 31 + busyHash) * 31 + lockdownHash);
   }

   @Override
   public final String toString() {
      boolean active = this.vpnActive;
      boolean isBusy = this.busy;
      Boolean lockdown = this.lockdownEnabled;
      StringBuilder builder = new StringBuilder();
      builder.append("AppRoutingRuntime(vpnActive=");
      builder.append(active);
      builder.append(", busy=");
      builder.append(isBusy);
      builder.append(", lockdownEnabled=");
      // A null lockdown appends the text "null", so the output still tells it apart from false.
      builder.append(lockdown);
      builder.append(")");
      return builder.toString();
   }
}

/*
 * Immutable pair of a VpnStage and a detail string; equality compares both fields and the hash
 * combines both.
 */
package app.tunnel;

import app.checks.Checks;


public final class VpnSnapshot {
   public final VpnStage stage;
   public final String detail;

   public VpnSnapshot(VpnStage stage, String detail) {
      this.stage = stage;
      this.detail = detail;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof VpnSnapshot)) {
         return false;
      } else {
         VpnSnapshot that = (VpnSnapshot)other;
         // Enum constants are singletons, so != compares stages correctly by identity.
         if (this.stage != that.stage) {
            return false;
         } else {
            return Checks.areEqual(this.detail, that.detail);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Enum hashCode is identity-based, so this value can differ between runs of the process and
      // should not be stored.
      return this.stage.hashCode() * 31 + this.detail.hashCode();
   }

   @Override
   public final String toString() {
      VpnStage currentStage = this.stage;
      String currentDetail = this.detail;
      StringBuilder builder = new StringBuilder();
      builder.append("VpnSnapshot(stage=");
      builder.append(currentStage);
      builder.append(", detail=");
      builder.append(currentDetail);
      builder.append(")");
      return builder.toString();
   }
}

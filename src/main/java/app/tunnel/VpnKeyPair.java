/*
 * Immutable pair of a private and a public key string, with equality over both strings and a hash
 * built from both.
 */
package app.tunnel;

import app.checks.Checks;


public final class VpnKeyPair {
   public final String privateKeyBase64;
   public final String publicKeyBase64;

   public VpnKeyPair(String privateKeyBase64, String publicKeyBase64) {
      this.privateKeyBase64 = privateKeyBase64;
      this.publicKeyBase64 = publicKeyBase64;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof VpnKeyPair)) {
         return false;
      } else {
         VpnKeyPair that = (VpnKeyPair)other;
         // Both keys must match; the public key is compared only when the private keys are equal.
         if (!Checks.areEqual(this.privateKeyBase64, that.privateKeyBase64)) {
            return false;
         } else {
            return Checks.areEqual(this.publicKeyBase64, that.publicKeyBase64);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Example: private key "a" and public key "b" give 97*31 + 98 = 3105.
      return this.privateKeyBase64.hashCode() * 31 + this.publicKeyBase64.hashCode();
   }

   @Override
   public final String toString() {
      String privateKey = this.privateKeyBase64;
      String publicKey = this.publicKeyBase64;
      StringBuilder builder = new StringBuilder();
      builder.append("VpnKeyPair(privateKeyBase64=");
      builder.append(privateKey);
      builder.append(", publicKeyBase64=");
      builder.append(publicKey);
      builder.append(")");
      return builder.toString();
   }
}

/*
 * Immutable record of one package's uid, how many packages share that uid and whether the package
 * declares a shared uid. needsExclusion tests those three fields against a caller's uid. equals,
 * hashCode and toString all cover the same three fields.
 */
package app.tunnel;

public final class AppRoutingPackage {
   public final int uid;
   public final int sharedPackageCount;
   public final boolean declaresSharedUid;

   public AppRoutingPackage(int uid, int sharedPackageCount, boolean declaresSharedUid) {
      this.uid = uid;
      this.sharedPackageCount = sharedPackageCount;
      this.declaresSharedUid = declaresSharedUid;
   }

   /**
    * True only when the package uid differs from appUid, exactly one package uses that uid and no
    * shared uid is declared. For example, uid 10050 against appUid 10042 with count 1 and no
    * shared uid gives true, while count 2 gives false.
    */
   public final boolean needsExclusion(int appUid) {
      return this.uid != appUid && this.sharedPackageCount == 1 && !this.declaresSharedUid;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AppRoutingPackage)) {
         return false;
      } else {
         AppRoutingPackage that = (AppRoutingPackage)other;
         if (this.uid != that.uid) {
            return false;
         } else if (this.sharedPackageCount != that.sharedPackageCount) {
            return false;
         } else {
            return this.declaresSharedUid == that.declaresSharedUid;
         }
      }
   }

   @Override
   public final int hashCode() {
      int result = Integer.hashCode(this.uid);
      // Example: uid 1, count 1 and declaresSharedUid true give (1*31+1)*31 = 992, and adding
      // Boolean.hashCode(true), which is 1231, gives 2223.
      result = (result * 31 + Integer.hashCode(this.sharedPackageCount)) * 31;
      return result + Boolean.hashCode(this.declaresSharedUid);
   }

   @Override
   public final String toString() {
      int packageUid = this.uid;
      int packageCount = this.sharedPackageCount;
      boolean sharedUid = this.declaresSharedUid;
      StringBuilder builder = new StringBuilder();
      builder.append("AppRoutingPackage(uid=");
      builder.append(packageUid);
      builder.append(", sharedPackageCount=");
      builder.append(packageCount);
      builder.append(", declaresSharedUid=");
      builder.append(sharedUid);
      builder.append(")");
      return builder.toString();
   }
}

/*
 * Fixed set of VPN connection stages, each carrying a lowercase text label.
 */
package app.tunnel;

public enum VpnStage {
   DISCONNECTED("disconnected"),
   PREPARING("preparing"),
   BOOTSTRAP("bootstrap"),
   ROUTING("routing"),
   READY("ready"),
   CONNECTED("connected"),
   DISCONNECTING("disconnecting"),
   ERROR("error");

   /**
    * The stage name in lowercase; for example, READY has "ready".
    */
   public final String label;

   VpnStage(String label) {
      this.label = label;
   }
}

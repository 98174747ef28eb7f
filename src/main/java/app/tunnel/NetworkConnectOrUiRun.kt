/*
 * Dispatches on variant: variant 0 opens an HTTPS connection over the given Network and records it
 * with a ConnectionProbe, while any other variant hands a boolean result to a ClearStorageTask run
 * on the activity's UI thread.
 */
package app.tunnel

import android.net.Network
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import results.MethodResult
import net.beltevan.vpn.MainActivity

// Variant 0 opens and tracks an HTTPS connection on the network; any other variant posts the result to the UI thread.
class NetworkConnectOrUiRun(@JvmField val first: Any, @JvmField val second: Any, @JvmField val third: Any, @JvmField val variant: Int)
    : function.Consumer {
    override fun accept(value: Any?): Any? {
        when (this.variant) {
            0 -> {
                val net = this.first as Network
                val ref = this.second as kotlin.jvm.internal.Ref.ObjectRef<Any?>
                val probe = this.third as ConnectionProbe
                val raw = net.openConnection(value as URL) as HttpsURLConnection
                // The connection is saved to the ref and the probe's list before the closed check,
                // so a connection refused by that check is still reachable there.
                ref.element = raw
                probe.activeConnections.add(raw)
                if (!probe.closed.get()) {
                    return raw
                }
                throw IllegalStateException("Check failed.")
            }
            else -> {
                val activity = this.first as MainActivity
                val handler = this.second as HostHelper
                val pending = this.third as MethodResult
                val bound = value as Boolean
                // Returns Unit at once, and the task runs later on the UI thread.
                activity.runOnUiThread(ClearStorageTask(bound, handler, pending))
                return Unit
            }
        }
    }
}

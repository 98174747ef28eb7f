package app.tunnel

import android.net.Network
import io.flutter.plugin.platform.i_2
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import M.l_2
import net.beltevan.vpn.MainActivity

// Variant 0 opens and tracks an HTTPS connection on the network; any other variant posts the result to the UI thread.
class NetworkConnectOrUiRun(@JvmField val first: Any, @JvmField val second: Any, @JvmField val third: Any, @JvmField val variant: Int)
    : f0.l_2 {
    override fun h(value: Any?): Any? {
        when (this.variant) {
            0 -> {
                val net = this.first as Network
                val ref = this.second as g0.k_2
                val probe = this.third as ConnectionProbe
                val raw = net.openConnection(value as URL) as HttpsURLConnection
                // The connection is stored in ref before the closed check, so it stays reachable
                // even when the check throws.
                ref.c = raw
                probe.activeConnections.add(raw)
                // A connection opened while the probe is closing is still added to
                // activeConnections first.
                if (!probe.closed.get()) {
                    return raw
                }
                throw IllegalStateException("Check failed.".toString())
            }
            else -> {
                val activity = this.first as MainActivity
                val handler = this.second as i_2
                val pending = this.third as l_2
                val bound = value as Boolean
                val regex = MainActivity.CODE_PATTERN
                // Runs at once if already on the UI thread, otherwise queued; Unit returns without
                // waiting.
                activity.runOnUiThread(UiRunnable(bound, handler, pending))
                return Unit
            }
        }
    }
}

package app.tunnel

import android.net.Network
import java.net.URL
import javax.net.ssl.HttpsURLConnection

// Variant 0 reads a long preference by key; any other variant opens an HTTPS connection over the network.
class PrefReadOrConnect(@JvmField val variant: Int, @JvmField val target: Any)
    : function.Consumer {
    /**
     * The caller must pass a String key for variant 0 and a URL otherwise, or the cast throws
     * ClassCastException.
     */
    override fun accept(value: Any?): Any? {
        return when (this.variant) {
            // A missing key reads as 0L, the same as a stored zero.
            0 ->
                (this.target as PresenceManager).prefs.getLong(value as String, 0L)
            else ->
                (this.target as Network).openConnection(value as URL) as HttpsURLConnection
        }
    }
}

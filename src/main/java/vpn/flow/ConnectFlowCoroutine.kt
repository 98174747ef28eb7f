package vpn.flow

import app.tunnel.HostHelper

// Collects the given flow with a collector bound to the holder.
suspend fun connectFlow(dispatcher: kotlinx.coroutines.flow.Flow<Any?>, activityHolder: androidx.core.util.Consumer<Any?>) {
    dispatcher.collect(HostHelper(3, activityHolder))
}

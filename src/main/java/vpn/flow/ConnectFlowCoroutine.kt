package vpn.flow

import app.tunnel.HostHelper

// Collects the given flow, handing each value to the consumer.
suspend fun connectFlow(flow: kotlinx.coroutines.flow.Flow<Any?>, consumer: androidx.core.util.Consumer<Any?>) {
    flow.collect(HostHelper(3, consumer))
}

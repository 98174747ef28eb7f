package vpn.flow

import io.flutter.plugin.platform.i_2

// Collects the given flow with a collector bound to the holder.
suspend fun connectFlow(dispatcher: kotlinx.coroutines.flow.Flow<Any?>, activityHolder: androidx.core.util.Consumer<Any?>) {
    dispatcher.collect(i_2(3, activityHolder))
}

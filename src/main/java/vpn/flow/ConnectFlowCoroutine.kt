package vpn.flow

import io.flutter.plugin.platform.i_2

// Collects the given flow with a collector bound to the holder.
suspend fun connectFlow(dispatcher: q0.c_2, activityHolder: k.a_2) {
    dispatcher.a(i_2(3, activityHolder))
}

/*
 * Runnable that carries a numeric task id, a target and an argument, and on run performs one of
 * six deferred actions against that target. Most of the cases first check the target's closing,
 * cancellation or current-instance state and return without acting if it no longer applies. As a
 * result, work queued before a shutdown is dropped instead of run.
 */
package app.tunnel;

import java.util.Set;

import net.beltevan.vpn.BeltevanVpnService;
import functions.Supplier;

public final class DispatchTask implements Runnable {
    public final int taskId;

    public final Object target;
    public final Object argument;

    public DispatchTask(int taskId, Object target, Object argument) {
        this.taskId = taskId;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // The task id selects which deferred action this runnable performs.
        switch (taskId) {
            case 0:
                // Case 0 runs the supplier only while the ConnectionProbe is still open.
                ConnectionProbe probe = (ConnectionProbe) target;
                Supplier task = (Supplier) argument;
                if (probe.closed.get()) {
                    return;
                }
                task.get();
                break;
            case 1:
                LatencyProbe latencyProbe = (LatencyProbe) target;
                String group = (String) argument;
                EndpointPingMeasurement measurement;
                // Case 1 resolves one group's host. An interruption is recorded as a "cancelled"
                // measurement and any other exception as "probe_error", so every group still
                // yields a result.
                try {
                    latencyProbe.checkCancelled();
                    measurement = latencyProbe.resolveHost(group);
                } catch (InterruptedException unused) {
                    measurement = new EndpointPingMeasurement(null, 0L, "cancelled", 3);
                } catch (Exception unused2) {
                    measurement = new EndpointPingMeasurement(null, 0L, "probe_error", 3);
                }
                // If the probe was cancelled in the meantime, the result is discarded and
                // pendingGroups is not decremented, so finish is never reached from here.
                if (latencyProbe.cancelled.get()) {
                    return;
                }
                latencyProbe.resultsByGroup.put(group, measurement);
                // Only the task that brings the outstanding count to zero calls finish. With three
                // groups, for example, the third completion calls it, exactly once.
                if (latencyProbe.pendingGroups.decrementAndGet() != 0) {
                    return;
                }
                latencyProbe.finish(null, false);
                break;
            case 2:
                LatencyProbe callbackOwner = (LatencyProbe) target;
                Object completion = argument;
                // Case 2 hands the completion to the probe's handler with no closing check.
                callbackOwner.handler.success(completion);
                break;
            case 3:
                VpnController controller = (VpnController) target;
                Supplier task2 = (Supplier) argument;
                if (controller.closing.get()) {
                    return;
                }
                task2.get();
                break;
            case 4:
                BeltevanVpnService service = (BeltevanVpnService) target;
                Set profileIds = (Set) argument;
                // Case 4 stops the VPN only if this service is still the registered instance, is
                // not destroyed, and its current request's profileId is in the given set. It
                // passes the service's current startId.
                if (BeltevanVpnService.instance.get() != service) {
                    return;
                }
                if (service.destroyed) {
                    return;
                }
                ConnectionRequest connectionRequest = service.currentConfig;
                if (connectionRequest == null || !profileIds.contains(connectionRequest.profileId)) {
                    return;
                }
                service.stopVpn(service.startId);
                break;
            default:
                // Every id other than 0 to 4 falls through to this case and is treated as a
                // site-routing task.
                SiteRoutingController routingController = (SiteRoutingController) target;
                RoutingTask task3 = (RoutingTask) argument;
                if (routingController.closing.get()) {
                    return;
                }
                task3.get();
                break;
        }
    }
}

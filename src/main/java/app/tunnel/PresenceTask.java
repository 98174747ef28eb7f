/*
 * Supplier bound to a receiver object, with a mode that picks the job. Mode 0 copies the manager's
 * pending connection state into its PresenceState and builds the presence payload to report. Any
 * other mode calls ensureRunning on a TunnelController receiver.
 */
package app.tunnel;

import kotlin.jvm.internal.FunctionReferenceImpl;

import java.util.LinkedHashMap;

import app.platform.channel.PlatformBridge;
import core.Empty;
import functions.Supplier;

public final class PresenceTask extends FunctionReferenceImpl implements Supplier {
    public final int mode;

    public PresenceTask(int arity, Object receiver, Class ownerClass, String name, String signature, int flags, int extraFlags, int mode) {
        super(arity, receiver, ownerClass, name, signature, flags);
        this.mode = mode;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0: {
                PresenceManager presenceManager = (PresenceManager) this.receiver;
                ConnectionState connectionState = presenceManager.pendingState.get();
                PresenceState presenceState = presenceManager.holder;
                String profile = connectionState.profile;
                presenceState.getClass();
                presenceState.active = connectionState.connected;
                presenceState.retrying = connectionState.probe;
                PlatformBridge platformBridge = presenceState.store;
                // store is null until a configuration loads, so no preset can be found and nothing
                // is reported.
                String presetId = platformBridge != null ? (String) ((LinkedHashMap) platformBridge.storage).get(profile) : null;
                boolean active = presenceState.active;
                boolean reportable = false;
                // Reports only when connected, not a probe, and the profile has a preset; for
                // example, connected with probe true yields a payload of null and false.
                if (active && !presenceState.retrying && presetId != null) {
                    reportable = true;
                }
                return new Awg2PresencePayload(reportable ? presetId : null, reportable);
            }

            default: {
                ((TunnelController) this.receiver).ensureRunning();
                return Empty.INSTANCE;
            }
        }
    }

}

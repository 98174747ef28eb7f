package app.tunnel;

import java.util.LinkedHashMap;

import app.platform.channel.PlatformBridge;

public final class PresenceTask extends g0.g_2 implements f0.a_2 {
    public final int mode;

    public PresenceTask(int arity, Object receiver, Class ownerClass, String name, String signature, int flags, int extraFlags, int mode) {
        super(arity, receiver, ownerClass, name, signature, flags, extraFlags);
        this.mode = mode;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0: {
                PresenceManager presenceManager = (PresenceManager) this.c;
                ConnectionState connectionState = presenceManager.pendingState.get();
                PresenceState presenceState = presenceManager.holder;
                String profile = connectionState.profile;
                presenceState.getClass();
                // The holder takes the pending state even when nothing is reported.
                presenceState.active = connectionState.connected;
                presenceState.retrying = connectionState.probe;
                PlatformBridge platformBridge = presenceState.store;
                // Before a configuration has loaded, the store is null and no preset is found.
                String presetId = platformBridge != null ? (String) ((LinkedHashMap) platformBridge.storage).get(profile) : null;
                boolean active = presenceState.active;
                boolean reportable = false;
                // Presence is reported only when the state is active, not probing, and the profile
                // maps to a preset id; otherwise the payload is (null, false).
                if (active && !presenceState.retrying && presetId != null) {
                    reportable = true;
                }
                return new Awg2PresencePayload(reportable ? presetId : null, reportable);
            }

            default: {
                ((TunnelController) this.c).ensureRunning2();
                return T.g_2.a;
            }
        }
    }

}

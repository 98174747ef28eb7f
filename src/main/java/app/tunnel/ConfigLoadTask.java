/*
 * Runnable whose mode selects a presence-related job for a PresenceManager. Mode 0 reads the
 * stored encrypted configuration, decrypts it, parses a versioned binary layout into a device
 * token, a device id and a profile-to-preset map, hands that to VpnConfigParser, stores the result
 * in the manager's PresenceState and refreshes presence. A parse or decrypt failure deletes the
 * stored copy and leaves the state with no configuration. Mode 1 refreshes only while connected or
 * while a retry is pending; other modes refresh unconditionally.
 */
package app.tunnel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.LinkedHashMap;

import app.platform.channel.PlatformBridge;
import app.vpn.config.VpnConfigParser;
import textspan.SpannedText;
import app.checks.Checks;
import app.model.KeyValue;
import app.result.ResultUtils;
import app.util.Maps;

public final class ConfigLoadTask implements Runnable {
    public final int mode;
    public final PresenceManager owner;

    public ConfigLoadTask(PresenceManager presenceManager, int i) {
        this.mode = i;
        this.owner = presenceManager;
    }

    @Override // java.lang.Runnable
    public void run() {
        switch (mode) {
            case 0: {
                PresenceManager presenceManager = this.owner;
                PresenceState presenceState = presenceManager.holder;
                SpannedText spannedText = (SpannedText) presenceManager.store.storage;
                spannedText.getClass();
                PlatformBridge loaded = null;
                try {
                    byte[] bytes = (byte[]) ((MultiTask) spannedText.text).get();
                    if (bytes != null) {
                        // 8388608 is 8 × 1024 × 1024, an 8 MiB cap checked on both the stored and
                        // the decrypted bytes.
                        if (bytes.length > 8388608) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        byte[] plain = (byte[]) ((ConfigCipher) spannedText.url).accept(bytes);
                        if (plain.length > 8388608) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }

                        // Layout: int version, UTF device token, UTF device id, int count, then
                        // count pairs of UTF profile id and UTF preset id, with nothing after.
                        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(plain));
                        PlatformBridge parsed;
                        try {
                            int version = dataInputStream.readInt();
                            if (version != 1) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            String deviceToken = dataInputStream.readUTF();
                            String deviceId = dataInputStream.readUTF();
                            int count = dataInputStream.readInt();
                            // Accepts 0 to 4096 entries; a negative or larger count rejects the
                            // whole config.
                            if (count < 0 || count >= 4097) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            LinkedHashMap linkedHashMap = new LinkedHashMap();
                            for (int index = 0; index < count; index++) {
                                String profileId = dataInputStream.readUTF();
                                Checks.checkNotNull(profileId);
                                String presetID = dataInputStream.readUTF();
                                Checks.checkNotNullExpressionValue(presetID, "readUTF(...)");
                                // put returns the previous value, so a repeated profile id is
                                // rejected rather than silently overwritten.
                                if (linkedHashMap.put(profileId, presetID) != null) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                            }
                            // For a byte-array stream available() is the number of unread bytes,
                            // so any trailing data makes the config invalid.
                            if (dataInputStream.available() != 0) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            parsed = VpnConfigParser.parsePresenceConfig(Maps.mapOf(new KeyValue("deviceToken", deviceToken), new KeyValue("deviceId", deviceId), new KeyValue("profiles", linkedHashMap)));
                        } catch (Throwable th) {
                            // Close the stream without hiding the original failure
                            ResultUtils.closeSuppressed(dataInputStream, th);
                            // Exceptions rethrown here reach the outer catch, which clears the
                            // stored config.
                            throw th;
                        }
                        dataInputStream.close();
                        loaded = parsed;
                    }
                } catch (Exception e) {
                    // Unreadable stored configuration: drop it
                    try {
                        ((ConfigCipher) spannedText.spans).accept(null);
                    } catch (Throwable th) {
                        // A failure to delete is captured and dropped, so the task still goes on
                        // to refresh with no config.
                        ResultUtils.failure(th);
                    }
                }
                // loaded is still null when nothing was stored or loading failed, which replaces
                // any earlier config with none.
                presenceState.store = loaded;
                presenceManager.refreshPresence();
                return;
            }

            case 1: {
                PresenceManager presenceManager2 = this.owner;
                // Refreshes only when the pending state is connected or a retry is waiting;
                // otherwise it does nothing.
                if (presenceManager2.pendingState.get().connected || presenceManager2.retryPending) {
                    presenceManager2.refreshPresence();
                }
                return;
            }

            default: {
                this.owner.refreshPresence();
                return;
            }
        }
    }

}

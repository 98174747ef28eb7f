/*
 * One Consumer whose mode picks one of three operations on the stored configuration. Mode 0 writes
 * the given bytes as Base64 under the "configuration" key of the SharedPreferences held in
 * store.primary, or removes that key on null, and returns the commit result. Mode 1 encrypts with
 * AES-GCM under the key from PlatformBridge.getOrCreateSecretKey and returns IV followed by
 * ciphertext; any other mode reverses that layout. Both cipher modes bind store.secondary as
 * additional authenticated data.
 */
package app.tunnel;

import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import app.platform.channel.PlatformBridge;
import app.checks.Checks;
import app.util.ArrayUtils;
import function.Consumer;

public final class ConfigCipher implements Consumer {
    public final int mode;
    public final PlatformBridge store;

    public ConfigCipher(PlatformBridge platformBridge, int i) {
        this.mode = i;
        this.store = platformBridge;
    }

    @Override
    public final Object accept(Object obj) {
        try {
            switch (mode) {
                case 0: {
                    // Store or remove the encoded configuration
                    SharedPreferences.Editor editor = ((SharedPreferences) store.primary).edit();
                    byte[] value = (byte[]) obj;
                    if (value == null) {
                        editor.remove("configuration");
                    } else {
                        // With NO_WRAP the stored text has no line breaks.
                        editor.putString("configuration", Base64.encodeToString(value, Base64.NO_WRAP));
                    }
                    // commit writes synchronously and reports success as a Boolean.
                    return Boolean.valueOf(editor.commit());
                }

                case 1: {
                    // Encrypt: result is IV followed by ciphertext
                    byte[] plain = (byte[]) obj;
                    Checks.checkNotNullParameter(plain, "value");
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, PlatformBridge.getOrCreateSecretKey());
                    // The same associated data must be supplied when decrypting, or doFinal there
                    // fails authentication.
                    cipher.updateAAD((byte[]) store.secondary);
                    // The IV is produced by the cipher at init; the decrypt branch reads exactly
                    // the first 12 bytes back as the IV.
                    byte[] iv = cipher.getIV();
                    Checks.checkNotNullExpressionValue(iv, "getIV(...)");
                    byte[] encrypted = cipher.doFinal(plain);
                    Checks.checkNotNullExpressionValue(encrypted, "doFinal(...)");
                    return ArrayUtils.plus(iv, encrypted);
                }

                default: {
                    // Decrypt data laid out as 12-byte IV followed by ciphertext
                    byte[] sealed = (byte[]) obj;
                    Checks.checkNotNullParameter(sealed, "value");
                    // 12 IV bytes plus the 16-byte GCM tag make 28, so at least 29 bytes are
                    // needed to carry one byte of payload.
                    if (sealed.length <= 28) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Cipher cipher2 = Cipher.getInstance("AES/GCM/NoPadding");
                    // 128 is the tag length in bits, matching the 16 tag bytes counted in the
                    // length check.
                    cipher2.init(Cipher.DECRYPT_MODE, PlatformBridge.getOrCreateSecretKey(), new GCMParameterSpec(128, ArrayUtils.copyOfRange(sealed, 0, 12)));
                    cipher2.updateAAD((byte[]) store.secondary);
                    // Throws if the ciphertext, tag or associated data does not match what was
                    // encrypted.
                    byte[] decrypted = cipher2.doFinal(ArrayUtils.copyOfRange(sealed, 12, sealed.length));
                    Checks.checkNotNullExpressionValue(decrypted, "doFinal(...)");
                    return decrypted;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, reaches the caller unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

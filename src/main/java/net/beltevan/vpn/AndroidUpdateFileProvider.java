/*
 * Declares an app-specific FileProvider subclass that adds no behavior of its own.
 */
package net.beltevan.vpn;

import androidx.core.content.FileProvider;

public final class AndroidUpdateFileProvider extends FileProvider {
}

package net.beltevan.vpn;

import g.d_2;

/**
 * Empty subclass; all behaviour comes from the inherited base class.
 */
public final class AndroidUpdateFileProvider extends d_2 {
}

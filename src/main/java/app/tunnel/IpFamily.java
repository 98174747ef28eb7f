/*
 * Names the two IP address families, IPv4 and IPv6.
 */
package app.tunnel;

public enum IpFamily {
    IPV4,
    IPV6
}

/*
 * Stand-in for the Netscape browser's privilege API. This JVM has no applet sandbox, so there is
 * nothing to grant.
 */
package netscape.security;

public class PrivilegeManager {
    public static void enablePrivilege(String privilege) {
    }
}

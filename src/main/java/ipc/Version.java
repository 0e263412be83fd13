/*
 * Holds the version string as a compile-time constant, inlined where used.
 */
package ipc;

public class Version {
    public static final String VERSION = "1.2";
}

/*
 * Three integer constants for playlist kinds: default, smart and podcast.
 */
package app.itunes;

public class PlaylistKind
{
    public final static int KIND_DEFAULT = 0;
    public final static int KIND_SMART = 1;
    public final static int KIND_PODCAST = 2;
}

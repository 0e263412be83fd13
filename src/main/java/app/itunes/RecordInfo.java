/*
 * Mutable record holding play count, last played, kind, rating and count.
 */
package app.itunes;

public class RecordInfo
{
    public long playCount;
    public long lastPlayed;
    public int kind;
    public long rating;
    public int count;
}

package app.itunes;

/**
 * Mutable field holder with no behaviour. Every field starts at zero.
 */
public class RecordInfo
{
    public long offset;
    public long size;
    public int kind;
    public long timestamp;
    public int count;
}

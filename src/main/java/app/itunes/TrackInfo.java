/*
 * Holds one library track's metadata in public fields read and written directly; getKey joins
 * title, album and artist into a lookup string.
 */
package app.itunes;

import java.util.Date;

public class TrackInfo
{
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String fileType;
    public boolean protectedFile;
    public String filePath;
    public String comment;
    public String composer;
    public String grouping;
    public long fileSize;
    public long size;
    public long trackNumber;
    public long totalTracks;
    public long dateAdded;
    public long dateModified;
    public int sampleRate;
    public long trackId;    
    public Date releaseDate;
    public long persistentId;
    public long rating;
    public String description;
    public String podcastUrl;
    public long index;
    public long playCount;
    public boolean podcast;
    public boolean video;
    public int mark;
    public boolean hidden;
    public long lastPlayed;
    public long songLength;
    public long year;
    public long bitrate;
    

    /**
     * Tracks sharing title, album and artist get equal keys despite different files or ids, and a
     * "|" inside a field can make distinct triples collide.
     */
    public String getKey()
    {
        // With title "Come Together", album "Abbey Road" and artist "The Beatles" this gives "Come
        // Together|Abbey Road|The Beatles"; null fields appear as "null".
        return title+"|"+album+"|"+artist;
    }
}

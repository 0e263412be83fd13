package app.itunes;

import java.util.Date;

public class TrackInfo
{
    public String trackKey;
    public String filePath;
    public String album;
    public String genre;
    public String comment;
    public boolean checked;
    public String composer;
    public String artist;
    public String title;
    public String releaseYear;
    public long fileSize;
    public long playCount;
    public long skipCount;
    public long lastPlayed;
    public long dateAdded;
    public long dateModified;
    public int trackNumber;
    public long bitrate;    
    public Date releaseDate;
    public long durationMs;
    public long discNumber;
    public String sortArtist;
    public String sortAlbum;
    public long rating;
    public long lastSkipped;
    public boolean missing;
    public boolean compilation;
    public int discCount;
    public boolean hidden;
    public long fileTimestamp;
    public long songLength;
    public long year;
    public long encodedBitrate;
    

    public String getKey()
    {
        // With trackKey "7", album "Abbey Road" and filePath "/m/a.mp3" this gives "7|Abbey
        // Road|/m/a.mp3"; null fields appear as "null".
        return trackKey+"|"+album+"|"+filePath;
    }
}

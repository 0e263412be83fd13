/*
 * Parses a binary track database on a mounted volume into static lists of TrackInfo and
 * PlaylistGroup objects and answers browsing, search and lookup calls from them. initialize finds
 * a volume under /Volumes when no drive is set, builds the database path and calls loadDatabase.
 * loadDatabase walks the top-level sections with an ITunesDataReader, passes track and playlist
 * sections to readTracks and readPlaylists, then merges PlayCounts values by track index. All
 * state is static and shared, so most getters call initialize while loaded is false, and reload
 * refills the same lists. Playlist items refer to tracks by trackId, while markTrack, getTrackById
 * and findTrackIndexById use persistentId.
 */
package app.itunes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Reads ITunesDB file and reads iTunes track, artist, album and playlist
 * information.
 */
public class IPodDatabase
{
    /**
     * Getters test this to decide whether to call initialize first; reload sets it to false when
     * no drive can be found, so the next getter searches again.
     */
    static boolean loaded = false; // if true, itunesdb has been loaded into memory
    /**
     * Written only by hasLockFile, which stores the result of its latest check here.
     */
    private static boolean lockFileExists; // if true, the iTunesLock file exists

    /**
     * Holds the volume path with a trailing separator, as findIpodDrive returns it, because every
     * other path is built by appending folder names straight onto it. initialize treats null,
     * "Auto Detect" and "NOTFOUND" as unset.
     */
    private static String drivePath; // drive iPod is mounted on
    private static String pendingDrive;
    private static final String separator = File.separator;

    /**
     * Modification time of the database file, recorded when loadDatabase opens it and updated by
     * isDbModified; zero until one of them records a time.
     */
    private static long lastDbModified = 0;
    /**
     * Set to true at the start of loadDatabase and cleared by its failure paths; its final value
     * is what loadDatabase returns at the end.
     */
    private static boolean ready = false;
    /**
     * Set only when initialize can list the database folder; while it is null, loadDatabase
     * returns false without reading anything.
     */
    private static String dbFilePath; // full path to db
    /**
     * Set to 0 by initialize; any other value makes track strings be read with readChars and
     * playlist titles be read as raw bytes.
     */
    private static int stringMode; // 0 = little-endian two-byte strings
    /**
     * Incremented on each retry after an exception in loadDatabase and not reset, so once it
     * reaches 10 a failure sets ready to false instead of retrying.
     */
    private static int retryCount = 0;
    /**
     * Three header words, each in uppercase hex with no padding, joined together; for example
     * words 0x19, 0x1 and 0x0 give "1910".
     */
    private static String dbVersion;

    // holds all tracks in the Ipod
    private static ArrayList tracks;

    // holds a list of PlaylistGroup objects, which have a name field and a items arraylist of longs
    private static ArrayList playlists;

    /**
     * Incremented once per record parsed and reset to zero before each load.
     */
    private static int trackCount;
    private static int playlistCount;

    /**
     * Triggers initialize on first use; returns null when no database has been parsed, because
     * dbVersion is only set while reading the file header.
     */
    public static String getDbVersion()
    {
        if (loaded == false) IPodDatabase.initialize();			
        return dbVersion;
    }

    /**
     * Reflects the latest load attempt; initialize copies the load result into it.
     */
    public static boolean isReady()
    {
        return ready;
    }

    /**
     * Resets both lists and the counters, then parses the database and stores the result in both
     * loaded and ready. If no volume is found it prints a message and changes nothing else, so
     * loaded stays false and the next getter tries again.
     */
    public static void initialize()
    {
        // if no drive is set, find the ipod.
        if (drivePath == "Auto Detect" || drivePath == null || drivePath == "NOTFOUND")
        {
            // findIpodDrive returns null when /Volumes cannot be listed or no volume has the
            // control folder.
            drivePath = findIpodDrive();
        }
        if (drivePath == null)
        {
            System.out.println("iPod not found");
            return;
        }
        else
        {
            // Removes every '@' and double-quote character from the drive path before appending
            // the folders; for example "/Volumes/Pod/" becomes "/Volumes/Pod/iPod_Control/iTunes"
            // on a '/' system.
            String dbPath = drivePath.replaceAll("@", "").replaceAll("\"", "") + "iPod_Control" + separator + "iTunes";
            File dbFolder = new File(dbPath);
            String[] dbFiles = dbFolder.list();	
            // list() is null when the folder is missing or unreadable, and dbFilePath then keeps
            // its previous value, which is null until a listing has succeeded once.
            if (dbFiles!=null)
            {
                stringMode = 0;
                dbFilePath = dbPath + separator + "iTunesDB";
            }

            System.out.println("Drive : " + drivePath);

            trackCount = 0;
            playlistCount = 0;

            // New lists are created here because reload sets both to null when the drive
            // disappears.
            tracks = new ArrayList();
            playlists = new ArrayList();
            // ready is copied from the result because some early returns in loadDatabase give
            // false while leaving ready true.
            loaded = loadDatabase();
            ready = loaded;
        }
    }

    /*
     * Try and load the iTunes database.  Retun true on success
     */
    private static boolean loadDatabase()
    {
        ITunesDataReader iTunesData = null;
        // ready starts true and only the failure paths below clear it.
        ready = true;
        if (dbFilePath == null)
        {
            // no db to read
            return false;
        }
        
        File dbFile = new File(dbFilePath);
        if (dbFile == null)
        {
            ready = false;
            return false;
        }

        try
        {
        	// Recorded before reading, so isDbModified compares later times against the file
        	// version parsed here.
        	lastDbModified = dbFile.lastModified();
            iTunesData = new ITunesDataReader(new FileInputStream(dbFile));
            int dbSize = 0;
            try
            {
                // The byte count the stream reports up front; the section loop below stops once
                // totalOffset passes it.
                dbSize = iTunesData.available();
            }
            catch (Exception ex)
            {
                return false;
            }

            iTunesData.textEncoding = stringMode;
            // Clearing here as well as in initialize and reload keeps a retried load from
            // appending to a half-filled list.
            tracks.clear();
            playlists.clear();

            trackCount = 0;
            playlistCount = 0;

            // File header: a 4-byte tag, two words, the three version words and 80 skipped bytes,
            // so the first section starts 104 bytes into the file.
            new String(iTunesData.readBytes(4)); // Header
            iTunesData.readUInt32(); // headerlength
            iTunesData.readUInt32();
            dbVersion = Integer.toHexString((int) iTunesData.readUInt32()).toUpperCase();
            dbVersion = dbVersion + Integer.toHexString((int) iTunesData.readUInt32()).toUpperCase();
            dbVersion = dbVersion + Integer.toHexString((int) iTunesData.readUInt32()).toUpperCase();
            System.out.println("DB version " + dbVersion + " detected.");
            iTunesData.skipBytes(80);
            do
            {
                // Reset per section so every length read below is measured from the section's own
                // tag.
                iTunesData.resetChunkOffset();
                String nextSectionType = new String(iTunesData.readBytes(4)); // read the child section header type
                // Any other tag ends the walk, as does totalOffset passing dbSize in the loop
                // condition.
                if (!nextSectionType.equals("mhsd"))
                {
                    break;
                }
                int chunkLength = (int) iTunesData.readUInt32(); // header length
                long chunkSize = iTunesData.readUInt32(); // chunk length (incl MHSD header)
                int sectionType = (int) iTunesData.readUInt32(); // section type
                // The section header is a tag, three words and these 80 bytes, so chunkOffset is
                // 96 when a handler starts.
                iTunesData.readBytes(80);
                switch (sectionType)
                {
                    // A handler that returns false aborts the whole load with false.
                    case 1:
                        //handle trackitem records in this section
                        if (!readTracks(iTunesData, chunkSize))
                        {
                            return false;
                        }
                        break;
                    case 2:
                        //read playlistitem records
                        if (!readPlaylists(iTunesData))
                            return false;
                        break;
                    case 3:
                        System.out.println("Type 2 MHSD child detected - Skipping");
                        // chunkOffset is 96 here, so this skips the section's remaining chunkSize
                        // minus 96 bytes.
                        iTunesData.skip(chunkSize - iTunesData.chunkOffset);
                        break;
                    default:
                        // Reads 4 more bytes, then chunkSize minus the 100 bytes consumed so far,
                        // discarding the rest of the section.
                        new String(iTunesData.readBytes(4)); //skip header
                        iTunesData.readBytes((int) (chunkSize - iTunesData.chunkOffset));
                        System.out.println("Unknown MHSD child detected - skipped.");
                        break;
                }
            } while (iTunesData.totalOffset <= dbSize);

            // PlayCounts values are looked up by the same index as tracks, so this must run after
            // every section has been parsed and the tracks list is final.
            PlayCounts.setFilePath(drivePath + "iPod_Control" + separator + "iTunes" + separator + "Play Counts");
            PlayCounts.load(tracks);
            long playCount = 0;
            long rating = 0;
            // Apply temporary play count changes
            int max = tracks.size() - 1;
            for (int i = 0; i <= max; i++)
            {
            	if (i==1132) System.out.print("C");
                rating = PlayCounts.getRating(i);
                playCount = PlayCounts.getPlayCount(i);
                TrackInfo trackInfo = (TrackInfo) tracks.get(i);
                // A rating replaces the track's own only when it differs and Play Counts was actually
                // loaded from a file.
                if (rating != trackInfo.rating && PlayCounts.loadedFromFile)
                    trackInfo.rating = rating;
                // The play count is added to the database's rather than replacing it. A last-played
                // value of zero keeps the database's lastPlayed.
                trackInfo.playCount = trackInfo.playCount + playCount; // Add how many times we have played it.
                if (PlayCounts.getLastPlayed(i) > 0) trackInfo.lastPlayed = PlayCounts.getLastPlayed(i);
                tracks.set(i, trackInfo);
            }
        }
        catch (Exception ex)
        {
            // The whole load is retried by calling loadDatabase again from inside this one; the
            // nested call's return value is not used, and this call returns whatever ready the
            // nested call left.
            System.out.println("Error opening Db Filestream.\r\n" + ex.getMessage());
            // try again
            if (retryCount < 10)
            {
                retryCount++;
                loadDatabase();
            }
            else
            {
                ready = false;
            }
        }
        finally
        {
            // Runs on success, early return and exception alike; an exception from close is
            // ignored.
            if (iTunesData != null)
            {
                try
                {
                    iTunesData.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
        return ready;
    }

    /*
     * Read the track records into memory
     */
    private static boolean readTracks(ITunesDataReader iTunesData, long chunkSize)
    {
        // Reads the track-list header: a tag, header length, track count and 80 bytes.
        new String(iTunesData.readBytes(4)); // chunk header
        long chunkHeaderLength = iTunesData.readUInt32(); // header length
        long totalTracks = iTunesData.readUInt32(); // number of tracks to load

        new String(iTunesData.readBytes(80));

        // Starts at 188, the 96-byte section header plus this 92-byte list header, and then
        // advances by each record's length.
        long nextChunkOffset = iTunesData.chunkOffset;

        // Stops after the declared count or when the stream reports no more data, so a truncated
        // file yields fewer tracks.
        for (long k = 0; k < totalTracks && hasMoreData(iTunesData); k++)
        {
            trackCount++;
            TrackInfo trackData = new TrackInfo();
            // Positions inside each track record are measured from its tag, so mhitHeaderLength
            // minus chunkOffset below is the unread rest of the record header.
            iTunesData.resetChunkOffset();
            new String(iTunesData.readBytes(4)); // record header
            long mhitHeaderLength = iTunesData.readUInt32(); // header length
            long trackRecordLength = iTunesData.readUInt32(); // length of track record
            long mhodChildren = iTunesData.readUInt32(); // number of child mhods
            // findTrackIndexByTrackId searches this field.
            trackData.trackId = iTunesData.readUInt32(); // id referenced by playlist items
            // Fields after the id are read in fixed order and width; reads whose values are
            // dropped only advance the stream, so storing another field means replacing a
            // discarded read of the same width.
            iTunesData.readUInt32();
            iTunesData.readUInt32();
            iTunesData.readBytes(2);
            iTunesData.readInt8();
            // readInt8 returns a signed byte, so a stored value above 127 comes back negative; for
            // example 0xC8 gives -56.
            trackData.rating = iTunesData.readInt8();
            iTunesData.readUInt32();
            trackData.size = iTunesData.readUInt32();
            trackData.songLength = iTunesData.readUInt32();
            trackData.trackNumber = iTunesData.readUInt32();
            trackData.totalTracks = iTunesData.readUInt32();
            trackData.year = iTunesData.readUInt32();
            trackData.bitrate = iTunesData.readUInt32();
            iTunesData.readInt16();
            trackData.sampleRate = iTunesData.readInt16();
            iTunesData.readBytes(16);
            trackData.playCount = iTunesData.readUInt32();
            iTunesData.readUInt32();
            trackData.lastPlayed = iTunesData.readUInt32();
            byte[] unknown12 = iTunesData.readBytes(20);
            trackData.persistentId = iTunesData.readUInt64();
            // The fixed reads above cover 120 bytes; this skips the rest of the header, so a
            // header length of 200 skips 80 more bytes.
            iTunesData.readBytes((int) (mhitHeaderLength - iTunesData.chunkOffset));

            new String(unknown12);

            // Counts bytes consumed in this track record, starting with the header and adding each
            // child's chunkOffset, so it can be compared with trackRecordLength afterwards.
            long totalOffset = iTunesData.chunkOffset;
            for (long j = 1; j <= mhodChildren && hasMoreData(iTunesData); j++)
            {
                // Each child record is measured from its own tag, so mhodLength minus chunkOffset
                // is what remains of it.
                iTunesData.resetChunkOffset();
                new String(iTunesData.readBytes(4)); // mhod header
                iTunesData.readUInt32(); // header length
                long mhodLength = iTunesData.readUInt32(); // length of mhod record (header + child mhod)
                long mhodType = iTunesData.readUInt32(); // type of mhod
                
                // Types 17 and 18 are skipped whole without decoding, and their skipped length is
                // added to totalOffset before moving to the next child.
                if (mhodType == 17 || mhodType == 18)
                {
                    iTunesData.skip(mhodLength - iTunesData.chunkOffset);
                    totalOffset += iTunesData.chunkOffset;
                	continue;
                }

                iTunesData.readUInt32();

                iTunesData.readUInt32();
                long mhodStringLength = 0;
                String mhodData = "";

                // Types 15 and 16 hold the rest of the record as bytes, decoded with the platform
                // default charset.
                if (mhodType == 15 || mhodType == 16)
                    mhodData = new String(iTunesData.readBytes((int) (mhodLength - iTunesData.chunkOffset)));
                else
                {
                    // Other types carry four more words, the second being the string's byte
                    // length, so the text starts 40 bytes into the child record.
                    iTunesData.readUInt32();
                    mhodStringLength = iTunesData.readUInt32();
                    iTunesData.readUInt32();

                    iTunesData.readUInt32();

                    if (stringMode == 0) // unicode
                    {
                        // Each character is two bytes, low byte first; for example 0x41 0x00 gives
                        // 'A'. The length drops by 2 per pass while it is positive, so a length of
                        // 5 consumes 6 bytes.
                        byte[] buffer = new byte[2];
                        while (mhodStringLength > 0 && hasMoreData(iTunesData))
                        {
                            buffer = iTunesData.readBytes(2);
                            mhodData = mhodData + (char) readLittleEndianInt(buffer);
                            mhodStringLength -= 2;
                        }
                    }
                    else // big-endian two-byte chars
                    {
                        char[] buffer = iTunesData.readChars((int) mhodStringLength);
                        for (int l = 0; l < buffer.length; l++)
                        {
                            mhodData = mhodData + buffer[l];
                        }
                    }
                }
                // The decoded text goes to the field chosen by type; types with no case, including
                // 16, which was read as raw bytes above, are printed and dropped.
                switch ((int) mhodType)
                {
                    case 1:
                        trackData.title = mhodData;
                        break;
                    case 2:
                        // Construct the full filepath, replacing colons in ':' separated string
                        mhodData = mhodData.replaceAll(":", separator + separator);
                        trackData.filePath = drivePath + mhodData;
                        break;
                    case 3:
                        trackData.album = mhodData;
                        break;
                    case 4:
                        trackData.artist = mhodData;
                        break;
                    case 5:
                        trackData.genre = mhodData;
                        break;
                    case 6:
                        trackData.fileType = mhodData;
                        // indexOf > 0 does not count a match at position 0, so a file type starting
                        // with "video" leaves video false.
                        if (mhodData.toLowerCase().indexOf("video") > 0)
                            trackData.video = true;
                        else
                            trackData.video = false;
                        break;
                    case 8:
                        trackData.comment = mhodData;
                        break;
                    case 12:
                        trackData.composer = mhodData;
                        break;
                    case 13:
                        trackData.grouping = mhodData;
                        break;
                    case 14:
                        trackData.description = mhodData;
                        break;
                    case 15:
                        trackData.podcastUrl = mhodData;
                        break;
                    default:
                        System.out.println("UNKNOWN MHOD " + mhodType + "="+mhodData);
                        break;
                }
                // If the fields read fell short of the child's declared length, the rest is
                // skipped so the next child starts at its tag; an exception during the skip is
                // only printed.
                if (iTunesData.chunkOffset < mhodLength)
                {
                    long pos = iTunesData.chunkOffset;
                    try{
                    	iTunesData.skip(mhodLength - pos);
                    }
                    catch (Exception e) {System.out.println("Exception skipping " + e.getMessage());}
                }
                totalOffset = totalOffset + iTunesData.chunkOffset;
            }

            // Set before add, so index equals the track's index in tracks.
            trackData.index = tracks.size();
            trackData.podcast = false;
            // A file type containing "rotect" marks the track protected, which matches either case
            // of the first letter of that word.
            if (trackData.fileType != null && trackData.fileType.indexOf("rotect") != -1)
            {
                trackData.protectedFile = true;
            }
            else
            {
                trackData.protectedFile = false;
            }

            // Reads any bytes left between the last child and the declared end of the track
            // record, using the count in totalOffset.
            if (totalOffset < trackRecordLength)
            {
                iTunesData.readBytes((int) (trackRecordLength - totalOffset));
            }
            nextChunkOffset = nextChunkOffset + trackRecordLength;
            tracks.add(trackData);
            if (nextChunkOffset < chunkSize)
            {
                iTunesData.readBytes((int) (chunkHeaderLength - nextChunkOffset));
            }
        }
        return true;
    }

    /*
     * Read the playlist records into memory.
     */
    private static boolean readPlaylists(ITunesDataReader iTunesData)
    {
        byte[] buffer;
        // The playlist-list header follows the 96-byte section header and is read from a fresh
        // offset.
        iTunesData.resetChunkOffset();

        String chunkHeader = new String(iTunesData.readBytes(4));
        long chunkHeaderSize = iTunesData.readUInt32();
        long totalPlaylists = iTunesData.readUInt32();
        iTunesData.readBytes(80);
        PlaylistGroup pl;
        // The first playlist record is skipped whole by its length, so it never appears in
        // playlists; this is why the loop below starts at 1.
        iTunesData.resetChunkOffset();
        new String(iTunesData.readBytes(4)); // chunk header

        long nextChunkOffset;

        // skip the first playlist
        iTunesData.readUInt32();
        long playlistRecordLength = iTunesData.readUInt32();

        // After the tag and two words chunkOffset is 12, so a 400-byte record skips 388 more
        // bytes.
        iTunesData.readBytes((int) (playlistRecordLength - iTunesData.chunkOffset));
        for (long i = 1; i < totalPlaylists && hasMoreData(iTunesData); i++)
        {
            playlistCount++;
            iTunesData.resetChunkOffset();
            // Fixed playlist header: a tag, header length, record size, one word, the item count,
            // four words and 72 bytes, 108 bytes in all.
            chunkHeader = new String(iTunesData.readBytes(4));
            chunkHeaderSize = iTunesData.readUInt32(); // header length
            long playlistRecordSize = iTunesData.readUInt32(); // record length
            iTunesData.readUInt32();
            long totalItems = iTunesData.readUInt32(); // number of items in playlist (track references)
            iTunesData.readUInt32();
            iTunesData.readUInt32();
            iTunesData.readUInt32();
            iTunesData.readUInt32();
            iTunesData.readBytes(72);

            // The title child follows: a tag, six words, the string length and two more words, 40
            // bytes before the text.
            String mhodHeader = new String(iTunesData.readBytes(4)); // should be mhod
            iTunesData.readUInt32();
            iTunesData.readUInt32();
            iTunesData.readUInt32();
            iTunesData.readUInt32();
            iTunesData.readUInt32();
            iTunesData.readUInt32();
            long mhodStringLength = iTunesData.readUInt32();
            iTunesData.readUInt32();
            iTunesData.readUInt32();

            // Kept because the decoding loop below counts mhodStringLength down to zero.
            long titleLength = mhodStringLength;
            String mhodData = "";
            if (stringMode == 0) // unicode
            {
                buffer = new byte[2];
                while (mhodStringLength > 0 && hasMoreData(iTunesData))
                {
                    buffer = iTunesData.readBytes(2);
                    mhodData = mhodData + (char) readLittleEndianInt(buffer);
                    mhodStringLength -= 2;
                }
            }
            else // raw bytes
            {
                mhodData = new String(iTunesData.readBytes((int) mhodStringLength));
            }
            // Create the playlist
            pl = new PlaylistGroup(mhodData);
            // A playlist with no items reads the record size less the title length and 148 fixed
            // bytes, so a 300-byte record with a 20-byte title reads 132 more, and it is never
            // added to playlists.
            if (totalItems == 0)
                iTunesData.readBytes((int) (playlistRecordSize - titleLength - 76 - 72));
            else
            {
                // Starts at the bytes consumed in this record so far and grows by each child's
                // size.
                nextChunkOffset = iTunesData.chunkOffset;
                long current_item = 0;
                // Only children without the mhod tag count toward totalItems; mhod children are
                // read past without counting.
                while (current_item < totalItems && hasMoreData(iTunesData))
                {
                    iTunesData.resetChunkOffset();
                    // Each child starts with a tag and two words; the second word, stored in
                    // mhodHeaderSize, is the child's total size.
                    mhodHeader = new String(iTunesData.readBytes(4)); // chunk header
                    iTunesData.readUInt32();
                    long mhodHeaderSize = iTunesData.readUInt32();
                    if (!mhodHeader.equals("mhod"))
                    {
                        // playlist item
                        current_item++;
                        // An item holds three more words, the track id and a flag word, 32 bytes
                        // in all, and mhodHeaderSize minus 32 skips the rest.
                        iTunesData.readUInt32();
                        iTunesData.readUInt32();
                        iTunesData.readUInt32();
                        long trackID = iTunesData.readUInt32(); // track id
                        long podcastGroupFlag = iTunesData.readUInt32(); // item is only kept if non-zero
                        iTunesData.readBytes((int) (mhodHeaderSize - 32));

                        // Items whose flag word is zero are consumed but not added.
                        if (podcastGroupFlag != 0)
                        {
                            pl.items.add(new Long(trackID));
                            // Only a playlist named exactly "Podcasts" marks its tracks; the
                            // lookup uses trackId, and ids with no matching track are passed over.
                            if (pl.name.equals("Podcasts"))
                            {
                                // mark the podcast track
                                int trackIndex = findTrackIndexByTrackId(trackID);
                                if (trackIndex != -1)
                                {
                                    // Podcast tracks are flagged, which hides them from
                                    // getGenres, getArtists and filterTracks.
                                    TrackInfo tr = (TrackInfo) tracks.get(trackIndex);
                                    tr.podcast = true;
                                    tracks.set(trackIndex, tr);
                                }
                            }
                        }
                    }
                    else
                    {
                        // 16 bytes of this child are read by now, so mhodHeaderSize minus 16 is
                        // the remainder.
                        long mhodType = iTunesData.readUInt32();
                        switch ((int) mhodType)
                        {
                            case 0x32:
                            case 0x33:
                            case 0x64:
                                iTunesData.readBytes((int) (mhodHeaderSize - 16));
                                nextChunkOffset = nextChunkOffset + iTunesData.chunkOffset;
                                // This continue applies to the while loop, so these three types
                                // skip the size check and offset update below after adding their
                                // own bytes.
                                continue;
                            default:
                                System.out.println("NEW MHOD TYPE : " + mhodType);
                                iTunesData.readBytes((int) (mhodHeaderSize - 16));
                                break;
                        }
                    }
                    // Reads off any part of the child that its fields did not cover.
                    if (iTunesData.chunkOffset < mhodHeaderSize)
                    {
                        iTunesData.readBytes((int) (mhodHeaderSize - iTunesData.chunkOffset));
                    }
                    nextChunkOffset = nextChunkOffset + mhodHeaderSize;
                }
                // Discards what is left of the record after its children so the next playlist
                // starts at its tag.
                if (nextChunkOffset < playlistRecordSize)
                {
                    playlistRecordLength = playlistRecordSize - nextChunkOffset;
                    iTunesData.readBytes((int) playlistRecordLength);
                }
                // Added even when every item had a zero flag, so a playlist can appear with no
                // items.
                playlists.add(pl);
            }
        }
        return true;
    }

    /*
     * Returns true while unread bytes remain in the database stream.
     */
    private static boolean hasMoreData(ITunesDataReader iTunesData)
    {
        try
        {
            // Uses what the stream reports as readable without blocking; an IOException counts as
            // no more data.
            return iTunesData.available() > 0;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /*
     * Detect iPod drive by looking for iPod_Control
     */
    public static String findIpodDrive()
    {
        // Picks the first entry, in the order File.list returns, that contains a listable
        // iPod_Control folder, and returns its path with a trailing separator. Returns null if
        // /Volumes cannot be listed or no entry matches.
        File volumeDir = new File("/Volumes");
        String[] volumeList = volumeDir.list();
        if (volumeList == null) return null;
        for (int i = 0; i < volumeList.length; i++)
        {
            String currentVolume = "/Volumes/" + volumeList[i] + separator;
            String dbFilePath = currentVolume.replaceAll("@", "").replaceAll("\"", "") + "iPod_Control";
            File dbFolder = new File(dbFilePath);
            // list() is non-null only for an existing readable directory, so a plain file with
            // that name does not match.
            if (dbFolder.list() != null)
            {
                // return drive path
                return currentVolume;
            }
        }
        return null;
    }

    /*
     * Mark track to be added/removed on next save. Flag = 1 to add, 2 for remove.
     */
    public static void markTrack(long id, boolean flag)
    {
        // Every track whose persistentId equals id is marked, not just the first. true sets
        // mark to 1 and false to 2, and clearTrackMarks resets both to 0.
        for (int i = 0; i < tracks.size(); i++)
        {
            if (((TrackInfo) tracks.get(i)).persistentId == id)
            {
                TrackInfo tt = (TrackInfo) tracks.get(i);
                if (flag)
                    tt.mark = 1; //add
                else
                    tt.mark = 2; //delete
                tracks.set(i, tt);
            }
        }
    }

    /**
     * Clear track flags in the array.
     */
    public static void clearTrackMarks()
    {
        // Only marks 1 and 2 are reset; any other value is left as is. Unlike the getters this
        // does not call initialize, so a load must already have created tracks.
        for (int i = 0; i < tracks.size(); i++)
        {
            if (((TrackInfo) tracks.get(i)).mark == 1 || ((TrackInfo) tracks.get(i)).mark == 2) // add & subtract
            {
                TrackInfo tt = (TrackInfo) tracks.get(i);
                tt.mark = 0;
                tracks.set(i, tt);
            }
        }
    }

    /**
     * Checks whether the drive path is one of the mounted volumes.
     */
    public static boolean isDriveMounted()
    {
        // The stored path must equal a /Volumes entry exactly, trailing separator included; for
        // example "/Volumes/Pod/" matches the entry "Pod" on a '/' system.
        if (drivePath == null || drivePath == "NOTFOUND")
            return false;
        File volumeDir = new File("/Volumes");
        String[] volumeList = volumeDir.list();
        if (volumeList == null) return false;
        for (int i = 0; i < volumeList.length; i++)
        {
            String currentVolume = "/Volumes" + separator + volumeList[i] + separator;
            if (currentVolume.equals(drivePath))
                return true;
        }
        return false;
    }

    /*
     * Returns false if the mounted iTunesDB has not changed since the last check.
     */
    public static boolean isDbModified()
    {
        // Returns true when the drive is not mounted or the file is missing. Otherwise the first
        // call after the file changes returns true and stores the new time, so an immediate second
        // call returns false.
        if (IPodDatabase.isDriveMounted())
        {
            String dbPath = drivePath.replaceAll("@", "").replaceAll("\"", "") + "iPod_Control" + File.separator + "iTunes" + File.separator + "iTunesDB";
            File iPodDb = new File(dbPath);
            if (iPodDb.exists())
            {
                if (iPodDb.lastModified() == lastDbModified)
                    return false;
                else
                    lastDbModified = iPodDb.lastModified();
            }
        }
        return true;
    }

    public IPodDatabase()
    {
        // All state is static, so an instance holds nothing; any exception from setUp is printed,
        // not thrown.
        try
        {
            setUp();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reloads the database. Also reloads the drive path if not initialised or it changes.
     */
    public static boolean reload()
    {
        if (loaded == false) IPodDatabase.initialize();
        // When the stored path no longer matches a mounted volume, a new search runs only if the
        // path is null or "Auto Detect"; any other stored path is kept and used for loading.
        if (!isDriveMounted())
        {
            // drive might not have been found or might have changed. Refresh.
            if (drivePath == null || drivePath.equals("Auto Detect"))
                drivePath = findIpodDrive();
            if (drivePath == null)
            {
                // Both lists are dropped and loaded becomes false, so the next getter calls
                // initialize and searches again.
                if (tracks!=null) { tracks.clear(); tracks = null; };
                if (playlists!=null) { playlists.clear(); playlists = null; };
                return loaded = false;
            }
        }
        // A null tracks list means no lists exist to fill, so nothing is loaded.
        if (tracks!=null)
        {
            tracks.clear();
            playlists.clear();
            trackCount = 0;
            playlistCount = 0;
            loaded = loadDatabase();
            return loaded;
        }
        else
            return false;
    }


    private void setUp() throws Exception
    {
    }

    public static ArrayList getGenres()
    {
        // Distinct non-null genre values of tracks not marked podcast, sorted.
        if (loaded == false) IPodDatabase.initialize();
        ArrayList list = new ArrayList();
        if (tracks == null) return list;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            TrackInfo ti = (TrackInfo) itr.next();
            if (ti.podcast == true) continue;
            if (!list.contains(ti.genre) && ti.genre != null)
                list.add(ti.genre);
        }
        // Natural String order, which is case-sensitive: uppercase letters sort before lowercase
        // ones.
        Collections.sort(list);
        return list;
    }

    public static ArrayList getArtistsByGenre(String genre)
    {
        if (loaded == false) IPodDatabase.initialize();
        ArrayList list = new ArrayList();
        if (tracks == null) return list;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            TrackInfo ti = (TrackInfo) itr.next();
            // A null genre matches every track. Tracks marked podcast are included here, unlike in
            // getArtists.
            if (genre != null && (ti.genre == null || !ti.genre.equals(genre))) continue;
            if (!list.contains(ti.artist) && ti.artist != null)
                list.add(ti.artist);
        }
        Collections.sort(list, new TitleComparator());
        return list;
    }

    public static void setTrackRating(int index, int rating)
    {
        // Indexes outside the list are ignored.
        if (index < tracks.size() && index >= 0)
        {
            // Only the in-memory record changes here.
            TrackInfo ti = (TrackInfo) tracks.get(index);
            ti.rating = rating;
            tracks.set(index, ti);
        }
    }

    public static void incrementPlayCount(int track)
    {
        // Adds one play and stamps lastPlayed with TimeUtil.currentTime(); an index outside the
        // list is ignored, and only the in-memory record changes.
        if (track < tracks.size() && track>=0)
        {
            TrackInfo ti = (TrackInfo) tracks.get(track);
            ti.playCount += 1;
            ti.lastPlayed = TimeUtil.currentTime();
            tracks.set(track, ti);
        }
    }

    public static ArrayList getArtists()
    {
        // Same result as getArtistsByGenre with a null genre, except that tracks marked podcast
        // are skipped.
        if (loaded == false) IPodDatabase.initialize();
        ArrayList list = new ArrayList();
        if (tracks == null) return list;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            TrackInfo ti = (TrackInfo) itr.next();
            if (ti.podcast == true) continue;
            if (!list.contains(ti.artist) && ti.artist != null)
                list.add(ti.artist);
        }
        Collections.sort(list, new TitleComparator());
        return list;
    }

    public static ArrayList getAlbumsByArtist(String artist)
    {
        // A null artist matches every track, and tracks marked podcast are included because no
        // podcast check is made.
        if (loaded == false) IPodDatabase.initialize();
        ArrayList list = new ArrayList();
        if (tracks == null) return list;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            TrackInfo ti = (TrackInfo) itr.next();
            if (artist != null && (ti.artist == null || !ti.artist.equals(artist))) continue;
            if (!list.contains(ti.album) && ti.album != null)
            {
                list.add(ti.album);
            }
        }
        Collections.sort(list, new TitleComparator());
        return list;
    }

    public static ArrayList getAlbumsFiltered(String artist, ArrayList genre)
    {
        // genre is a list of accepted genres; a track needs an equal artist unless artist is null
        // and a genre in the list unless the list is null. For example artist "A" with ["Rock"]
        // keeps albums of A's rock tracks only.
        if (loaded == false) IPodDatabase.initialize();
        ArrayList list = new ArrayList();
        if (tracks == null) return list;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            TrackInfo ti = (TrackInfo) itr.next();
            if (artist != null && (ti.artist == null || !ti.artist.equals(artist))) continue;
            if (genre != null && (ti.genre == null || !genre.contains(ti.genre))) continue;
            if (!list.contains(ti.album) && ti.album != null)
            {
                list.add(ti.album);
            }
        }
        Collections.sort(list, new TitleComparator());
        return list;
    }

    public static ArrayList filterTracks(ArrayList genre, ArrayList album, ArrayList artist)
    {
        if (loaded == false) IPodDatabase.initialize();
        ArrayList list = new ArrayList();
        if (tracks == null) return list;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            TrackInfo ti = (TrackInfo) itr.next();
            if (ti.podcast == true) continue;
            // A null list applies no filter for that field. Podcast tracks and tracks without a
            // title are left out.
            if (genre != null && !genre.contains(ti.genre)) continue;
            if (album != null && !album.contains(ti.album)) continue;
            if (artist != null && !artist.contains(ti.artist)) continue;
            if (!list.contains(ti.title) && ti.title != null)
            {
                list.add(ti);
            }
        }
        return list;
    }


    public static ArrayList searchTracks(String search, boolean desc)
    {
        // Matches case-insensitively anywhere in getKey(); with desc true a match counts only if
        // it starts before the first '|'. For key "Song|Artist" and search "art", the match at 5
        // is after the '|' at 4, so only desc false returns it; a key without '|' never matches
        // with desc true.
        if (loaded == false) IPodDatabase.initialize();
        ArrayList found = new ArrayList();
        if (tracks == null) return found;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            TrackInfo ti = (TrackInfo) itr.next();
            int matchPos = ti.getKey().toLowerCase().indexOf(search.toLowerCase());
            if (matchPos != -1)
            {
                // See if first char is after the |. If so we have it.
                if (desc == true && matchPos < ti.getKey().indexOf("|"))
                    found.add(ti);
                else if (desc == false)
                    found.add(ti);
            }
        }
        return found;
    }

    /**
     * Given a playlist, returns arraylist containing all the TrackInfo objects for tracks we have in the
     * playlist.
     */
    public static ArrayList getPlaylistTracks(String playlist)
    {
        if (loaded == false) IPodDatabase.initialize();
        ArrayList output = new ArrayList();
        if (playlists == null) return output;
        // Every playlist with this name contributes, and ids with no matching track are dropped.
        for (Iterator itr = playlists.iterator(); itr.hasNext();)
        {
            PlaylistGroup pl = (PlaylistGroup) itr.next();
            if (pl.name.equals(playlist))
            {
                for (Iterator itr2 = pl.items.iterator(); itr2.hasNext();)
                {
                    Long trackId = (Long) itr2.next();
                    // Each id costs a linear scan of tracks, and the first track with that trackId
                    // is used.
                    int trackIndex = findTrackIndexByTrackId(trackId);
                    if (trackIndex != -1)
                        output.add(tracks.get(trackIndex));
                }
            }
        }
        return output;
    }

    /**
     * Given album/artist/track title, finds the full file path for it and returns the
     * path to it.
     */
    public static String findTrackPath(String artist, String album, String title)
    {
        // Returns the first track matching every non-null argument, so with all three null it is
        // the first track's path, which is null if that track had no path record. It does not call
        // initialize, so tracks must already be loaded; "NOTFOUND" means no match.
        TrackInfo ti;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            ti = (TrackInfo) itr.next();
            if (album != null && (ti.album == null || !ti.album.equals(album)))
                continue;
            if (title != null && (ti.title == null || !ti.title.equals(title)))
                continue;
            if (artist != null && (ti.artist == null || !ti.artist.equals(artist)))
                continue;
            return ti.filePath;
        }
        return "NOTFOUND";
    }

    /**
     * Given the persistent ID of a track, finds and return its corresponding trackinfo.
     */
    public static TrackInfo getTrackById(long id)
    {
        if (loaded == false) IPodDatabase.initialize();
        TrackInfo ti;
        // Returns null both when nothing is loaded and when no persistentId matches.
        if (tracks == null) return null;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            ti = (TrackInfo) itr.next();
            if (id == ti.persistentId)
                return ti;
        }
        return null;
    }

    /**
     * Returns the list of playlists we have selected.
     */
    public static ArrayList getPlaylists()
    {
        // Returns a new list holding the same PlaylistGroup objects, so callers can reorder the
        // list, but changes to a group's items change the loaded data.
        if (loaded == false) IPodDatabase.initialize();
        PlaylistGroup pl;
        ArrayList output = new ArrayList();
        if (playlists == null)
            // if no playlists exist
            return output;
        for (Iterator itr = playlists.iterator(); itr.hasNext();)
        {
            pl = (PlaylistGroup) itr.next();
            output.add(pl);
        }
        return output;
    }

    /**
     * A routine to interpret the byte array as an unsigned byte
     *
     * @param b The byte
     */
    public static int toUnsigned(byte b)
    {
        // Adds 256 to negative values, so -1 becomes 255 and -128 becomes 128, while non-negative
        // bytes pass through.
        int i = (int) b;

        if (i < 0)
        {
            i = (256 + i);
        }
        return i;
    }

    /**
     * Reads a little-endian int of two to four bytes from a byte array
     */
    private static int readLittleEndianInt(byte[] b)
    {
        // b must hold at least two bytes; only the first two to four are used, low byte first, so
        // {0x34, 0x12} gives 0x1234, which is 4660.
        int i = 0;
        int pos = 0;
        i += (toUnsigned(b[pos++])) << 0;
        i += (toUnsigned(b[pos++])) << 8;
        if (b.length > 2)
        {
            i += (toUnsigned(b[pos++])) << 16;
        }
        if (b.length > 3)
        {
            i += (toUnsigned(b[pos++])) << 24;
        }
        return i;
    }

    /**
     * Given the track id that playlist items refer to, searches database to figure out the array index.
     */
    private static int findTrackIndexByTrackId(long value)
    {
        TrackInfo track;
        int i = -1;
        // Returns the first track whose trackId equals value, or -1.
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            // i is advanced before each element is read, so it is always the position of the track
            // just returned by the iterator.
            i++;
            track = (TrackInfo) itr.next();
            if (track.trackId == value)
                return i;
        }
        return -1;
    }

    /**
     * Given the id of a track, finds its position in the tracks array, or -1.
     */
    public static int findTrackIndexById(long value)
    {
        // Same scan as findTrackIndexByTrackId but on persistentId; it does not call initialize,
        // so tracks must already be loaded.
        TrackInfo track;
        int i = -1;
        for (Iterator itr = tracks.iterator(); itr.hasNext();)
        {
            i++;
            track = (TrackInfo) itr.next();
            if (track.persistentId == value)
                return i;
        }
        return -1;
    }

    /**
     * Returns true if the iTunesLock file exists on the drive.
     */
    public static boolean hasLockFile()
    {
        // With no drive set it returns false and leaves lockFileExists unchanged; otherwise it
        // checks for iTunesLock beside the database and records the result.
        boolean exists = false;
        if (drivePath != null)
        {
            File lockFile = new File(drivePath + "iPod_Control" + separator + "iTunes" + separator + "iTunesLock");
            exists = lockFile.exists();
            lockFileExists = exists;
        }
        return exists;
    }
}

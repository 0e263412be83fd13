/*
 * Keeps a play count, last-played time and rating for each track as static in-memory state, and
 * stores them in a binary file. The file starts with "mhdp", followed by the header size, entry
 * size and entry count, and then one fixed-size record per track. setFilePath must be called
 * before load or save. load fills the entries from the file, or builds blank ones from a track
 * list when the file is missing or unreadable. Records are addressed by position.
 * incrementPlayCount and setRating rewrite the file through save, while touchLastPlayed changes
 * memory only.
 */
package app.itunes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;

public class PlayCounts {
	private static String filePath;
	private static ArrayList entries;
	private static int headerSize;
	private static int entrySize;
	private static int entryCount;
	
	/**
	 * True after load has read the file; initBlank resets it to false, including when parsing
	 * fails partway through.
	 */
	public static boolean loadedFromFile;
	
	public static void setFilePath(String path) {
		filePath = path;
	}
	
	public static void load(ArrayList trackInfoList) {
		File f = new File(filePath);
		if (f == null || !f.exists()){
			System.out.println("Going to use blank entry Play Count file in memory.");
			initBlank(trackInfoList);
			return;
		}
		
		loadedFromFile = true;
		
		entries = new ArrayList();
		
		if (entries == null) {
			entries = new ArrayList();
		}
		entries.clear();
		
		ITunesDataReader reader = null;
		try {
			reader = new ITunesDataReader(new FileInputStream(f));
			new String(reader.readBytes(4));  // "mhdp"
			// The three sizes are read as unsigned 32-bit values and cast to int, and save writes
			// them back unchanged.
			headerSize = (int) reader.readUInt32();
			entrySize = (int) reader.readUInt32();
			entryCount = (int) reader.readUInt32();
			
			// skip the header
			reader.readBytes(headerSize - 16);
			
			// Reads exactly entryCount records in file order, so entry n belongs to the track at
			// position n.
			for (int i = entryCount; i != 0; i--) {
				RecordInfo entry = new RecordInfo();
				entry.playCount = reader.readUInt32();
				entry.lastPlayed = reader.readUInt32();
				entry.kind = (int) reader.readUInt32();  
				// The rating occupies four bytes, but only the first is kept.
				entry.rating = reader.readBytes(4)[0];
				entry.count = (int) reader.readUInt32();
				// The five known fields take 20 bytes. The rest of each record is skipped so the
				// next read starts at the next record; with an entrySize of 28, 8 bytes are
				// discarded.
				reader.readBytes(entrySize - 20);  // read & discard the remainder of entry data.
				
				entries.add(entry);
			}
			reader.close();
			
		} catch (Exception e) {
			System.out.println("Error loading Play Count file...falling back to blank entries");
			try {
				if (reader != null) reader.close();
			} catch (IOException ex) {
			}
			initBlank(trackInfoList);
		}
	}
	
	/**
	 * Defaults are a 96-byte header and 20-byte entries. The rating is seeded from each track's
	 * rating, and counts and times start at zero.
	 */
	private static void initBlank(ArrayList trackInfoList) {
		loadedFromFile = false;
		entries = new ArrayList();
		
		// In blank mode the entry count follows the track list, one entry per track in list order.
		entryCount = trackInfoList.size();
		// default entry and header sizes of a Play Counts file
		entrySize = 0x14;
		headerSize = 0x60;
		
		Iterator it = trackInfoList.iterator();
		while (it.hasNext()) {
			TrackInfo ti = (TrackInfo)it.next();
			RecordInfo entry = new RecordInfo();
			entry.playCount = 0;
			entry.lastPlayed = 0;
			entry.rating = ti.rating;
			entry.kind = 0;
			entry.count = 0;
			
			entries.add(entry);
		}
	}
	
	/**
	 * Each getter returns 0 for an index outside the entries instead of throwing, so callers
	 * cannot tell a missing entry from a real zero.
	 */
	public static long getRating(int index) {
		if (index >= entries.size() || index < 0) return 0;
		
		RecordInfo entry = (RecordInfo) entries.get(index);
		return entry.rating;
	}
	
	public static long getPlayCount(int index) {
		if (index >= entries.size() || index < 0) return 0;
		
		RecordInfo entry = (RecordInfo) entries.get(index);
		return entry.playCount;
	}
	
	public static long getLastPlayed(int index) {
		if (index >= entries.size() || index < 0) return 0;
		
		RecordInfo entry = (RecordInfo) entries.get(index);
		return entry.lastPlayed;
	}
	
	public static void touchLastPlayed(int index) {
		if (index >= entries.size() || index < 0) return;
		
		RecordInfo entry = (RecordInfo) entries.get(index);
		// The time is in seconds since 1904, as produced by TimeUtil. It reaches disk only on a
		// later save.
		entry.lastPlayed = TimeUtil.currentTime();
		entries.set(index, entry);
	}
	
	public static void incrementPlayCount(int index) {
		if (index >= entries.size() || index < 0) return;
		RecordInfo entry = (RecordInfo) entries.get(index);
		entry.playCount++;
		entries.set(index, entry);
		// Every single increment rewrites the whole file.
		save();
	}
	
	public static void setRating(int index, int rating) {
		// Values outside 0 to 100 are ignored silently, and this check runs before the index
		// check.
		if (rating < 0 || rating > 100) return;
		System.out.println(rating);
		if (index >= entries.size() || index < 0) return;
		RecordInfo entry = (RecordInfo) entries.get(index);
		entry.rating = rating;
		entries.set(index, entry);
		save();
	}
	
	/**
	 * Before rewriting, the existing file is copied to a path with "Play Counts" replaced by
	 * "_Play Counts". On a write error that copy is moved back in its place, and otherwise it is
	 * deleted afterwards.
	 */
	public static void save() {
		File f = new File(filePath);
		if (f != null && f.exists()) {
			try {
				String tempFilepath = filePath.replaceAll("Play Counts", "_Play Counts");
				copyFile(filePath, tempFilepath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		PlayCountsWriter writer = null;
		try {
			// Opening the output stream truncates the file, which is why the copy is made first.
			writer = new PlayCountsWriter(new FileOutputStream(f));
			writer.write('m');
			writer.write('h');
			writer.write('d');
			writer.write('p');
			writer.writeUInt32(headerSize);
			writer.writeUInt32(entrySize);
			// The count written is the current list size, not the loaded entryCount, so it always
			// matches the records that follow.
			writer.writeUInt32(entries.size());
			
			// skip the header
			writer.writeBytes(new byte[headerSize - 16]);
			
			Iterator it = entries.iterator();
			while (it.hasNext()) {
				RecordInfo entry = (RecordInfo) it.next();
				writer.writeUInt32(entry.playCount);
				writer.writeUInt32(entry.lastPlayed);
				writer.writeUInt32(entry.kind);  
				byte[] b = new byte[4];
				// The rating is narrowed to a byte, and the other three bytes of its field are
				// zero.
				b[0] = (byte) entry.rating;
				writer.write(b);
				writer.writeUInt32(entry.count);
				// Bytes past the known fields are written as zeros, so each entry keeps entrySize.
				writer.writeBytes(new byte[entrySize - 20]);
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			System.out.println("Exception writing Play Counts");
			try {
				if (writer != null) writer.close();
			} catch (IOException ex) {
			}
			File tempfile = new File(filePath.replaceAll("Play Counts", "_Play Counts"));
			if (tempfile.exists()) {
				try {
					// The half-written file is replaced by the backup itself, which needs no free space.
					f.delete();
					tempfile.renameTo(f);
				} catch (Exception ex){
					
				}
			}
			
		} finally {
			// After a successful write the backup is deleted here; after a failure it has usually
			// already been renamed into place.
			File tempfile = new File(filePath.replaceAll("Play Counts", "_Play Counts"));
			if (tempfile.exists()) {
				tempfile.delete();
			}
		}
	}
	
	/**
	 * Returns false when the source is missing. It returns true without copying when the target
	 * already exists, so an older backup is kept rather than overwritten.
	 */
	public static boolean copyFile(String oldPath, String newPath) throws IOException {

		File oldpathFile = new File(oldPath);
		File newPathFile = new File(newPath);
		
		if (!oldpathFile.exists()) {
			return false;
		}
		
		if (newPathFile.exists()) {
			return true;
		}
		
		FileChannel src = null;
		FileChannel dest = null;
		try {
		  src = new FileInputStream(oldpathFile).getChannel();
		  dest = new FileOutputStream(newPathFile).getChannel();
		  
		  long size= src.size();
		  // The whole source is mapped read-only and handed to a single write call.
		  MappedByteBuffer buf = src.map(FileChannel.MapMode.READ_ONLY, 0, size);
		  dest.write(buf);
		} catch (Exception e) {
			// Any failure is rethrown as an IOException without a message; both channels are still
			// closed in the finally block.
			throw new IOException();
		} finally{
		  if (src!=null) src.close();
		  if (dest!=null) dest.close();
		}
		return true;
	}
}

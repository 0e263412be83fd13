package CommonInterface;

/**
 * Describes one track being copied: handed to listeners inside a CCopyTrackEvent.
 */
public class CopyTrackInfo {
	public String artist;
	public String album;
	public String title;
	public int count;
	public int totalTracks;
	public long persistentId;
	public long trackId;

	public CopyTrackInfo(String artist, String album, String title, int count, long id) {
		this.artist = artist;
		this.album = album;
		this.title = title;
		this.count = count;
		this.persistentId = id;
	}
}

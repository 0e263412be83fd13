/*
 * Holds one queued track: display title and artist, an id passed to listeners, its file path, size
 * and modification value.
 */
package ValvaDor;

public class Track
{
	public String title;
	public String artist;
	public String trackId;
	public String filePath;
	public long size;
	public long modified;

	public Track(String title, String artist, String trackId, String filePath, long size, long modified)
	{
		this.title = title;
		this.artist = artist;
		this.trackId = trackId;
		this.filePath = filePath;
		this.size = size;
		this.modified = modified;
	}
	
	public Track()
	{

	}
}

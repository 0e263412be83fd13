package artwork;

/**
 * Holds one image record of an album: a length, an artworkId with its dataOffset, or a path, and a
 * format value.
 */
public class ArtworkEntry {
	
	public int length;
	public String artworkId;
	public int dataOffset;
	public String path;
	public int format;

	public ArtworkEntry(int length, String artworkId, int dataOffset, String path)
	{
		this.length = length;
		this.artworkId = artworkId;
		this.dataOffset = dataOffset;
		this.path = path;
	}
	
	public ArtworkEntry()
	{
	}

		
}

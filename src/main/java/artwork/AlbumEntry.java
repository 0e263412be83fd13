/*
 * Holds one album record read from the artwork database: its ids, a visited flag and the
 * ArtworkEntry images found under it.
 */
package artwork;

import java.util.ArrayList;

public class AlbumEntry
{
	public long albumId;
	public long songId;
	public int groupId;
	public boolean visited;
	public ArrayList images;

	
	public AlbumEntry(long albumId, long songId, int groupId)
	{
		this.images = new ArrayList();
		this.albumId 		= albumId;
		this.songId 		= songId;
		this.groupId 		= groupId;
		this.visited		= false;
	}

}

package artwork;

import java.util.ArrayList;

public class AlbumEntry
{
	public long albumId;
	public long sortKey;
	public int groupId;
	public boolean visited;
	public ArrayList images;

	
	public AlbumEntry(long albumId, long sortKey, int groupId)
	{
		this.images = new ArrayList();
		this.albumId 		= albumId;
		this.sortKey 		= sortKey;
		this.groupId 		= groupId;
		this.visited		= false;
	}

}

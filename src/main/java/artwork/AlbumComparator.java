/*
 * Orders AlbumEntry objects by ascending songId, so album lists can be sorted and binary-searched
 * by song.
 */
package artwork;

import java.util.Comparator;

class AlbumComparator implements Comparator
{

    public int compare(Object o1, Object o2)
    {
    	Long a = Long.valueOf(((AlbumEntry)o1).songId);
    	Long b = Long.valueOf(((AlbumEntry)o2).songId);
		return a.compareTo(b);
    }
}

package artwork;

import java.util.Comparator;

class AlbumComparator implements Comparator
{

    public int compare(Object o1, Object o2)
    {
    	Long a = Long.valueOf(String.valueOf(((AlbumEntry)o1).sortKey));
    	Long b = Long.valueOf(String.valueOf(((AlbumEntry)o2).sortKey));
		return a.compareTo(b);
    }
}

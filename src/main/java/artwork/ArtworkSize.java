/*
 * Integer codes for the artwork size chosen by ArtworkDatabase.getArtwork.
 */
package artwork;

public class ArtworkSize
{
    public static final int SIZE_140    = 1;
    public static final int SIZE_100    = 2;
    public static final int SIZE_200    = 3;
    public static final int SIZE_OTHER  = 4;

}

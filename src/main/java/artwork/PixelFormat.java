/*
 * Three named integer pixel-format constants.
 */
package artwork;

public class PixelFormat {

	public static final int FORMAT_A = 1;
	public static final int FORMAT_B = 2;
	public static final int FORMAT_C = 3;

}

/*
 * Integer states for a copy job; CopyThread copies only in STATUS_STARTED.
 */
package copy;

public class CopyStatus {
	public static final int STATUS_PENDING	= 0;
	public static final int STATUS_STARTED	= 1;
	public static final int STATUS_DONE		= 2;
}

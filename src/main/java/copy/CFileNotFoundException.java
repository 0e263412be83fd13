/*
 * Checked exception holding a message and the path of a file that was not found.
 */
package copy;

public class CFileNotFoundException extends Exception
{
	public String path;
	public String message;

	public CFileNotFoundException(String text, String path)
	{
		message = text;
		this.path = path;
	}
}

package copy;

public class CFileNotFoundException extends Exception
{
	public String path;
	public String message;

	public CFileNotFoundException(String text, String p)
	{
		message = text;
		path = p;
	}
}

package copy;

import java.util.Stack;

/**
 * A named playlist holding a stack of items and a count.
 */
public class Playlist
{
	public String name;
	public Stack items;

	public int count;

	public Playlist(String name)
	{
		this.name = name;
		this.items = new Stack();
		this.count = 0;

	}
}

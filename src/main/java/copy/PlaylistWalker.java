/*
 * Keeps a stack of Playlist objects and tracks which one is current. push adds a playlist and adds
 * its item count to trackCount; pop makes the top playlist current and sets finished once the
 * stack is empty. discardTop removes the top item of the current playlist, so pop must be called
 * first. reset restores the state set by the constructor.
 */
package copy;

import java.util.Stack;

/**
 * PlaylistWalker keeps a stack of playlists, counts their
 * tracks and hands out the playlist currently being processed.
 */
public class PlaylistWalker
{
	private Stack stack;
	private Playlist current;
	private int trackCount = 0;
	private int level;
	private boolean ready;
	private boolean finished;

	public PlaylistWalker()
	{
		stack = new Stack();
		level = 1;
		ready = true;
	}

	public int getTrackCount()
	{
		return trackCount;
	}

	public int getLevel()
	{
		return level;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void push(Playlist pl)
	{
		stack.push(pl);
		// The count is taken at push time; items later removed by discardTop are not subtracted.
		trackCount += pl.items.size();
	}

	public Playlist pop()
	{
		current = (Playlist) stack.pop();
		finished = stack.empty();
		return current;
	}

	public void discardTop()
	{
		current.items.pop();
	}

	public Playlist getCurrent()
	{
		return current;
	}

	public boolean isEmpty()
	{
		return stack.empty();
	}

	public void incrementLevel()
	{
		level++;
	}

	public void reset()
	{
		trackCount = 0;
		level = 1;
		stack.clear();
		current = null;
		finished = false;
		ready = true;
	}

}

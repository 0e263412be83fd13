package ValvaDor;

/**
 * A player that plays a queue of Track files one after another.
 */
public interface MediaPlayer
{
	public void addListener(PlaybackListener listener);
	public void clearPlaylist();
	public void addTrack(Track track);
	public void play();
	public void pause();
	public void skipToNext();
	public boolean isPlaying();
}

package ValvaDor;

/**
 * Callbacks fired by a MediaPlayer; pos and total are in milliseconds.
 */
public interface PlaybackListener
{
	public void onTrackStarted(String trackId);
	public void onTrackChanged(String trackId);
	public void onQueueEmpty();
	public void onProgress(String title, String artist, int pos, int total);
}

/*
 * Plays a queue of audio files through QuickTime and reports playback to registered listeners.
 * Tracks are appended to a first-in, first-out queue. skipToNext pauses the current movie. If a
 * track is queued, playNextTrack removes it, opens its file as the current movie, applies the
 * stored volume, starts it and fires onTrackStarted; if the queue is empty, listeners get
 * onQueueEmpty. play starts a java.util.Timer whose task runs on the timer's own thread once a
 * second and sends onProgress in milliseconds. pause cancels that timer and stores the movie time
 * so the next play resumes there; play and seek need an opened movie.
 */
package ValvaDor;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;

public class CQTWrapper extends Frame implements MediaPlayer
{
	/**
	 * Movie for the current track, replaced on each successful open; null until the first track is
	 * opened.
	 */
	private quicktime.std.movies.Movie _qtmovie;
	private boolean _isPlaying;
	/**
	 * Movie time, in the movie's own units, captured by pause; a nonzero value makes play seek
	 * there once and then reset it to 0.
	 */
	private int _trackPauseTime;
	private LinkedList _playList;
	private Track _currentTrack;
	/**
	 * Last volume requested, reapplied by playNextTrack to every newly opened movie.
	 */
	private float _volume;
	private ArrayList _listeners;
	private Timer _pulseTimer;
	/**
	 * Callback bound to the current movie; the previous one is cancelled before a new one is
	 * created.
	 */
	private MovieCallback callback;
	
	public boolean isPlaying() 
        {
            return _isPlaying;
	}
	
	public int getDuration() 
        {
            // The duration is returned in the movie's time units, not milliseconds, and only while
            // playing; 0 when paused or when the call fails.
            if( _isPlaying )
            {
                try {
                    return _qtmovie.getDuration();
                } catch (StdQTException e) {
                    e.printStackTrace();
                }
            }
            
            return 0;
	}
	
	public CQTWrapper() 
        {			
		try
		{
			// The QuickTime session must be open before any movie call; a failure here is only
			// printed, so construction still completes.
			QTSession.open();
		}
		catch(QTException qte)
		{
			qte.printStackTrace();
		}
		
		_trackPauseTime = 0;
		_playList = new LinkedList();
		_listeners = new ArrayList();
	}
	
	private boolean openMovie( String pathName )
	{	
		boolean success = true;
		File moviefile = new File(pathName);
		
		// A missing file returns false before anything changes, so the previous movie stays
		// current.
		if( moviefile.exists() == false )
		{
			return false;
		}
		
		OpenMovieFile omf = null;
		
		try
		{
			omf = OpenMovieFile.asRead(new QTFile(moviefile));
		}
		catch(QTException qte)
		{
			qte.printStackTrace();
			return false;
		}
		
		try
		{					
			_qtmovie = quicktime.std.movies.Movie.fromFile(omf);
			TaskAllMovies.addMovieAndStart();
			_qtmovie.setActive(true);
			if( callback != null )
				callback.cancel();
			callback = new MovieCallback(_qtmovie);
			callback.callMeWhen();
			callback.setPlayer(this);
		}
		catch (QTException qte)
		{
			qte.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	
	
	public void clearPlaylist() 
        {
		if( _playList != null )
			_playList.clear();
	}

	
	public void addTrack(Track track) 
        {
		if( _playList != null )
			_playList.add(track);
	}
		
	public void play() 
        {		
		// Example: pause at movie time 6000 stores 6000, so the next play seeks to 6000 and then
		// clears the value.
		if( _trackPauseTime != 0 )
		{
			try 
                        {
				_qtmovie.setTimeValue(_trackPauseTime);
			} 
                        catch (StdQTException e) 
                        {
				e.printStackTrace();
			}
			
			_trackPauseTime = 0;
		}
		
		try 
                {
			_qtmovie.start();
		} catch (StdQTException e) {
			e.printStackTrace();
		}
		
		_isPlaying = true;
		
		// A cancelled java.util.Timer cannot be rescheduled, so each play() creates a new one for
		// pause() to cancel; one left running is cancelled first.
		if( _pulseTimer != null )
			_pulseTimer.cancel();
		_pulseTimer = new Timer();
		_pulseTimer.schedule(new ProgressTask(), 0, 1000);
	}
	
	public void skipToNext() 
        {

		// Pausing first stops the progress timer and the old movie before the queue is inspected.
		if( _isPlaying == true )
		{
			pause();
		}
		
		if( _playList.isEmpty() )
		{
			notifyTrackChanged();
		}
		else
		{
			playNextTrack();
		}
	}
	
	
	public void pause() 
        {
		if( _pulseTimer != null )
			_pulseTimer.cancel();
		
                try 
                {
                    if( _qtmovie != null )
                            _trackPauseTime = _qtmovie.getTime();
                    else
                            _trackPauseTime = 0; 
                } 
                catch (StdQTException e) 
                {
                    e.printStackTrace();
                }
		try {
                    if( _qtmovie != null )
                            _qtmovie.stop();
		} catch (StdQTException e) {			
			e.printStackTrace();
		}
		
		_isPlaying = false;
	}
	
	
	public void setVolume(float volume) 
        {
		try 
                {
                    if( _qtmovie != null )
                            _qtmovie.setVolume(volume);
		} 
                catch (StdQTException e) 
                {
			e.printStackTrace();
		}
		
		_volume = volume;
	}
	
	
	public void seek(int pos) 
        {
		try 
                {
			// The position is taken in milliseconds and converted to movie units.
			_qtmovie.setTimeValue(toMovieTime(pos));
		} 
                catch (StdQTException e) 
                {
			e.printStackTrace();
		}
	}

	private void playNextTrack()
	{
		if( _playList.isEmpty() == false  )
		{
			// The head is removed before opening, so a track whose file cannot be opened is
			// dropped from the queue and no listener is notified.
			_currentTrack = (Track)_playList.remove(0);
			
			if( openMovie( _currentTrack.filePath ) == false )
			{
				System.out.println("Cannot find track : " + _currentTrack.filePath);
				return;
			}
			
			try {
				_qtmovie.setVolume(_volume);
			} catch (StdQTException e) {
				e.printStackTrace();
			}
			
			// Clearing keeps play from seeking the new movie to the previous track's paused time.
			_trackPauseTime = 0;
			play();
			
			notifyTrackStarted();
		}
	}
	
	public String getCurrentTrackId()
	{
		if( _isPlaying == true && _currentTrack != null )
			return _currentTrack.trackId;
		
		return null;
	}
	
	public void addListener( PlaybackListener listener )
	{
		_listeners.add(listener);
	}

	public void notifyTrackChanged()
	{
		Iterator i = _listeners.iterator();
	
		// An empty queue also clears the current track; otherwise listeners get the id of the
		// track currently held.
		if( _playList.isEmpty() )
		{
			_currentTrack = null;

			while( i.hasNext() )
			{
				((PlaybackListener)i.next()).onQueueEmpty();
			}
		}
		else
		{			
			while( i.hasNext() )
			{
				((PlaybackListener)i.next()).onTrackChanged(_currentTrack.trackId);
			}
		}
	}
	
	public void notifyTrackStarted()
	{
		for( Iterator i = _listeners.iterator(); i.hasNext(); )
		{
			((PlaybackListener)i.next()).onTrackStarted(_currentTrack.trackId);
		}
	}
	
	private void reportProgress()
	{
		int pos=0, total=0;		
		// A local copy keeps the title and artist from one track even if playNextTrack swaps the
		// current track on another thread mid-report.
		Track track = _currentTrack;
		
		try 
                {
			pos = toMillis(_qtmovie.getTime());
			total = toMillis(_qtmovie.getDuration());
		}
		catch (StdQTException e) 
                {
			e.printStackTrace();
		}

		// Nothing is sent when either value is 0, as at the very start or when the time scale
		// could not be read, nor once the queue has ended.
		if( pos == 0 || total == 0 || track == null )
		{
			return;
		}
		
		if( _listeners != null )
		{
			// Iterating over a copy keeps a concurrent addListener from disturbing the iterator on
			// the timer thread.
			for( Iterator i = new ArrayList(_listeners).iterator(); i.hasNext(); )
			{
				((PlaybackListener)i.next()).onProgress(track.title, track.artist, pos, total);
			}
		}
	}
	
	private int toMovieTime(int millis)
	{
		float scale;
		
		try
		{
			// Example: a time scale of 600 units per second gives 0.6 units per millisecond, so
			// 2500 ms becomes 1500.
			scale = _qtmovie.getTimeScale() / 1000.0f;
		}
		catch (StdQTException e) 
                {
			e.printStackTrace();
			// On failure 0 is returned, so a seek would go to the start of the movie.
			return 0;
		}
		
		return (int)(millis * scale);
	}

	private int toMillis(int movieTime)
	{
		int scale;
		
		try 
                {
			scale = _qtmovie.getTimeScale();
		} 
                catch (StdQTException e) 
                {
			e.printStackTrace();
			return 0;
		}
		
		// Example: 1500 units at scale 600 gives 2500 ms; a 0 result from a failed read suppresses
		// the progress report.
		return (int)(movieTime * 1000.0 / scale);
	}
	
	/**
	 * Each run is scheduled by play at a one-second period and stops when pause or the next play
	 * cancels the timer.
	 */
	class ProgressTask extends TimerTask
	{
		public void run()
		{
			reportProgress();
		}
	}
}

package ValvaDor;

import java.util.Timer;
import java.util.TimerTask;

import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;

/**
 * Once armed, watches a movie and moves its player on to the next track when the movie reaches
 * its end.
 */
public class MovieCallback
{
	private Movie _movie;
	private MediaPlayer _player;
	private Timer _timer;

	public MovieCallback(Movie movie)
	{
		_movie = movie;
	}

	public void setPlayer(MediaPlayer player)
	{
		_player = player;
	}

	public void callMeWhen()
	{
		_timer = new Timer(true);
		_timer.schedule(new TimerTask()
		{
			public void run()
			{
				try
				{
					if( _movie.getTime() < _movie.getDuration() )
						return;
				}
				catch (StdQTException e)
				{
					e.printStackTrace();
					return;
				}
				cancel();
				_timer.cancel();
				if( _player != null )
					_player.skipToNext();
			}
		}, 100, 100);
	}

	public void cancel()
	{
		if( _timer != null )
			_timer.cancel();
	}
}

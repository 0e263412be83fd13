// Stand-in for QuickTime for Java (Apple's media framework, which no registry serves): only what
// ValvaDor.CQTWrapper calls. It plays no sound; movies keep real time from the audio file's length.
package quicktime.std.movies;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.std.StdQTException;

public class Movie {
	private static final int TIME_SCALE = 600;

	private int duration;
	private int baseTime;
	private long startedAt;
	private boolean running;
	private float volume = 1.0f;

	private Movie(int duration) {
		this.duration = duration;
	}

	/**
	 * Reads the length of a WAV or AIFF file; any other file is refused.
	 */
	public static Movie fromFile(OpenMovieFile file) throws QTException {
		if (file == null) throw new QTException("No movie file");
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(file.getFile());
			double seconds = format.getFrameLength() / (double) format.getFormat().getFrameRate();
			return new Movie((int) Math.round(seconds * TIME_SCALE));
		} catch (Exception e) {
			throw new QTException("Cannot read movie " + file.getFile() + ": " + e);
		}
	}

	public int getDuration() throws StdQTException {
		return duration;
	}

	public int getTimeScale() throws StdQTException {
		return TIME_SCALE;
	}

	public synchronized int getTime() throws StdQTException {
		if (!running) return baseTime;
		long elapsed = (System.currentTimeMillis() - startedAt) * TIME_SCALE / 1000;
		return (int) Math.min(duration, baseTime + elapsed);
	}

	public synchronized void setTimeValue(int time) throws StdQTException {
		baseTime = Math.max(0, Math.min(duration, time));
		startedAt = System.currentTimeMillis();
	}

	public synchronized void start() throws StdQTException {
		if (running) return;
		startedAt = System.currentTimeMillis();
		running = true;
	}

	public synchronized void stop() throws StdQTException {
		baseTime = getTime();
		running = false;
	}

	public void setVolume(float volume) throws StdQTException {
		this.volume = volume;
	}

	public void setActive(boolean active) throws StdQTException {
	}
}

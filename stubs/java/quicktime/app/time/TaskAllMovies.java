// Stand-in for QuickTime for Java (Apple's media framework, which no registry serves): only what
// ValvaDor.CQTWrapper calls. It plays no sound; movies keep real time from the audio file's length.
package quicktime.app.time;

import quicktime.QTException;
import quicktime.QTSession;

public class TaskAllMovies {
	/**
	 * QuickTime services its movies from a tasking thread; these movies keep time from the clock,
	 * so there is nothing to service beyond the open session.
	 */
	public static void addMovieAndStart() throws QTException {
		if (!QTSession.isInitialized()) throw new QTException("QTSession not open");
	}
}

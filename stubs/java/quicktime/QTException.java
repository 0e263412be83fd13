// Stand-in for QuickTime for Java (Apple's media framework, which no registry serves): only what
// ValvaDor.CQTWrapper calls. It plays no sound; movies keep real time from the audio file's length.
package quicktime;

public class QTException extends Exception {
	public QTException(String message) {
		super(message);
	}
}

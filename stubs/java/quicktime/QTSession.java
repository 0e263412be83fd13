// Stand-in for QuickTime for Java (Apple's media framework, which no registry serves): only what
// ValvaDor.CQTWrapper calls. It plays no sound; movies keep real time from the audio file's length.
package quicktime;

public class QTSession {
	private static boolean open;

	public static void open() throws QTException {
		open = true;
	}

	public static boolean isInitialized() {
		return open;
	}
}

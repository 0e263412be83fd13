// Stand-in for QuickTime for Java (Apple's media framework, which no registry serves): only what
// ValvaDor.CQTWrapper calls. It plays no sound; movies keep real time from the audio file's length.
package quicktime.io;

import quicktime.QTException;

public class OpenMovieFile {
	private QTFile file;

	private OpenMovieFile(QTFile file) {
		this.file = file;
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		if (!file.canRead()) throw new QTException("Cannot open " + file);
		return new OpenMovieFile(file);
	}

	public QTFile getFile() {
		return file;
	}
}

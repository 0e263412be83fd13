// Stand-in for QuickTime for Java (Apple's media framework, which no registry serves): only what
// ValvaDor.CQTWrapper calls. It plays no sound; movies keep real time from the audio file's length.
package quicktime.io;

import java.io.File;

public class QTFile extends File {
	public QTFile(File file) {
		super(file.getPath());
	}
}

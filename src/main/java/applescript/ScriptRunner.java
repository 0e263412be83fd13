/*
 * Runs an AppleScript by piping its text as UTF-8 into a new osascript process and collecting the
 * process's standard output and error as text. Success means an exit status of zero. Any exception
 * returns false and puts its text in error(). Both results are reset to empty at the start of each
 * execute().
 */
package applescript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs an AppleScript through the osascript command, the script on its standard input.
 */
public class ScriptRunner {
	public String script;
	private String output = "";
	private String error = "";

	public boolean execute() {
		output = "";
		error = "";
		try {
			Process p = new ProcessBuilder("osascript").start();
			OutputStream in = p.getOutputStream();
			in.write(script.getBytes("UTF-8"));
			in.close();
			output = read(p.getInputStream());
			error = read(p.getErrorStream());
			return p.waitFor() == 0;
		} catch (Exception e) {
			error = e.toString();
			return false;
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			data.write(buffer, 0, n);
		}
		in.close();
		String text = data.toString("UTF-8");
		// Only one trailing newline is removed, so "a\n\n" comes back as "a\n".
		if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
		return text;
	}

	public String output() {
		return output;
	}

	public String error() {
		return error;
	}
}

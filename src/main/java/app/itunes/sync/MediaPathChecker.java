/*
 * Tests where iTunes puts a file it is given. It adds a test.wav found beside the application's
 * resources, reads back the new track's location, and deletes the track again. The startup disk
 * name is fetched once through Finder and cached in a static field shared by all instances.
 * verifyTestTrack returns false only when the reported location equals the path it passed in; a
 * differing location or a failed script gives true.
 */
package app.itunes.sync;

import java.io.File;

public class MediaPathChecker {
	applescript.ScriptRunner runner = new applescript.ScriptRunner();
	private static String startupDiskName = null;
	public String testFilePath;
	
	public MediaPathChecker() {
		
	}
	
	public boolean verifyTestTrack() {
		if (startupDiskName == null) {
			startupDiskName = queryStartupDisk();
			// If the Finder query fails, the check is skipped with true and the name stays null,
			// so the next call asks again.
			if (startupDiskName == null) return true;
			startupDiskName = startupDiskName.replaceAll("null", "").trim();
		}
		
		// For a plain directory URL such as /a/b/ipc/media/key.gif, the two cuts below give
		// /a/b/ipc, and the test path becomes /a/b/ipc/test.wav.
		String resourcePath = this.getClass().getResource("/ipc/media/key.gif").getPath();
		resourcePath = resourcePath.replaceAll("/help/en/help/index.html", "");
		
		// remove filename
		int index = resourcePath.lastIndexOf("/");
		resourcePath = resourcePath.substring(0, index);
		
		// remove parent path
		index = resourcePath.lastIndexOf("/");
		resourcePath = resourcePath.substring(0, index);
		// A "file:" prefix is replaced by the disk name so the path matches iTunes' disk-qualified
		// form; only %20 is decoded, and other percent escapes stay.
		resourcePath = resourcePath.replaceAll("file:", startupDiskName);
		resourcePath = resourcePath.replaceAll("jar:", "");
		resourcePath = resourcePath.replaceAll("%20", " ");
		
		String testTrackPath = resourcePath+File.separator+"test.wav";
		testFilePath = testTrackPath;
		
		runner.script = buildLocationScript(testTrackPath);
		boolean scriptSuccess = runner.execute();
		
		if (scriptSuccess) {
			String output = runner.output();
			
			// The colon-separated alias text is turned back into separator form and its "alias "
			// prefix removed, so it can be compared with testTrackPath.
			output = output.replaceAll(":", File.separator);
			output = output.replaceAll("alias ", "");
			
			if (!output.equals(testTrackPath)) {
				return true;
			} else {
				return false;
			}
		}
		
		String error = runner.error();
		System.out.println(error);
		
		// A failed add script prints the error and is reported as true.
		return true;
	}
	
	private String queryStartupDisk() {
		String script = "tell application \"Finder\"\r\n";
		script += "set dskName to name of startup disk\r\n";
		script += "end tell\r\n";
		runner.script = script;
		boolean scriptSuccess = runner.execute();
		if (scriptSuccess) {
			String output = runner.output();
			return output;
		} else {
			return null;
		}
	}
	
	private String buildLocationScript(String path) {
		String script = null;
		
		script = "tell application \"iTunes\"\r\n";
		script += "set newtrack to add \""+path+"\"  to playlist \"Library\"\r\n";
		script += "set newLocation to location of newtrack\r\n";
		script += "delete newtrack\r\n";
		script += "return newLocation\r\n";
		script += "end tell\r\n";
		
		// Every separator in the script text becomes a colon, turning the path into
		// colon-separated form.
		script = script.replaceAll(File.separator, ":");
		
		return script;
	}
}

/*
 * Builds an AppleScript that creates the named playlist if it is absent, adds the track's file to
 * it, and sets rating, play count, artist, album, genre, name, track count and number. run
 * executes that script and returns the runner's success flag.
 */
package app.itunes.sync;

import app.itunes.TrackInfo;

public class ScriptBuilder {
	applescript.ScriptRunner runner = new applescript.ScriptRunner();
	
	public boolean run(TrackInfo ti, String libraryName) {
		String s = buildScript(ti, libraryName);
		runner.script = s;
		return runner.execute();
	}
	
	// Escapes backslashes and double quotes for use inside an AppleScript string literal
	private static String escape(String value) {
		// null passes through, and string concatenation then writes the text "null" into the
		// script.
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	private String buildScript(TrackInfo ti, String libraryName) {
		String script = null;
		
		script = "tell application \"iTunes\"\r\n";
		script += "if not (exists playlist \""+escape(libraryName)+"\")then\r\n";
		script += "make new user playlist with properties {name:\""+escape(libraryName)+"\"}\r\n";
		script += "end if\r\n";
		// Dropping "/Volumes/" and then turning slashes into colons maps "/Volumes/Disk/a.mp3" to
		// "Disk:a.mp3".
		script += "set newtrack to add \""+escape(ti.filePath.replaceAll("/Volumes/", ""))+"\"  to playlist \""+escape(libraryName)+"\"\r\n";
		script += "set rating of newtrack to "+ti.rating+"\r\n";
		script += "set played count of newtrack to "+ti.playCount+"\r\n";
		// Artist, album and genre are set only when non-null, while the title is always set.
		if (ti.artist != null)
			script += "set artist of newtrack to \""+escape(ti.artist)+"\"\r\n";
		if (ti.album != null)
			script += "set album of newtrack to \""+escape(ti.album)+"\"\r\n";
        if (ti.genre != null)
        	script += "set genre of newtrack to \""+escape(ti.genre)+"\"\r\n";
		script += "set name of newtrack to \""+escape(ti.title)+"\"\r\n";
		script += "set track count of newtrack to "+ti.totalTracks+"\r\n";
		script += "set track number of newtrack to "+ti.trackNumber+"\r\n";
		script += "end tell\r\n";
		
		// The slash replacement applies to the whole script, so a slash in a title, artist or
		// playlist name also becomes a colon.
		script = script.replaceAll("/", ":");
		
		return script;
	}
}

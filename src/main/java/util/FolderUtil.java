package util;

import java.io.File;
import java.util.ResourceBundle;

import applescript.ScriptRunner;

public class FolderUtil {
	/**
	 * Creates the folder and its parents when missing.
	 */
	public static void ensureDirectory(String path) {
		File folder = new File(path);
		if (!folder.exists()) folder.mkdirs();
	}

	/**
	 * Opens the purchase page in the default browser.
	 */
	public void open() {
		ScriptRunner runner = new ScriptRunner();
		runner.script = "open location \"" + ResourceBundle.getBundle("ipc/ipodcopy").getString("PurchaseURL") + "\"\r\n";
		if (!runner.execute()) System.out.println(runner.error());
	}
}

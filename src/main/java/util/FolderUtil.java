package util;

import java.io.File;
import java.util.ResourceBundle;

import com.was.AppleScriptInterface.CAppleScript;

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
		CAppleScript script = new CAppleScript();
		script.CommandString = "open location \"" + ResourceBundle.getBundle("ipc/ipodcopy").getString("PurchaseURL") + "\"\r\n";
		script.PerformScript();
	}
}

/*
 * Runs CommandString through ScriptRunner, prints the error text on failure, and returns whether
 * osascript exited with zero.
 */
package com.was.AppleScriptInterface;

import applescript.ScriptRunner;

public class CAppleScript {
	public String CommandString;

	public boolean PerformScript() {
		ScriptRunner runner = new ScriptRunner();
		runner.script = CommandString;
		boolean success = runner.execute();
		if (!success) System.out.println(runner.error());
		return success;
	}
}

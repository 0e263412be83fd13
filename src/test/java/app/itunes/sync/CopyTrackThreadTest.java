/*
 * Runs CopyTrackThread synchronously over the Evening playlist and records each callback as text
 * such as "start 1/3 City Rain". The tests check the event order, the copied file and the logged
 * script text. They also check that a failing track does not stop the rest, that cancelling works,
 * and what the media path checker reports in a child JVM. Environment variables name the script
 * log file and the folder that receives copied files, and both are emptied before each test.
 */
package app.itunes.sync;

import static ipod.TestIPod.track;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import CommonInterface.CCopyTrackEvent;
import app.itunes.IPodDatabase;
import ipod.TestIPod;

public class CopyTrackThreadTest implements TrackListener {
	/**
	 * Both environment variables must be set, because new File(null) throws and the class would
	 * then fail to load.
	 */
	private static final File LOG = new File(System.getenv("OSASCRIPT_LOG"));
	private static final File ITUNES = new File(System.getenv("ITUNES_FOLDER"));
	private List<String> events = new ArrayList<String>();
	private CopyTrackThread thread;
	private boolean cancelOnStart;

	@Before
	public void layOut() throws Exception {
		TestIPod.layOut();
		LOG.delete();
		for (File f : ITUNES.exists() ? ITUNES.listFiles() : new File[0]) f.delete();
	}

	@After
	public void remove() throws Exception {
		TestIPod.remove();
	}

	/**
	 * The stack gets the playlist's first track on top. run is called directly, so every event is
	 * already in the list when this returns.
	 */
	private void copyEvening() {
		List tracks = IPodDatabase.getPlaylistTracks("Evening");
		Stack items = new Stack();
		for (int i = tracks.size() - 1; i >= 0; i--) items.push(tracks.get(i));
		thread = new CopyTrackThread(items, "Evening");
		thread.addListener(this);
		thread.run();
	}

	private void event(String kind, CCopyTrackEvent e) {
		events.add(kind + " " + e.getTrackInfo().count + "/" + e.getTrackInfo().totalTracks + " " + e.getTrackInfo().title);
	}

	public void onStart(CCopyTrackEvent e) {
		event("start", e);
		// Cancelling from the first start callback lets that track finish, and then only done
		// follows.
		if (cancelOnStart) thread.cancel();
	}

	public void onFinish(CCopyTrackEvent e) {
		event("finish", e);
	}

	public void onFailed(CCopyTrackEvent e) {
		event("failed", e);
	}

	public void onAllDone() {
		events.add("done");
	}

	@Test
	public void addsEachTrackWithItsDetails() throws Exception {
		assertTrue(new MediaPathChecker().verifyTestTrack());
		copyEvening();
		assertEquals(Arrays.asList("start 1/3 City Rain", "finish 1/3 City Rain", "start 2/3 Slow Tide", "finish 2/3 Slow Tide",
				"start 3/3 Last Platform", "finish 3/3 Last Platform", "done"), events);
		// The copy has the same size as the source file and keeps its file name.
		assertEquals(new File(track("City Rain").filePath).length(), new File(ITUNES, "T0004.wav").length());
		// One file per playlist track, three in all.
		assertEquals(3, ITUNES.list().length);
		String log = new String(Files.readAllBytes(LOG.toPath()), "UTF-8");
		// Each script line ends in \r\n, and the file is given as a colon-separated path starting
		// with the volume name.
		assertTrue(log, log.contains("set newtrack to add \"TESTPOD:::iPod_Control::Music::F00::T0004.wav\"  to playlist \"Evening\"\r\n"
				+ "set rating of newtrack to 100\r\nset played count of newtrack to 7\r\nset artist of newtrack to \"Mara Quinn\"\r\n"
				+ "set album of newtrack to \"Night Trains\"\r\nset genre of newtrack to \"Jazz\"\r\nset name of newtrack to \"City Rain\"\r\n"
				+ "set track count of newtrack to 2\r\nset track number of newtrack to 1\r\n"));
	}

	@Test
	public void failingScriptFiresFailedAndTheRestGoOn() {
		// With the second track's file gone, failed replaces finish for that track, the third
		// track still copies and done still comes.
		new File(track("Slow Tide").filePath).delete();
		copyEvening();
		assertEquals(Arrays.asList("start 1/3 City Rain", "finish 1/3 City Rain", "start 2/3 Slow Tide", "failed 2/3 Slow Tide",
				"start 3/3 Last Platform", "finish 3/3 Last Platform", "done"), events);
	}

	@Test
	public void cancelStopsBetweenTracks() {
		cancelOnStart = true;
		copyEvening();
		assertEquals(Arrays.asList("start 1/3 City Rain", "finish 1/3 City Rain", "done"), events);
	}

	@Test
	public void checkerSeesITunesKeepingFilesInPlace() throws Exception {
		ProcessBuilder child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), CopyTrackThreadTest.class.getName());
		child.environment().put("ITUNES_KEEPS_IN_PLACE", "1");
		Process p = child.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String last = null;
		// Reading to the end drains the child's output so the child cannot block on it; only the
		// last line is kept.
		for (String line; (line = out.readLine()) != null;) last = line;
		assertEquals(0, p.waitFor());
		assertEquals("verified false", last);
	}

	/**
	 * Entry point for the child JVM started above; it prints the checker's result.
	 */
	public static void main(String[] args) {
		System.out.println("verified " + new MediaPathChecker().verifyTestTrack());
	}
}

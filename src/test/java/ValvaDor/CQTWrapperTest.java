/*
 * Plays test-device tracks through CQTWrapper and turns each listener callback into a line of text
 * on a queue. The tests read that queue back with a timeout to check the order of starts, progress
 * and queue end, pause and seek positions, and a missing file. Each test lays out a fresh test
 * device first and removes it afterwards.
 */
package ValvaDor;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.itunes.TrackInfo;
import ipod.TestIPod;

public class CQTWrapperTest implements PlaybackListener {
	/**
	 * A blocking queue is used because callbacks come from player threads while the test thread
	 * waits for them.
	 */
	private BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private CQTWrapper player = new CQTWrapper();

	@Before
	public void layOut() throws Exception {
		TestIPod.layOut();
		player.addListener(this);
	}

	@After
	public void remove() throws Exception {
		TestIPod.remove();
	}

	private static Track track(String title) {
		TrackInfo ti = TestIPod.track(title);
		return new Track(ti.title, ti.artist, String.valueOf(ti.persistentId), ti.filePath, ti.size, ti.lastPlayed);
	}

	// The next event other than progress, or the next progress when wanted
	private String next(boolean progress) throws InterruptedException {
		// Skips events of the unwanted kind. After 6 idle seconds it returns null, so the assert
		// fails instead of the test hanging.
		for (;;) {
			String event = events.poll(6, TimeUnit.SECONDS);
			if (event == null || progress == event.startsWith("progress")) return event;
		}
	}

	public void onTrackStarted(String trackId) {
		events.add("started " + trackId);
	}

	public void onTrackChanged(String trackId) {
		events.add("changed " + trackId);
	}

	public void onQueueEmpty() {
		events.add("empty");
	}

	public void onProgress(String title, String artist, int pos, int total) {
		events.add("progress " + title + " " + pos + " " + total);
	}

	@Test
	public void playsTheQueueTrackAfterTrack() throws Exception {
		Track first = track("Slow Tide");
		Track second = track("Last Platform");
		player.addTrack(first);
		player.addTrack(second);
		player.setVolume(0.5f);
		player.skipToNext();
		assertEquals("started " + first.trackId, next(false));
		String progress = next(true);
		assertTrue(progress, progress.startsWith("progress Slow Tide ") && progress.endsWith(" 2000"));
		long start = System.currentTimeMillis();
		assertEquals("started " + second.trackId, next(false));
		// More than half a second passes before the second start, so the player did not skip
		// straight past the first track.
		assertTrue(System.currentTimeMillis() - start > 500);
		assertEquals(second.trackId, player.getCurrentTrackId());
		assertEquals("empty", next(false));
		assertNull(player.getCurrentTrackId());
	}

	@Test
	public void pauseResumesWhereItStoppedAndSeekMoves() throws Exception {
		player.addTrack(track("North Wind"));
		player.skipToNext();
		Thread.sleep(1200);
		player.pause();
		assertFalse(player.isPlaying());
		Thread.sleep(1000);
		// Drops lines queued before the pause, so the next progress read comes from after the
		// resume.
		events.clear();
		player.play();
		// Split on spaces, the two-word title fills two fields, leaving pos at index 3. After
		// about 1200 ms of play and a 1000 ms pause, a value from 1100 to 2100 shows that playback
		// resumed where it stopped.
		int pos = Integer.parseInt(next(true).split(" ")[3]);
		assertTrue("resumed at " + pos, pos >= 1100 && pos < 2100);
		player.seek(3000);
		events.clear();
		pos = Integer.parseInt(next(true).split(" ")[3]);
		assertTrue("sought to " + pos, pos >= 3000);
		assertEquals("empty", next(false));
	}

	@Test
	public void missingTrackPlaysNothing() throws Exception {
		new java.io.File(TestIPod.track("Slow Tide").filePath).delete();
		player.addTrack(track("Slow Tide"));
		player.skipToNext();
		// A deleted file gives no callback within half a second, and pausing afterwards must not
		// throw.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		assertFalse(player.isPlaying());
		player.pause();
	}
}

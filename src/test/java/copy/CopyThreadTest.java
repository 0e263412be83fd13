/*
 * Runs CopyThread on tracks of the test volume and checks what it writes under a fresh temporary
 * folder: the folder layout, numbered or bare file names, album artwork, copied bytes and the
 * exact order of listener events. The test is itself the listener, so every callback lands in one
 * list that each test compares in full.
 */
package copy;

import static ipod.TestIPod.track;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import CommonInterface.CCopyTrackEvent;
import app.itunes.IPodDatabase;
import app.itunes.TrackInfo;
import ipod.TestIPod;

public class CopyThreadTest implements CopyTrackListener {
	private File out;
	private List<String> events = new ArrayList<String>();

	@Before
	public void layOut() throws Exception {
		TestIPod.layOut();
		out = Files.createTempDirectory("copy").toFile();
	}

	@After
	public void remove() throws Exception {
		TestIPod.remove();
	}

	private void copy(List tracks, String name, boolean numbering) {
		// Pushed from last to first, so the list's first track ends on top of the stack; the
		// expected events show tracks copied in list order.
		Stack items = new Stack();
		for (int i = tracks.size() - 1; i >= 0; i--) items.push(tracks.get(i));
		CopyThread thread = new CopyThread(items, out.getPath(), name);
		thread.setNumbering(numbering);
		thread.setArtworkEnabled(true);
		thread.addListener(this);
		// run() is called directly rather than started, so the copy finishes on the test's own
		// thread and every event is recorded when copy returns.
		thread.run();
	}

	private void event(String kind, CCopyTrackEvent e) {
		// Each event becomes one line such as "started 2/5 02 Slow Tide", whose title carries the
		// number prefix when numbering is on.
		events.add(kind + " " + e.getTrackInfo().count + "/" + e.getTrackInfo().totalTracks + " " + e.getTrackInfo().title);
	}

	public void onTrackStarted(CCopyTrackEvent e) {
		event("started", e);
	}

	public void onTrackFinished(CCopyTrackEvent e) {
		event("finished", e);
	}

	public void onTrackFailed(CCopyTrackEvent e) {
		event("failed", e);
	}

	public void onCopyFinished() {
		events.add("done");
	}

	private void assertFiles(String folder, String... names) {
		List<String> found = Arrays.asList(new File(out, folder).list());
		assertEquals(new java.util.TreeSet(Arrays.asList(names)), new java.util.TreeSet(found));
	}

	@Test
	public void copiesLibraryByArtistAndAlbumNumberedWithArtwork() throws Exception {
		copy(IPodDatabase.filterTracks(null, null, null), "Library", true);
		assertFiles("The Harbour Lights/Coastal Roads", "01 Morning Light.wav", "02 Slow Tide.wav", "03 North Wind.wav", "Coastal Roads.png");
		assertFiles("Mara Quinn/Night Trains", "01 City Rain.wav", "02 Last Platform.wav", "Night Trains.png");
		assertEquals(0xFF2054A8, ImageIO.read(new File(out, "Mara Quinn/Night Trains/Night Trains.png")).getRGB(0, 0));
		assertArrayEquals(Files.readAllBytes(new File(track("City Rain").filePath).toPath()),
				Files.readAllBytes(new File(out, "Mara Quinn/Night Trains/01 City Rain.wav").toPath()));
		assertEquals(Arrays.asList("started 1/5 01 Morning Light", "finished 1/5 01 Morning Light",
				"started 2/5 02 Slow Tide", "finished 2/5 02 Slow Tide", "started 3/5 03 North Wind", "finished 3/5 03 North Wind",
				"started 4/5 01 City Rain", "finished 4/5 01 City Rain", "started 5/5 02 Last Platform", "finished 5/5 02 Last Platform",
				"done"), events);
	}

	@Test
	public void copiesPlaylistIntoItsFolderNumberedByPosition() {
		copy(IPodDatabase.getPlaylistTracks("Evening"), "Evening", true);
		// A playlist copy puts every file in the playlist's folder, numbered by playlist position,
		// so Last Platform is 03 here though it is 02 in its album; each album's artwork is saved
		// too.
		assertFiles("Evening", "01 City Rain.wav", "02 Slow Tide.wav", "03 Last Platform.wav", "Night Trains.png", "Coastal Roads.png");
		assertFalse(new File("Evening").exists());
	}

	@Test
	public void walkerFinishesWithItsLastPlaylistAndStartsAgainOnReset() {
		PlaylistWalker walker = new PlaylistWalker();
		walker.push(new Playlist("Library"));
		walker.push(new Playlist("Evening"));
		walker.pop();
		assertFalse(walker.isFinished());
		walker.pop();
		assertTrue(walker.isFinished());
		walker.reset();
		assertFalse(walker.isFinished());
	}

	@Test
	public void missingFileFailsOnceAndTheRestGoOn() {
		// With Slow Tide's audio gone it gets only a failed event, with no started, while the
		// count still moves on to 3/3; no Coastal Roads.png is expected, as that album's only
		// track here failed.
		new File(track("Slow Tide").filePath).delete();
		copy(IPodDatabase.getPlaylistTracks("Evening"), "Evening", false);
		assertFiles("Evening", "City Rain.wav", "Last Platform.wav", "Night Trains.png");
		assertEquals(Arrays.asList("started 1/3 City Rain", "finished 1/3 City Rain", "failed 2/3 Slow Tide",
				"started 3/3 Last Platform", "finished 3/3 Last Platform", "done"), events);
	}

	@Test
	public void nameLeadingOutsideTheFolderIsRefused() {
		TrackInfo t = track("City Rain");
		// An artist of ".." would put the Artist/Album folder in the output folder's parent; the
		// copy must refuse with one failed event and create nothing there.
		t.artist = "..";
		t.album = "escaped";
		copy(Arrays.asList(t), "Library", false);
		assertFalse(new File(out.getParentFile(), "escaped").exists());
		assertEquals(Arrays.asList("failed 1/1 City Rain", "done"), events);
	}
}

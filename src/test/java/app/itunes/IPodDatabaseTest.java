/*
 * Checks the database reader against a test device that each test lays out fresh and removes
 * afterwards. It covers track fields and playlists, change and lock detection, browsing and
 * search, and playlist contents. It also covers written-back marks, ratings and play counts,
 * artwork, podcast hiding and unknown ids. Some tests lay out the device again from edited fixture
 * lines to cover variants.
 */
package app.itunes;

import static ipod.TestIPod.titles;
import static ipod.TestIPod.track;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import artwork.ArtworkDatabase;
import ipod.TestIPod;

public class IPodDatabaseTest {
	/**
	 * The folder on the test volume that holds the database, the lock file and the Play Counts
	 * file.
	 */
	private static final File ITUNES = new File(TestIPod.VOLUME, "iPod_Control/iTunes");

	@Before
	public void layOut() throws Exception {
		TestIPod.layOut();
	}

	@After
	public void remove() throws Exception {
		TestIPod.remove();
	}

	@Test
	public void loadsTracksPlaylistsAndPlayCounts() throws Exception {
		assertTrue(IPodDatabase.isReady());
		assertEquals("1192", IPodDatabase.getDbVersion());
		TrackInfo t = track("Morning Light");
		assertEquals("The Harbour Lights", t.artist);
		assertEquals("Coastal Roads", t.album);
		assertEquals("Folk", t.genre);
		assertEquals(1, t.trackNumber);
		assertEquals(3, t.totalTracks);
		// The test that lays out no Play Counts file reads a different rating and play count and a
		// lastPlayed of 0, so the values here come from that file.
		assertEquals(100, t.rating);
		assertEquals(14, t.playCount);
		assertTrue(t.lastPlayed > 0);
		assertEquals(3000, t.songLength);
		assertEquals(128, t.bitrate);
		assertEquals(new File(t.filePath).length(), t.size);
		assertEquals("WAV audio file", track("Slow Tide").fileType);
		assertEquals(60, track("Slow Tide").rating);
		assertEquals(Arrays.asList("Evening", "Podcasts"), names(IPodDatabase.getPlaylists()));

		assertFalse(IPodDatabase.isDbModified());
		File db = new File(ITUNES, "iTunesDB");
		// Moving the timestamp 10 seconds later makes isDbModified true once and false on the next
		// call.
		db.setLastModified(db.lastModified() + 10000);
		assertTrue(IPodDatabase.isDbModified());
		assertFalse(IPodDatabase.isDbModified());
		assertFalse(IPodDatabase.hasLockFile());
		new File(ITUNES, "iTunesLock").createNewFile();
		assertTrue(IPodDatabase.hasLockFile());
	}

	private static List<String> names(List playlists) {
		List<String> names = new ArrayList<String>();
		for (Object o : playlists) names.add(((PlaylistGroup) o).name);
		return names;
	}

	@Test
	public void browsesAndSearches() {
		assertEquals(Arrays.asList("Folk", "Jazz"), IPodDatabase.getGenres());
		assertEquals(Arrays.asList("Mara Quinn"), IPodDatabase.getArtistsByGenre("Jazz"));
		assertEquals(Arrays.asList("The Harbour Lights", "Mara Quinn"), IPodDatabase.getArtists());
		assertEquals(Arrays.asList("Night Trains"), IPodDatabase.getAlbumsByArtist("Mara Quinn"));
		assertEquals(Arrays.asList("Coastal Roads"), IPodDatabase.getAlbumsFiltered(null, new ArrayList(Arrays.asList("Folk"))));
		assertEquals(Arrays.asList("City Rain", "Last Platform"), titles(IPodDatabase.filterTracks(null, new ArrayList(Arrays.asList("Night Trains")), null)));
		// The second argument narrows the search. With true, a word that appears only in an album
		// name matches nothing, while a title word still matches.
		assertEquals(3, IPodDatabase.searchTracks("coastal", false).size());
		assertEquals(0, IPodDatabase.searchTracks("coastal", true).size());
		assertEquals(Arrays.asList("City Rain"), titles(IPodDatabase.searchTracks("rain", true)));

		long id = track("City Rain").persistentId;
		assertEquals("City Rain", IPodDatabase.getTrackById(id).title);
		// Index 3 is the same track that setTrackRating(3, ...) and incrementPlayCount(3) change
		// in the write-back test.
		assertEquals(3, IPodDatabase.findTrackIndexById(id));
		assertTrue(new File(IPodDatabase.findTrackPath("Mara Quinn", "Night Trains", "City Rain")).isFile());
		// An album the artist does not have returns the text NOTFOUND rather than null.
		assertEquals("NOTFOUND", IPodDatabase.findTrackPath("Mara Quinn", "Coastal Roads", null));
	}

	@Test
	public void listsPlaylistTracks() {
		assertEquals(Arrays.asList("City Rain", "Slow Tide", "Last Platform"), titles(IPodDatabase.getPlaylistTracks("Evening")));
		// An unknown playlist name gives an empty list, not null.
		assertEquals(0, IPodDatabase.getPlaylistTracks("Morning").size());
	}

	@Test
	public void smartPlaylistRulesAreNotItems() throws Exception {
		// Extends the standard fixture with a smart playlist and a plain one after it. The smart
		// playlist must yield exactly its two listed tracks, and the plain playlist must still
		// read correctly.
		List<String> lines = new ArrayList<String>(TestIPod.example());
		lines.add("smartplaylist\tJazz\tCity Rain\tLast Platform");
		lines.add("playlist\tLate\tNorth Wind");
		TestIPod.layOut(lines);
		assertEquals(Arrays.asList("City Rain", "Last Platform"), titles(IPodDatabase.getPlaylistTracks("Jazz")));
		assertEquals(Arrays.asList("North Wind"), titles(IPodDatabase.getPlaylistTracks("Late")));
	}

	@Test
	public void marksCountsAndRatingsAreWrittenBack() {
		long id = track("City Rain").persistentId;
		// Marking with true stores 1 and marking with false stores 2; clearTrackMarks resets both
		// to 0.
		IPodDatabase.markTrack(id, true);
		IPodDatabase.markTrack(track("Slow Tide").persistentId, false);
		assertEquals(1, track("City Rain").mark);
		assertEquals(2, track("Slow Tide").mark);
		IPodDatabase.clearTrackMarks();
		assertEquals(0, track("City Rain").mark + track("Slow Tide").mark);

		IPodDatabase.setTrackRating(3, 40);
		assertEquals(40, track("City Rain").rating);
		// An index one past the last track must be ignored without an exception.
		IPodDatabase.setTrackRating(IPodDatabase.filterTracks(null, null, null).size() + 1, 40);
		IPodDatabase.incrementPlayCount(3);
		assertEquals(8, track("City Rain").playCount);
		assertTrue(track("City Rain").lastPlayed > 0);

		// PlayCounts entries follow the same track order: 1 is Slow Tide, 2 is North Wind and 4 is
		// Last Platform. Entry 3, City Rain, is left alone, so after save and reload its
		// lastPlayed reads 0.
		PlayCounts.incrementPlayCount(1);
		PlayCounts.setRating(2, 20);
		PlayCounts.touchLastPlayed(4);
		PlayCounts.save();
		IPodDatabase.reload();
		assertEquals(5, track("Slow Tide").playCount);
		assertEquals(20, track("North Wind").rating);
		assertTrue(track("Last Platform").lastPlayed > 0);
		assertEquals(0, track("City Rain").lastPlayed);
	}

	@Test
	public void readsAlbumArtwork() {
		String drive = IPodDatabase.findIpodDrive();
		// The first reader is built from the drive path and the second from the volume path, and
		// both find the artwork. The image is 140 by 140 pixels, and a track without artwork gives
		// null.
		ArtworkDatabase artwork = new ArtworkDatabase(drive);
		artwork.open(drive + "iPod_Control/Artwork/", "ArtworkDB");
		BufferedImage image = (BufferedImage) artwork.getArtwork(track("City Rain").persistentId);
		assertEquals(140, image.getWidth());
		assertEquals(140, image.getHeight());
		assertEquals(0xFF2054A8, image.getRGB(70, 139));
		assertNull(artwork.getArtwork(track("Last Platform").persistentId));
		artwork = new ArtworkDatabase(TestIPod.VOLUME.getPath());
		artwork.open(drive + "iPod_Control/Artwork/", "ArtworkDB");
		assertNotNull(artwork.getArtwork(track("City Rain").persistentId));
	}

	@Test
	public void playCountsApplyOnlyWhenTheFileIsThere() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line : TestIPod.example()) {
			String[] f = line.split("\t");
			// Cuts fixture lines longer than 12 tab-separated fields to their first 12. Without
			// those fields no Play Counts file is written, and the values read are the database's
			// own.
			lines.add(f.length > 12 ? String.join("\t", Arrays.copyOf(f, 12)) : line);
		}
		TestIPod.layOut(lines);
		assertFalse(new File(ITUNES, "Play Counts").exists());
		assertEquals(80, track("Morning Light").rating);
		assertEquals(12, track("Morning Light").playCount);
		assertEquals(0, track("Morning Light").lastPlayed);
	}

	@Test
	public void podcastTracksAreHidden() {
		// Podcast tracks are left out of the library and the artist list but still appear in their
		// own playlist.
		assertFalse(titles(IPodDatabase.filterTracks(null, null, null)).contains("Episode One"));
		assertFalse(IPodDatabase.getArtists().contains("Radio Hour"));
		assertEquals(Arrays.asList("Episode One"), titles(IPodDatabase.getPlaylistTracks("Podcasts")));
	}

	@Test
	public void unknownIdFindsNothing() {
		// Id 1 matches no track, so the lookup gives null and the index search gives -1.
		assertNull(IPodDatabase.getTrackById(1));
		assertEquals(-1, IPodDatabase.findTrackIndexById(1));
	}
}

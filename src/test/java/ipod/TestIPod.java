/*
 * Sets up and tears down the test volume: layOut deletes any earlier volume, builds a new one at
 * VOLUME with IPodVolume and reloads IPodDatabase so lookups see only the new tracks; track and
 * titles read tracks back by title.
 */
package ipod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import app.itunes.IPodDatabase;
import app.itunes.TrackInfo;

/**
 * Lays out the stand-in iPod from stubs/example-ipod.txt under /Volumes for a test, and removes it.
 */
public class TestIPod {
	public static final File VOLUME = new File("/Volumes/TESTPOD");

	public static List<String> example() throws IOException {
		return Files.readAllLines(new File("stubs/example-ipod.txt").toPath(), StandardCharsets.UTF_8);
	}

	public static void layOut(List<String> lines) throws IOException {
		remove();
		IPodVolume.build(lines, VOLUME);
		IPodDatabase.reload();
	}

	public static void layOut() throws IOException {
		layOut(example());
	}

	public static void remove() throws IOException {
		if (!VOLUME.exists()) return;
		try (Stream<Path> paths = Files.walk(VOLUME.toPath())) {
			// Reverse path order deletes files before the folders holding them, as File.delete
			// cannot remove a folder that is not empty.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	public static TrackInfo track(String title) {
		for (Object o : IPodDatabase.searchTracks(title, false)) {
			// Only an exact title match among the search results counts; finding none fails the
			// test.
			if (((TrackInfo) o).title.equals(title)) return (TrackInfo) o;
		}
		throw new AssertionError("no track " + title);
	}

	public static List<String> titles(List tracks) {
		List<String> titles = new ArrayList<String>();
		for (Object o : tracks) titles.add(((TrackInfo) o).title);
		return titles;
	}
}

// Stand-in for the iPod (a device): lays out an iPod volume, as the project's readers read one,
// from a plain text description. Usage: java ipod.IPodVolume DESCRIPTION /Volumes/NAME
//
// The description has one tab-separated line a track or playlist; '#' starts a comment line:
//   track <title> <artist> <album> <genre> <number> <count> <rating 0-100> <plays> <seconds>
//         <file type> <artwork colour RRGGBB or -> [<new plays> <new rating>]
//   playlist <name> <track title> <track title> ...
//   smartplaylist <name> <track title> ...   (a playlist that also holds its rules)
// The last two track columns, when given, go into the Play Counts file that the iPod keeps.
package ipod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class IPodVolume {
	public static final long FIRST_ID = 5000000000L;
	public static final int FIRST_UNIQUE_ID = 100;
	private static final int SAMPLE_RATE = 8000;
	private static final int ART_SIZE = 140 * 140 * 2;
	private static final long MAC_EPOCH_OFFSET = 2082844800L;

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java ipod.IPodVolume DESCRIPTION /Volumes/NAME");
			System.exit(2);
		}
		build(Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8), new File(args[1]));
	}

	public static void build(List<String> lines, File volume) throws IOException {
		List<String[]> tracks = new ArrayList<String[]>();
		List<String[]> playlists = new ArrayList<String[]>();
		for (String line : lines) {
			if (line.trim().length() == 0 || line.startsWith("#")) continue;
			String[] f = line.split("\t", -1);
			if (f[0].equals("track") && f.length >= 12) tracks.add(f);
			else if ((f[0].equals("playlist") || f[0].equals("smartplaylist")) && f.length >= 2) playlists.add(f);
			else throw new IOException("Cannot read description line: " + line);
		}
		// Every track goes into F00 as T0001.wav, T0002.wav and so on in description order,
		// whereas the device itself spreads its songs over several Fnn folders.
		File music = new File(volume, "iPod_Control/Music/F00");
		File itunes = new File(volume, "iPod_Control/iTunes");
		File artwork = new File(volume, "iPod_Control/Artwork");
		music.mkdirs();
		itunes.mkdirs();
		artwork.mkdirs();

		ByteArrayOutputStream trackRecords = new ByteArrayOutputStream();
		ByteArrayOutputStream playCounts = new ByteArrayOutputStream();
		ByteArrayOutputStream artRecords = new ByteArrayOutputStream();
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		boolean overlay = false;
		int artCount = 0;
		long now = System.currentTimeMillis() / 1000 + MAC_EPOCH_OFFSET;
		for (int i = 0; i < tracks.size(); i++) {
			String[] f = tracks.get(i);
			String name = String.format("T%04d.wav", i + 1);
			File wav = new File(music, name);
			int seconds = Integer.parseInt(f[9]);
			writeSilence(wav, seconds);
			byte[] mhods = concat(trackString(1, f[1]), trackString(2, ":iPod_Control:Music:F00:" + name),
					trackString(3, f[3]), trackString(4, f[2]), trackString(5, f[4]), trackString(6, f[10]));
			ByteBuffer mhit = block("mhit", 120);
			mhit.putInt(4, 120).putInt(8, 120 + mhods.length).putInt(12, 6).putInt(16, FIRST_UNIQUE_ID + i);
			mhit.put(31, (byte) Integer.parseInt(f[7]));
			mhit.putInt(36, (int) wav.length()).putInt(40, seconds * 1000);
			mhit.putInt(44, Integer.parseInt(f[5])).putInt(48, Integer.parseInt(f[6]));
			mhit.putInt(56, SAMPLE_RATE * 16 / 1000).putInt(80, Integer.parseInt(f[8]));
			mhit.putLong(112, FIRST_ID + i);
			trackRecords.write(mhit.array());
			trackRecords.write(mhods);

			int newPlays = f.length > 12 && f[12].length() > 0 ? Integer.parseInt(f[12]) : 0;
			int newRating = f.length > 13 && f[13].length() > 0 ? Integer.parseInt(f[13]) : Integer.parseInt(f[7]);
			overlay |= f.length > 12;
			ByteBuffer entry = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
			entry.putInt(0, newPlays).putInt(4, newPlays > 0 ? (int) now : 0).put(12, (byte) newRating);
			playCounts.write(entry.array());

			if (!f[11].equals("-")) {
				artRecords.write(artworkItem(FIRST_ID + i, i + 1, artCount * ART_SIZE));
				writePixels(pixels, Integer.parseInt(f[11], 16));
				artCount++;
			}
		}

		ByteArrayOutputStream playlistRecords = new ByteArrayOutputStream();
		playlistRecords.write(block("mhyp", 108).putInt(4, 108).putInt(8, 108).array());
		for (String[] p : playlists) {
			ByteArrayOutputStream items = new ByteArrayOutputStream();
			if (p[0].equals("smartplaylist")) {
				items.write(block("mhod", 24).putInt(4, 24).putInt(8, 24).putInt(12, 0x32).array());
				items.write(block("mhod", 24).putInt(4, 24).putInt(8, 24).putInt(12, 0x33).array());
			}
			items.write(block("mhod", 48).putInt(4, 24).putInt(8, 48).putInt(12, 100).array());
			for (int j = 2; j < p.length; j++) {
				int index = indexOf(tracks, p[j]);
				items.write(block("mhip", 76).putInt(4, 76).putInt(8, 76).putInt(24, FIRST_UNIQUE_ID + index).putInt(28, 1).array());
			}
			byte[] title = trackString(1, p[1]);
			ByteBuffer mhyp = block("mhyp", 108);
			mhyp.putInt(4, 108).putInt(8, 108 + title.length + items.size()).putInt(16, p.length - 2);
			playlistRecords.write(mhyp.array());
			playlistRecords.write(title);
			items.writeTo(playlistRecords);
		}

		byte[] trackSection = section("mhlt", tracks.size(), 1, trackRecords.toByteArray());
		byte[] playlistSection = section("mhlp", playlists.size() + 1, 2, playlistRecords.toByteArray());
		ByteBuffer mhbd = block("mhbd", 104);
		mhbd.putInt(4, 104).putInt(8, 104 + trackSection.length + playlistSection.length);
		mhbd.putInt(12, 1).putInt(16, 0x19).putInt(20, 2);
		write(new File(itunes, "iTunesDB"), concat(mhbd.array(), trackSection, playlistSection));

		if (overlay) {
			ByteBuffer mhdp = block("mhdp", 96).putInt(4, 96).putInt(8, 28).putInt(12, tracks.size());
			write(new File(itunes, "Play Counts"), concat(mhdp.array(), playCounts.toByteArray()));
		}

		if (artCount > 0) {
			byte[] mhli = concat(block("mhli", 92).putInt(4, 92).putInt(8, artCount).array(), artRecords.toByteArray());
			byte[] mhsd = concat(block("mhsd", 96).putInt(4, 96).putInt(8, 96 + mhli.length).putInt(12, 1).array(), mhli);
			ByteBuffer mhfd = block("mhfd", 132).putInt(4, 132).putInt(8, 132 + mhsd.length).putInt(20, 1);
			write(new File(artwork, "ArtworkDB"), concat(mhfd.array(), mhsd));
			write(new File(artwork, "F1016_1.ithmb"), pixels.toByteArray());
		}
	}

	private static int indexOf(List<String[]> tracks, String title) throws IOException {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i)[1].equals(title)) return i;
		}
		throw new IOException("Playlist names an unknown track: " + title);
	}

	private static ByteBuffer block(String tag, int size) {
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		b.put(tag.getBytes(StandardCharsets.US_ASCII));
		return b;
	}

	private static byte[] concat(byte[]... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part);
		return out.toByteArray();
	}

	private static byte[] utf16(String text) {
		return text.getBytes(StandardCharsets.UTF_16LE);
	}

	// A track's string: a 40-byte header with the text's byte length at 28
	private static byte[] trackString(int type, String text) throws IOException {
		byte[] data = utf16(text);
		ByteBuffer mhod = block("mhod", 40).putInt(4, 24).putInt(8, 40 + data.length).putInt(12, type);
		mhod.putInt(24, 1).putInt(28, data.length);
		return concat(mhod.array(), data);
	}

	// An mhsd section holding a list header (tag, count) and its records
	private static byte[] section(String listTag, int count, int type, byte[] records) throws IOException {
		byte[] list = concat(block(listTag, 92).putInt(4, 92).putInt(8, count).array(), records);
		return concat(block("mhsd", 96).putInt(4, 96).putInt(8, 96 + list.length).putInt(12, type).array(), list);
	}

	// An image item keyed by the track's id, with one child naming the pixels' file and offset
	private static byte[] artworkItem(long persistentId, int albumId, int offset) throws IOException {
		byte[] name = utf16(":F1016_1.ithmb");
		ByteBuffer child = block("mhod", 136);
		child.putInt(4, 16).putInt(8, 136 + name.length).putInt(12, 2);
		child.position(24);
		child.put("mhni".getBytes(StandardCharsets.US_ASCII));
		child.putInt(40, 1016).putInt(44, offset).putInt(56, ART_SIZE);
		child.position(100);
		child.put("mhod".getBytes(StandardCharsets.US_ASCII));
		child.putInt(124, name.length);
		byte[] childBytes = concat(child.array(), name);
		ByteBuffer mhii = block("mhii", 152);
		mhii.putInt(4, 152).putInt(8, 152 + childBytes.length).putInt(12, 1).putInt(16, albumId).putLong(20, persistentId);
		return concat(mhii.array(), childBytes);
	}

	private static void writePixels(ByteArrayOutputStream out, int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		int value = (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3);
		for (int i = 0; i < ART_SIZE / 2; i++) {
			out.write(value & 0xff);
			out.write(value >> 8);
		}
	}

	private static void writeSilence(File file, int seconds) throws IOException {
		AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
		byte[] data = new byte[seconds * SAMPLE_RATE * 2];
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data), format, seconds * SAMPLE_RATE);
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
	}

	private static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}

/*
 * Copies a stack of tracks into an output folder on its own thread and reports progress to
 * registered CopyTrackListener objects. run calls copyTracks, which pops one track at a time until
 * the stack is empty or cancel is called, picks an artist/album or playlist folder for it,
 * optionally saves its album art as a PNG taken from ArtworkDatabase, and copies the file. Each
 * destination is checked with isInside against the base output folder, and the track fails if it
 * falls outside. outputPath is extended per track and restored in a finally block, so every track
 * starts from the same base.
 */
package copy;

import CommonInterface.CCopyTrackEvent;
import CommonInterface.CopyTrackInfo;
import app.itunes.IPodDatabase;
import app.itunes.TrackInfo;
import artwork.ArtworkDatabase;
import util.FolderUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.imageio.ImageIO;

public class CopyThread extends Thread
{
	private String outputPath;

	private String playlistName;
	/**
	 * Tracks are popped from the top, so the last one pushed is copied first.
	 */
	private Stack tracks;
	private int totalTracks;

	/**
	 * Both constructors set STATUS_STARTED, which run requires before copying.
	 */
	private int state;

	private int queueLimit = 250;
	/**
	 * volatile so a cancel from another thread is seen by the copy loop, which checks it before
	 * each track; the track in progress still finishes.
	 */
	private volatile boolean cancelled;

	// prefix copied file names with track numbers.
	private boolean numbering;
	private boolean artworkEnabled;
	
	private List listeners = new ArrayList();

	public synchronized void addListener(CopyTrackListener l)
	{
		listeners.add(l);
	}

	public synchronized void removeListener(CopyTrackListener l)
	{
		listeners.remove(l);
	}

	/**
	 * The fire methods hold the same lock as addListener and removeListener, so the list cannot
	 * change during dispatch; listeners run on the copy thread.
	 */
	private synchronized void fireTrackStarted(CopyTrackInfo track)
	{
		CCopyTrackEvent event = new CCopyTrackEvent(this, track);
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			CopyTrackListener l = (CopyTrackListener) i.next();
			l.onTrackStarted(event);
		}
	}

	private synchronized void fireTrackFinished(CopyTrackInfo track)
	{
		CCopyTrackEvent event = new CCopyTrackEvent(this, track);
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			CopyTrackListener l = (CopyTrackListener) i.next();
			l.onTrackFinished(event);
		}
	}

	private synchronized void fireTrackFailed(CopyTrackInfo track)
	{
		CCopyTrackEvent event = new CCopyTrackEvent(this, track);
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			CopyTrackListener l = (CopyTrackListener) i.next();
			l.onTrackFailed(event);
		}
	}

	private synchronized void fireCopyFinished()
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			CopyTrackListener l = (CopyTrackListener) i.next();
			l.onCopyFinished();
		}
	}

	
	/**
	 * enable tracks to be numbered. 
	 * @param enabled
	 */
	public void setNumbering(boolean enabled)
	{
		this.numbering = enabled;
	}

	/**
	 * Create a copy thread to copy the current playlist of music onto
	 * another folder.
	 * @param tracks
	 * @param outputPath
	 */
	public CopyThread(Stack tracks, String outputPath)
	{
		// copy track with a output path that the user specified.
		this.outputPath = outputPath + File.separator;

		// The stack passed in is held directly and copyTracks empties it; totalTracks keeps the
		// starting size for progress numbers.
		this.tracks = tracks;
		this.totalTracks = this.tracks.size();

		this.playlistName = null;
		this.numbering = false;

		this.state = CopyStatus.STATUS_STARTED;
		this.cancelled = false;

	}

	public CopyThread(Stack tracks, String outputPath, String playlistName)
	{
		// copy track with a output path that the user specified.
		this.outputPath = outputPath + File.separator;

		this.tracks = tracks;
		this.totalTracks = this.tracks.size();

		// A playlist named Library counts as no playlist, so its tracks go into artist/album
		// folders.
		if("Library".equals(playlistName))
		{
			this.playlistName = null;
		}
		else
		{
			this.playlistName = playlistName;
		}

		this.state = CopyStatus.STATUS_STARTED;
	}

	public void setArtworkEnabled(boolean enabled)
	{
		this.artworkEnabled = enabled;
	}

	public void run()
	{
		if (state == CopyStatus.STATUS_STARTED)
		{
			copyTracks();
		}

	}

	public void cancel()
	{
		cancelled = true;
	}

	private void copyTracks()
	{
		String artistName 				= "";
		String albumName 				= "";
		String title 					= "";
		long trackNumber 				= 0;

		long trackIdx 					= 0;

		File outFile 					= new File(outputPath);

		/**
		 * create directory if it doesn't exist.
		 */
		if (outFile.exists() == false)
		{
			// The base output folder is created before any track is handled.
			outFile.mkdirs();
		}

		// initialize album artwork database for extraction.
		ArtworkDatabase artworkDb = new ArtworkDatabase(IPodDatabase.findIpodDrive());

		// open artworkDb
		artworkDb.open(	IPodDatabase.findIpodDrive() + File.separator + "iPod_Control" + File.separator + "Artwork" + File.separator,
						"ArtworkDB");

		while (tracks.size() != 0 && !cancelled)
		{

			trackIdx++;
			TrackInfo t = (TrackInfo) tracks.pop();

			String saveOutputPath = outputPath;

			try
			{

				artistName = t.artist;
				albumName = t.album;
				trackNumber = t.trackNumber;
				title = t.title;

				if (artistName != null)
				{
					artistName = artistName.trim();
				}
				if (albumName != null)
				{
					albumName = albumName.trim();
				}
				if (title != null)
				{
					title = title.trim();
				}

				// get path of this file.
				String filePath = t.filePath;

				// A missing source throws CFileNotFoundException, which the catch below reports as
				// a failed track.
				boolean exists = (new File(filePath)).exists();

				if (exists == false)
				{
					String problem = "THROW Cannot find file.";
					throw new CFileNotFoundException(problem, filePath);
				}

				if (artistName == null)
				{
					artistName = "";
				}
				if (albumName == null)
				{
					albumName = "";
				}

				// Numbers get two digits: with a playlist, the position in copy order (trackIdx 3
				// gives 03, and failed tracks still advance it); without one, the album track
				// number. Tracks whose trackNumber is 0 are never numbered.
				NumberFormat format = new DecimalFormat("00");
				// number this track copy.
				if (numbering && trackNumber > 0)
				{
					if(playlistName == null)
					{
						title = format.format(trackNumber) + " " + title;		
					}
					else
					{
						title = format.format(trackIdx) + " " + title;
					}
				}

				if (playlistName == null)
				{
					// Library copies go to base + artist + separator + album; isInside rejects
					// names such as .. that would resolve above the base folder.
					outputPath = outputPath + artistName + File.separator + albumName;
					outFile = new File(outputPath);
					if (!isInside(saveOutputPath, outFile))
					{
						throw new IOException("Invalid output path: " + outputPath);
					}
					// artist album does not exist, implicitly create it!
					if (outFile.exists() == false)
					{
						outFile.mkdirs();
					}
				}

				else
				{
					// Playlist copies all go into one folder named after the playlist.
					outputPath = outputPath + playlistName + File.separator;
					outFile = new File(outputPath);
					if (!isInside(saveOutputPath, outFile))
					{
						throw new IOException("Invalid output path: " + outputPath);
					}
					FolderUtil.ensureDirectory(outputPath);
					if (outFile.exists() == false)
					{
						outFile.mkdirs();
					}

				}

				// notify listeners that copying this track has started.
				if (listeners != null && listeners.size() > 0)
				{
					// The index is how many tracks have been popped so far, so the first of 10
					// reports 1.
					CopyTrackInfo track = new CopyTrackInfo(artistName, albumName, title, totalTracks - tracks.size(), t.persistentId);
					track.totalTracks = totalTracks;
					track.trackId = t.trackId;
					fireTrackStarted(track);
				}

				if (artworkEnabled)
				{

					// try to extract artwork from track.
					try
					{
						if (artworkDb != null && artworkDb.isReady())
						{

							// Any failure while exporting artwork is printed and does not fail the
							// track.
							BufferedImage artwork = (BufferedImage) artworkDb.getArtwork(t.persistentId);

							if (artwork != null)
							{
								String artworkFileName = "";

								// define file name for artwork to save as.
								if (albumName == null || albumName.equals(""))
								{
									// With no album name, the current time in milliseconds names
									// the image file.
									artworkFileName = String.valueOf(new GregorianCalendar().getTimeInMillis());
								}

								// assign file name to album name if valid.
								else
								{
									artworkFileName = albumName;

								}

								// Slashes are removed from the name; an existing PNG of that name
								// is not overwritten, so the tracks of one album share one image.
								File artworkFile = new File(outputPath + File.separator + artworkFileName.replaceAll("/", "") + ".png");

								// export artwork image to png for this track.
								if (artworkFile != null && artworkFile.exists() == false && isInside(saveOutputPath, artworkFile))
								{
									ImageIO.write(artwork, "PNG", artworkFile);
								}
							}
						}
					}
					catch (Exception e)
					{
						System.out.println(e.toString());
					}

				}

				// *****************************************************
				// Copy the track file into the output folder
				// *****************************************************
				if (filePath.equals("NOTFOUND") == false)
				{

					// The extension keeps its dot, and a path with no dot gets an empty extension;
					// the copy is named after the possibly numbered title.
					int extensionIndex = filePath.lastIndexOf(".");
					if (extensionIndex == -1)
					{
						extensionIndex = filePath.length();
					}

					String fileExtension = filePath.substring(extensionIndex, filePath.length());

					this.outputPath = outputPath + File.separator + title + fileExtension;

					if (!isInside(saveOutputPath, new File(this.outputPath)))
					{
						throw new IOException("Invalid output path: " + this.outputPath);
					}

					String inFileString = filePath;
					// copyFile returns true without copying when the destination already exists,
					// so a file of the same name is never overwritten.
					copyFile(inFileString, this.outputPath);

				}

				// finished copying this file.

				if (listeners != null && listeners.size() > 0)
				{
					CopyTrackInfo track = new CopyTrackInfo(artistName, albumName, title, totalTracks - tracks.size(), t.persistentId);
					track.totalTracks = totalTracks;
					track.trackId = t.trackId;
					fireTrackFinished(track);
				}

			}
			catch (Exception e)
			{
				if (listeners != null && listeners.size() > 0)
				{
					// Failures report the same fields as success, so listeners can match them to
					// the started event.
					CopyTrackInfo track = new CopyTrackInfo(artistName, albumName, title, totalTracks - tracks.size(), t.persistentId);
					track.totalTracks = totalTracks;
					track.trackId = t.trackId;
					fireTrackFailed(track);
				}
				
				System.out.println(e.toString());
			}
			finally

			{
				// outputPath was extended for this track; without this reset the next track's
				// folder would nest inside this one.
				this.outputPath = saveOutputPath;
			}

		}

		// notify listeners that all tracks have been processed.
		if (listeners != null && listeners.size() > 0)
		{
			// Also sent after cancel, once the loop stops.
			fireCopyFinished();
		}

	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and appends a separator to
	 * the base so /out2 does not count as inside /out; the base itself counts as inside. Example:
	 * base /out and target /out/a/../b gives /out/b, which is inside.
	 */
	private static boolean isInside(String basePath, File target) throws IOException
	{
		String base = new File(basePath).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Returns false if the source is missing and true without copying if the destination exists.
	 * The whole source is memory-mapped and written in one call; any failure is rethrown as a
	 * plain IOException without its cause, and both channels are closed in finally.
	 */
	public static boolean copyFile(String inFileString, String outFileString) throws IOException
	{

		FileChannel inChannel = null;

		FileChannel outChannel = null;

		File sourceFile = new File(inFileString);
		File destinationFile = new File(outFileString);

		if (sourceFile.exists() == false)
		{
			return false;
		}

		if (destinationFile.exists() == true)
		{
			return true;
		}

		try
		{
			inChannel = new FileInputStream(sourceFile).getChannel();
			outChannel = new FileOutputStream(destinationFile).getChannel();

			long size = inChannel.size();
			outChannel.write(inChannel.map(FileChannel.MapMode.READ_ONLY, 0, size));
		}
		catch (Exception e)
		{
			throw new IOException();
		}
		finally
		{
			if (inChannel != null)
			{
				inChannel.close();
			}
			if (outChannel != null)
			{
				outChannel.close();
			}
		}

		return true;
	}

}

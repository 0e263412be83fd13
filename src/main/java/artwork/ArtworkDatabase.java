/*
 * Parses an artwork database file into AlbumEntry records keyed by song id and decodes their
 * images into BufferedImages. open builds the file path and calls parseDatabase, which reads a
 * fixed header and then child blocks, handing type-1 blocks to readAlbum and skipping the rest by
 * their declared size. readAlbum adds one AlbumEntry per record, with the ArtworkEntry images
 * found in it, and keeps albums sorted by songId. getArtwork binary-searches albums for a song id,
 * picks an image entry by its artworkId, and reads raw 16-bit RGB565 pixels from the referenced
 * file at that entry's dataOffset.
 */
package artwork;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Parses an album artwork database (ArtworkDB).
 */
public class ArtworkDatabase

{

	private String dbPath;
	private String folder;
	private int itemCount;

	/** flag for checking current initialization status. **/
	private boolean initialized	= false;

	/** whether the opened file is an ArtworkDB **/
	private boolean isArtworkDb;

	private boolean ready;
	private boolean parsing;

	/**
	 * photo albums within this database (sorted by song id)
	 */
	private ArrayList albums;

	public ArtworkDatabase(String rootPath)
	{
		this.basePath	= rootPath;
		this.dbPath = rootPath;
		// dbPath stays empty until open builds it from a folder and file name; basePath keeps
		// rootPath for locating artwork files later.
		this.dbPath = "";		
		this.albums	= new ArrayList();
		this.entries	= new ArrayList();
		this.imageEntries 	= new ArrayList();
		itemCount 		= 0;
		ready			= false;
		parsing			= false;
		retryCount		= 0;
		initialized 	= false;

	}

	/**
	 * Number of times parsing has been retried after an error.
	 */
	private int retryCount;

	/**
	 * entries in this database
	 */
	private ArrayList entries;

	private ArrayList imageEntries;

	/**
	 * Base path of this artwork database
	 */
	private String basePath;

	private long lastModified;

	private int artworkSize;

	/**
	 * Is this album data interface ready?
	 */
	public boolean isReady()
	{
		return ready;
	}

	/**
	 * Loads database with folder and filename specified.
	 * @param folder
	 * @param fileName
	 */
	public void open(String folder, String fileName)
	{
		// if folder exists, try to open.
		String folderPath = folder;

		File test = new File(folderPath);

		if (test.exists())
		{

			this.folder 	= folderPath;
			this.dbPath = folderPath + File.separator + fileName;
			this.itemCount = 0;
			// ready records whether parsing succeeded; isArtworkDb is set after parsing either
			// way, and is true only when the name is exactly ArtworkDB.
			ready = parseDatabase();

			isArtworkDb = fileName.equals("ArtworkDB");

		}

		// folder does not exist. Exit.
		else
		{
			ready = false;
		}
	}

	private boolean parseDatabase()

	{

		parsing 			= true;
		int itemType 		= 0;
		int dataType		= 0;

		LittleEndianInputStream libin = null;

		String originalPath = dbPath;

		File originalByte = new File(originalPath);

		try

		{

			lastModified = originalByte.lastModified();
			libin = new LittleEndianInputStream(
					new FileInputStream(originalByte));

			// Clearing first means a retry or a second open starts from empty lists instead of
			// appending duplicate albums.
			albums.clear();
			entries.clear();

			itemCount = 0;

			// The fixed header is a 4-byte tag, sixteen 4-byte little-endian ints and 64 more
			// bytes, 132 bytes in all; only numberOfChildren steers the parse.
			String mhfd 					= new String(libin.readBytes(4));
			int headerSize 					= libin.readIntLe();
			int headerTotalSize 			= libin.readIntLe();
			int unknown2 					= libin.readIntLe();
			int unknown3 					= libin.readIntLe();
			int numberOfChildren 			= libin.readIntLe();
			int nextTrackID 				= libin.readIntLe();
			
			int unknown4 					= libin.readIntLe();
			int unknown5 					= libin.readIntLe();
			int unknown6 					= libin.readIntLe();
			int numberOfUnknown1 			= libin.readIntLe();
			int number0fFiles 				= libin.readIntLe();
			int number0fPlaylists 			= libin.readIntLe();
			int number0fPlaylists2 			= libin.readIntLe();
			int number0fUnknown2s 			= libin.readIntLe();
			int unusedUnknown11 			= libin.readIntLe();
			
			int unusedUnknown12 			= libin.readIntLe();

			byte[] unknownSection 			= libin.readBytes(64);
			
			for (int i = 0; i < numberOfChildren; i++)
			{
				// Each child starts with a 96-byte header: a 4-byte tag, three ints and 80 bytes.
				String fileHeader = new String(libin.readBytes(4));
				int fileHeaderFullSize = libin.readIntLe();
				int fileHeaderTotalSize = libin.readIntLe();
				int dataTypes = libin.readIntLe();
				byte[] generalData = libin.readBytes(80);

				// Type 1 children hold album lists; any other type is skipped by its total size
				// minus the 96 header bytes already read, so a total size of 200 skips 104 bytes.
				switch (dataTypes)

				{
					case 1:
					readAlbum(libin);
					break;
					default:
						{
							libin.readBytes(fileHeaderTotalSize - 96);
						}
					break;
				}
			}
		}

		catch(Exception e)

		{
			// Any failure lands here, including a NullPointerException from new String when
			// readBytes returned null at end of file.
			System.out.println("Error in Photo Db Filestream.\r\n" + e.toString());
			// retryCount is reset only in the constructor, so at most 10 retries happen over this
			// instance's life; each retry reopens the file and parses from the start.
			if(retryCount < 10)
			{
				retryCount++;
				return parseDatabase();
			}
			else
			{
				parsing = false;
				return false;
			}
		}

		finally
		{
			// The stream opened by this call is closed on every path, including after a nested
			// retry has returned.
			try
			{
				if(libin != null)
				{
					libin.close();
				}
			}
			catch(Exception e)
			{}
		}

		return true;
	}

	/**
	 * An album list is a 4-byte tag, two ints and an 80-byte header (92 bytes), then numItem
	 * records of 152 fixed bytes each, every record followed by childCount child blocks.
	 */
	private void readAlbum(LittleEndianInputStream libin)
	{
	    String libraryDataset = new String(libin.readBytes(4));
	    int unknownFiled1 = libin.readIntLe();
	    int numItem = libin.readIntLe();
	    byte[] albumListHeader = libin.readBytes(80);
	    for(int i = 0; i < numItem; i++)
	    {
	        // itemCount counts albums across all album lists in the file, not per list.
	        ++itemCount;
	        String block = new String(libin.readBytes(4));
	        int proprietaryID1 		= libin.readIntLe();
	        int proprietaryID2 		= libin.readIntLe();
	        int childCount 			= libin.readIntLe();
	        int albumID 			= libin.readIntLe();
	        long songId 			= libin.readLongLe();
	        int unknown1 			= libin.readIntLe();
	        int unknown2 			= libin.readIntLe();
	        int unknown3 			= libin.readIntLe();
	        int albumFieldsOffset 	= libin.readIntLe();
	        int groupID 			= libin.readIntLe();
		
			// albumID is widened to long; songId is the 8-byte key that getArtwork later matches
			// against a persistent id.
			AlbumEntry album = new AlbumEntry(albumID,songId,groupID);

			byte unknownSection1[] = libin.readBytes(104);
			
			
			// Each child begins with 16 bytes: tag, two ints and a type flag; types other than 2
			// and 5 are skipped by blockLength - 16, so a 40-byte block skips 24 more bytes.
			for(int j = 0; j < childCount; j++)
	        {
	            String nothing = new String(libin.readBytes(4));
	            long skipUn2 = libin.readIntLe();
	            long blockLength = libin.readIntLe();
	            long imageTypeFlag = libin.readIntLe();

	            if(imageTypeFlag == 2 || imageTypeFlag == 5)
	            {
					ArtworkEntry art = new ArtworkEntry();

		            int unknownField1 = libin.readIntLe();
		            int unknownField2 = libin.readIntLe();

		            String imageBlock = new String(libin.readBytes(4));

		            int unknownField3 = libin.readIntLe();
		            int unknownField4 = libin.readIntLe();
		            int unknownField5 = libin.readIntLe();

					art.format = libin.readIntLe();
		            int fileOffset = libin.readIntLe();

             		libin.readIntLe();
					libin.readIntLe();
	              	int fileNameLength = libin.readIntLe();

		            byte unknownSection3[] = libin.readBytes(40);

		            String unknownType2 = new String(libin.readBytes(4));

		            long unknownSection4 = libin.readIntLe();
		            long unknownSection5 = libin.readIntLe();
		            long unknownSection6 = libin.readIntLe();
					long unknownSection7 = libin.readIntLe();
					long unknownSection8 = libin.readIntLe();
					// stringLen is a byte count and the name follows as two-byte characters, so 6
					// gives three characters; an odd value such as 5 reads 6 bytes, since the loop
					// runs until the count drops to zero or below.
					long stringLen = libin.readIntLe();
					long unknownSection9 = libin.readIntLe();
					long unknownSection10 = libin.readIntLe();

					byte lilbuff[] = new byte[2];
					String s = "";

					// the name is stored as two-byte little-endian characters
					while(stringLen > 0)
					{
						lilbuff = libin.readBytes(2);
						// Two bytes 0x34, 0x12 become 0x1234 and then one char.
						char letter = (char) readLittleEndianInt(lilbuff);
						s += letter;
						stringLen -= 2;
					}

					art.length = fileNameLength;

					// Type 5 entries carry only a path; type 2 entries carry the artworkId and
					// dataOffset that getArtwork needs, which is why getArtwork skips entries with
					// a null artworkId.
					if(imageTypeFlag == 5)
					{
						art.path = s;
					}

					else
					{
						art.artworkId = s;
						art.dataOffset = fileOffset;
					}

					// The name can end off a 4-byte boundary, and the next child block starts only
					// after skipPadding realigns the stream.
					libin.skipPadding();

					album.images.add(art);

	            }
	            else
	            {
	                libin.skip(blockLength - 16);
	            }

	        }

			albums.add(album);
	    }

		// Sorting after each album list keeps albums in songId order for the binary search in
		// findAlbumIndex.
		Collections.sort(albums, new AlbumComparator());
	}

	/**
	 * Builds an int from 2 to 4 bytes, least significant first; each byte is made unsigned so 0xFF
	 * adds 255 rather than -1. Example: 0x34, 0x12 gives 0x1234. Fewer than 2 bytes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int readLittleEndianInt(byte b[])
	{
		int i;
		int len = 0;
		int j = 0;
		i = len + (toUnsigned(b[j++]) << 0);
		i += (toUnsigned(b[j++]) << 8);
		if(b.length > 2)
		{
			i += (toUnsigned(b[j++]) << 16);
		}

		if(b.length > 3)
		{
			i += (toUnsigned(b[j++]) << 24);
		}
		
		return i;
	}

	public static int toUnsigned(byte a)
	{
		return (int) a & 0xFF;
	}

	/**
	 * binary search for the album entry with the given song id
	 *
	 * @param songId
	 * @return index of the album, negative if not found
	 */
	private int findAlbumIndex(long songId)
	{
		// binarySearch needs the list sorted by the same comparator, so albums is sorted again
		// first; the probe needs only a songId because the comparator reads nothing else.
		Collections.sort(albums, new AlbumComparator());
		AlbumEntry searchItem = new AlbumEntry(0, songId, 0);

		// A miss returns minus the insertion point minus one, which is always negative.
		return Collections.binarySearch(albums, searchItem, new AlbumComparator());
	}

	public Image getArtwork(long persistentId)
	{
		BufferedImage returnArtwork = null;

		String name = "";
		int nameOffset = 0;
		int artworkWidth = 0;
		int artworkHeight = 0;

		// The persistent id is matched against each album's songId.
		int albumIndex = findAlbumIndex(persistentId);

		if(albumIndex < 0)
		{
			return null;
		}

		// artworkSize stays SIZE_OTHER unless an entry's id contains one of the three markers
		// below.
		artworkSize = ArtworkSize.SIZE_OTHER;

			AlbumEntry album = (AlbumEntry) albums.get(albumIndex);

			Iterator it = album.images.iterator();

			while(it.hasNext())
			{
				ArtworkEntry pe = (ArtworkEntry)it.next();

				// entries that only carry a path have no artwork id
				if(pe.artworkId == null)
				{
					continue;
				}

				// The three tests run in order, so an id containing several markers ends with the
				// last match's size.
				if(pe.artworkId.indexOf("F1016") != -1)
				{
					artworkSize = ArtworkSize.SIZE_140;
					artworkWidth = 140;
					artworkHeight = 140;
				}

				if(pe.artworkId.indexOf("F1027") != -1)
				{
					artworkSize = ArtworkSize.SIZE_100;
					artworkWidth = 100;
					artworkHeight = 100;
				}

				if(pe.artworkId.indexOf("F1029") != -1)
				{
					artworkSize = ArtworkSize.SIZE_200;
					artworkWidth = 200;
					artworkHeight = 200;
				}

				// The first entry that matched any marker wins and the loop stops; later entries
				// are never examined.
				if(artworkWidth != 0 && artworkHeight != 0)
				{
					if(pe.artworkId != null)
					{
						name = pe.artworkId;
						nameOffset = pe.dataOffset;
						break;
					}
				}
			}

		// Zero width means no entry matched, and null is returned.
		if(artworkWidth != 0 && artworkHeight != 0)
		{


			
			String artworkPath = name.replaceAll(":", "");

			// The file is looked up in the Artwork folder under basePath using the id with colons
			// removed; if nothing exists there, null is returned before any stream is opened.
			String artworkLocation = basePath + File.separator + "iPod_Control" + File.separator + "Artwork" + File.separator + artworkPath; 
			
			boolean exists = (new File(artworkLocation)).exists();
			
			if(!exists)
			{
				return null;
			}
			
			
			DataInputStream fis;
			
			try 
			{
				// For opening, colons in the id become path separators instead, so an id like a:b
				// opens the file b inside folder a.
				fis = new DataInputStream(new FileInputStream(basePath + File.separator + "iPod_Control" + File.separator + "Artwork" + File.separator + artworkPath.replaceAll(":", File.separator)));
			} 
			catch (FileNotFoundException e1) 
			{
				e1.printStackTrace();
				return null;
			}
			

			BufferedImage img = new BufferedImage(artworkWidth, artworkHeight,BufferedImage.TYPE_INT_ARGB);

			try 
			{
				// dataOffset is the image's byte position in the file; a failed skip is only
				// printed, and reading continues from the current position.
				fis.skipBytes(nameOffset);
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}

			try
			{


				// Pixels are read row by row as two little-endian bytes each, so a 140 by 140
				// image reads 39,200 bytes; any failure, such as end of file, discards the whole
				// image and null is returned.
				byte bytes[] = new byte[2];
				for(int j = 0; j < artworkHeight; j++)
				{
					for(int x = 0; x < artworkWidth; x++)
					{
						bytes[0] = fis.readByte();
						bytes[1] = fis.readByte();
						int	new16Bit = readLittleEndianInt(bytes);
						img.setRGB(x,j,convertRgb565ToArgb(new16Bit));
					}
				}
			}
			catch(Exception e)
			{
				img = null;
				System.out.println("ArtworkDB: Error reading bmps\r\n" + e.toString());
			}

			if (fis != null)
			{
				try 
				{
					fis.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}	
			}

			if (img != null)
			{
				returnArtwork = img;	
			}
		}
		else return null;
		return returnArtwork;
	}

    private int convertRgb565ToArgb(int rgb565)
	{
		short R5 =0;
		short G6 =0;
		short B5 =0;

		// Example: 0xF800 gives R5 = 31, G6 = 0 and B5 = 0, so R8 = 248 and the result is
		// 0xFFF80000.
		R5 = (short) ((rgb565 & 0xF800) >> 11) ;
		G6 = (short) ((rgb565 & 0x07E0) >> 5) ;
		B5 = (short) (rgb565    & 0x001F);

		// expand the 5 and 6 bit channels to 8 bits
		short R8 = (short) (R5 << 3);
		// The shifts leave the low bits zero, so full intensity becomes 248 for red and blue and
		// 252 for green, not 255.
		short G8 = (short) (G6 << 2);
		short B8 = (short) (B5 << 3);

		// fully opaque alpha
		return R8 << 16 | G8 << 8 | B8 << 0 | 0xFF000000;
	}

}

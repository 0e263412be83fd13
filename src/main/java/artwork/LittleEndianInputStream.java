/*
 * Reads little-endian integers and raw byte blocks from a wrapped stream while counting the bytes
 * consumed, so callers can realign to 4-byte boundaries with skipPadding. Read failures are
 * swallowed: readBytes returns null and the integer readers return 0, so callers get null or zero
 * values instead of an exception.
 */
package artwork;

import java.io.DataInputStream;
import java.io.InputStream;

	/**
	  A stream for reading little-endian-stored data.
	  Keeps count of the bytes read so that padding can be skipped.
	  <p>Based on <code>DataInputStream</code>.
	*/ 
	public class LittleEndianInputStream extends DataInputStream 
	{
		private long position = 0;

		/**
		 * alignCounter starts at the start of the stream and is never reset, so padding is
		 * measured from the start of the file.
		 */
		private long alignCounter = 0;

		public LittleEndianInputStream(InputStream i)
		{
			super(i);
			
		}

		public byte[] readBytes(int size)
		{
			try
			{
				// Both counters move before the read, so they also count bytes from a read that
				// fails.
				position	+= size;
				alignCounter+= size;
				byte[] b = new byte[size];
				super.readFully(b, 0, b.length);
				
				return b;
			}
			catch(Exception e)
			{
				return null;
			}
		}

		public int readIntLe()
		{
			position	+= 4;
			alignCounter+= 4;
			try {
				byte[] buffer = new byte[4];
				super.readFully(buffer, 0, 4);
				// Byte 0 is least significant: bytes 01 02 00 00 give 0x0201, which is 513.
				return
					(int)((((      0L |
							(buffer[3] & 255))<<8  |
							(buffer[2] & 255))<<8  |
							(buffer[1] & 255))<<8  |
							(buffer[0] & 255));
			}
			catch(Exception e)
			{
				return 0;
			}
		}

		public long readLongLe()
		{
			position	+= 8;
			alignCounter+= 8;
			try {
				byte[] buffer = new byte[8];
				super.readFully(buffer, 0, 8);
				return
					(long)((((((((         	0L |
							(buffer[7] & 255))<<8  |
							(buffer[6] & 255))<<8  |
							(buffer[5] & 255))<<8  |
							(buffer[4] & 255))<<8  |
							(buffer[3] & 255))<<8  |
							(buffer[2] & 255))<<8  |
							(buffer[1] & 255))<<8  |
							(buffer[0] & 255));
			}
			catch(Exception e)
			{
				return 0;
			}

		}

		/** skips bytes and keeps the read counters up to date **/
		public long skip(long skipBytes)
		{
			long skipped = 0;
			try
			{
				// super.skip may skip fewer bytes than asked; only the count actually skipped is
				// added to the counters.
				skipped = super.skip(skipBytes);
			}
			catch(Exception e)
			{
				return 0;
			}
			
			position += skipped;
			alignCounter += skipped;
			return skipped;
		}


		public boolean skipPadding()
		{		
			// Example: after 10 bytes padding is 2, so 2 more bytes are read and the counter
			// reaches 12.
			long padding = alignCounter % 4;
			
			if(padding == 0)
			{
				return false;
			}
			
			else
			{
				readBytes((int) (4 - padding));
				return true;
			}
		}
}

/*
 * Extends DataInputStream with little-endian readers for the database's binary layout and keeps
 * two running byte counters. Every read method catches its own exceptions and returns 0 or null,
 * so callers find the end through available() rather than errors. IPodDatabase resets chunkOffset
 * at each record's tag to measure positions within it, while totalOffset counts from the start of
 * the stream.
 */
package app.itunes;

import java.io.DataInputStream;
import java.io.InputStream;

public class ITunesDataReader extends DataInputStream {
    /**
     * Advanced by every read; record parsers subtract it from declared lengths to find how much of
     * a record is left.
     */
    public long chunkOffset = 0;
    /**
     * Never reset, so loadDatabase can compare it with the size the stream reported at the start.
     */
    public long totalOffset = 0;
    public int textEncoding; // 0 = little-endian two-byte strings
    public ITunesDataReader(InputStream in) {
        super(in);
    }
    
    public void resetChunkOffset()
    {
        this.chunkOffset = 0;
    }
    
	public long skip(long skip) 
	{
		long num = 0;
		try {
			// Unlike the readers, the counters below grow by the bytes actually skipped, which may
			// be fewer than requested, and by nothing if skipping throws.
			num = super.skip(skip);
		} catch (Exception e) {return 0;}
		this.chunkOffset += num;
		this.totalOffset += num;
		return num;
	}
	
	public char[] readChars(int length)
	{
		try {
			// The counters grow by length before reading; each char is two bytes, big-endian,
			// through readChar, and null is returned when fewer than twice length bytes are
			// available.
			this.chunkOffset += length;
			this.totalOffset += length;
			if (length > super.available() / 2) throw new java.io.EOFException();
			char[] data = new char[length];			
			for (int i=0;i<length;i++) {
				data[i]= (char)super.readChar();			
			}
			return data;
		} catch (Exception ex) {return null;}
	}
	
	public byte[] readBytes(int length)
	{
		try {
			// The counters grow by the full length even when fewer bytes remain; the array is cut
			// to what available() reports, so asking for 80 with 30 left returns 30 bytes.
			this.chunkOffset += length;
			this.totalOffset += length;
			byte[] data = new byte[Math.min(length, Math.max(super.available(), 0))];
			super.read(data, 0, data.length);
			return data;
		} catch (Exception ex) {return null;}
	}
	
	// Read 1 signed byte
	public int readInt8()
	{
		try {
			this.chunkOffset ++;
			this.totalOffset ++;
			return super.readByte();
		} catch (Exception ex) {return 0;}
	}
	
	// Read 2 bytes little endian
	public short readInt16()
	{
		try {
			this.chunkOffset += 2;
			this.totalOffset += 2;
			byte[] bytes = new byte[2];                   
			short value=0;  
			super.readFully(bytes, 0, 2);
			// Low byte first and signed: bytes 0x10 0x27 give 0x2710, which is 10000, while a high
			// byte of 0x80 or more gives a negative value.
			value = (short) (((bytes[1] & 0xff) << 8) | (bytes[0] & 0xff));                       
			return value;
		} catch (Exception ex) {return 0;}
	}
	
	// Read 4 bytes little endian
    public long readUInt32() {         
        this.chunkOffset += 4;
        this.totalOffset += 4;          
        try{
                long value=0;            
                byte[] bytes = new byte[4];                   
                super.readFully(bytes, 0, 4);

                // Masking keeps each byte unsigned and the long casts stop the top byte from
                // turning negative, so results run from 0 to 4294967295.
                value = ((long)(bytes[3] & 0xff) << 24) | ((long)(bytes[2] & 0xff) << 16) | ((long)(bytes[1] & 0xff) << 8) | (bytes[0] & 0xff);
                return value;
              
        }catch (Exception e) {return 0;}
    }
    
    // Read 8-byte little-endian
    public long readUInt64() {
        this.chunkOffset += 8;
        this.totalOffset += 8;

        try{
                long value=0;            
                byte[] bytes = new byte[8];                   
                super.readFully(bytes, 0, 8);

                // Eight bytes, low byte first; the top bit becomes the sign, so stored values of
                // 2^63 or more come out negative.
                value = ((long)(bytes[7] & 0xff) << 56) | ((long)(bytes[6] & 0xff) << 48) | ((long)(bytes[5] & 0xff) << 40) | ((long)(bytes[4] & 0xff) << 32) | ((long)(bytes[3] & 0xff) << 24) | ((long)(bytes[2] & 0xff) << 16) | ((long)(bytes[1] & 0xff) << 8) | (bytes[0] & 0xff);                    

                return value;
        }catch (Exception e) {return 0;}
    }
}

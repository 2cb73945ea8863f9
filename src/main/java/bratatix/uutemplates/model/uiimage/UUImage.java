/*
 * Compresses a one-bit-per-pixel image into a byte list with a binary arithmetic coder that
 * predicts each pixel from its left, above and above-left neighbours. UUImage_Pack writes the
 * header, optionally measures fixed frequencies with calculateContext, then calls UUImage_Encode,
 * which walks the rows and feeds each bit to encode_bit. encode_bit narrows low and range,
 * push_out_bits renormalizes and emits bits through output_bit into the shared stream field, and
 * done_encoding and done_outputing_bits flush the tail. All coder state lives in fields, so each
 * encode must begin with start_outputing_bits and start_encoding.
 */
package bratatix.uutemplates.model.uiimage;

import static bratatix.uutemplates.model.uiimage.UIImageConstants.*;

import java.util.LinkedList;
import java.util.List;

public class UUImage {
	
	//Functions for encoder	
	private List<Byte>  stream = new LinkedList<Byte>();
	
	/**
	 * Writes a decided bit, then one opposite bit for each underflow step counted in
	 * bits_to_follow, leaving that count at zero.
	 */
	private void bit_plus_follow(int bit)
	{
		output_bit(bit);
		while (bits_to_follow > 0)
		{
			output_bit(bit ^ 0x01);	
			bits_to_follow--;
		}
	}
	
	/**
	 * Bottom of the coding interval, masked to 32 unsigned bits after every change.
	 */
	private long low;
	
	private long range;
	
	/**
	 * Underflow steps whose bit is not yet known; emitted after the next decided bit.
	 */
	private int bits_to_follow;
	
	/**
	 * Bits enter at bit 7 and move down, so the first bit of each byte ends at bit 0.
	 */
	private long buffer;
	
	private int bits_to_go;
	
	/**
	 * Bits already moved into stream, counted in whole bytes.
	 */
	private int bits_count;

	private void start_outputing_bits()
	{
		buffer = 0;
		bits_to_go = 8;
		bits_count = 0;
	}

	/**
	 * A full byte is flushed only at the start of the next call, so on return bits_to_go is 0 to 7
	 * and a full buffer may still be held.
	 */
	private void output_bit(int bit)
	{
		if ( bits_to_go == 0 )
		{
			stream.add( (byte) buffer );
			
			bits_count += 8;
			
			bits_to_go = 8;
		}
		
		buffer = buffer >>> 1;
		if ( (bit & 0x01) != 0)
			buffer |= 0x80;
		
		bits_to_go--;
	}
	
	/**
	 * Shifts a partial last byte down to bit 0 and returns the total number of coded bits. When the
	 * bits end on a byte boundary that byte was already flushed, so nothing is added.
	 */
	private int done_outputing_bits()
	{
		if ( bits_to_go < 8 )
			stream.add((byte)(buffer >>> bits_to_go) );	

		// Example: 3 pending bits leave bits_to_go at 5; the shift moves them from bits 7..5 to
		// 2..0 and the count grows by 3.
		bits_count += 8 - bits_to_go;
		
		return bits_count;
	}
	
	private int split_region( byte freq_b, byte freq_t )
	{
		long A = range;
		long M = (long) (freq_b+freq_t) << (Freq_bits-1);
		Byte B = freq_b;
		long T = 0;
		
	    if ( A >= M )
	    {
	    	A -= M;
	    	T += B;
	    }
	    
	    A <<= 1;
	    T <<= 1;
	    if ( A >= M )
	    {
	    	A -= M;
	    	T += B;
	    }
	    
	    A <<= 1;
	    T <<= 1;
	    if ( A >= M )
	    {
	    	A -= M;
	    	T += B;
	    }
	    
	    A <<= 1;
	    T <<= 1;
	    if ( A >= M )
	    {
	    	A -= M;
	    	T += B;
	    }
	    
	    A <<= 1;
	    T <<= 1;
	    if ( A >= M )
	    {
	    	A -= M;
	    	T += B;
	    }
	    
	    A <<= 1;
	    T <<= 1;
	    if ( A >= M )
	    {
	    	T += B;
	    }
	    
	    return (int) T << (Freq_bits-Freq_SB);
	}
		
	public int split_region_na( byte freq_b )
	{
		return freq_b * (short) (range/Freq_full) << (Freq_bits-Freq_SB);
	}
	
	private void push_out_bits()
	{
		// While range is at most a quarter: an interval wholly in the upper or lower half fixes
		// its next bit, one straddling the middle is moved down a quarter and counted as pending;
		// then both values double.
		while ( range <= Code_quarter )
		{
			if ( low >= Code_half )
			{
				bit_plus_follow(1);
				low -= Code_half;
				low &= MASK_INT;
			}		    	
			else  
			{
				if ( low + range <= Code_half )
				{	
					bit_plus_follow(0);
				}
				else
				{
					bits_to_follow += 1;
					low -= Code_quarter;
					low &= MASK_INT;
				}
			}
			low += low;
			low &= MASK_INT;
			range += range;
			range &= MASK_INT;
		}
		
		// Sends out the byte output_bit has just filled instead of holding it until the next call.
		while ( bits_to_go <= 0 )
		{
			bits_to_go += 8;
			
			stream.add((byte)buffer);

			bits_count += 8;
			
			buffer >>>= 8;
		}
	}
	
	private void start_encoding()
	{
		// Both start at Code_half, so the first interval spans 2^31 to 2^32.
		low = Code_half;
		low &= MASK_INT;
		
		range = Code_half;
		range &= MASK_INT;
		
		bits_to_follow = 0;
	}
	
	private void encode_bit( int bit, byte freq0, byte freq1 )
	{
		// Divides range by the frequency total with the low 20 bits cleared, gives the less likely
		// value the lower part of that unit times its frequency, and leaves the rest, rounding
		// loss included, to the likelier one. Example: range 2^31, freq0 48, freq1 16: unit 2^25,
		// split 2^29; a 1 sets range to 2^29, a 0 adds 2^29 to low.
		long split = range / (freq0+freq1);
		split = Freq_mask & split;
		split &= MASK_INT;
		
		// On equal frequencies the else branch runs, so a 1 takes the lower part.
		if ( freq1 > freq0 )
		{
		    split *= freq0;
		    split &= MASK_INT;
		    
			if ( bit != 0)
			{
		        low += split; 
		        low &= MASK_INT;
		        
		        range -= split;
		        range &= MASK_INT;
			}
			else
			{
		        range = split;
		        range &= MASK_INT;
			}
		}
		else
		{
		    split *= freq1;
		    split &= MASK_INT;
		    
			if ( bit != 0)
			{
		        range = split;
		        range &= MASK_INT;
			}
			else
			{
		        low += split; 
		        low &= MASK_INT;
		        
		        range -= split;
		        range &= MASK_INT;
			}
		}
		
        push_out_bits();
	}
	
	private void done_encoding()
	{	
		// Each pass emits the bit of the half holding the interval's midpoint, clips the interval
		// to that half and doubles it, stopping once range equals Code_half.
		boolean encode = true;		
		while ( encode ) 
		{
			if ( low + (range >>> 1) >= Code_half )
			{
				bit_plus_follow(1);
				if ( low < Code_half )
				{
					range -= Code_half - low;
					range &= MASK_INT;
					low = 0;
				}
				else
				{ 
					low -= Code_half;
					low &= MASK_INT;
				}
				
			}
			else
			{
				bit_plus_follow(0);
		    
				if ( low + range > Code_half )
				{
					range = Code_half - low;
					range &= MASK_INT;
				}
			}
		
		    while ( bits_to_go <= 0 )
		    {
		    	bits_to_go += 8;
				stream.add((byte)buffer);
				bits_count += 8;
				buffer >>>= 8;
		    }	    	
			if ( range == Code_half )
			{
				encode = false;
			}
			else
			{
				low += low;
				low &= MASK_INT;
				range += range;
				range &= MASK_INT;
			}
		}
	}
	
	private UUImageEncodeContext calculateContext(UUImageDesc imgIn) {
		
		// cnt0 counts zeros and cnt counts all pixels for each of the eight contexts.
		int cnt0[][] = new int[4][2]; 
		int cnt[][] = new int[4][2];
		
		UUImageEncodeContext ctx = new UUImageEncodeContext();
		
		for ( int i=0; i<4; i++ )
			for ( int j=0; j<2; j++ )
				cnt0[i][j] = cnt[i][j] = 0;
				
		byte[] u8Image = imgIn.getData();
		int pitch = imgIn.getPitch();
		int pImage_l = 0;
		int pImageU_l = pImage_l - pitch;
		for ( int i=0; i<imgIn.getH(); i++, pImage_l += pitch, pImageU_l += pitch )
		{
			short pix = 0; // current two lines of pixels (with more space for previous pixel)
			short pixU = 0; // current two lines of pixels (with more space for previous pixel)
			int pImage = pImage_l;
			int pImageU = pImageU_l;
			pix = (short) ( MASK_BYTE & u8Image[pImage++] );
			if ( i != 0 )
				pixU = (short) ( MASK_BYTE & u8Image[pImageU++] );

			// Whole bytes are scanned, so width rounds up to a multiple of 8 and the padding bits
			// of each row's last byte are counted too.
			for ( int j = 0; j < (imgIn.getW()+7 & ~7); )
			{
				for ( int k=0; k<8; k++, j++ )
				{
					// Bit 7 of pixU is the pixel above and bit 8 the one above-left, since each
					// shift moves the previous column up a bit; bit 8 of pix is the left pixel.
					// Row 0 leaves pixU zero.
					int a = (pixU >>> 7) & 3; // pixel above + 2 after
		            int l = (pix & 0x100) != 0 ? 1 : 0; // last pixel
					Byte bit = (byte) ((pix & 0x80)	!= 0 ? 1 : 0); // current pixel
					if ( bit == 0 )
	    				cnt0[a][l]++;
					cnt[a][l]++;	
					// After eight shifts the low byte is empty and bit 8 holds the last pixel,
					// ready for the next byte to be ORed in below it.
					pix <<= 1;
					pixU <<= 1;
				}
				//Read from memory next byte(8 pixels) in the original line
				if ( pImage < u8Image.length )
					pix |= (short) ( MASK_BYTE & u8Image[pImage] );
				pImage++;
				//Read from memory next byte(8 pixels) in the previous line
				if ( i != 0 )
				{
					if ( pImageU < u8Image.length )
						pixU |= (short) ( MASK_BYTE & u8Image[pImageU] );
					pImageU++;
				}
			}
		}
		
		for ( int i=0; i<4; i++ )
			for ( int j=0; j<2; j++ )
				if ( cnt[i][j] > 0 )
				{
					// Scales the zero share to 64ths and clamps it to 1..63 so neither value gets
					// a zero-width part. Example: 3 zeros in 4 pixels give 48, so freq1 is 16.
					// Unseen contexts keep 32 and 32.
					byte freq0 = (byte) Math.round(
						  (float) ( cnt0[i][j] * ( Freq_full>>>20 ) ) / (float) cnt[i][j]
						);
    				if ( freq0 == 0 )
    				{
    					freq0++;
    				}
    				else if ( freq0 == Freq_full>>>20 )
    				{
    					freq0--;
    				}
    				byte freq1 = (byte) ( ( Freq_full>>>20 ) - freq0 );
    				ctx.setfreq0AtIJ(i, j, freq0);
    				ctx.setfreq1AtIJ(i, j, freq1);
				}
		
		return ctx;
	}
	
	private int UUImage_Encode(UUImageDesc imgIn, UUImageEncodeContext ctxIn)
	{
		int length = 0;			
		UUImageEncodeContext ctx;
		
		// Returns 0 bits before the coder is started, leaving only the header in stream.
		if ( imgIn.getData() == null )
			return 0;
		
		// A given context fixes the frequencies; without one, a fresh context starting at 32 each
		// is adapted while coding.
		if ( ctxIn != null )
		{
			ctx = ctxIn;
		}
		else
		{
			ctx = new UUImageEncodeContext();
		}
		
		byte[] u8Image = imgIn.getData();
		int pitch = imgIn.getPitch();
					
		start_outputing_bits();

		start_encoding();
		
		int pImage_l = 0;
		int pImageU_l = pImage_l - pitch;
		for ( int i=0; i<imgIn.getH(); i++, pImage_l += pitch, pImageU_l += pitch )
		{
			short pix = 0; // current two lines of pixels (with more space for previous pixel)
			short pixU = 0; // current two lines of pixels (with more space for previous pixel)
			int pImage = pImage_l;
			int pImageU = pImageU_l;
			pix = (short) ( MASK_BYTE & u8Image[pImage++] );
			if ( i != 0 )
				pixU = (short) ( MASK_BYTE & u8Image[pImageU++] );
						
			for ( int j = 0; j < (imgIn.getW()+7 & ~7); )
			{
				for ( int k=0; k<8; k++, j++ )
				{
					int a = (pixU >>> 7) & 3; // pixel above + 2 after
		            int l = (pix & 0x100) != 0 ? 1 : 0; // last pixel
					byte bit = (byte) ((pix & 0x80)	!= 0 ? 1 : 0); // current pixel
					
					encode_bit( bit, ctx.freq0AtIJ(a, l), ctx.freq1AtIJ(a, l) );

					// Updates only after the bit is coded with the old frequencies: inc is added
					// to the coded value's frequency, and when the total passes 64 both and inc
					// are halved, rounding up. Example: 32, 32, inc 32 and a 1 give freq1 64; the
					// sum 96 halves to 16, 32, inc 16.
					if ( ctxIn == null )
					{
		                if ( bit != 0 )
		                	ctx.setfreq1AtIJ(a, l, (byte) (ctx.freq1AtIJ(a, l) + ctx.incAtIJ(a, l))) ;
		                else
		                	ctx.setfreq0AtIJ(a, l, (byte) (ctx.freq0AtIJ(a, l) + ctx.incAtIJ(a, l))) ;

		                if ( ctx.freq0AtIJ(a, l) + ctx.freq1AtIJ(a, l) > Freq_full>>>20  )
		                {     	
		                	ctx.setfreq0AtIJ(a, l, (byte) ((ctx.freq0AtIJ(a, l) + 1)>>>1)) ;
		                	ctx.setfreq1AtIJ(a, l, (byte) ((ctx.freq1AtIJ(a, l) + 1)>>>1));
		                	ctx.setincAtIJ(a, l, (byte) ((ctx.incAtIJ(a, l) + 1)>>>1));
		                }
					}			
					pix <<= 1;
					pixU <<= 1;
				}
				//Read from memory next byte(8 pixels) in the original line
				if ( pImage < u8Image.length )
					pix |= (short) ( MASK_BYTE & u8Image[pImage] );
				pImage++;
				//Read from memory next byte(8 pixels) in the previous line
				if ( i != 0 )
				{
					if ( pImageU < u8Image.length )
						pixU |= (short) ( MASK_BYTE & u8Image[pImageU] );
					pImageU++;
				}
			}
		}	
		// Flushes the interval, then the partial byte; the returned length is in bits.
		done_encoding();

	    length = done_outputing_bits();
		
		return length;
	}
	
	public List<Byte> UUImage_Pack(UUImageDesc imgIn, boolean bAdaptive )
	{
		// A new list each call, since every encoder helper appends to this shared field.
		stream = new LinkedList<Byte>();
		
		// Header: width and height as two bytes each, low byte first.
		byte imgWL = (byte) (imgIn.getW() & 0x000000FF);
		stream.add(imgWL);
		
		byte imgWH = (byte) (imgIn.getW()>>>8);
		stream.add(imgWH);
			
		byte imgHL = (byte) (imgIn.getH() & 0x000000FF);
		stream.add(imgHL);
		
		byte imgHH = (byte) (imgIn.getH()>>>8);
		stream.add(imgHH);
		
		UUImageEncodeContext ctx = null;

		// Fixed mode stores a count of 8 and each context's freq0; freq1 is left out because every
		// pair sums to 64. Adaptive mode stores a count of 0.
		if ( !bAdaptive )
		{
			ctx = calculateContext(imgIn);
						
			// number of context frequencies that follow
			stream.add((byte) 8);
			
			for ( int i=0; i<4; i++ )
				for ( int j=0; j<2; j++ )
				{
					byte freqij = ctx.freq0AtIJ(i, j);
					stream.add(freqij);
				}
		}
		else
		{
			stream.add((byte) 0);
		}

		int bsLength = UUImage_Encode(imgIn, ctx);
		
        // Add the size of the stream to the head of stream
		bsLength = (bsLength + 7)>>>3;
		// The byte count covers only the coded bits, rounded up (83 bits give 11); inserting high
		// then low at index 0 puts it low byte first ahead of the header.
		stream.add(0, (byte) ((bsLength)>>>8));
		stream.add(0, (byte) (bsLength & 0x000000FF));
		
		return stream; 
	}
}

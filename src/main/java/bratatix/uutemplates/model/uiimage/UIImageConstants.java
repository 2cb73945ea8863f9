/*
 * Constants for a 32-bit binary arithmetic coder whose frequencies are scaled by 2^20, so
 * Freq_full>>>20 is 64 and Freq_mask clears the low 20 bits.
 */
package bratatix.uutemplates.model.uiimage;

public class UIImageConstants 
{

	/**
	 * Longs hold unsigned 32-bit values here; masking 1<<31, negative as an int, yields Code_half
	 * as 2^31.
	 */
	public static long MASK_INT = 0xFFFFFFFFL;
	 
	public static short MASK_BYTE = 0x000000FF;
	
	public static final int Code_bits = 32;
		
	public static final long Code_quarter = (MASK_INT & (1<<(Code_bits-2)));
		
	public static final long Code_half = (MASK_INT & (1<<(Code_bits-1)));
		    	
	public static final int Freq_bits = 26;
    
    public static final long Freq_half = (MASK_INT & (1<<(Freq_bits-1)));
    
   	public static final long Freq_full = (MASK_INT & (1<<Freq_bits));

   	public static final int Freq_SB = 6;
   	
   	public static final long Freq_min = (MASK_INT & (1<<(Freq_bits-Freq_SB)));
   	
   	public static final long Freq_mask = (MASK_INT & ~(Freq_min-1));
}

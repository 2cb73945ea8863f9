package bratatix.uutemplates.model.uiimage;

/**
 * Per-context tables indexed [a 0..3][l 0..1]. Every entry starts at Freq_half>>20, which is 32,
 * so 0 and 1 start equally likely out of 64.
 */
public class UUImageEncodeContext {
	
	private byte[][] freq0; // frequency of zeros for bit and pattern

	private byte[][] freq1; // frequency of ones for bit and pattern

	private byte[][] inc;   // increment for freq (changed only in adaptive mode) 
    
	public UUImageEncodeContext(){
		freq0 = new byte[4][2];
		freq1 = new byte[4][2];
		inc = new byte[4][2];
		
		for ( int i=0; i<4; i++ )
			for ( int j=0; j<2; j++ )
				inc[i][j] = freq1[i][j] = freq0[i][j] = (byte)(UIImageConstants.Freq_half>>20);
	}
		
	public byte freq0AtIJ(int i,int j){
		
		return freq0[i][j];
	}
	
	public void setfreq0AtIJ(int i,int j,byte value){
		freq0[i][j] = value;
	}
	
	public byte freq1AtIJ(int i,int j){
		
		return freq1[i][j];
	}
	
	public void setfreq1AtIJ(int i,int j,byte value){
		freq1[i][j] = value;
	}
	
	public byte incAtIJ(int i,int j){
		return inc[i][j];
	}
	
	public void setincAtIJ(int i,int j,byte value){
		inc[i][j] = value;
	}
}

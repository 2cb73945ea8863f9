/*
 * Holds one color as four separate signed bytes for alpha, red, green and blue, set together by
 * the constructor and each readable and replaceable on its own.
 */
package bratatix.uutemplates.model.uiimage;

public class ArgbColor {
	
	private byte B;
	
	private byte G;
	
	private byte R;
			
	private byte A;
	
	public ArgbColor(byte alpha, byte red, byte green, byte blue)
	{
		A = alpha;
		R = red;
		G = green;
		B = blue;
	}

	public byte getB() 
	{
		return B;
	}

	public void setB(byte b) 
	{
		this.B = b;
	}

	public byte getG() 
	{
		return G;
	}

	public void setG(byte g)
	{
		this.G = g;
	}

	public byte getR() 
	{
		return R;
	}

	public void setR(byte r) 
	{
		this.R = r;
	}

	public byte getA() {
		return A;
	}

	public void setA(byte a) 
	{
		this.A = a;
	}	
}

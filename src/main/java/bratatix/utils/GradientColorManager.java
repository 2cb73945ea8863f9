/*
 * Precomputes a red-yellow-green gradient as six-digit hex strings, one for each integer from
 * minValue to maxValue, so a lookup is just a clamped array index. The constructor fills the whole
 * table once by linear interpolation between three fixed colour stops.
 */
package bratatix.utils;

import java.util.ArrayList;

import javafx.scene.paint.Color;
import javafx.util.Pair;

public class GradientColorManager {
	private String[] rgbHexColrs;
	private ArrayList<Pair<Float, Color>> percentColors;
	private int minValue, maxValue;
	
	public GradientColorManager(int minValue, int maxValue){
		super();
		this.maxValue=maxValue;
		this.minValue=minValue;
		percentColors=new ArrayList<>();
		percentColors.add(new Pair<Float, Color>(0.0f,Color.RED));
		percentColors.add(new Pair<Float, Color>(0.5f,Color.YELLOW));
		percentColors.add(new Pair<Float, Color>(1.0f,Color.GREEN));
		int totalColors=maxValue-minValue+1;
		rgbHexColrs=new String[totalColors];
		for (int p = 0; p < totalColors; p++) {
			// For the range 0..10 (11 entries), p=0 gives 10/11 and p=10 gives 0, so pct stays
			// below 1 and the search ends at or before the last stop.
			float pct=(maxValue-minValue-(float)p)/(float)totalColors;
			System.out.println(pct);
			// find the first gradient stop at or above pct
			int i=1;
			boolean found=false;
			while(!found){
				if (pct<=percentColors.get(i).getKey()) {
					found=true;
				}else {
					i++;
				}
			}
			Pair<Float, Color> lower = percentColors.get(i - 1);
			Pair<Float, Color> upper = percentColors.get(i);
			float range = upper.getKey() - lower.getKey();
			// Example: pct 0.25 falls between red at 0 and yellow at 0.5, so rangePct is 0.5 and
			// the mix is ff7f00.
			float rangePct = (pct - lower.getKey()) / range;
			float pctLower = 1 - rangePct;
			float pctUpper = rangePct;
			int red = (int)(255 * (lower.getValue().getRed()*pctLower + upper.getValue().getRed()*pctUpper));
			int green = (int)(255 * (lower.getValue().getGreen()*pctLower + upper.getValue().getGreen()*pctUpper));
			int blue = (int)(255 * (lower.getValue().getBlue()*pctLower + upper.getValue().getBlue()*pctUpper));
			// Reversed order puts pct 0, which is pure red, at index 0, the slot for minValue.
			rgbHexColrs[totalColors-1-p]=intToHexStr(red)+intToHexStr(green)+intToHexStr(blue);
		}
		 
	}

	public static String intToHexStr(int i) {
		return String.format("%2s", Integer.toHexString(i)).replace(' ', '0');
	}

	public String getColorForValue(int value) {
		// Out-of-range values get the colour of the nearer end.
		value = value > maxValue ? maxValue : value < minValue ? minValue : value;
		return rgbHexColrs[value - minValue];
	}


}

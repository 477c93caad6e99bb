package display;

import ij.process.FloatProcessor;
import ij.process.LUT;

import java.awt.Color;

/**
 * Colour tables for the image windows and the overlays.
 */
public class CTLUT {

	/**
	 * Index of the black-to-green ramp, the one the plug-ins give to channel 2.
	 */
	public static final int GREEN = 4;

	/**
	 * Hue step between two consecutive colours of createLUTColor. The golden ratio keeps every new
	 * hue far from the ones just before it, so consecutive labels never get look-alike colours.
	 */
	private static final double HUESTEP = 0.6180339887498949;

	/**
	 * Gives the processor a 256-entry lookup table. Index 4 is a black-to-green ramp; any other
	 * index gives the grey ramp. An ImageStack takes the table of its first slice, so setting it on
	 * frame 0 colours the whole channel.
	 */
	public static void setLUT(FloatProcessor fp, int lut) {

		byte[] red = new byte[256];
		byte[] green = new byte[256];
		byte[] blue = new byte[256];
		for (int i = 0; i < 256; i++) {
			green[i] = (byte)i;
			if (lut != GREEN) {
				red[i] = (byte)i;
				blue[i] = (byte)i;
			}
		}
		fp.setLut(new LUT(red, green, blue));
	}

	/**
	 * Returns n colours, colour i having hue i times the golden ratio (modulo 1), so every new hue
	 * falls far from the ones just before it. Saturation steps through 1, 0.8 and 0.6 with i, and
	 * brightness through 1, 0.875 and 0.75 every three colours, so no colour is dark or grey. The
	 * first 3266 colours are all different; past that some repeat (the 200000-entry watershed table
	 * holds about 9600 different ones). n = 0 gives an empty array.
	 */
	public static Color[] createLUTColor(int n) {

		Color[] colors = new Color[n];
		for (int i = 0; i < n; i++) {
			// Computed in double: in float the product loses the fraction for large i.
			float hue = (float)((i*HUESTEP) % 1.0);
			float saturation = 1.0f - 0.2f*(i % 3);
			float brightness = 1.0f - 0.125f*((i/3) % 3);
			colors[i] = Color.getHSBColor(hue, saturation, brightness);
		}
		return colors;
	}
}

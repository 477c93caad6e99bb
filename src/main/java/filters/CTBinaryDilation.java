/*
 * Grows each true cell of a row-major width-by-height mask into its four edge neighbours, writing
 * to a new array so the input stays unchanged.
 */
package filters;

public class CTBinaryDilation {

	public static boolean[] binaryDilation(boolean map[], int width, int height) {

		boolean dilatedMap[] = new boolean[map.length];
		
		for (int i=0; i < map.length; i++)
			dilatedMap[i] = false;
		
		for (int i=0; i < width; i++)
			for (int j=0; j < height; j++)
				if (map[i+width*j]!=false) {
					dilatedMap[i+width*j]=true;
					if (i-1 >= 0) dilatedMap[i-1+width*j]=true;
					if (j-1 >= 0) dilatedMap[i+width*(j-1)]=true;
					if (i+1 < width) dilatedMap[i+1+width*j]=true;
					if (j+1 < height) dilatedMap[i+width*(j+1)]=true;
				}
		
		return dilatedMap;
	}
}

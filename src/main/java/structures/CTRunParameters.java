package structures;

import java.awt.Rectangle;

/**
 * Plain holder for run settings. The numeric fields start at zero and roiBox starts as null until
 * assigned.
 */
public class CTRunParameters
{
	public Rectangle roiBox = null; // bounding box of ROI

	public double lambda;					// linking cost (lambda)
	public double sigma;					// sigma of the gaussian for the motion model with splitting events
	public double sigmaNotMovingRegion;		// sigma of the gaussian for the motion model of the other region
	public int regionOffset; 				// how many pixels to extract in each region, beyond the bounding box
	public double downDisplacement; 		// maximum displacement going down
	public double upDisplacement; 			// maximum displacement going up
	public double lateralDisplacement; 		// maximum displacement in the left/right direction
	public int regularizationIter;			// number of regularization iterations
}

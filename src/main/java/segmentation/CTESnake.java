package segmentation;

import big.ij.snake2D.Snake2D;
import big.ij.snake2D.Snake2DNode;
import big.ij.snake2D.Snake2DScale;

import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import java.awt.geom.Line2D;

/**
 * E-Snake that outlines one cell in the image of its region.
 * 
 * The outline is a closed curve r(s) = sum_k c[k] phi(s - k), 0 <= s < M, with M control points
 * c[k] on the cardinal exponential B-spline phi of order 3 with parameter 2*pi/M, which
 * reproduces constants, cos(2*pi*s/M) and sin(2*pi*s/M), hence circles. The energy compares the
 * mean of the smoothed image inside the curve with the mean in a shell around it; the integrals
 * are taken along the curve (Green's theorem), so the energy changes smoothly with the nodes.
 */
public class CTESnake implements Snake2D {

	// Curve samples per control point, for the integrals and the outline
	private static final int SAMPLES_PER_NODE = 32;
	// The outer curve of the shell is the curve scaled by this factor about its centroid. On a
	// sharp disc any factor puts the lowest energy on the edge; after smoothing, smaller factors
	// push the curve outward and larger ones pull it in; 1.7 keeps the area of discs of radius
	// 8 to 20 smoothed with sigma 2.5 within about 7% of theirs
	private static final double SHELL_SCALE = 1.7d;
	// Gaussian blur accuracy
	private static final double GAUSSIANACCURACY = 1e-3;
	
	private int width;
	private int height;
	// Row-wise running sums of the smoothed image and of ones, (width + 1) values per row: entry
	// j of row y is the sum of the pixels x < j, that is the integral from -0.5 to j - 0.5
	private double[] imageRowSum;
	private double[] onesRowSum;
	// Intensity range of the smoothed image, makes the energy free of the image scale
	private double range;
	// Energy given to a curve that crosses itself, above that of any simple curve
	private double crossingEnergy;
	
	private int M;
	private double alpha;
	private double basisParameter;
	private double basisNorm;
	private boolean mortal;
	private int life;
	private Snake2DNode[] node;

	/**
	 * Build the snake as a circle in the middle of the image
	 * @param image region image; the cell is darker than its surroundings
	 * @param sigma standard deviation of the Gaussian that smooths a copy of the image
	 * @param maxLife number of energy evaluations the snake may spend when mortal
	 * @param M number of control points (at least 3)
	 * @param alpha weight of the shell mean in the energy
	 * @param mortal true: every energy evaluation spends one life and the snake dies after
	 * maxLife of them; false: the snake never dies
	 * @param detect 0: the cell is darker than its surroundings (the only kind handled)
	 * @param energyType 0: the region energy (the only energy)
	 * @param initialNodes null: start from the circle in the middle of the image (the only start)
	 */
	public CTESnake(FloatProcessor image, double sigma, int maxLife, int M, double alpha, boolean mortal, int detect, int energyType, Snake2DNode[] initialNodes) {
		this.width      = image.getWidth();
		this.height     = image.getHeight();
		this.M          = M;
		this.alpha      = alpha;
		this.mortal     = mortal;
		this.life       = maxLife;
		this.basisParameter = 2d * Math.PI / M;
		this.basisNorm  = 1d / (2d * (1d - Math.cos(basisParameter)));

		// Smooth a copy, so the caller's pixels are left as they were
		FloatProcessor smoothed = (FloatProcessor)image.duplicate();
		new GaussianBlur().blurGaussian(smoothed, sigma, sigma, GAUSSIANACCURACY);
		float[] pixels = (float[])smoothed.getPixels();

		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		imageRowSum = new double[(width + 1) * height];
		onesRowSum  = new double[(width + 1) * height];
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++) {
				double v = pixels[x + y * width];
				imageRowSum[x + 1 + y * (width + 1)] = imageRowSum[x + y * (width + 1)] + v;
				onesRowSum[x + 1 + y * (width + 1)]  = x + 1;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		range = max - min;
		crossingEnergy = 1d + (max - alpha * min) / range;

		node = new Snake2DNode[M];
		// Circle of radius a third of the smaller image side. The control points lie on a circle
		// larger by 1/cos(pi/M), the gain of the basis on a sampled cosine. y decreases with k,
		// so the signed area is negative and getOrientation gives -1.
		double cx = (width - 1) / 2d;
		double cy = (height - 1) / 2d;
		double nodeRadius = Math.min(width, height) / 3d / Math.cos(basisParameter / 2d);
		for(int k = 0; k < M; k++)
			node[k] = new Snake2DNode(cx + nodeRadius * Math.cos(basisParameter * k), cy - nodeRadius * Math.sin(basisParameter * k));
	}

	/**
	 * Region energy on the smoothed image: (mean inside - alpha * mean in the shell) divided by
	 * the intensity range of the smoothed image. The shell lies between the curve and the curve
	 * scaled by 1.7 about its centroid. With alpha 1 the energy lies between -1 and 1, and it is
	 * lowest when the curve hugs a dark cell on a bright background. A curve that crosses itself
	 * would count a loop over the background against the inside, so it gets an energy above that
	 * of any simple curve and the descent never keeps it. Spends one life when the snake is mortal.
	 * @return the energy
	 */
	public double energy() {
		if(mortal)
			life--;

		double[][] curve = sampleCurve();
		if(crossesItself(curve))
			return crossingEnergy;
		double[][] outer = scaleAboutCentroid(curve, SHELL_SCALE);
		double inArea  = contourIntegral(curve, onesRowSum);
		double inSum   = contourIntegral(curve, imageRowSum);
		double outArea = contourIntegral(outer, onesRowSum);
		double outSum  = contourIntegral(outer, imageRowSum);

		// Both the sums and the areas carry the sign of the orientation, so the means do not
		double meanIn    = inSum / inArea;
		double meanShell = (outSum - inSum) / (outArea - inArea);
		return (meanIn - alpha * meanShell) / range;
	}

	/**
	 * @return a copy of the control points
	 */
	public Snake2DNode[] getNodes() {
		Snake2DNode[] copy = new Snake2DNode[M];
		for(int k = 0; k < M; k++)
			copy[k] = new Snake2DNode(node[k].x, node[k].y);
		return copy;
	}

	/**
	 * Replace the control points by the values of the given M nodes
	 * @param node control points
	 */
	public void setNodes(Snake2DNode[] node) {
		for(int k = 0; k < M; k++)
			this.node[k] = new Snake2DNode(node[k].x, node[k].y);
	}

	/**
	 * @return false once a mortal snake has spent maxLife energy evaluations
	 */
	public boolean isAlive() {
		return life > 0 || !mortal;
	}

	/**
	 * @return the area enclosed by the curve, in pixels
	 */
	public double getArea() {
		return Math.abs(signedArea(sampleCurve()));
	}

	/**
	 * Sign of the signed area 1/2 sum (x[i] y[i+1] - x[i+1] y[i]) of the curve. The starting
	 * circle gives -1; a curve that turned inside out gives +1.
	 * @return -1, +1, or 0 for a curve without area
	 */
	public int getOrientation() {
		return (int)Math.signum(signedArea(sampleCurve()));
	}

	/**
	 * Each call returns new arrays, which the caller may change.
	 * @return [0] the control polygon, [1] the curve sampled densely, rounded to int pixel
	 * coordinates of the image, without repeated consecutive points
	 */
	public Snake2DScale[] getScales() {
		int[] xNodes = new int[M];
		int[] yNodes = new int[M];
		for(int k = 0; k < M; k++) {
			xNodes[k] = (int)Math.round(node[k].x);
			yNodes[k] = (int)Math.round(node[k].y);
		}

		double[][] curve = sampleCurve();
		int n = curve[0].length;
		int[] xOutline = new int[n];
		int[] yOutline = new int[n];
		int npoints = 0;
		for(int i = 0; i < n; i++) {
			int x = (int)Math.round(curve[0][i]);
			int y = (int)Math.round(curve[1][i]);
			if(npoints == 0 || x != xOutline[npoints - 1] || y != yOutline[npoints - 1]) {
				xOutline[npoints] = x;
				yOutline[npoints] = y;
				npoints++;
			}
		}
		// The outline is closed, so the last point must differ from the first too
		while(npoints > 1 && xOutline[npoints - 1] == xOutline[0] && yOutline[npoints - 1] == yOutline[0])
			npoints--;

		Snake2DScale[] scales = new Snake2DScale[2];
		scales[0] = new Snake2DScale(xNodes, yNodes, M);
		scales[1] = new Snake2DScale(xOutline, yOutline, npoints);
		return scales;
	}

	/**
	 * Cardinal exponential B-spline of order 3 with parameter 2*pi/M, centred on 0 (support
	 * -1.5 to 1.5) and scaled so that its integer shifts sum to 1
	 */
	private double basis(double t) {
		double u = t + 1.5d;
		double a = basisParameter;
		if(u < 0d || u >= 3d)
			return 0d;
		if(u < 1d)
			return basisNorm * (1d - Math.cos(a * u));
		if(u < 2d)
			return basisNorm * (Math.cos(a * (u - 1d)) + Math.cos(a * (2d - u)) - 2d * Math.cos(a));
		return basisNorm * (1d - Math.cos(a * (3d - u)));
	}

	/**
	 * @return [x, y] of the curve at SAMPLES_PER_NODE * M equally spaced parameters
	 */
	private double[][] sampleCurve() {
		int n = SAMPLES_PER_NODE * M;
		double[][] curve = new double[2][n];
		for(int i = 0; i < n; i++) {
			double s = (double)i / SAMPLES_PER_NODE;
			for(int k = 0; k < M; k++) {
				// Distance from s to node k on the periodic parameter, in [-M/2, M/2)
				double t = s - k;
				t -= M * Math.floor(t / M + 0.5d);
				double w = basis(t);
				curve[0][i] += w * node[k].x;
				curve[1][i] += w * node[k].y;
			}
		}
		return curve;
	}

	/**
	 * @return the curve scaled by factor about its centroid (the mean of its samples)
	 */
	private static double[][] scaleAboutCentroid(double[][] curve, double factor) {
		int n = curve[0].length;
		double cx = 0d, cy = 0d;
		for(int i = 0; i < n; i++) {
			cx += curve[0][i] / n;
			cy += curve[1][i] / n;
		}
		double[][] scaled = new double[2][n];
		for(int i = 0; i < n; i++) {
			scaled[0][i] = cx + factor * (curve[0][i] - cx);
			scaled[1][i] = cy + factor * (curve[1][i] - cy);
		}
		return scaled;
	}

	/**
	 * @return true when two edges of the closed polygon through the samples that do not share a
	 * vertex intersect
	 */
	private static boolean crossesItself(double[][] curve) {
		int n = curve[0].length;
		for(int i = 0; i < n; i++)
			for(int j = i + 2; j < n; j++) {
				if(i == 0 && j == n - 1)
					continue;
				if(Line2D.linesIntersect(curve[0][i], curve[1][i], curve[0][i + 1], curve[1][i + 1],
						curve[0][j], curve[1][j], curve[0][(j + 1) % n], curve[1][(j + 1) % n]))
					return true;
			}
		return false;
	}

	/**
	 * Signed area of the closed polygon through the samples
	 */
	private static double signedArea(double[][] curve) {
		int n = curve[0].length;
		double area = 0d;
		for(int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			area += curve[0][i] * curve[1][j] - curve[0][j] * curve[1][i];
		}
		return area / 2d;
	}

	/**
	 * Integral of the image whose row running sums are given over the inside of the closed
	 * polygon through the samples, as the contour integral of F dy, where F(x, y) is the running
	 * sum of row y up to x (linear in x within a pixel, linear in y between rows). Coordinates
	 * outside the image are clamped. The sign follows the orientation of the polygon.
	 */
	private double contourIntegral(double[][] curve, double[] rowSum) {
		int n = curve[0].length;
		double integral = 0d;
		double fPrevious = runningSum(curve[0][n - 1], curve[1][n - 1], rowSum);
		for(int i = 0; i < n; i++) {
			int previous = (i + n - 1) % n;
			double f = runningSum(curve[0][i], curve[1][i], rowSum);
			integral += 0.5d * (f + fPrevious) * (curve[1][i] - curve[1][previous]);
			fPrevious = f;
		}
		return integral;
	}

	/**
	 * Bilinear interpolation of the row running sums at (x, y)
	 */
	private double runningSum(double x, double y, double[] rowSum) {
		double u = Math.min(Math.max(x + 0.5d, 0d), width);
		double v = Math.min(Math.max(y, 0d), height - 1);
		int j = Math.min((int)u, width - 1);
		int r = Math.min((int)v, height - 2);
		if(r < 0)
			r = 0;
		double du = u - j;
		double dv = v - r;
		int r1 = Math.min(r + 1, height - 1);
		double f0 = rowSum[j + r * (width + 1)]  * (1d - du) + rowSum[j + 1 + r * (width + 1)]  * du;
		double f1 = rowSum[j + r1 * (width + 1)] * (1d - du) + rowSum[j + 1 + r1 * (width + 1)] * du;
		return f0 * (1d - dv) + f1 * dv;
	}
}

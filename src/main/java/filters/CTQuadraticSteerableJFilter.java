/*
 * Copies a single-slice float image into doubles and builds a CTSteerableDetector with M = 4 and
 * weights scaled by sigma. Filtering, display and non-maximum suppression calls are then forwarded
 * to it, so each instance serves one image at one sigma.
 */
package filters;

import ij.process.FloatProcessor;

public class CTQuadraticSteerableJFilter {

	private double sigma;

	private static final int M = 4;
	
	private static final double[] w4 = {0.059,-0.204,0.024,-0.194,0.063};

	private CTSteerableDetector detector = null;

	public CTQuadraticSteerableJFilter(FloatProcessor ip, double sigma) {
		int nx = ip.getWidth();
		int ny = ip.getHeight();
		int nz = 1;
		
		this.sigma = sigma;

		int size = nx*ny*nz;
		float[] input_f = (float[]) ip.getPixels();
		double[] input = new double[size];
		

		for (int i = 0; i < size; i++) {
			input[i] = input_f[i];
		}
		this.detector = new CTSteerableDetector(input, nx, ny, nz, sigma, M, getAlpha());
	}

	public void filter() {
		this.detector.filter();
	}

	public void showNMS() {
		this.detector.showNMS();
	}

	public void showResult() {
		this.detector.showResponse("");
	}

	public double[] getNMS() {
		return this.detector.computeNMS();
	}

	/**
	 * Weights 0 and 1 scale with sigma, and weights 2 to 4 with sigma cubed. For example, sigma 2
	 * gives alpha[0] = 0.118 and alpha[2] = 0.192.
	 */
	private double[] getAlpha() {
		double[] alpha = new double[5];
		double sigma2 = sigma * sigma;
		alpha[0] = w4[0] * sigma;
		alpha[1] = w4[1] * sigma;
		alpha[2] = w4[2] * (sigma * sigma2);
		alpha[3] = w4[3] * (sigma * sigma2);
		alpha[4] = w4[4] * (sigma * sigma2);
		return alpha;
	}

}

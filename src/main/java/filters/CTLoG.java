/*
 * Applies a separable Laplacian-of-Gaussian to a float image in place, with each axis sigma set to
 * one third of its radius. The input pixels get the derivative kernel down columns and the
 * Gaussian along rows, while a duplicate gets the Gaussian down columns and the derivative along
 * rows. The two results are summed back into the input's pixels. The width, height and pixel
 * fields are set by runFilter and read by the row and column helpers.
 */
package filters;

import ij.process.FloatProcessor;

public class CTLoG {

	
		private final double RADIUS_SIGMA_RATIO = 1.0/3.0;
		private final double GAUSSIAN_TRUNCATION = 5.0;
		private int width;
		private int height;

		private float[] pixels1 = null;
		private float[] pixels2 = null;

		public void runFilter(FloatProcessor ip, double radiusX, double radiusY) {
		    double sigmaX = RADIUS_SIGMA_RATIO * radiusX;
		    double sigmaY = RADIUS_SIGMA_RATIO * radiusY;
		    FloatProcessor ip2 = (FloatProcessor) ip.duplicate();
			width = ip.getWidth();
			height = ip.getHeight();
			pixels1 = (float[]) ip.getPixels();
			pixels2 = (float[]) ip2.getPixels();
			final double pd = Math.PI * 2.0;
			double sx = sigmaX > 0.0 ? sigmaX : 1.0;
			double sy = sigmaY > 0.0 ? sigmaY : 1.0;
			// cst goes only into the derivative kernel, so each of the two summed terms carries
			// the 1/(2π sx sy) factor exactly once.
			double cst = 1.0 / (pd * sx * sy);

			double[] kernelFactX = createKernelLoG_Fact(sigmaX, cst);
			double[] kernelBaseX = createKernelLoG_Base(sigmaX);
			double[] kernelFactY= createKernelLoG_Fact(sigmaY, cst);
			double[] kernelBaseY = createKernelLoG_Base(sigmaY);

			int x, y;
			int size;
			// A pass is skipped when its sigma is not positive, which gives the same result as the
			// one-tap [1] kernel built for that case.
			if (sigmaY > 0.0) {
				double vinY[] = new double[height];
				double voutY[] = new double[height];
				for (x = 0; x < width; x++) {
					getY(pixels1, x, vinY);
					convolve(vinY, voutY, kernelFactY);
					putY(pixels1, x, voutY);
					getY(pixels2, x, vinY);
					convolve(vinY, voutY, kernelBaseY);
					putY(pixels2, x, voutY);
				}
			}
			if (sigmaX > 0.0) {
				double vinX[] = new double[width];
				double voutX[] = new double[width];
				for (y = 0; y < height; y++) {
					getX(pixels1, y, vinX);
					convolve(vinX, voutX, kernelBaseX);
					putX(pixels1, y, voutX);
					getX(pixels2, y, vinX);
					convolve(vinX, voutX, kernelFactX);
					putX(pixels2, y, voutX);
				}
			}
			size = width * height;
			for (int i = 0; i < size; i++) {
				pixels1[i] = pixels1[i] + pixels2[i];
			}
		}

		private double[] createKernelLoG_Fact(double sigma, double cst) {
			if (sigma <= 0.0) {
				double kernel[] = new double[1];
				kernel[0] = 1.0;
				return kernel;
			}
			double s2 = sigma * sigma;
			double s4 = s2 * s2;
			double dem = 2.0 * s2;
			// With the 5-sigma truncation, sigma 2 gives (int)10, so size is 21, the centre is
			// index 10, and the taps span offsets -10 to 10.
			int size = (int) (GAUSSIAN_TRUNCATION * sigma); 
			size = 2 * size + 1;
			int size2 = size / 2;
			double kernel[] = new double[size];
			for (int k = 0; k < size; k++) {
				double x = (k - size2) * (k - size2);
				// This is the negated second derivative of the Gaussian along one axis, scaled by
				// cst.
				kernel[k] =  -cst* (x/s4 - 1.0/s2) * Math.exp(- x / dem);
			}
			return kernel;
		}	
		
		private double[] createKernelLoG_Base(double sigma) {
			if (sigma <= 0.0) {
				double kernel[] = new double[1];
				kernel[0] = 1.0;
				return kernel;
			}
			double s2 = sigma * sigma;
			double dem = 2.0 * s2;
			int size = (int) (GAUSSIAN_TRUNCATION * sigma); 
			size = 2 * size + 1;
			int size2 = size / 2;
			double kernel[] = new double[size];
			for (int k = 0; k < size; k++) {
				double x = (k - size2) * (k - size2);
				// The Gaussian is left unnormalised, with a peak of 1 at the centre.
				kernel[k] = Math.exp(- x / dem);
			}
			return kernel;
		}
		
		/**
		 * The buffer length must equal width so that the row ends exactly at the next row's start.
		 */
		private void putX(float[] pixels, int y, double[] buffer) {
			int offset = y * width;
			int leni = buffer.length;
			for (int i = 0; i < leni; i++) {
				pixels[offset] = (float) buffer[i];
				offset++;
			}
		}

		private void getX(float[] pixels, int y, double[] buffer) {
			int offset = y * width;
			int leni = buffer.length;
			for (int i = 0; i < leni; i++) {
				buffer[i] = pixels[offset];
				offset++;
			}
		}

		/**
		 * The buffer length must equal height, because the offset steps one full row per sample.
		 */
		private void putY(float[] pixels, int x, double[] buffer) {
			int offset = x;
			int leni = buffer.length;
			for (int i = 0; i < leni; i++) {
				pixels[offset] = (float) buffer[i];
				offset += width;
			}
		}

		private void getY(float[] pixels, int x, double[] buffer) {
			int offset = x;
			int leni = buffer.length;
			for (int i = 0; i < leni; i++) {
				buffer[i] = pixels[offset];
				offset += width;
			}
		}

		private double[] convolve(double vin[], double vout[], double kernel[]) {
			int n = vin.length;
			int nk = kernel.length;
			int kc = nk / 2;
			// Out-of-range indices are mirrored without repeating the edge sample. For n = 5,
			// period is 8: index -2 becomes 6, then 8 - 6 = 2, and index 9 becomes -1, then 1.
			// When n is 1, every index maps to 0.
			int period = (n <= 1) ? 1 : 2 * n - 2;
			for (int i = 0; i < n; i++) {
				double sum = 0;
				for (int k = 0; k < nk; k++) {
					int im = i + k - kc;
					// boundary condition (symmetric mirror)
					while (im < 0) im += period;
					while (im >= n)	{
		                im = period - im;
		                im = im < 0 ? -im : im;
					}
					sum += kernel[k] * vin[im];
				}
				vout[i] = sum;
			}
			return vout;
		}
}

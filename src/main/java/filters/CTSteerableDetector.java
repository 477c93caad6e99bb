package filters;

import ij.ImagePlus;
import ij.process.FloatProcessor;

/**
 * Steerable feature detector of order M = 4 on a 2D image. The template oriented at theta is
 * alpha[0]*g_uu + alpha[1]*g_vv + alpha[2]*g_uuuu + alpha[3]*g_uuvv + alpha[4]*g_vvvv, where g is
 * the Gaussian of scale sigma, u = (cos theta, sin theta) is the feature direction in pixel
 * coordinates (y down) and v = (-sin theta, cos theta) is across it. With the weights of
 * CTQuadraticSteerableJFilter (alpha[1] < 0, alpha[4] > 0) a bright line along u gives a positive
 * response. The response at a pixel is the largest over theta, and the best theta is kept.
 */
public class CTSteerableDetector {

	private final double KERNEL_RADIUS_SIGMA = 4.0;
	// Coarse angle samples over [0, pi) before the Newton refinement of the best one.
	private final int NANGLES = 32;

	private double[] input;
	private int nx;
	private int ny;
	private double sigma;
	private double[] alpha;

	private double[] response;
	private double[] orientation;

	/**
	 * Only the first slice is used, so nz should be 1. M is taken as 4: alpha holds the two
	 * order-2 weights and the three order-4 weights.
	 */
	public CTSteerableDetector(double[] input, int nx, int ny, int nz, double sigma, int M, double[] alpha) {
		this.input = input;
		this.nx = nx;
		this.ny = ny;
		this.sigma = sigma;
		this.alpha = alpha;
		this.response = new double[nx * ny];
		this.orientation = new double[nx * ny];
	}

	/**
	 * Computes the response and the best orientation at each pixel. The eight derivative images
	 * are separable convolutions with mirror boundaries. The response is a trigonometric polynomial
	 * in phi = 2*theta of degree 2, so each pixel gets its five coefficients, the best of NANGLES
	 * samples and then a few Newton steps. A sigma of 0 or less leaves everything at 0.
	 */
	public void filter() {
		if (sigma <= 0.0)
			return;
		double[][] gk = new double[5][];
		for (int d = 0; d <= 4; d++)
			gk[d] = createKernel(sigma, d);

		// (order in x, order in y) of gxx, gxy, gyy, gxxxx, gxxxy, gxxyy, gxyyy, gyyyy
		int[] ox = {2, 1, 0, 4, 3, 2, 1, 0};
		int[] oy = {0, 1, 2, 0, 1, 2, 3, 4};
		double[][] smoothY = new double[5][];
		for (int d = 0; d <= 4; d++)
			smoothY[d] = convolveY(input, gk[d]);
		double[][] deriv = new double[8][];
		for (int j = 0; j < 8; j++)
			deriv[j] = convolveX(smoothY[oy[j]], gk[ox[j]]);

		// Fourier coefficients of r(phi) = c0 + a1 cos(phi) + b1 sin(phi) + a2 cos(2phi) + b2 sin(2phi)
		// as linear maps of the eight derivatives; eight samples of phi are exact for degree 2.
		double[][] coef = new double[5][8];
		for (int k = 0; k < 8; k++) {
			double phi = 2.0 * Math.PI * k / 8.0;
			double[] w = steeringWeights(phi / 2.0);
			double[] basis = {1.0 / 8.0, Math.cos(phi) / 4.0, Math.sin(phi) / 4.0,
					Math.cos(2.0 * phi) / 4.0, Math.sin(2.0 * phi) / 4.0};
			for (int m = 0; m < 5; m++)
				for (int j = 0; j < 8; j++)
					coef[m][j] += basis[m] * w[j];
		}

		double[] cos1 = new double[NANGLES];
		double[] sin1 = new double[NANGLES];
		double[] cos2 = new double[NANGLES];
		double[] sin2 = new double[NANGLES];
		double step = 2.0 * Math.PI / NANGLES;
		for (int k = 0; k < NANGLES; k++) {
			cos1[k] = Math.cos(k * step);
			sin1[k] = Math.sin(k * step);
			cos2[k] = Math.cos(2.0 * k * step);
			sin2[k] = Math.sin(2.0 * k * step);
		}

		double[] f = new double[5];
		for (int i = 0; i < nx * ny; i++) {
			for (int m = 0; m < 5; m++) {
				double s = 0.0;
				for (int j = 0; j < 8; j++)
					s += coef[m][j] * deriv[j][i];
				f[m] = s;
			}
			int best = 0;
			double rbest = -Double.MAX_VALUE;
			for (int k = 0; k < NANGLES; k++) {
				double r = f[1] * cos1[k] + f[2] * sin1[k] + f[3] * cos2[k] + f[4] * sin2[k];
				if (r > rbest) {
					rbest = r;
					best = k;
				}
			}
			double phi = best * step;
			for (int it = 0; it < 3; it++) {
				double c1 = Math.cos(phi), s1 = Math.sin(phi);
				double c2 = Math.cos(2.0 * phi), s2 = Math.sin(2.0 * phi);
				double d1 = -f[1] * s1 + f[2] * c1 - 2.0 * f[3] * s2 + 2.0 * f[4] * c2;
				double d2 = -f[1] * c1 - f[2] * s1 - 4.0 * f[3] * c2 - 4.0 * f[4] * s2;
				if (d2 >= 0.0)
					break;
				double next = phi - Math.max(-step, Math.min(step, d1 / d2));
				double r = f[1] * Math.cos(next) + f[2] * Math.sin(next)
						+ f[3] * Math.cos(2.0 * next) + f[4] * Math.sin(2.0 * next);
				if (r < rbest)
					break;
				rbest = r;
				phi = next;
			}
			response[i] = f[0] + rbest;
			orientation[i] = phi / 2.0;
		}
	}

	/**
	 * Keeps the response where it is not smaller than both neighbours one pixel away across the
	 * best orientation (along v, bilinear interpolation, clamped at the borders), 0 elsewhere.
	 */
	public double[] computeNMS() {
		double[] nms = new double[nx * ny];
		for (int y = 0; y < ny; y++) {
			for (int x = 0; x < nx; x++) {
				int i = x + nx * y;
				double dx = -Math.sin(orientation[i]);
				double dy = Math.cos(orientation[i]);
				double r = response[i];
				if (r >= interpolate(x + dx, y + dy) && r >= interpolate(x - dx, y - dy))
					nms[i] = r;
			}
		}
		return nms;
	}

	public void showNMS() {
		show(computeNMS(), "Steerable NMS");
	}

	/**
	 * An empty title is shown as "Steerable response".
	 */
	public void showResponse(String title) {
		show(response, title.isEmpty() ? "Steerable response" : title);
	}

	private void show(double[] values, String title) {
		float[] pixels = new float[nx * ny];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (float) values[i];
		new ImagePlus(title, new FloatProcessor(nx, ny, pixels)).show();
	}

	private double interpolate(double x, double y) {
		x = Math.max(0.0, Math.min(nx - 1, x));
		y = Math.max(0.0, Math.min(ny - 1, y));
		int x0 = Math.min((int) x, Math.max(nx - 2, 0));
		int y0 = Math.min((int) y, Math.max(ny - 2, 0));
		int x1 = Math.min(x0 + 1, nx - 1);
		int y1 = Math.min(y0 + 1, ny - 1);
		double ax = x - x0;
		double ay = y - y0;
		return (1.0 - ay) * ((1.0 - ax) * response[x0 + nx * y0] + ax * response[x1 + nx * y0])
				+ ay * ((1.0 - ax) * response[x0 + nx * y1] + ax * response[x1 + nx * y1]);
	}

	/**
	 * Weights of gxx, gxy, gyy, gxxxx, gxxxy, gxxyy, gxyyy, gyyyy in the template at angle theta:
	 * d/du = c d/dx + s d/dy and d/dv = -s d/dx + c d/dy, expanded.
	 */
	private double[] steeringWeights(double theta) {
		double c = Math.cos(theta), s = Math.sin(theta);
		double c2 = c * c, s2 = s * s, cs = c * s;
		double[] w = new double[8];
		// g_uu and g_vv
		w[0] = alpha[0] * c2 + alpha[1] * s2;
		w[1] = 2.0 * cs * (alpha[0] - alpha[1]);
		w[2] = alpha[0] * s2 + alpha[1] * c2;
		// g_uuuu, g_uuvv and g_vvvv
		w[3] = alpha[2] * c2 * c2 + alpha[3] * c2 * s2 + alpha[4] * s2 * s2;
		w[4] = 4.0 * cs * (alpha[2] * c2 - alpha[4] * s2) + 2.0 * alpha[3] * cs * (s2 - c2);
		w[5] = 6.0 * c2 * s2 * (alpha[2] + alpha[4]) + alpha[3] * (c2 * c2 - 4.0 * c2 * s2 + s2 * s2);
		w[6] = 4.0 * cs * (alpha[2] * s2 - alpha[4] * c2) + 2.0 * alpha[3] * cs * (c2 - s2);
		w[7] = alpha[2] * s2 * s2 + alpha[3] * c2 * s2 + alpha[4] * c2 * c2;
		return w;
	}

	/**
	 * Sampled derivative of order d of the unit-area Gaussian, half-width ceil(4*sigma).
	 */
	private double[] createKernel(double sigma, int d) {
		int half = (int) Math.ceil(KERNEL_RADIUS_SIGMA * sigma);
		double s2 = sigma * sigma;
		double[] kernel = new double[2 * half + 1];
		for (int k = -half; k <= half; k++) {
			double x = k;
			double g = Math.exp(-x * x / (2.0 * s2)) / (Math.sqrt(2.0 * Math.PI) * sigma);
			double p;
			if (d == 0) p = 1.0;
			else if (d == 1) p = -x / s2;
			else if (d == 2) p = (x * x - s2) / (s2 * s2);
			else if (d == 3) p = (3.0 * s2 * x - x * x * x) / (s2 * s2 * s2);
			else p = (x * x * x * x - 6.0 * s2 * x * x + 3.0 * s2 * s2) / (s2 * s2 * s2 * s2);
			kernel[k + half] = p * g;
		}
		return kernel;
	}

	private double[] convolveX(double[] in, double[] kernel) {
		double[] out = new double[nx * ny];
		for (int y = 0; y < ny; y++)
			convolve(in, out, y * nx, 1, nx, kernel);
		return out;
	}

	private double[] convolveY(double[] in, double[] kernel) {
		double[] out = new double[nx * ny];
		for (int x = 0; x < nx; x++)
			convolve(in, out, x, nx, ny, kernel);
		return out;
	}

	/**
	 * Convolves the n samples from offset with the given stride, mirroring without repeating the
	 * edge sample (period 2n-2) as in CTLoG. The kernel is applied as a correlation reversed, so an
	 * odd kernel gives the derivative along increasing index.
	 */
	private void convolve(double[] in, double[] out, int offset, int stride, int n, double[] kernel) {
		int half = kernel.length / 2;
		int period = (n <= 1) ? 1 : 2 * n - 2;
		for (int i = 0; i < n; i++) {
			double sum = 0.0;
			for (int k = -half; k <= half; k++) {
				int im = (i - k) % period;
				if (im < 0) im += period;
				if (im >= n) im = period - im;
				sum += kernel[k + half] * in[offset + stride * im];
			}
			out[offset + stride * i] = sum;
		}
	}
}

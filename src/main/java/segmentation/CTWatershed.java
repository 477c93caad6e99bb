package segmentation;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import javax.swing.JTextArea;

/**
 * Flooding watershed of an 8-bit image. Every regional minimum seeds a basin, and the basins grow
 * grey level by grey level from a hierarchical queue (one first-in first-out queue per grey
 * level), so a plateau is shared by distance. A pixel reached by two basins becomes a dam.
 */
public class CTWatershed {

	private static final int DAM = -1;

	private JTextArea taskLog = null;
	private boolean animation = false;

	// 8-connected neighbourhood
	private static final int[] DX = { 1, 1, 0, -1, -1, -1, 0, 1 };
	private static final int[] DY = { 0, 1, 1, 1, 0, -1, -1, -1 };

	public void setLog(JTextArea taskLog) {
		this.taskLog = taskLog;
	}

	/**
	 * Shows the flooding in an image window, redrawn at each grey level.
	 */
	public void enableAnimation() {
		animation = true;
	}

	private void writeLog(String message) {
		if (taskLog != null) {
			taskLog.append(message + "\n");
			// Moving the caret to the end keeps the newest line visible.
			taskLog.setCaretPosition(taskLog.getDocument().getLength());
		} else {
			IJ.log(message);
		}
	}

	/**
	 * Labels map of the same size as ip: basins are MINLABEL + 1, MINLABEL + 2, ... numbered
	 * without gaps in the raster order of their minima, and dams are 0. Only the image without its
	 * one-pixel frame is flooded; the frame stays 0, as CTWatershedProcessing never scans it, so
	 * every label owns at least one scanned pixel. ip is left unchanged.
	 */
	public FloatProcessor doWatershed(ByteProcessor ip) {

		int width = ip.getWidth();
		int height = ip.getHeight();
		byte[] pixels = (byte[]) ip.getPixels();
		int size = width * height;

		// lab: 0 not reached yet, DAM for a dam, n > 0 for basin n
		int[] lab = new int[size];
		boolean[] queued = new boolean[size];
		float[] out = new float[size];
		FloatProcessor output = new FloatProcessor(width, height, out, null);

		writeLog("Detecting regional minima...");
		int nBasins = labelMinima(pixels, width, height, lab);
		writeLog("Flooding " + nBasins + " basins...");

		// Hierarchical queue held as linked lists: head and tail per grey level, next per pixel.
		int[] head = new int[256];
		int[] tail = new int[256];
		int[] next = new int[size];
		for (int g = 0; g < 256; g++)
			head[g] = tail[g] = -1;

		ImagePlus animationImage = null;
		if (animation) {
			animationImage = new ImagePlus("Watershed flooding", output);
			animationImage.show();
		}

		for (int y = 1; y < height - 1; y++)
			for (int x = 1; x < width - 1; x++) {
				int p = x + width * y;
				if (lab[p] > 0) {
					out[p] = lab[p] + CTWatershedProcessing.MINLABEL;
					push(p, pixels, width, height, lab, queued, head, tail, next, 0);
				}
			}

		for (int level = 0; level < 256; level++) {
			boolean flooded = head[level] != -1;
			while (head[level] != -1) {
				int p = head[level];
				head[level] = next[p];
				if (head[level] == -1)
					tail[level] = -1;

				// The pixel joins the basin of its labelled neighbours, or becomes a dam when they
				// belong to two basins.
				int x = p % width;
				int y = p / width;
				int l = 0;
				for (int k = 0; k < 8; k++) {
					int q = x + DX[k] + width * (y + DY[k]);
					if (lab[q] > 0) {
						if (l == 0)
							l = lab[q];
						else if (lab[q] != l)
							l = DAM;
					}
				}
				lab[p] = l;
				if (l > 0) {
					out[p] = l + CTWatershedProcessing.MINLABEL;
					push(p, pixels, width, height, lab, queued, head, tail, next, level);
				}
			}
			if (animationImage != null && flooded) {
				output.resetMinAndMax();
				animationImage.updateAndDraw();
			}
		}

		output.resetMinAndMax();
		return output;
	}

	/**
	 * Queues the neighbours of p that are inside the frame, not labelled and not queued yet, each
	 * at its grey level but never below level, since the flooding does not go back down.
	 */
	private void push(int p, byte[] pixels, int width, int height, int[] lab, boolean[] queued,
			int[] head, int[] tail, int[] next, int level) {
		int x = p % width;
		int y = p / width;
		for (int k = 0; k < 8; k++) {
			int qx = x + DX[k];
			int qy = y + DY[k];
			if (qx < 1 || qy < 1 || qx >= width - 1 || qy >= height - 1)
				continue;
			int q = qx + width * qy;
			if (lab[q] != 0 || queued[q])
				continue;
			queued[q] = true;
			int g = Math.max(pixels[q] & 0xff, level);
			next[q] = -1;
			if (tail[g] == -1)
				head[g] = q;
			else
				next[tail[g]] = q;
			tail[g] = q;
		}
	}

	/**
	 * Gives each regional minimum (an 8-connected plateau with no lower 8-neighbour), inside the
	 * frame, its own label 1, 2, ... in raster order, and returns how many there are.
	 */
	private int labelMinima(byte[] pixels, int width, int height, int[] lab) {

		boolean[] visited = new boolean[width * height];
		int[] plateau = new int[width * height];
		int nLabels = 0;

		for (int y = 1; y < height - 1; y++)
			for (int x = 1; x < width - 1; x++) {
				int p = x + width * y;
				if (visited[p])
					continue;

				// Collect the plateau of p breadth-first and note whether it has a lower neighbour.
				int v = pixels[p] & 0xff;
				int n = 0;
				plateau[n++] = p;
				visited[p] = true;
				boolean minimum = true;
				for (int i = 0; i < n; i++) {
					int qx = plateau[i] % width;
					int qy = plateau[i] / width;
					for (int k = 0; k < 8; k++) {
						int rx = qx + DX[k];
						int ry = qy + DY[k];
						if (rx < 1 || ry < 1 || rx >= width - 1 || ry >= height - 1)
							continue;
						int r = rx + width * ry;
						int w = pixels[r] & 0xff;
						if (w < v)
							minimum = false;
						else if (w == v && !visited[r]) {
							visited[r] = true;
							plateau[n++] = r;
						}
					}
				}

				if (minimum) {
					nLabels++;
					for (int i = 0; i < n; i++)
						lab[plateau[i]] = nLabels;
				}
			}

		return nLabels;
	}
}

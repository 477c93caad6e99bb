package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import display.CTLUT;
import display.CTOverlay;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.gui.Toolbar;

import io.CTInput;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;

public class CTOverlayEditTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A click at the centre of the cell's outline, with the point tool. */
	private static void click(CTOverlay.CTCanvas canvas, CTExtractedData data, int cell, int modifiers) {
		Rectangle box = data.getCellOutline()[cell].getBounds();
		int x = canvas.screenX(box.x + box.width / 2), y = canvas.screenY(box.y + box.height / 2);
		canvas.mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, modifiers | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false));
	}

	private CTExtractedData[] data = new CTExtractedData[2];
	private CTConnectivity[] linked = new CTConnectivity[2];
	private CTOverlay other;

	/** Two frames saved by the Cluster and loaded, shown on both channels as the Displayer joins them. */
	private CTOverlay show() throws Exception {
		String[] folders = CTJobSupport.channels(tmp.getRoot(), 2);
		String base = new File(tmp.getRoot(), "res").getPath();
		assertNull(CTJobSupport.runCluster(CellTracker_ClusterTest.options(folders, 0, base)));
		CTRunParameters parameters = new CTRunParameters();
		assertTrue(CTInput.loadXML(base + ".xml", parameters, data, linked));
		ImageStack stack = new ImageStack(parameters.roiBox.width, parameters.roiBox.height);
		for (String file : CTInput.getListDir(folders[0]))
			stack.addSlice(CTInput.readProcessor(folders[0], file, new Roi(parameters.roiBox)));
		ImagePlus imp = new ImagePlus("ch1", stack);
		CTOverlay overlay = new CTOverlay(imp, data, linked);
		other = new CTOverlay(imp.duplicate(), data, linked);
		overlay.setOtherChannel(other);
		other.setOtherChannel(overlay);
		return overlay;
	}

	/** The colour the canvas paints at image pixel (x, y). */
	private static Color painted(CTOverlay.CTCanvas canvas, double x, double y) {
		BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		canvas.paint(image.getGraphics());
		return new Color(image.getRGB((int)x, (int)y));
	}

	/**
	 * Whether the click asks the other channel's canvas to repaint. Paint requests go to the event
	 * queue behind other events, so the earlier ones are let run out first, and the click's is
	 * waited for a second.
	 */
	private boolean otherRepainted(Runnable click) throws Exception {
		IJ.wait(500);
		EventQueue.invokeAndWait(() -> {});
		AtomicBoolean painted = new AtomicBoolean();
		AWTEventListener listener = e -> painted.compareAndSet(false, e.getSource() == other.canvas);
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.PAINT_EVENT_MASK);
		try {
			click.run();
			for (int i = 0; i < 20 && !painted.get(); i++)
				IJ.wait(50);
			return painted.get();
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
		}
	}

	/**
	 * Show cell outline colours the outline by segmentation type, or by cell with cell IDs shown;
	 * Overlay pairing draws the link from the cell's centre in red, Overlay tracks the line to its
	 * mother in the track's colour.
	 */
	@Test
	public void outlinesAndLinksAreDrawn() throws Exception {
		CTOverlay.CTCanvas canvas = show().canvas;
		try {
			Polygon outline = data[0].getCellOutline()[0];
			canvas.showCellOutline(true);
			assertEquals(CTExtractedData.segmentationTypeColor[data[0].getSegmentationType()[0]],
					painted(canvas, outline.xpoints[0], outline.ypoints[0]));
			canvas.setLabelMode(CTOverlay.CTCanvas.CELLLABELMODE);
			assertEquals(CTLUT.createLUTColor(data[0].getNregions())[0], painted(canvas, outline.xpoints[0], outline.ypoints[0]));

			canvas.setLabelMode(CTOverlay.CTCanvas.NOLABELMODE);
			canvas.setDisplayMode(CTOverlay.CTCanvas.PAIRINGMODE);
			assertEquals(Color.red, painted(canvas, data[0].getRegionCentroidX()[0], data[0].getRegionCentroidY()[0]));

			int daughter = linked[0].children[0].get(0);
			canvas.setDisplayMode(CTOverlay.CTCanvas.TRACKMODE);
			canvas.getImage().setSlice(2);
			assertEquals(CTLUT.createLUTColor(2 * 2)[linked[1].trackLabel[daughter]],
					painted(canvas, data[1].getRegionCentroidX()[daughter] - 1, data[1].getRegionCentroidY()[daughter] - 1));
		} finally {
			CTJobSupport.closeImages();
		}
	}

	/**
	 * Remove connection on cell 0 cuts its link and gives its daughter a new track; Add
	 * connection, a click on cell 0 then an Alt-click on the daughter's place in the next frame,
	 * links them again; an Alt-click on the last frame links nothing. The other channel's window
	 * is redrawn at once.
	 */
	@Test
	public void clicksCutAndAddLinks() throws Exception {
		CTOverlay overlay = show();
		if (Toolbar.getInstance() == null)
			new Toolbar();
		IJ.setTool(Toolbar.POINT);
		try {
			CTOverlay.CTCanvas canvas = overlay.canvas;
			int daughter = linked[0].children[0].get(0);
			assertEquals(linked[0].trackLabel[0], linked[1].trackLabel[daughter]);

			canvas.setEditMode(CTOverlay.CTCanvas.REMOVECONECTIONSTATE);
			assertTrue("channel 2 redrawn", otherRepainted(() -> click(canvas, data[0], 0, 0)));
			assertTrue(linked[0].children[0].isEmpty());
			assertEquals(-1, linked[1].mother[daughter]);
			assertNotEquals(linked[0].trackLabel[0], linked[1].trackLabel[daughter]);

			// The Alt-click stays on frame 0's slice: it picks the cell under it in frame 1
			canvas.setEditMode(CTOverlay.CTCanvas.ADDCONECTIONSTATE);
			click(canvas, data[0], 0, 0);
			click(canvas, data[1], daughter, InputEvent.ALT_DOWN_MASK);
			assertEquals(Arrays.asList(daughter), linked[0].children[0]);
			assertEquals(0, linked[1].mother[daughter]);
			assertEquals(linked[0].trackLabel[0], linked[1].trackLabel[daughter]);

			// On the last frame there is no next frame to take a daughter from
			canvas.getImage().setSlice(2);
			click(canvas, data[1], daughter, 0);
			click(canvas, data[1], daughter, InputEvent.ALT_DOWN_MASK);
			assertTrue(linked[1].children[daughter].isEmpty());
		} finally {
			IJ.setTool(Toolbar.RECTANGLE);
			CTJobSupport.closeImages();
		}
	}
}

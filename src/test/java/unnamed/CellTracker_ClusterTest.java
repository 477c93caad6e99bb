package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.CTInput;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import structures.CTConnectivity;
import structures.CTExtractedData;
import structures.CTRunParameters;

public class CellTracker_ClusterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Macro options with the dialogs' defaults and a ROI of 512 x 512 from (x, 0); no output_file
	 * when output is null. The checkboxes are given, as the plug-in keeps them from the last run.
	 */
	static String options(String[] folders, int x, String output) {
		return "roi_x_corner=" + x + " roi_y_corner=0 roi_width=512 roi_height=512 region_offset=3"
				+ " threshold_nmr=0.008 smoothing_std=4 n-regularization=0 max_up_displacement=30"
				+ " max_down_displacement=10 max_lateral=10 n-regularization_iter=0"
				+ " input_folder_1st_channel=[" + folders[0] + "] input_folder_2nd_channel=[" + folders[1] + "]"
				+ (output == null ? "" : " output_file=[" + output + "]") + " disable_tracking=false verbose=false";
	}

	/**
	 * Three frames through the macro path with a ROI of 512 x 512 from (4, 0): the ROI is cropped
	 * to the image, the XML loads back with it, both cells are found and linked in every frame, and
	 * both text files hold one row per cell.
	 */
	@Test
	public void macroRunWritesTheThreeFiles() throws Exception {
		String[] folders = CTJobSupport.channels(tmp.getRoot(), 3);
		String base = new File(tmp.getRoot(), "res").getPath();
		assertNull(CTJobSupport.runCluster(options(folders, 4, base)));

		CTRunParameters parameters = new CTRunParameters();
		CTExtractedData[] data = new CTExtractedData[3];
		CTConnectivity[] linked = new CTConnectivity[3];
		assertTrue(CTInput.loadXML(base + ".xml", parameters, data, linked));
		assertEquals(new Rectangle(4, 0, 60, 64), parameters.roiBox);
		for (int t = 0; t < 3; t++) {
			assertEquals(2, data[t].getNregions());
			if (t > 0)
				for (int c = 0; c < 2; c++)
					assertTrue(linked[t].mother[c] >= 0);
		}
		assertEquals(6, Files.readAllLines(new File(base + "_singlecell.txt").toPath()).size());
		assertEquals(6, Files.readAllLines(new File(base + "_singlecelloutline.txt").toPath()).size());
	}

	/**
	 * An empty output field and a ROI corner past the image each stop with their error; folders
	 * with no image end the run without one.
	 */
	@Test
	public void badOptionsStopBeforeWriting() throws Exception {
		String[] folders = CTJobSupport.channels(tmp.getRoot(), 2);
		String base = new File(tmp.getRoot(), "res").getPath();
		assertEquals("No destination file specified", CTJobSupport.runCluster(options(folders, 0, null)));
		assertEquals("Selected ROI is outside the imaging area", CTJobSupport.runCluster(options(folders, 64, base)));
		String text = tmp.newFolder("text").getPath();
		new File(text, "notes.txt").createNewFile();
		assertNull(CTJobSupport.runCluster(options(new String[] { text, text }, 0, base)));
		assertEquals("only ch1, ch2 and text", 3, tmp.getRoot().list().length);
	}
}

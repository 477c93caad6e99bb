package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.process.FloatProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Shared by the job tests: channel folders built in code, the Cluster run through ImageJ's plug-in
 * runner, and the dialogs driven by their buttons and file choosers.
 */
final class CTJobSupport {

	static final String CH1 = "Segmentation Window - Channel 1";
	static final String CH2 = "Segmentation Window - Channel 2";

	/**
	 * Writes folders ch1 and ch2 under dir, frames of 64 x 64: two dark discs of radius 7 that
	 * move up 3 pixels a frame, on a background that rises away from them (so the watershed finds
	 * no other basin) and is 10 brighter each frame (so no pixel counts as not moving). Both
	 * channels hold the same frames. Returns the two folder paths.
	 */
	static String[] channels(File dir, int frames) {
		String[] folders = { new File(dir, "ch1").getPath(), new File(dir, "ch2").getPath() };
		for (String folder : folders) {
			new File(folder).mkdirs();
			for (int t = 0; t < frames; t++) {
				FloatProcessor fp = new FloatProcessor(64, 64);
				for (int y = 0; y < 64; y++)
					for (int x = 0; x < 64; x++) {
						double d1 = Math.hypot(x - 20, y - 42 + 3 * t), d2 = Math.hypot(x - 44, y - 46 + 3 * t);
						fp.putPixelValue(x, y, (Math.min(d1, d2) <= 7 ? 50 : 200 + 2 * Math.min(d1, d2)) + 10 * t);
					}
				IJ.saveAsTiff(new ImagePlus("f", fp), new File(folder, "frame" + t + ".tif").getPath());
			}
		}
		return folders;
	}

	/**
	 * Runs CellTracker_Cluster as a macro does: the options are set on this thread, renamed the
	 * way ImageJ names macro threads so Macro.getOptions sees them. Errors go to the log instead
	 * of a dialog; returns the last IJ.error message of the run, or null.
	 */
	static String runCluster(String options) {
		Thread thread = Thread.currentThread();
		String name = thread.getName();
		thread.setName("Run$_test");
		IJ.getErrorMessage();
		IJ.redirectErrorMessages();
		Macro.setOptions(options);
		try {
			IJ.runPlugIn("unnamed.CellTracker_Cluster", "");
			return IJ.getErrorMessage();
		} finally {
			Macro.setOptions(null);
			IJ.redirectErrorMessages(false);
			thread.setName(name);
		}
	}

	/** The first component of the given type; with a text, the first button showing it. */
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The file chooser of a showing window, or null. */
	static JFileChooser showingChooser() {
		for (Window w : Window.getWindows()) {
			JFileChooser fc = w.isShowing() ? find(w, JFileChooser.class, null) : null;
			if (fc != null)
				return fc;
		}
		return null;
	}

	/**
	 * Clicks the button on the event thread, as a user does, and waits while the file chooser it
	 * opens is showing; a helper thread answers the chooser with file. A click from another thread
	 * holds the dialog's lock while the event thread may hold AWT's tree lock and wait for it.
	 */
	static void clickAndChoose(Container dialog, String button, File file) throws Exception {
		boolean[] answered = { false };
		Thread helper = new Thread(() -> {
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
				JFileChooser fc = showingChooser();
				if (fc != null) {
					answered[0] = true;
					SwingUtilities.invokeLater(() -> {
						fc.setSelectedFile(file);
						fc.approveSelection();
					});
					return;
				}
				IJ.wait(20);
			}
		});
		helper.start();
		SwingUtilities.invokeAndWait(find(dialog, AbstractButton.class, button)::doClick);
		helper.join();
		assertTrue("no file chooser after " + button, answered[0]);
	}

	/**
	 * Clicks Exit on the event thread, as a user does: the dialogs' actionPerformed is
	 * synchronized, and dispose from another thread would wait on the event thread for that lock.
	 */
	static void exit(Container dialog) throws Exception {
		SwingUtilities.invokeAndWait(find(dialog, AbstractButton.class, "Exit")::doClick);
	}

	/** Polls every 50 ms until the condition holds, and fails after a minute. */
	static void waitFor(String what, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); IJ.wait(50))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}

	/**
	 * Waits for the condition and for the dialog's worker thread to end: it restores the cursor
	 * only after it is back in idle mode, when the buttons act again.
	 */
	static void waitIdle(Window dialog, String what, BooleanSupplier condition) {
		waitFor(what, () -> condition.getAsBoolean() && dialog.getCursor().getType() == Cursor.DEFAULT_CURSOR);
	}

	/** Closes every image window left open, without asking to save. */
	static void closeImages() {
		int[] ids = WindowManager.getIDList();
		if (ids != null)
			for (int id : ids) {
				ImagePlus imp = WindowManager.getImage(id);
				imp.changes = false;
				imp.close();
			}
	}
}

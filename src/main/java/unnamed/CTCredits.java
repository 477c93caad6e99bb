package unnamed;

import ij.gui.GUI;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Credits window naming the program and the libraries it rests on. It shows itself from the
 * constructor and is closed by its Close button.
 */
public class CTCredits extends JDialog implements ActionListener {

	/**
	 * Opens the window over owner, or over nothing when owner is null. The window is modal: the
	 * Cluster plug-in opens it from its modal dialog, which would block a modeless window. So the
	 * constructor returns only once the window is closed.
	 */
	public CTCredits(Frame owner) {

		super(owner, "Credits", true);

		JLabel text = new JLabel("<html><center>"
				+ "<b>Cell Tracker</b><br>"
				+ "Segmentation and tracking of cells<br>"
				+ "in two-channel time-lapse images<br><br>"
				+ "It rests on the following libraries:<br>"
				+ "ImageJ, by Wayne Rasband (http://imagej.net/ij)<br>"
				+ "JFreeChart, by David Gilbert and others (http://www.jfree.org/jfreechart)"
				+ "</center></html>");
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JButton bnClose = new JButton("Close");
		bnClose.addActionListener(this);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(bnClose);

		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		pack();
		GUI.center(this);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dispose();
	}
}

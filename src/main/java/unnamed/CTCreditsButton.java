/*
 * Wraps a single Credits button in an AWT panel and opens a CTCredits window, passed null, each
 * time the button is pressed.
 */
package unnamed;

import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class CTCreditsButton extends Panel implements ActionListener {
	protected CTCreditsButton() {
		JButton creditsButton = new JButton("Credits");
		creditsButton.addActionListener(this);
		add(creditsButton);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new CTCredits(null);
	}
}

package melmevan.ui.dialog;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A "please wait" window.
 */
public class SplashWait {
	private final JWindow window = new JWindow();
	private final JLabel label = new JLabel("", SwingConstants.CENTER);

	public SplashWait() {
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(label.getForeground()),
				BorderFactory.createEmptyBorder(20, 40, 20, 40)));
		window.add(label);
	}

	public void setMessage(String message) {
		label.setText(message);
	}

	public void open() {
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	public void close() {
		window.dispose();
	}
}

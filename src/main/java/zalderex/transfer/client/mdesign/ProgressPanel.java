package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows a transfer: a bar for the current file, an overall bar when the resource progress.info
 * is "overallprogressbar", the time remaining, a status line and a cancel button.
 */
public class ProgressPanel extends JPanel implements TransferListener {
	private static final Log log = LogFactory.getLog(ProgressPanel.class);

	protected Conf conf = null;
	/** Shown when all is done; null keeps a failure text in place. */
	protected String uploadDoneLabel = null;
	/** The time remaining. */
	protected JLabel overallInfo = null;
	/** Holds the status line and the cancel button. */
	protected JPanel bpanel = null;
	/** Files in the transfer, and files not completed yet. */
	protected int amount = 0;
	protected int remaining = 0;
	protected int fchunkid = 0;
	/** The file being transferred, null between files. */
	protected String fcurrentname = null;
	/** Index of the current file in indexes. */
	protected int oindex = -1;
	/** Percent of the overall bar that completed files account for. */
	protected float osum = 0;
	/** Percent share of each file in the overall bar. */
	protected float[] indexes = null;
	/** "fileratio": every file has the same share; otherwise shares follow the sizes. */
	protected String overallOption = null;
	protected long[] fsizes = null;
	protected int fsizeindex = 0;

	private JProgressBar fileBar = null;
	private JProgressBar overallBar = null;
	private JButton cancelButton = null;
	private JLabel statusLabel = null;
	private TransferController controller = null;
	private long fileLength = 0;
	private long fileRead = 0;
	private long startTime = 0;

	public ProgressPanel(Conf conf) {
		this.conf = conf;
		uploadDoneLabel = conf.getResource("progresspanel.done");
		overallOption = conf.getResource("progress.overall");
		setLayout(new GridLayout(0, 1));
		overallInfo = new JLabel(" ");
		add(overallInfo);
		fileBar = new JProgressBar(0, 100);
		fileBar.setStringPainted(true);
		add(fileBar);
		String info = conf.getResource("progress.info");
		if (info != null && info.equalsIgnoreCase("overallprogressbar")) {
			overallBar = new JProgressBar(0, 100);
			overallBar.setStringPainted(true);
			add(overallBar);
		}
		bpanel = new JPanel(new BorderLayout());
		statusLabel = new JLabel(" ");
		// No colour of its own: the status line shows in bpanel's, which a subclass may set.
		statusLabel.setForeground(null);
		bpanel.add(statusLabel, BorderLayout.CENTER);
		cancelButton = new JButton(conf.getResource("progresspanel.cancel.button"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (controller != null) {
					controller.cancel();
				}
			}
		});
		bpanel.add(cancelButton, BorderLayout.EAST);
		add(bpanel);
	}

	public void setController(TransferController controller) {
		this.controller = controller;
	}

	public JProgressBar getFileProgressBar() {
		return fileBar;
	}

	public JProgressBar getOverallProgressBar() {
		return overallBar;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	/** Multiplies the font size by a factor such as "1.5". */
	public void applyFontFactor(JComponent component, String factor) {
		try {
			Font font = component.getFont();
			component.setFont(font.deriveFont(font.getSize2D() * Float.parseFloat(factor)));
		} catch (NumberFormatException e) {
			log.error("Not a font factor: " + factor);
		}
	}

	/** "bold", "italic", "bolditalic" or "plain". */
	public void applyFontStyle(JComponent component, String style) {
		int s = Font.PLAIN;
		if (style.toLowerCase().indexOf("bold") != -1) {
			s |= Font.BOLD;
		}
		if (style.toLowerCase().indexOf("italic") != -1) {
			s |= Font.ITALIC;
		}
		component.setFont(component.getFont().deriveFont(s));
	}

	/** Every file gets the same share of the overall bar. */
	public void transferTriggered(List fvds, int operation) {
		amount = (fvds != null) ? fvds.size() : 0;
		remaining = amount;
		indexes = new float[amount];
		for (int i = 0; i < amount; i++) {
			indexes[i] = 100f / amount;
		}
		oindex = -1;
		osum = 0;
		fcurrentname = null;
		fileBar.setValue(0);
		if (overallBar != null) {
			overallBar.setValue(0);
		}
		statusLabel.setText(" ");
		overallInfo.setText(" ");
		cancelButton.setEnabled(true);
	}

	/**
	 * A file that starts again, as on a retry, keeps its place in the overall bar. The time
	 * remaining counts from the first file with the overall bar, else from each file.
	 */
	public void transferStarted(Object attachment, long totalLength) {
		String name = String.valueOf(attachment);
		if (!name.equals(fcurrentname)) {
			oindex++;
			fcurrentname = name;
			if (overallBar == null || oindex == 0) {
				startTime = System.currentTimeMillis();
			}
		}
		fileLength = totalLength;
		fileRead = 0;
		fileBar.setValue(0);
	}

	public void dataRead(long size) {
		fileRead += size;
		float filePercent = (fileLength > 0) ? Math.min(100f, fileRead * 100f / fileLength) : 0;
		fileBar.setValue((int) filePercent);
		float percent = filePercent;
		if (overallBar != null) {
			percent = osum + currentShare() * filePercent / 100f;
			overallBar.setValue((int) percent);
		}
		if (percent > 0) {
			long elapsed = System.currentTimeMillis() - startTime;
			long left = (long) (elapsed * (100f - percent) / percent) / 1000;
			String time = String.format("%d:%02d:%02d", new Object[] { Long.valueOf(left / 3600),
					Long.valueOf(left / 60 % 60), Long.valueOf(left % 60) });
			String pattern = conf.getResource("progresspanel.timeremaining");
			overallInfo.setText((pattern != null) ? MessageFormat.format(pattern, new Object[] { time }) : time);
		}
	}

	public void transferCompleted(Object attachment, byte[] buffer) {
		if (fcurrentname != null) {
			osum += currentShare();
			remaining--;
			fcurrentname = null;
		}
		fileBar.setValue(100);
	}

	/** The current file's share of the overall bar; 0 past the files counted at the trigger. */
	private float currentShare() {
		return (indexes != null && oindex >= 0 && oindex < indexes.length) ? indexes[oindex] : 0;
	}

	public void transferDone(List results) {
		if (overallBar != null) {
			overallBar.setValue(100);
		}
		if (uploadDoneLabel != null) {
			statusLabel.setText(uploadDoneLabel);
		}
	}

	public void transferFailed(ClientException ex) {
		String reason = (ex.getMessage() != null) ? ex.getMessage() : "";
		String pattern = conf.getResource("progresspanel.failed");
		statusLabel.setText((pattern != null) ? MessageFormat.format(pattern, new Object[] { reason }) : reason);
		cancelButton.setEnabled(false);
	}

	public void transferCancelled() {
		statusLabel.setText(conf.getResource("progresspanel.cancelled"));
		cancelButton.setEnabled(false);
	}
}

/*
 * Rebuilds the inherited progress panel's components in its own GridBag layout. The layout has a
 * row with a status label and overall info, a file-name line, the file progress bar, an optional
 * overall bar, and the button panel. Colours, fonts and label patterns come from the UI's resource
 * keys. transferTriggered resets the labels and, for lists of TFile objects, computes each file's
 * percentage share of the overall bar and records their sizes. transferStarted then shows the file
 * name with its size formatted by getUnit. The inherited done label is saved at construction,
 * cleared on failure, and restored on each trigger and start.
 */
package zalderex.download.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import zalderex.download.core.TFile;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.mdesign.ProgressPanel;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtProgressPanel extends ProgressPanel {
	private static final Log log = LogFactory.getLog(ExtProgressPanel.class);

	/**
	 * Holds the superclass's done label taken at construction, because transferFailed nulls the
	 * inherited field and later transfers need it back.
	 */
	private String _uploadDoneLabel = null;
	private JLabel fileInfo = null;
	private JLabel nameInfo = null;

	private String fileInfoPattern = null;
	private String fileNamePattern = null;
	private String fileInfoInitPattern = null;
	private String bytesPattern = "bytes";
	private String kilobytesPattern = "KB";
	private String megabytesPattern = "MB";
	private String gigabytesPattern = "GB";

	private DecimalFormat dformat = new DecimalFormat("0.0");

	private Color bck = null;
	private Color fgd = null;

	public ExtProgressPanel(Conf cnf, DownloadTransferUI ui) {
		super(cnf);
		_uploadDoneLabel = super.uploadDoneLabel;
		// Discards the components the superclass constructor laid out so that its overall info,
		// progress bars and button panel can be re-added in this layout.
		removeAll();
		setLayout(new GridBagLayout());
		bck = this.conf.getColor(ui.getResource("background.color"));
		fgd = this.conf.getColor(ui.getResource("foreground.color"));
		if (bck != null) {
			setBackground(bck);
		}
		if (fgd != null) {
			setForeground(fgd);
		}
		// Row counter: the info panel goes in row 1, the file bar in row 2, the overall bar in row
		// 3 when present, and the button panel in the next row.
		int posy = 1;
		GridBagConstraints cs = new GridBagConstraints();
		cs.insets = new Insets(1, 1, 0, 1);
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.weightx = 1.0;
		cs.weighty = 0.3;
		cs.gridx = 1;
		cs.gridy = posy++;
		cs.anchor = GridBagConstraints.CENTER;
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new GridBagLayout());
		GridBagConstraints ics = new GridBagConstraints();
		ics.insets = new Insets(0, 1, 0, 1);
		ics.gridx = 1;
		ics.gridy = 1;
		ics.weightx = 0.5;
		ics.weighty = 1.0;
		ics.anchor = GridBagConstraints.WEST;

		fileInfoPattern = ui.getResource("progresspanel.download.label");
		fileInfoInitPattern = ui.getResource("progresspanel.download.init.label");
		fileInfo = new JLabel(fileInfoInitPattern);
		if (bck != null) {
			fileInfo.setBackground(bck);
		}
		if (fgd != null) {
			fileInfo.setForeground(fgd);
		}
		Color fileInfoFgd = this.conf.getColor(ui.getResource("progresspanel.download.label.foreground.color"));
		if (fileInfoFgd != null) {
			fileInfo.setForeground(fileInfoFgd);
		}
		String fileInfoFontSizeFactor = ui.getResource("progresspanel.download.label.font.size.factor");  
		if (fileInfoFontSizeFactor != null) {
			applyFontFactor(fileInfo, fileInfoFontSizeFactor);
		}
		String fileInfoFontStyle = ui.getResource("progresspanel.download.label.font.style");
		if (fileInfoFontStyle != null) {
			applyFontStyle(fileInfo, fileInfoFontStyle);
		}
		innerPanel.add(fileInfo, ics);
		ics.anchor = GridBagConstraints.EAST;
		ics.gridx = 2;
		String timeRemainingSize = ui.getResource("progresspanel.download.timeremaining.size");  
		if (timeRemainingSize != null) {
			try {
				// The value is used as an absolute point size through deriveFont(float), so "10"
				// gives 10 pt. A non-numeric value is logged and the font is left unchanged.
				float fontscale = Float.parseFloat(timeRemainingSize);
				if (overallInfo != null) {
					overallInfo.setFont(overallInfo.getFont().deriveFont(
							fontscale));
				}
			} catch (NumberFormatException ex) {
				log.error("Cannot set font size:" + timeRemainingSize);
			}
		}
		if (bck != null) {
			innerPanel.setBackground(bck);
		}
		if (fgd != null) {
			innerPanel.setForeground(fgd);
		}
		if (bck != null && overallInfo != null) {
			overallInfo.setBackground(bck);
		}
		if (fgd != null && overallInfo != null) {
			overallInfo.setForeground(fgd);
		}
		if (overallInfo != null) {
			innerPanel.add(overallInfo, ics);
		}

		fileNamePattern = ui.getResource("progresspanel.download.file.label");
		nameInfo = new JLabel(" ");
		ics.anchor = GridBagConstraints.NORTHWEST;
		ics.gridx = 1;
		ics.gridy = 2;
		// The name label spans both columns, beneath the status label and the overall info.
		ics.gridwidth = 2;
		if (bck != null) {
			nameInfo.setBackground(bck);
		}
		if (fgd != null) {
			nameInfo.setForeground(fgd);
		}
		fileInfoFgd = this.conf.getColor(ui.getResource("progresspanel.download.file.label.foreground.color"));
		if (fileInfoFgd != null) {
			nameInfo.setForeground(fileInfoFgd);
		}
		fileInfoFontSizeFactor = ui.getResource("progresspanel.download.file.label.font.size.factor");  
		if (fileInfoFontSizeFactor != null) {
			applyFontFactor(nameInfo, fileInfoFontSizeFactor);
		}
		String nameInfoFontStyle = ui.getResource("progresspanel.download.file.label.font.style");  
		if (nameInfoFontStyle != null) {
			applyFontStyle(nameInfo, nameInfoFontStyle);
		}
		innerPanel.add(nameInfo, ics);

		add(innerPanel, cs);
		cs.gridy = posy++;
		cs.weighty = 0.4;
		cs.fill = GridBagConstraints.BOTH;
		add(getFileProgressBar(), cs);
		if (getOverallProgressBar() != null) {
			cs.gridy = posy++;
			add(getOverallProgressBar(), cs);
		}
		cs.gridy = posy++;
		cs.weighty = 0.3;
		cs.fill = GridBagConstraints.HORIZONTAL;
		if (bck != null) {
			bpanel.setBackground(bck);
		}
		if (fgd != null) {
			bpanel.setForeground(fgd);
		}
		add(bpanel, cs);
	}

	public void transferTriggered(List fvds, int operation) {
		// Reset labels:
		fileInfo.setText(fileInfoInitPattern);
		super.uploadDoneLabel = _uploadDoneLabel;
		// Falls back to the superclass for an empty list or when the first element is not a TFile.
		if (fvds == null || fvds.size() <= 0
				|| !(fvds.get(0) instanceof TFile)) {
			super.transferTriggered(fvds, operation);
		} else {
			// Special processing for unknow sum:
			amount = fvds.size();
			remaining = amount;

			fchunkid = 1;
			if (getOverallProgressBar() != null) {
				int amount = fvds.size();
				fcurrentname = null;
				oindex = 0;
				osum = 0;
				indexes = new float[amount];

				// In "fileratio" mode each file gets an equal share. The last file takes 100 minus
				// the others, so three files get about 33.33 each and the total is exactly 100
				// despite float rounding.
				if (overallOption != null
						&& overallOption.equalsIgnoreCase("fileratio")) {
					float remainingf = 0;
					for (int i = 0; i < indexes.length; i++) {
						if (i == indexes.length - 1) {
							indexes[i] = 100 - remainingf;
						} else {
							indexes[i] = (float) 100 / (float) indexes.length;
							remainingf = remainingf + indexes[i];
						}
					}
				} else {
					// Otherwise the shares follow file size. Sizes of TFile elements are packed
					// from the front, and non-TFile elements are skipped.
					float tmp = 0;
					for (Iterator iterator = fvds.iterator(); iterator
							.hasNext();) {
						Object obj = iterator.next();
						if (obj instanceof TFile) {
							indexes[oindex] = ((TFile) obj).getSize();
							tmp = tmp + indexes[oindex];
							oindex++;
						}
					}
					// PercentAge:
					if (tmp > 0) {
						float remainingf = 0;
						for (int i = 0; i < indexes.length; i++) {
							if (i == indexes.length - 1) {
								indexes[i] = 100 - remainingf;
							} else {
								indexes[i] = (indexes[i] * 100) / tmp;
								remainingf = remainingf + indexes[i];
							}
						}
					}
				}
				// oindex and fsizeindex served as fill cursors above and are reset here.
				oindex = -1;
				fsizes = new long[amount];
				fsizeindex = 0;
				for (Iterator iterator = fvds.iterator(); iterator.hasNext();) {
					Object obj = iterator.next();
					if (obj instanceof TFile) {
						fsizes[fsizeindex++] = ((TFile) obj).getSize();
					}
				}
				fsizeindex = 0;
			}
		}
		// The file bar stays indeterminate until transferStarted reports a length.
		getFileProgressBar().setIndeterminate(true);
	}

	public void transferStarted(Object att, long totalLength) {
		getFileProgressBar().setIndeterminate(false);
		super.uploadDoneLabel = _uploadDoneLabel;
		super.transferStarted(att, totalLength);
		if (att != null) {
			String filename = "";
			// A File gives its own name, and a String gives the part after the last '/', so
			// "dir/a.zip" becomes "a.zip". Any other type gives an empty name.
			if (att instanceof File) {
				filename = ((File) att).getName();
			} else if (att instanceof String) {
				filename = (String) att;
				int index = filename.lastIndexOf("/");
				if (index >= 0) {
					filename = filename.substring(index + 1, filename.length());
				}
			}
			String txt = MessageFormat.format(fileNamePattern, new Object[] {
					filename, getUnit(totalLength) });
			// The status label switches from the init pattern to the download pattern, which is
			// shown as plain text without formatting.
			fileInfo.setText(fileInfoPattern);
			nameInfo.setText(txt);
		}
	}

	public void transferFailed(ClientException ex) {
		getFileProgressBar().setIndeterminate(false);
		super.transferFailed(ex);
		// After this, the done label stays null until the next trigger or start restores it.
		super.uploadDoneLabel = null;
	}

	public void transferDone(List fvds) {
		// Call super
		super.transferDone(fvds);
		if (getCancelButton() != null) {
			getCancelButton().setEnabled(false);
		}
	}

	/**
	 * Thresholds are strictly greater-than, and decimals use the default locale. For example, 1024
	 * gives "1024 bytes", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB". The null-bytes branch
	 * runs only if bytesPattern is null, which its initial value is not.
	 */
	public String getUnit(long totalLength) {
		double base = 1024d;
		double powbase = 1024d * 1024d;
		double gigabase = 1024d * 1024d * 1024d;
		double value = totalLength;
		String number = String.valueOf(totalLength);

		String unit = bytesPattern;
		if (bytesPattern == null) {
			if (kilobytesPattern != null) {
				value = value / base;
				unit = kilobytesPattern;
				number = dformat.format(value);
			}
		}
		if (totalLength > base && kilobytesPattern != null) {
			unit = kilobytesPattern;
			value = totalLength / base;
			number = dformat.format(value);
		}
		if (totalLength > powbase && megabytesPattern != null) {
			unit = megabytesPattern;
			value = totalLength / powbase;
			number = dformat.format(value);
		}
		if (totalLength > gigabase && gigabytesPattern != null) {
			unit = gigabytesPattern;
			value = totalLength / gigabase;
			number = dformat.format(value);
		}

		return (number + " " + unit);
	}
}

/*
 * Hosts two screens in a CardLayout: a save screen that picks the local destination and a progress
 * screen that shows the running download. init must run first. It loads the resource bundle, picks
 * the remote file system from the mode property, hands the configured source items to the
 * controller, builds both screens and registers the progress panel and this panel as transfer
 * listeners. start preloads the first source item into the save panel. The save button opens a
 * browser, stores the chosen path in the controller's dynamic parameters, switches to the progress
 * screen and begins the transfer. Transfer events switch the save button off while a transfer runs
 * and back on after it ends.
 */
package zalderex.download.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import zalderex.download.core.TFileSystem;
import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.mdesign.FileBrowser;
import zalderex.transfer.client.util.Conf;
import zalderex.transfer.client.util.CustomResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadTransferUI extends JPanel implements TransferUI,
		TransferListener, ActionListener {
	private static final Log log = LogFactory.getLog(DownloadTransferUI.class);
	public static final String VERSION = "JFileDownload 2.9.1 BETA.002";

	/**
	 * These card names are used both when the panels are added and when they are shown, so the two
	 * uses must stay identical.
	 */
	public static final String SAVEPANEL = "SAVEPANEL";
	public static final String DOWNLOADPANEL = "DOWNLOADPANEL";

	private Container parent = null;
	private TFileSystem remoteFS = null;
	private TransferController dcontroller = null;
	private Conf cnf = null;
	private CustomResourceBundle bundle = null;

	private FileBrowser browser = null;
	private JButton button = null;
	private ExtProgressPanel progress = null;
	private SavePanel savePanel = null;
	private JPanel downloadPanel = null;

	private CardLayout cardlayout = null;

	private Color bck = null;
	private Color fgd = null;
	private String mode = null;

	public DownloadTransferUI() {
		cardlayout = new CardLayout();
	}

	/**
	 * Must be called before start, stop or getResource, because bundle and the panels stay null
	 * until it runs.
	 */
	public boolean init(Container parent, Conf conf,
			TransferController dcontroller) {
		log.info(VERSION);
		this.parent = parent;
		this.cnf = conf;
		this.dcontroller = dcontroller;
		if (conf.getProperty("resources") == null) {
			conf.loadResources("zalderex/download/ui/upload");
		}
		String transferuiresources = conf.getProperty("transferuiresources");
		if (transferuiresources == null) {
			transferuiresources = "zalderex/download/ui/download";
		}
		String localeresources = conf.getProperty("localeresources");
		// Only the text "true", in any letter case, builds a locale-based bundle; any other value
		// builds one loaded from the document base, with an optional file extension.
		if (localeresources != null
				&& localeresources.equalsIgnoreCase("true")) {
			bundle = new CustomResourceBundle(true);
		} else {
			bundle = new CustomResourceBundle(false);
			String extension = conf.getProperty("localeresourcesextension");
			if (extension != null) {
				bundle.setExtension(extension);
			}
			bundle.setBaseURL(conf.getDocumentbase());
		}
		bundle.getBundle(transferuiresources);
		// The bundle is shared and the parent container is passed on only when the controller
		// reports a non-null overwrite setting. The cast requires the controller to extend
		// AbstractTransferController.
		if (this.dcontroller.getOverwrite() != null) {
			conf.getShared().put("downloadbundle", bundle);
			((AbstractTransferController) this.dcontroller)
					.setParentContainer(parent);
		}
		// The mode property is required, since a null value makes the indexOf call below throw.
		// Any mode containing "ftp" anywhere, for example "ftps", selects the FTP file system.
		mode = conf.getProperty("mode");

		if (mode.indexOf("ftp") != -1) {
			remoteFS = (TFileSystem) conf
					.getTransferController("zalderex.download.ftp.FTPRemoteTFileSystem");
		} else {
			remoteFS = (TFileSystem) conf
					.getTransferController("zalderex.download.http.HTTPRemoteTFileSystem");
		}

		// Numbered template items are read from 1 up to the first missing number, so items 1, 2
		// and 4 yield only 1 and 2. An empty list leaves the controller's source unchanged.
		List selections = new ArrayList();
		int i = 1;
		String value = null;
		while ((value = conf.getProperty(Conf.TEMPLATEITEM + i++)) != null) {
			selections.add(value);
		}
		if (selections.size() > 0) {
			this.dcontroller.setSource(selections);
		}
		this.dcontroller.setExt(remoteFS);
		setLayout(cardlayout);
		bck = conf.getColor(getResource("background.color"));
		fgd = conf.getColor(getResource("foreground.color"));
		if (bck != null) {
			setBackground(bck);
		}
		if (fgd != null) {
			setForeground(fgd);
		}
		savePanel = new SavePanel();
		savePanel.init(this, conf, this.dcontroller);
		button = savePanel.getSaveButton();
		downloadPanel = new JPanel();
		downloadPanel.setLayout(new BorderLayout());
		browser = new FileBrowser(conf);
		browser.setParent(parent);
		browser.setSaveDialog(true);
		progress = new ExtProgressPanel(conf, this);
		// The progress panel gets transfer and split events, and this panel also listens so that
		// it can toggle the save button.
		this.dcontroller.addTransferListener(progress);
		this.dcontroller.addSplitListener(progress);
		this.dcontroller.addTransferListener(this);
		progress.setController(this.dcontroller);
		downloadPanel.add(progress, BorderLayout.CENTER);
		add(savePanel, SAVEPANEL);
		add(downloadPanel, DOWNLOADPANEL);
		// The save card is shown first, and processDownload switches to the download card.
		showSavePanel();

		// The panel attaches itself only to an applet or frame content pane; any other parent must
		// add it itself.
		if (parent instanceof JApplet) {
			((JApplet) parent).getContentPane().add(this);
		} else if (parent instanceof JFrame) {
			((JFrame) parent).getContentPane().add(this);
		}
		return true;
	}

	/**
	 * Returns without effect if init has not run or the source is empty, and only the first source
	 * entry is loaded.
	 */
	public void start() {
		if (savePanel == null) {
			return;
		}
		List source = dcontroller.getSource();
		if (source == null || source.size() <= 0) {
			return;
		}
		// Load one item
		String name = (String) source.get(0);
		if (name == null) {
			return;
		}
		String selectionMode = cnf
				.getResource("filechooser.dialog.selectionmode");
		// The name is recorded as startfilename unless the chooser selection mode mentions
		// directories.
		if (selectionMode == null
				|| selectionMode.indexOf("directories") == -1) {
			cnf.getProperties().setProperty("startfilename", name);
		}
		// load the file:
		savePanel.loadFile(name, -1L);
	}

	/**
	 * Disconnects the remote file system unless disconnect.onstop is "false" in any case; an
	 * absent or other value disconnects.
	 */
	public void stop() {
		String disconnectOnStop = getResource("disconnect.onstop");
		if (disconnectOnStop != null
				&& disconnectOnStop.equalsIgnoreCase("false")) {
			log.info("Not disconnected on TransferUI stop event");
			return;
		}
		// Disconnect
		if (remoteFS != null) {
			remoteFS.disconnect();
		}
	}

	public void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == savePanel.getSaveButton()) {
			processDownload();
		}
	}

	/**
	 * Exactly one path must be chosen, and a cancelled browse or a multiple selection does
	 * nothing.
	 */
	public void processDownload() {
		List selections = browser.browse(false);
		if (selections == null || selections.size() != 1) {
			return;
		}
		String selection = new File((String) selections.get(0))
				.getAbsolutePath();
		HashMap params = dcontroller.getParameters("dynamic");
		if (params != null) {
			String selectionMode = cnf
					.getResource("filechooser.dialog.selectionmode");
			// In "directoriesonly" mode the path is stored as localfolder, otherwise as localfile.
			// Outside FTP mode it is also stored as account.
			if (selectionMode != null
					&& selectionMode.equalsIgnoreCase("directoriesonly")) {
				if (mode.indexOf("ftp") != -1) {
					params.put("localfolder", selection);
				} else {
					params.put("localfolder", selection);
					params.put("account", selection);
				}
			} else {
				if (mode.indexOf("ftp") != -1) {
					params.put("localfile", selection);
				} else {
					params.put("localfile", selection);
					params.put("account", selection);
				}
			}
		}
		// The controller is given the selection list as returned by the browser, not the absolute
		// path stored in params.
		showDownloadPanel();
		dcontroller.setTarget(selections);
		dcontroller.begin();
	}

	public void dataRead(long size) {
	}

	/**
	 * Cancel, done and failure re-enable the save button, and transferStarted disables it, so it
	 * stays disabled for the whole transfer.
	 */
	public void transferCancelled() {
		setButtonEnabled(true);
	}

	public void transferCompleted(Object attachment, byte[] buffer) {
	}

	public void transferDone(List results) {
		setButtonEnabled(true);
	}

	public void transferFailed(ClientException ex) {
		setButtonEnabled(true);
	}

	public void transferStarted(Object attachment, long totalLength) {
		setButtonEnabled(false);
	}

	public void transferTriggered(List fvds, int operation) {
	}

	public void setButtonEnabled(boolean state) {
		if (button != null) {
			button.setEnabled(state);
		}
	}

	public Conf getConf() {
		return cnf;
	}

	public Container getUIParent() {
		return parent;
	}

	public TransferController getDownloadController() {
		return dcontroller;
	}

	public void showSavePanel() {
		cardlayout.show(this, SAVEPANEL);
	}

	public void showDownloadPanel() {
		cardlayout.show(this, DOWNLOADPANEL);
	}

	/**
	 * Returns null for a missing key instead of throwing, and every caller treats null as "not
	 * configured".
	 */
	public String getResource(String id) {
		String value = null;
		try {
			value = bundle.getString(id);
		} catch (MissingResourceException ex) {
		}
		return value;
	}

}

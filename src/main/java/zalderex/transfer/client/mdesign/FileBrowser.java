package zalderex.transfer.client.mdesign;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import zalderex.transfer.client.util.Conf;

/**
 * A file chooser. The resource filechooser.dialog.selectionmode chooses what can be picked:
 * "directoriesonly", a value naming "directories" (files and directories), else files. The
 * setting startfilename is the name it proposes.
 */
public class FileBrowser {

	private Conf conf = null;
	private Container parent = null;
	private boolean saveDialog = false;

	public FileBrowser(Conf conf) {
		this.conf = conf;
	}

	public void setParent(Container parent) {
		this.parent = parent;
	}

	public void setSaveDialog(boolean saveDialog) {
		this.saveDialog = saveDialog;
	}

	/**
	 * Returns the absolute paths chosen, or null when the dialog is cancelled.
	 */
	public List browse(boolean multiSelection) {
		JFileChooser chooser = new JFileChooser();
		String mode = conf.getResource("filechooser.dialog.selectionmode");
		if (mode != null && mode.equalsIgnoreCase("directoriesonly")) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else if (mode != null && mode.indexOf("directories") != -1) {
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}
		chooser.setMultiSelectionEnabled(multiSelection);
		if (conf.getResource("filechooser.dialog.title") != null) {
			chooser.setDialogTitle(conf.getResource("filechooser.dialog.title"));
		}
		String startfilename = conf.getProperty("startfilename");
		if (startfilename != null) {
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), new File(startfilename).getName()));
		}
		int option = saveDialog ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
		if (option != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File[] files = multiSelection ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
		List paths = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			paths.add(files[i].getAbsolutePath());
		}
		return paths;
	}
}

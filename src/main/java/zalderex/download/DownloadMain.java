package zalderex.download;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import zalderex.download.ui.DownloadTransferUI;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

/**
 * Starts the program: reads the settings file named on the command line and opens the download
 * window. Closing the window cancels a running download and stops the user interface.
 */
public class DownloadMain {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: DownloadMain <settings file>");
			System.exit(2);
		}
		File settings = new File(args[0]).getAbsoluteFile();
		final Properties properties = new Properties();
		InputStream in = new FileInputStream(settings);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		final Conf conf = new Conf(properties, settings.getParentFile().toURI().toURL());
		String mode = conf.getProperty("mode");
		// The same rule as DownloadTransferUI's for the remote file system.
		final TransferController controller = conf.getTransferController((mode != null && mode.indexOf("ftp") != -1)
				? "zalderex.download.ftp.FTPDownloadTransfer" : "zalderex.download.http.HTTPDownloadTransfer");
		if (controller == null) {
			System.err.println("Cannot start the download of " + conf.getProperty("url"));
			System.exit(1);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Download");
				final DownloadTransferUI ui = new DownloadTransferUI();
				ui.init(frame, conf, controller);
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						controller.cancel();
						ui.stop();
					}
				});
				frame.setSize(480, 200);
				frame.setVisible(true);
				ui.start();
			}
		});
	}
}

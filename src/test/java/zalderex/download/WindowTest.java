/*
 * Drives the real window end to end. hosts starts one HTTP server and one FTP server over a shared
 * folder of fixed files. Each test starts DownloadMain on settings that point at one of those
 * servers, clicks through Save, the file chooser and dialogs on the event thread, then polls
 * labels and local files until the expected state appears. Most tests loop, with the loop index
 * choosing HTTP or FTP. close disposes every window after each test, so the next test finds only
 * its own. Components are reached by type, button text and fixed child indexes.
 */
package zalderex.download;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zalderex.download.ftp.FTPRemoteTFileSystem;
import zalderex.download.ui.DownloadTransferUI;
import zalderex.download.ui.ExtProgressPanel;
import zalderex.download.ui.SavePanel;
import zalderex.transfer.client.core.AbstractTransferController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The real window, started through DownloadMain as a user starts it, under Xvfb. */
public class WindowTest {

	static File served;
	static HttpServer http;
	static int ftp;

	@BeforeClass
	public static void hosts() throws Exception {
		served = Hosts.temp();
		Hosts.write(new File(served, "a.txt"), "abcdefghij");
		// d1 to d3 hold the same ten bytes, so the duplicate dialog tests can resume, overwrite or
		// skip each one against a four-byte local copy.
		for (int i = 1; i < 4; i++) {
			Hosts.write(new File(served, "d" + i + ".txt"), "abcdefghij");
		}
		// s.bin and m.bin, 1000 and 3000 bytes, make the first file a quarter of the total, which
		// the overall bar test checks.
		Hosts.write(new File(served, "s.bin"), new byte[1000]);
		Hosts.write(new File(served, "m.bin"), new byte[3000]);
		RandomAccessFile big = new RandomAccessFile(new File(served, "big.bin"), "rw");
		// Setting the length makes a 1 GiB file, large enough that its download is still running
		// when the cancel tests stop it.
		big.setLength(1L << 30);
		big.close();
		http = Hosts.http(served, null, null);
		ftp = Hosts.ftp(served);
	}

	@After
	public void close() {
		// Disposing every window, dialogs included, keeps a leftover from a failed test out of the
		// next test's searches.
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			windows[i].dispose();
		}
	}

	static Properties settings(boolean ftpMode, String[] more) {
		// mode and url are set after the pairs, so they override any mode or url given in more.
		Properties p = Hosts.settings(more);
		p.setProperty("mode", ftpMode ? "ftp" : "http");
		p.setProperty("url", ftpMode ? Hosts.ftpURL(ftp) : Hosts.scriptURL(http));
		return p;
	}

	static String text(JFrame frame) {
		// Takes the first showing JLabel in depth-first order, which the tests read as the save
		// panel's title.
		return ((JLabel) Hosts.find(frame, JLabel.class, null)).getText();
	}

	/** The window opens on the save panel naming the first item, Save enabled. */
	@Test
	public void startShowsSavePanel() throws Exception {
		for (int m = 0; m < 2; m++) {
			JFrame frame = Hosts.start(settings(m == 1, new String[] { "item1", "a.txt", "item2", "b.txt" }), Hosts.temp());
			assertEquals("Download a.txt", text(frame));
			assertTrue(Hosts.find(frame, JButton.class, "Save").isEnabled());
			frame.dispose();
		}
	}

	static DownloadTransferUI ui(JFrame frame) {
		return (DownloadTransferUI) Hosts.find(frame, DownloadTransferUI.class, null);
	}

	/** A copy of the window's texts in the document base as name + extension, plus the lines. */
	static void texts(File docbase, String name, String lines) throws Exception {
		// Starting from the program's own texts keeps every key present. The appended lines come
		// later, so when the file is read as properties they replace earlier values for the same
		// key.
		String own = new String(WindowTest.class.getResourceAsStream("/zalderex/download/ui/download.properties").readAllBytes(), "UTF-8");
		Hosts.write(new File(docbase, "zalderex/download/ui/" + name), own + "\n" + lines + "\n");
	}

	/** Closes the window as its close box does. */
	static void close(final JFrame frame) {
		Hosts.later(new Runnable() {
			public void run() {
				// Dispatching WINDOW_CLOSING runs the frame's window listeners and default close
				// operation as the close box would; dispose would skip them.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/** Closing the window disconnects the file system, unless disconnect.onstop=false. */
	@Test
	public void closingDisconnects() throws Exception {
		for (int k = 0; k < 2; k++) {
			File docbase = Hosts.temp();
			if (k == 1) {
				// In the second round the texts set disconnect.onstop=false, so the connection
				// must survive the close.
				texts(docbase, "download.properties", "disconnect.onstop=false");
			}
			final JFrame frame = Hosts.start(settings(true, new String[] { "item1", "a.txt" }), docbase);
			FTPRemoteTFileSystem fs = (FTPRemoteTFileSystem) ((AbstractTransferController) ui(frame).getDownloadController()).getExt();
			// Connects explicitly so there is an open connection to observe, since no download has
			// run yet.
			fs.FTPConnect(fs.getParameters(null));
			assertTrue(fs.getClient().isConnected());
			close(frame);
			Hosts.waitFor("the window to close", new Callable() {
				public Object call() {
					return Boolean.valueOf(!frame.isDisplayable());
				}
			});
			// The client is still connected after the close only in the round with
			// disconnect.onstop=false.
			assertEquals(k == 1, fs.getClient().isConnected());
		}
	}

	/** Texts by name and extension from the document base, or from the class path by locale; colour and alignment. */
	@Test
	public void textsAndLook() throws Exception {
		File docbase = Hosts.temp();
		// download.txt and download.properties have different titles, so the title shows which one
		// was read; localeresourcesextension ".txt" must pick download.txt.
		texts(docbase, "download.txt", "savefilepanel.title=Fetch {0}\nbackground.color=#336699\nforeground.color=#ffffee\nsavefilepanel.buttons.align=left");
		texts(docbase, "download.properties", "savefilepanel.title=Other {0}");
		JFrame frame = Hosts.start(settings(false, new String[] { "item1", "a.txt", "localeresourcesextension", ".txt" }), docbase);
		assertEquals("Fetch a.txt", text(frame));
		assertEquals(new Color(0x336699), ui(frame).getBackground());
		assertEquals(new Color(0xffffee), status(frame).getForeground());
		Component buttons = Hosts.find(frame, JButton.class, "Save").getParent();
		assertEquals(GridBagConstraints.WEST, ((GridBagLayout) buttons.getParent().getLayout()).getConstraints(buttons).anchor);
		frame.dispose();
		// With localeresources true the texts come from the class path by locale, ignoring both
		// document base copies, so the default title and the look and feel's label colour return.
		frame = Hosts.start(settings(false, new String[] { "item1", "a.txt", "localeresources", "true" }), docbase);
		assertEquals("Download a.txt", text(frame));
		assertEquals(UIManager.getColor("Label.foreground"), status(frame).getForeground());
	}

	/** The progress panel's status line. */
	static Component status(JFrame frame) {
		// The status label is taken as child 0 of the panel holding the Cancel button.
		return progress(frame).getCancelButton().getParent().getComponent(0);
	}

	/** Clicks Save and approves the file chooser on that file. */
	static void save(JFrame frame, final File chosen) throws Exception {
		Hosts.click((JButton) Hosts.find(frame, JButton.class, "Save"));
		final JFileChooser chooser = (JFileChooser) Hosts.findInWindows(JFileChooser.class, null);
		Hosts.later(new Runnable() {
			public void run() {
				// Runs later on the event thread: the chooser is modal, and click returned without
				// waiting for it.
				chooser.setSelectedFile(chosen);
				chooser.approveSelection();
			}
		});
	}

	/** Waits for the progress panel's status line to read text. */
	static void status(final JFrame frame, final String text) throws Exception {
		Hosts.waitFor(text, new Callable() {
			public Object call() {
				Component cancel = Hosts.find(frame, JButton.class, "Cancel");
				// Succeeds only once a Cancel button is showing and child 0 of its panel reads
				// exactly the given text.
				return Boolean.valueOf(cancel != null && text.equals(((JLabel) cancel.getParent().getComponent(0)).getText()));
			}
		});
	}

	/** Cancel stops a running download and the panel says so; closing the window stops it too. */
	@Test
	public void cancelStopsDownload() throws Exception {
		for (int m = 0; m < 4; m++) {
			// Even rounds use HTTP and odd rounds FTP. Rounds 2 and 3 close the window instead of
			// pressing Cancel.
			final JFrame frame = Hosts.start(settings(m % 2 == 1, new String[] { "item1", "big.bin" }), Hosts.temp());
			final File local = new File(Hosts.temp(), "big.bin");
			save(frame, local);
			Hosts.waitFor("the download to run", new Callable() {
				public Object call() {
					return Boolean.valueOf(local.length() > 0);
				}
			});
			SavePanel savePanel = (SavePanel) ui(frame).getComponent(0);
			assertFalse("Save is off while the download runs", savePanel.getSaveButton().isEnabled());
			if (m > 1) {
				close(frame);
				// Two sizes read 500 ms apart being equal shows writing has stopped; a size below
				// 1 GiB shows it stopped before the end.
				Thread.sleep(500);
				long size = local.length();
				Thread.sleep(500);
				assertEquals(size, local.length());
				assertTrue(size < (1L << 30));
				continue;
			}
			Hosts.click((JButton) Hosts.find(frame, JButton.class, "Cancel"));
			status(frame, "Download cancelled.");
			assertTrue(savePanel.getSaveButton().isEnabled());
			long size = local.length();
			Thread.sleep(500);
			assertEquals(size, local.length());
			assertTrue(size < (1L << 30));
			// The file bar shows percent of 1 GiB. For example, 200 MiB written gives 200 * 100 /
			// 1024 = 19 by integer division, and the bar may differ by one.
			assertEquals(size * 100 / (1L << 30), progress(frame).getFileProgressBar().getValue(), 1);
			frame.dispose();
		}
	}

	/** A missing item and a server error end in the failure text with the reason. */
	@Test
	public void failureShowsReason() throws Exception {
		String plain = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		// Rounds 0 and 1 go through the script, HTTP then FTP, and report the item as not found.
		// Round 2 fetches the plain URL with remotescript none, so the server's 404 status line is
		// the reason.
		String[] expected = { "Download failed: missing.txt not found", "Download failed: missing.txt not found",
				"Download failed: server error: HTTP/1.1 404 Not Found" };
		for (int m = 0; m < 3; m++) {
			Properties settings = settings(m == 1, new String[] { "item1", "missing.txt" });
			if (m == 2) {
				settings.setProperty("url", plain);
				settings.setProperty("remotescript", "none");
			}
			JFrame frame = Hosts.start(settings, Hosts.temp());
			File local = new File(Hosts.temp(), "missing.txt");
			save(frame, local);
			status(frame, expected[m]);
			// A failed download leaves no local file behind.
			assertTrue(!local.exists());
			frame.dispose();
		}
	}

	/** A resource set in the document base: the program's own plus the lines. */
	static Properties resources(File docbase, String[] more, String lines) throws Exception {
		String own = new String(WindowTest.class.getResourceAsStream("/zalderex/download/ui/upload.properties").readAllBytes(), "UTF-8");
		Hosts.write(new File(docbase, "res.properties"), own + "\n" + lines + "\n");
		Properties p = Hosts.settings(more);
		// res.properties is written into the document base, and the resources setting names it
		// without its extension.
		p.setProperty("resources", "res");
		return p;
	}

	static ExtProgressPanel progress(JFrame frame) {
		// The progress panel is child 0 of the UI's child 1; the save panel is the UI's child 0.
		return (ExtProgressPanel) ((Container) ui(frame).getComponent(1)).getComponent(0);
	}

	/** The size units: bytes up to 1024, then KB, MB and GB, each above its threshold. */
	@Test
	public void sizeUnits() throws Exception {
		ExtProgressPanel panel = progress(Hosts.start(settings(false, new String[] { "item1", "a.txt" }), Hosts.temp()));
		// Worked values: 1024 itself stays in bytes, 1025 shows as 1.0 KB, and 2^20 stays 1024.0
		// KB. 3 << 19 = 1572864 is 1.5 MB, and 5 << 29 = 2684354560 is 2.5 GB.
		assertEquals("1024 bytes", panel.getUnit(1024));
		assertEquals("1.0 KB", panel.getUnit(1025));
		assertEquals("1024.0 KB", panel.getUnit(1L << 20));
		assertEquals("1.5 MB", panel.getUnit(3L << 19));
		assertEquals("1024.0 MB", panel.getUnit(1L << 30));
		assertEquals("2.5 GB", panel.getUnit(5L << 29));
	}

	/** File label with name and size, the overall bar by size or by file count, time remaining. */
	@Test
	public void progressShowsFilesAndOverall() throws Exception {
		for (int m = 0; m < 4; m++) {
			File docbase = Hosts.temp();
			Properties p = resources(docbase, new String[] { "item1", "s.bin", "item2", "m.bin" },
					"progress.info=overallprogressbar\nfilechooser.dialog.selectionmode=directoriesonly\n"
					+ (m > 1 ? "progress.overall=fileratio" : ""));
			p.putAll(settings(m % 2 == 1, new String[0]));
			JFrame frame = Hosts.start(p, docbase);
			ExtProgressPanel panel = progress(frame);
			final JProgressBar file = panel.getFileProgressBar();
			final JProgressBar overall = panel.getOverallProgressBar();
			final int[] atSecond = { -1 };
			// The file bar returning to 0 marks the second file starting, so the overall value at
			// that moment is kept. By size that is 1000 of 4000 bytes, or 25; by file count it is
			// one of two, or 50.
			file.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (file.getValue() == 0) {
						atSecond[0] = overall.getValue();
					}
				}
			});
			File folder = Hosts.temp();
			save(frame, folder);
			status(frame, "Download complete.");
			assertEquals(m > 1 ? 50 : 25, atSecond[0]);
			assertEquals(100, overall.getValue());
			JLabel name = (JLabel) ((Container) panel.getComponent(0)).getComponent(2);
			// The label shows the last file: 3000 / 1024 = 2.93, shown as 2.9 KB.
			assertEquals("m.bin (2.9 KB)", name.getText());
			// Label 1 of the same row shows the time remaining, under ten seconds for these small
			// files.
			assertTrue(((JLabel) ((Container) panel.getComponent(0)).getComponent(1)).getText().matches("0:00:0\\d remaining"));
			assertEquals(3000, new File(folder, "m.bin").length());
			assertEquals(1000, new File(folder, "s.bin").length());
			frame.dispose();
		}
	}

	/** Chooses in the duplicate dialog and presses OK, or presses the dialog's Cancel. */
	static void answer(String choice) throws Exception {
		Window dialog = SwingUtilities.getWindowAncestor(Hosts.findInWindows(JRadioButton.class, "Overwrite"));
		if (!choice.equals("Cancel")) {
			Hosts.click((JRadioButton) Hosts.find(dialog, JRadioButton.class, choice));
		}
		final JButton ok = (JButton) Hosts.find(dialog, JButton.class, choice.equals("Cancel") ? choice : "OK");
		Hosts.click(ok);
		Hosts.waitFor("the dialog to close", new Callable() {
			public Object call() {
				return Boolean.valueOf(!ok.isShowing());
			}
		});
	}

	/** With overwrite=false and the files already there, the dialog's resume, overwrite and skip. */
	@Test
	public void duplicateDialog() throws Exception {
		for (int m = 0; m < 2; m++) {
			File docbase = Hosts.temp();
			Properties p = resources(docbase, new String[] { "item1", "d1.txt", "item2", "d2.txt", "item3", "d3.txt",
					"overwrite", "false", "resume", "true" }, "filechooser.dialog.selectionmode=directoriesonly");
			p.putAll(settings(m == 1, new String[0]));
			JFrame frame = Hosts.start(p, docbase);
			File folder = Hosts.temp();
			// Each local file holds "XXXX", four bytes against the ten served.
			for (int i = 1; i < 4; i++) {
				Hosts.write(new File(folder, "d" + i + ".txt"), "XXXX");
			}
			save(frame, folder);
			answer("Resume");
			answer("Overwrite");
			// One dialog comes per item, in order: d1 is resumed, d2 overwritten and d3 skipped.
			answer("Skip");
			status(frame, "Download complete.");
			// Resume keeps the four local bytes and fetches from offset 4: "XXXX" plus "efghij".
			assertEquals("XXXXefghij", Hosts.read(new File(folder, "d1.txt")));
			assertEquals("abcdefghij", Hosts.read(new File(folder, "d2.txt")));
			assertEquals("XXXX", Hosts.read(new File(folder, "d3.txt")));
			frame.dispose();
		}
	}

	/** The duplicate dialog's Cancel ends the download as cancelled: file untouched, no later item, Save again. */
	@Test
	public void duplicateDialogCancel() throws Exception {
		for (int m = 0; m < 2; m++) {
			JFrame frame = Hosts.start(settings(m == 1, new String[] { "item1", "d1.txt", "item2", "d2.txt",
					"overwrite", "false", "resume", "true" }), Hosts.temp());
			File folder = Hosts.temp();
			File local = Hosts.write(new File(folder, "d1.txt"), "XXXX");
			// Here the chooser selects the file d1.txt itself rather than a folder.
			save(frame, local);
			answer("Cancel");
			status(frame, "Download cancelled.");
			assertTrue(((SavePanel) ui(frame).getComponent(0)).getSaveButton().isEnabled());
			assertEquals("XXXX", Hosts.read(local));
			// No item after the cancelled one is fetched, so d2.txt never appears beside d1.txt.
			assertFalse(new File(folder, "d2.txt").exists());
			frame.dispose();
		}
	}
}

package zalderex.download;

import java.awt.Color;
import java.awt.Component;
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

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zalderex.download.ftp.FTPRemoteTFileSystem;
import zalderex.download.ui.DownloadTransferUI;
import zalderex.transfer.client.core.AbstractTransferController;

import static org.junit.Assert.assertEquals;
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
		RandomAccessFile big = new RandomAccessFile(new File(served, "big.bin"), "rw");
		big.setLength(200L << 20);
		big.close();
		http = Hosts.http(served, null, null);
		ftp = Hosts.ftp(served);
	}

	@After
	public void close() {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			windows[i].dispose();
		}
	}

	static Properties settings(boolean ftpMode, String[] more) {
		Properties p = Hosts.settings(more);
		p.setProperty("mode", ftpMode ? "ftp" : "http");
		p.setProperty("url", ftpMode ? Hosts.ftpURL(ftp) : Hosts.scriptURL(http));
		return p;
	}

	static String text(JFrame frame) {
		return ((JLabel) Hosts.find(frame, JLabel.class, null)).getText();
	}

	static void shot(String n) throws Exception { // TEMP
		if (System.getenv("SHOTS") != null) { Thread.sleep(700); new ProcessBuilder(new String[] {"import", "-window", "root", "/tmp/shot-" + n + ".png"}).start().waitFor(); }
	}

	/** Job 1: the window opens on the save panel naming the first item, Save enabled. */
	@Test
	public void startShowsSavePanel() throws Exception {
		for (int m = 0; m < 2; m++) {
			JFrame frame = Hosts.start(settings(m == 1, new String[] { "item1", "a.txt", "item2", "b.txt" }), Hosts.temp());
			assertEquals("Download a.txt", text(frame));
			shot("save" + m);
			assertTrue(Hosts.find(frame, JButton.class, "Save").isEnabled());
			frame.dispose();
		}
	}

	static DownloadTransferUI ui(JFrame frame) {
		return (DownloadTransferUI) Hosts.find(frame, DownloadTransferUI.class, null);
	}

	/** A copy of the window's texts in the document base as name + extension, plus the lines. */
	static void texts(File docbase, String name, String lines) throws Exception {
		String own = new String(WindowTest.class.getResourceAsStream("/zalderex/download/ui/download.properties").readAllBytes(), "UTF-8");
		Hosts.write(new File(docbase, "zalderex/download/ui/" + name), own + "\n" + lines + "\n");
	}

	/** Job 14: closing the window disconnects the file system, unless disconnect.onstop=false. */
	@Test
	public void closingDisconnects() throws Exception {
		for (int k = 0; k < 2; k++) {
			File docbase = Hosts.temp();
			if (k == 1) {
				texts(docbase, "download.properties", "disconnect.onstop=false");
			}
			final JFrame frame = Hosts.start(settings(true, new String[] { "item1", "a.txt" }), docbase);
			FTPRemoteTFileSystem fs = (FTPRemoteTFileSystem) ((AbstractTransferController) ui(frame).getDownloadController()).getExt();
			fs.FTPConnect(fs.getParameters(null));
			assertTrue(fs.getClient().isConnected());
			Hosts.later(new Runnable() {
				public void run() {
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				}
			});
			Hosts.waitFor("the window to close", new Callable() {
				public Object call() {
					return Boolean.valueOf(!frame.isDisplayable());
				}
			});
			assertEquals(k == 1, fs.getClient().isConnected());
		}
	}

	/** Job 17: texts by name and extension from the document base, or from the class path by locale; colour and alignment. */
	@Test
	public void textsAndLook() throws Exception {
		File docbase = Hosts.temp();
		texts(docbase, "download.txt", "savefilepanel.title=Fetch {0}\nbackground.color=#336699\nsavefilepanel.buttons.align=left");
		texts(docbase, "download.properties", "savefilepanel.title=Other {0}");
		JFrame frame = Hosts.start(settings(false, new String[] { "item1", "a.txt", "localeresourcesextension", ".txt" }), docbase);
		assertEquals("Fetch a.txt", text(frame));
		shot("look");
		assertEquals(new Color(0x336699), ui(frame).getBackground());
		Component buttons = Hosts.find(frame, JButton.class, "Save").getParent();
		assertEquals(GridBagConstraints.WEST, ((GridBagLayout) buttons.getParent().getLayout()).getConstraints(buttons).anchor);
		frame.dispose();
		frame = Hosts.start(settings(false, new String[] { "item1", "a.txt", "localeresources", "true" }), docbase);
		assertEquals("Download a.txt", text(frame));
	}

	/** Clicks Save and approves the file chooser on that file. */
	static void save(JFrame frame, final File chosen) throws Exception {
		Hosts.click((JButton) Hosts.find(frame, JButton.class, "Save"));
		final JFileChooser chooser = (JFileChooser) Hosts.findInWindows(JFileChooser.class, null);
		Hosts.later(new Runnable() {
			public void run() {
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
				return Boolean.valueOf(cancel != null && text.equals(((JLabel) cancel.getParent().getComponent(0)).getText()));
			}
		});
	}

	/** Job 11: Cancel stops a running download and the panel says so. */
	@Test
	public void cancelStopsDownload() throws Exception {
		for (int m = 0; m < 2; m++) {
			JFrame frame = Hosts.start(settings(m == 1, new String[] { "item1", "big.bin" }), Hosts.temp());
			final File local = new File(Hosts.temp(), "big.bin");
			save(frame, local);
			Hosts.waitFor("the download to run", new Callable() {
				public Object call() {
					return Boolean.valueOf(local.length() > 0);
				}
			});
			shot("running" + m);
			Hosts.click((JButton) Hosts.find(frame, JButton.class, "Cancel"));
			status(frame, "Download cancelled.");
			shot("cancelled" + m);
			long size = local.length();
			Thread.sleep(500);
			assertEquals(size, local.length());
			assertTrue(size < (200L << 20));
			frame.dispose();
		}
	}

	/** Job 12: a missing item and a server error end in the failure text with the reason. */
	@Test
	public void failureShowsReason() throws Exception {
		String plain = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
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
			shot("failed" + m);
			assertTrue(!local.exists());
			frame.dispose();
		}
	}
}

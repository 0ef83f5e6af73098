/*
 * Helpers shared by the download tests. They make temp folders and files, build settings from
 * pairs, and start local HTTP and FTP servers. They run one download by wiring a controller as the
 * program does and wait for its end through a Recorder listener. The window helpers start
 * DownloadMain and poll the AWT windows for components, acting on the event thread. FTP servers
 * are python child processes kept in processes and destroyed by a shutdown hook, so tests never
 * stop them explicitly. Every wait polls at 100 ms and fails the test when it runs out.
 */
package zalderex.download;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import stubs.HttpScriptStandIn;
import zalderex.download.core.TFileSystem;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helpers: the hosts (HTTP script stand-in, pyftpdlib), settings, the controllers joined as
 * DownloadTransferUI joins them, and finding things in the real window.
 */
public class Hosts {

	public static final String FTPUSER = "user";
	public static final String FTPPASSWORD = "secret";

	/**
	 * Holds every FTP server process started by ftp. The shutdown hook destroys each one so none
	 * outlives the test JVM.
	 */
	private static final List processes = new ArrayList();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				for (int i = 0; i < processes.size(); i++) {
					((Process) processes.get(i)).destroy();
				}
			}
		});
	}

	public static File temp() throws IOException {
		File dir = Files.createTempDirectory("dl").toFile();
		// deleteOnExit removes the folder at exit only if it is empty by then.
		dir.deleteOnExit();
		return dir;
	}

	public static File write(File file, String content) throws IOException {
		return write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	public static File write(File file, byte[] content) throws IOException {
		// Creates missing parent folders, so a path such as "acc/docs/a.txt" can be written under
		// a fresh temp root.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Settings from key, value pairs. */
	public static Properties settings(String[] pairs) {
		Properties p = new Properties();
		// Reads the array two at a time as key then value. An odd length throws
		// ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
		// For example, { "item1", "a.txt", "item2", "b.txt" } gives two properties.
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		return p;
	}

	/** The HTTP script stand-in serving dir on a free port of 127.0.0.1; user may be null. */
	public static HttpServer http(File dir, String user, String password) throws IOException {
		// Port 0 lets the server pick a free port, which scriptURL reads back from the server's
		// address.
		return HttpScriptStandIn.start(dir, 0, user, password);
	}

	public static String scriptURL(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/script";
	}

	/** pyftpdlib serving dir on a free port of 127.0.0.1; it stops by itself after ten minutes. */
	public static int ftp(File dir) throws Exception {
		return ftp(dir, "/");
	}

	/** The same, the login folder (PWD after login) being login below dir. */
	public static int ftp(File dir, String login) throws Exception {
		return ftp(dir, login, "Mar");
	}

	/** The same, listing March as march, as a server in another language does. */
	public static int ftp(File dir, String login, String march) throws Exception {
		// Binding and closing a socket on port 0 picks a port that is free at this moment; it is
		// passed to python as argv[2].
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// Script arguments: argv[1] is the folder served to the one user, argv[2] the port,
		// argv[3] the working folder set on login, and argv[4] the name written for month 3 in
		// listings.
		String script = "import sys\nfrom pyftpdlib import authorizers, handlers, servers, filesystems\n"
				+ "filesystems._months_map[3] = sys.argv[4]\n"
				+ "class H(handlers.FTPHandler):\n def on_login(self, user): self.fs.cwd = sys.argv[3]\n"
				+ "H.authorizer = authorizers.DummyAuthorizer()\n"
				+ "H.authorizer.add_user('" + FTPUSER + "', '" + FTPPASSWORD + "', sys.argv[1], perm='elradfmwMT')\n"
				+ "servers.FTPServer(('127.0.0.1', int(sys.argv[2])), H).serve_forever()\n";
		ProcessBuilder pb = new ProcessBuilder(Arrays.asList(new String[] { "timeout", "600", "/usr/bin/python3",
				"-c", script, dir.getAbsolutePath(), String.valueOf(port), login, march }));
		// The server's output is discarded, so nothing has to read it and a full pipe cannot stall
		// the process.
		pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		processes.add(pb.start());
		// Polls up to 100 times, 100 ms apart (about 10 seconds), until a TCP connect succeeds,
		// which shows python is listening.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("pyftpdlib did not start");
	}

	public static String ftpURL(int port) {
		return "ftp://" + FTPUSER + ":" + FTPPASSWORD + "@127.0.0.1:" + port + "/";
	}

	/** The remote file system, as DownloadTransferUI.init makes it. */
	public static TFileSystem fileSystem(Conf conf) {
		// FTP is chosen when mode contains "ftp" anywhere, HTTP otherwise. A missing mode throws
		// NullPointerException.
		return (TFileSystem) conf.getTransferController(conf.getProperty("mode").indexOf("ftp") != -1
				? "zalderex.download.ftp.FTPRemoteTFileSystem" : "zalderex.download.http.HTTPRemoteTFileSystem");
	}

	/**
	 * Runs one download with the controllers joined as DownloadMain, DownloadTransferUI.init and
	 * processDownload join them: local is the chosen file, or folder when folder is true.
	 */
	public static Recorder download(Properties settings, File local, boolean folder) throws Exception {
		return download(settings, local, folder, settings.getProperty("mode").indexOf("ftp") != -1
				? "zalderex.download.ftp.FTPDownloadTransfer" : "zalderex.download.http.HTTPDownloadTransfer",
				new Recorder());
	}

	/** The same with the named controller class, told to recorder. */
	public static Recorder download(Properties settings, File local, boolean folder, String controllerClass,
			Recorder recorder) throws Exception {
		Conf conf = new Conf(settings, temp().toURI().toURL());
		boolean ftp = settings.getProperty("mode").indexOf("ftp") != -1;
		TransferController controller = conf.getTransferController(controllerClass);
		List items = new ArrayList();
		// Reads numbered item keys from 1 upward and stops at the first missing number, so a gap
		// drops every later item.
		for (int i = 1; settings.getProperty(Conf.TEMPLATEITEM + i) != null; i++) {
			items.add(settings.getProperty(Conf.TEMPLATEITEM + i));
		}
		controller.setSource(items);
		controller.setExt(fileSystem(conf));
		controller.addTransferListener(recorder);
		// The chosen local path goes into the "dynamic" parameters, under localfolder for a folder
		// and localfile for a file.
		controller.getParameters("dynamic").put(folder ? "localfolder" : "localfile", local.getAbsolutePath());
		if (!ftp) {
			// For HTTP the local path is also put under account. The FTP tests set account in
			// their settings instead.
			controller.getParameters("dynamic").put("account", local.getAbsolutePath());
		}
		controller.setTarget(new ArrayList(Arrays.asList(new String[] { local.getAbsolutePath() })));
		// begin returns before the download ends. recorder.await then blocks until done, failed or
		// cancelled arrives.
		controller.begin();
		recorder.await();
		return recorder;
	}

	/** Records what a controller tells its listeners. */
	public static class Recorder implements TransferListener {
		/**
		 * triggered and done stay null until their event comes, so a test can tell an event that
		 * never arrived from an empty list.
		 */
		public List triggered = null;
		public List started = new ArrayList();
		public List completed = new ArrayList();
		public long read = 0;
		public List done = null;
		public ClientException failed = null;
		/**
		 * The first of done, failed or cancelled counts this latch down to zero; later ones change
		 * nothing.
		 */
		private CountDownLatch end = new CountDownLatch(1);

		public void transferTriggered(List fvds, int operation) {
			triggered = fvds;
		}

		public void transferStarted(Object attachment, long totalLength) {
			started.add(attachment);
		}

		public void dataRead(long size) {
			read += size;
		}

		public void transferCompleted(Object attachment, byte[] buffer) {
			completed.add(attachment);
		}

		public void transferDone(List results) {
			done = results;
			end.countDown();
		}

		public void transferFailed(ClientException ex) {
			failed = ex;
			end.countDown();
		}

		public void transferCancelled() {
			end.countDown();
		}

		public void await() throws InterruptedException {
			assertTrue("the download did not end", end.await(60, TimeUnit.SECONDS));
			// The await fails the test after 60 seconds. The extra 100 ms gives the work that
			// follows the ending event time to finish before the test reads files.
			Thread.sleep(100);
		}
	}

	// ----------------------------------------------------------------- the window

	/** Writes the settings beside the program's document base and starts DownloadMain on them. */
	public static JFrame start(Properties settings, File docbase) throws Exception {
		File file = new File(docbase, "settings.properties");
		OutputStream out = new FileOutputStream(file);
		settings.store(out, null);
		out.close();
		DownloadMain.main(new String[] { file.getAbsolutePath() });
		// DownloadMain.main must have shown the window by the time it returns, or this throws.
		// Frames are scanned from the last, so the most recently created showing JFrame wins.
		Frame[] frames = Frame.getFrames();
		for (int i = frames.length - 1; i >= 0; i--) {
			if (frames[i].isShowing() && frames[i] instanceof JFrame) {
				return (JFrame) frames[i];
			}
		}
		throw new AssertionError("no window");
	}

	/** The first showing component of that type below root whose text (if a button) is text. */
	public static Component find(Container root, Class type, String text) {
		Component[] children = root.getComponents();
		// Searches depth first: a child is tested before its own children, and the first match in
		// that order is returned. With text null, any showing component of the type matches;
		// otherwise only a button whose getText equals text matches.
		for (int i = 0; i < children.length; i++) {
			Component c = children[i];
			if (type.isInstance(c) && c.isShowing()
					&& (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))) {
				return c;
			}
			if (c instanceof Container) {
				Component found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for a showing window holding such a component and returns the component. */
	public static Component findInWindows(Class type, String text) throws InterruptedException {
		// Makes up to 300 rounds 100 ms apart (about 30 seconds) over every showing window,
		// because dialogs open asynchronously after a click.
		for (int n = 0; n < 300; n++) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				Component c = windows[i].isShowing() ? find(windows[i], type, text) : null;
				if (c != null) {
					return c;
				}
			}
			Thread.sleep(100);
		}
		fail("nothing showing: " + type.getName() + " " + text);
		// Never reached, since fail throws; the return only satisfies the compiler.
		return null;
	}

	/** Runs on the event thread without waiting, as a click does. */
	public static void later(Runnable r) {
		// invokeLater keeps the test thread free when the click opens a modal dialog, which would
		// block a waiting call until the dialog closed.
		SwingUtilities.invokeLater(r);
	}

	public static void click(final AbstractButton button) {
		later(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** Waits up to 60 seconds for the condition. */
	public static void waitFor(String what, Callable condition) throws Exception {
		// Polls 600 times, 100 ms apart. Only a result equal to Boolean.TRUE ends the wait, so
		// null or any other value keeps it going.
		for (int n = 0; n < 600; n++) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}
}

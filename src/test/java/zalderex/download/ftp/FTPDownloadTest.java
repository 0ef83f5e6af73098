/*
 * Runs FTP downloads without the window, through Hosts.download, against one pyftpdlib server over
 * root. Each test writes its files under its own account folder (acc, acc8, acc9 and so on), so
 * tests sharing the server never see each other's files. Results are checked in the local files
 * and in what the Recorder collected. Some tests start their own server over a separate folder to
 * set a login folder or a month name. Others subclass Recorder or the controller to act at a
 * chosen event.
 */
package zalderex.download.ftp;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import zalderex.download.Hosts;
import zalderex.download.core.TFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** FTP downloads against pyftpdlib. */
public class FTPDownloadTest {
	static File root;
	static int port;

	@BeforeClass
	public static void server() throws Exception {
		root = Hosts.temp();
		port = Hosts.ftp(root);
	}

	static Properties settings(String account, String[] more) {
		Properties p = Hosts.settings(more);
		p.setProperty("mode", "ftp");
		p.setProperty("url", Hosts.ftpURL(port));
		p.setProperty("account", account);
		return p;
	}

	/** Binary keeps the bytes; ascii (here below the login folder) turns CRLF into LF. */
	@Test
	public void fileInBinaryAndAsciiFromAccount() throws Exception {
		Hosts.write(new File(root, "acc/docs/a.txt"), "x\r\ny\n");
		File local = new File(Hosts.temp(), "bin.txt");
		Hosts.Recorder r = Hosts.download(settings("acc", new String[] { "item1", "docs/a.txt" }), local, false);
		assertNull(r.failed);
		// Binary mode leaves the "\r\n" untouched.
		assertEquals("x\r\ny\n", Hosts.read(local));
		local = new File(Hosts.temp(), "asc.txt");
		r = Hosts.download(settings("acc", new String[] { "item1", "docs/a.txt", "transfertype", "ascii",
				"accountpwd", "true" }), local, false);
		assertNull(r.failed);
		assertEquals("x\ny\n", Hosts.read(local));
		// r now belongs to the second download only, so completed counts just its one file.
		assertEquals(1, r.completed.size());
	}

	/** A folder within maxdepth 1 into the chosen folder, every file told to the overall bar. */
	@Test
	public void folderWithMaxDepthAndOverallBar() throws Exception {
		Hosts.write(new File(root, "acc8/tree/f1.txt"), "1");
		Hosts.write(new File(root, "acc8/tree/sub/f2.txt"), "22");
		Hosts.write(new File(root, "acc8/tree/sub/deep/f3.txt"), "333");
		File res = Hosts.write(new File(Hosts.temp(), "bar.properties"), "progress.info=overallprogressbar");
		File local = Hosts.temp();
		Hosts.Recorder r = Hosts.download(settings("acc8", new String[] { "item1", "tree", "relativefilename", "true",
				"maxdepth", "1", "resources", res.getPath().replace(".properties", "") }), local, true);
		assertNull(r.failed);
		assertEquals("1", Hosts.read(new File(local, "tree/f1.txt")));
		assertEquals("22", Hosts.read(new File(local, "tree/sub/f2.txt")));
		assertFalse(new File(local, "tree/sub/deep").exists());
		assertEquals(2, r.triggered.size());
		// triggered lists the files found in listing order; f2 comes second, with its server path
		// under acc8.
		assertEquals("/acc8/tree/sub/f2.txt", ((TFile) r.triggered.get(1)).getAbsolutePath());
	}

	/** Resumed with REST, skipped when complete, else kept beside a numbered copy named by the template. */
	@Test
	public void localFileAlreadyThere() throws Exception {
		Hosts.write(new File(root, "acc9/a.txt"), "0123456789");
		File local = Hosts.write(new File(Hosts.temp(), "a.txt"), "abcd");
		String[] resume = new String[] { "item1", "a.txt", "overwrite", "true", "resume", "true" };
		Hosts.Recorder r = Hosts.download(settings("acc9", resume), local, false);
		// Resume starts at the local length 4: "abcd" plus the remote bytes 4 to 9, "456789".
		// dataRead still totals 10, the full remote size.
		assertEquals("abcd456789", Hosts.read(local));
		assertEquals(10, r.read);
		Hosts.write(local, "XXXXXXXXXX");
		// A local file as long as the remote one is replaced by the remote bytes. Only
		// forceskiponoverwrite, below, leaves it alone.
		r = Hosts.download(settings("acc9", resume), local, false);
		assertEquals("0123456789", Hosts.read(local));
		Hosts.write(local, "XXXXXXXXXX");
		Properties skip = settings("acc9", resume);
		skip.setProperty("forceskiponoverwrite", "true");
		r = Hosts.download(skip, local, false);
		assertEquals("XXXXXXXXXX", Hosts.read(local));
		assertEquals(0, r.completed.size());
		File folder = Hosts.temp();
		Hosts.write(new File(folder, "a-copy.txt"), "mine");
		// The template builds a-copy.txt from the name and the extension. That file exists, so the
		// new copy is numbered "(1)" before the extension.
		r = Hosts.download(settings("acc9", new String[] { "item1", "a.txt", "template", "{0}-copy{1}" }), folder, true);
		assertEquals("mine", Hosts.read(new File(folder, "a-copy.txt")));
		assertEquals("0123456789", Hosts.read(new File(folder, "a-copy(1).txt")));
	}

	/** A file gone between its listing and its RETR is tried retry+1 times, retrydelay apart. */
	@Test
	public void failedTransferRetried() throws Exception {
		final File gone = Hosts.write(new File(root, "acc10/a.txt"), "a");
		Hosts.Recorder r = new Hosts.Recorder() {
			public void transferStarted(Object attachment, long totalLength) {
				super.transferStarted(attachment, totalLength);
				gone.delete();
			}
		};
		long t = System.currentTimeMillis();
		// retry 2 and retrydelay 1 give three attempts with two one-second waits between them,
		// hence at least 2000 ms and three starts. Deleting the file at the first start makes
		// every attempt fail.
		download(settings("acc10", new String[] { "item1", "a.txt", "retry", "2", "retrydelay", "1" }), r);
		assertTrue(System.currentTimeMillis() - t >= 2000);
		assertEquals(3, r.started.size());
		assertTrue(r.failed.getMessage(), r.failed.getMessage().indexOf("No data stream") != -1);
		assertNull(r.done);
	}

	/**
	 * relativefilename with accountpwd, the login folder not "/": a file in a subfolder and a folder
	 * below one, listed and fetched below the login folder, not from the same names at the root.
	 */
	@Test
	public void relativeFilenameFromDeeperFoldersBelowLogin() throws Exception {
		File top = Hosts.temp();
		Hosts.write(new File(top, "home/user/accr/docs/a.txt"), "A");
		Hosts.write(new File(top, "home/user/accr/x/tree/f.txt"), "F");
		Hosts.write(new File(top, "home/user/accr/x/tree/sub/g.txt"), "G");
		// The same relative path at the server root holds "root", so a fetch from the wrong folder
		// would show in the content.
		Hosts.write(new File(top, "accr/x/tree/f.txt"), "root");
		Properties p = settings("accr", new String[] { "item1", "docs/a.txt", "item2", "x/tree",
				"relativefilename", "true", "accountpwd", "true" });
		// A separate server whose login folder is /home/user, with accr below it.
		p.setProperty("url", Hosts.ftpURL(Hosts.ftp(top, "/home/user")));
		File res = Hosts.write(new File(Hosts.temp(), "bar.properties"), "progress.info=overallprogressbar");
		p.setProperty("resources", res.getPath().replace(".properties", ""));
		File local = Hosts.temp();
		Hosts.Recorder r = Hosts.download(p, local, true);
		assertNull(r.failed);
		assertEquals("A", Hosts.read(new File(local, "a.txt")));
		assertEquals("F", Hosts.read(new File(local, "tree/f.txt")));
		assertEquals("G", Hosts.read(new File(local, "tree/sub/g.txt")));
		assertEquals(3, r.triggered.size());
		assertEquals(3, r.completed.size());
	}

	/** A retry reconnects and RETRs from the folder the file is in. */
	@Test
	public void retrySucceedsAfterReconnect() throws Exception {
		final File f = Hosts.write(new File(root, "accs/a.txt"), "A");
		final File away = new File(root, "away");
		Hosts.Recorder r = new Hosts.Recorder() {
			public void transferStarted(Object attachment, long totalLength) {
				super.transferStarted(attachment, totalLength);
				if (started.size() == 1) {
					// The first start moves the file away, so that attempt fails. The retry's
					// start moves it back, and the retry succeeds only if it fetches from the
					// file's own folder.
					f.renameTo(away);
				} else {
					away.renameTo(f);
				}
			}
		};
		File local = download(settings("accs", new String[] { "item1", "a.txt", "retry", "1" }), r);
		assertEquals("A", Hosts.read(local));
	}

	/** A listing date the client cannot read (a German server's "Mrz") keeps the file and the folder's file. */
	@Test
	public void unreadableListingDate() throws Exception {
		File top = Hosts.temp();
		File a = Hosts.write(new File(top, "accm/a.txt"), "A");
		File b = Hosts.write(new File(top, "accm/tree/b.txt"), "B");
		// Gives both files a March modification time, so the listings carry the month name passed
		// to the server.
		long march = new GregorianCalendar(2020, Calendar.MARCH, 10).getTimeInMillis();
		assertTrue(a.setLastModified(march) && b.setLastModified(march));
		Properties p = settings("accm", new String[] { "item1", "a.txt", "item2", "tree", "relativefilename", "true" });
		p.setProperty("url", Hosts.ftpURL(Hosts.ftp(top, "/", "Mrz")));
		File local = Hosts.temp();
		Hosts.Recorder r = Hosts.download(p, local, true);
		assertNull(r.failed);
		assertEquals("A", Hosts.read(new File(local, "a.txt")));
		assertEquals("B", Hosts.read(new File(local, "tree/b.txt")));
	}

	/** A cancel that comes once RETR's reply is read ends the download as cancelled, not waiting for another. */
	@Test
	public void cancelAfterTheReply() throws Exception {
		Hosts.write(new File(root, "accc/a.txt"), "A");
		Hosts.Recorder r = new Hosts.Recorder();
		// Conf creates the controller by class name, so the nested subclass is passed by its name.
		download(settings("accc", new String[] { "item1", "a.txt" }), r, CancelOnReply.class.getName());
		assertNull(r.failed);
		// Neither failed nor done arrived; the cancelled event is what ended the wait.
		assertNull(r.done);
	}

	/** Cancels when the reply that ends a transfer comes. */
	public static class CancelOnReply extends FTPDownloadTransfer {
		public void notifyProtocolListeners(String[] lines, boolean reply) {
			super.notifyProtocolListeners(lines, reply);
			// FTP reply code 226 closes the data connection after a completed transfer, so the
			// cancel comes right after RETR's reply.
			if (reply && lines.length > 0 && lines[0].startsWith("226")) {
				cancel();
			}
		}
	}

	static File download(Properties p, Hosts.Recorder r) throws Exception {
		return download(p, r, "zalderex.download.ftp.FTPDownloadTransfer");
	}

	/** Hosts.download into a fresh local file, told to r. */
	static File download(Properties p, Hosts.Recorder r, String controller) throws Exception {
		// Each call uses a fresh temp folder, so the local file never exists beforehand.
		File local = new File(Hosts.temp(), "local");
		Hosts.download(p, local, false, controller, r);
		return local;
	}
}

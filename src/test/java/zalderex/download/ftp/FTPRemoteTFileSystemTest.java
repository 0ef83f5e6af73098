/*
 * Drives one FTP file system end to end against a served temporary folder, and checks each public
 * call by looking at the files on disk afterwards. The single test gets the server and settings
 * from Hosts. It attaches a listener that records only failed commands, as "action status". Then
 * it runs listing, mkdir, rename, chmod, the ext and custom commands and deletes, in an order
 * where each step relies on the one before: c.txt exists only after the rename, for example. At
 * the end it disconnects and connects again with altered credentials, reusing the same listener so
 * the failure list keeps growing.
 */
package zalderex.download.ftp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import zalderex.download.Hosts;
import zalderex.download.core.TFile;
import zalderex.download.core.TFileSystem;
import zalderex.download.core.TFileSystemEvent;
import zalderex.download.core.TFileSystemListener;
import zalderex.transfer.client.util.Conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The FTP file system's public calls against pyftpdlib. */
public class FTPRemoteTFileSystemTest {

	/**
	 * Builds a bare remote entry whose name is the text after the last slash, so "/fs/a.txt" gives
	 * "a.txt"; a path with no slash keeps its whole text, because lastIndexOf gives -1.
	 */
	static TFile f(String path, int type) {
		return new FTPRemoteTFile(path, path.substring(path.lastIndexOf('/') + 1), -1, -1, type, null);
	}

	/**
	 * Gives the local permissions in "rwxr-x---" form, so the test needs a file system with POSIX
	 * attributes; on other file systems Files.getPosixFilePermissions throws
	 * UnsupportedOperationException.
	 */
	static String mode(File root, String path) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root, path).toPath()));
	}

	@Test
	public void callsChangeTheServerAndFailuresReachListeners() throws Exception {
		File root = Hosts.temp();
		Hosts.write(new File(root, "fs/a.txt"), "A");
		Hosts.write(new File(root, "fs/d/s/b.txt"), "B");
		new File(root, "fs/e").mkdirs();
		String url = Hosts.ftpURL(Hosts.ftp(root));
		Properties s = Hosts.settings(new String[] { "mode", "ftp", "url", url, "account", "/fs", "deletefolder",
				"relative" });
		TFileSystem fs = Hosts.fileSystem(new Conf(s, root.toURI().toURL()));
		// Only failed commands land here, so an unexpected failure in any earlier step shows up in
		// the exact-list check near the end.
		final List failures = new ArrayList();
		TFileSystemListener listener = new TFileSystemListener() {
			public void commandStarted(TFileSystemEvent e) {
			}

			public void commandPerformed(TFileSystemEvent e) {
				if (!e.isSuccess()) {
					failures.add(e.getAction() + " " + e.getStatus());
				}
			}
		};
		fs.addListener(listener);
		assertEquals("/", fs.getHomeDirectory().getAbsolutePath());
		assertEquals("/", fs.getDefaultDirectory().getAbsolutePath());
		TFile home = fs.getParent(f("/fs/a.txt", 0));
		assertEquals("/fs", home.getAbsolutePath());
		// /fs is the top: its parent comes back as an entry whose path is null, not as null
		// itself.
		assertNull(fs.getParent(home).getAbsolutePath());
		List names = new ArrayList();
		List list = fs.listFiles(home);
		for (int i = 0; i < list.size(); i++) {
			TFile t = (TFile) list.get(i);
			names.add(t.getAbsolutePath() + " " + t.getType());
		}
		// containsAll rather than equals, so the listing order and any extra entries the server
		// reports do not matter; type 0 marks a file and 1 a folder, matching the f(...) calls
		// here.
		assertTrue(names.containsAll(Arrays.asList(new String[] { "/fs/a.txt 0", "/fs/d 1", "/fs/e 1" })));
		assertTrue(fs.mkDir(f("/fs/n", 1)));
		// The rename moves the file across folders, into the folder made on the line before, so it
		// relies on that mkDir having succeeded.
		assertTrue(fs.rename(f("/fs/a.txt", 0), f("/fs/n/c.txt", 0)));
		assertEquals("A", Hosts.read(new File(root, "fs/n/c.txt")));
		// The mode is passed as the decimal number 600, yet the result is rw-------, the
		// permissions of octal 600, so its digits are taken as an octal mode.
		assertTrue(fs.chmod(f("/fs/n/c.txt", 0), Integer.valueOf(600)));
		assertEquals("rw-------", mode(root, "fs/n/c.txt"));
		// The command is stored first and sent on the later ext call, which returns the server's
		// reply text; 200 is the FTP code for a completed command.
		fs.setExt("chmod 700 /fs/n");
		assertTrue(((String) fs.ext(home)).startsWith("200"));
		assertEquals("rwx------", mode(root, "fs/n"));
		// 214 is the FTP reply code for help text.
		fs.setCustom("help");
		assertTrue(((String) fs.custom(home)).startsWith("214"));
		// c.txt and the empty e go with a plain delete, but d still holds s/b.txt, so it needs the
		// recursive flag set to true.
		assertTrue(fs.delete(f("/fs/n/c.txt", 0), false));
		assertTrue(fs.delete(f("/fs/e", 1), false));
		assertTrue(fs.delete(f("/fs/d", 1), true));
		// Only n is left, and it is empty now that c.txt is gone.
		assertEquals(Arrays.asList(new String[] { "n" }), Arrays.asList(new File(root, "fs").list()));
		assertTrue(fs.isSupported(TFileSystem.MKDIR_OPERATION) && !fs.isSupported(TFileSystem.COPY_OPERATION));
		// A missing folder gives an empty list, not an exception; the failure reaches only the
		// listener, and it is the only failure so far, which proves every earlier call succeeded.
		assertEquals(0, fs.listFiles(f("/fs/none", 1)).size());
		assertEquals(Arrays.asList(new String[] { "7 Cannot change directory to /fs/none" }), failures);
		((FTPRemoteTFileSystem) fs).FTPConnect(null);
		fs.disconnect();
		assertFalse(((FTPRemoteTFileSystem) fs).getClient().isConnected());
		// With this URL the login fails; the new file system gets the same listener, so its
		// failure is the second entry and mkDir returns false instead of throwing.
		s.setProperty("url", url.replace("secret", "wrong"));
		fs = Hosts.fileSystem(new Conf(s, root.toURI().toURL()));
		fs.addListener(listener);
		assertFalse(fs.mkDir(f("/fs/m", 1)));
		assertTrue(failures.get(1).toString(), failures.get(1).toString().startsWith("3 Login failed: 530"));
	}
}

/*
 * Checks HTTPRemoteTFileSystem's listing and file commands by serving a temporary folder, calling
 * the file system and then looking at that folder on disk. fs(url) builds a file system with
 * account "home" and adds a listener that records every performed event in the shared events list,
 * which each test inspects at the end. The second test feeds hand-written listing bodies from
 * HTTPDownloadTest.odd to pin down how the listing text is parsed, including malformed lines.
 */
package zalderex.download.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

/** The public calls of HTTPRemoteTFileSystem against the script stand-in. */
public class HTTPRemoteTFileSystemTest {

	/**
	 * JUnit makes a new instance for each test, so this list starts empty in every test but
	 * collects the events of every file system made within it.
	 */
	final List events = new ArrayList();

	HTTPRemoteTFileSystem fs(String url) throws Exception {
		// Account "home" makes /home the default directory and the top of the tree.
		Conf conf = new Conf(Hosts.settings(new String[] { "mode", "http", "url", url, "account", "home" }),
				Hosts.temp().toURI().toURL());
		HTTPRemoteTFileSystem fs = (HTTPRemoteTFileSystem) Hosts.fileSystem(conf);
		fs.addListener(new TFileSystemListener() {
			public void commandStarted(TFileSystemEvent e) {
			}

			public void commandPerformed(TFileSystemEvent e) {
				events.add(e);
			}
		});
		return fs;
	}

	static TFile at(String path, int type) {
		return new HTTPRemoteTFile(path, path.substring(path.lastIndexOf('/') + 1), -1, -1, type);
	}

	/**
	 * One "type date size path;" group per entry, in list order, so comparing the string also
	 * checks the order.
	 */
	static String names(List files) {
		String s = "";
		for (int i = 0; i < files.size(); i++) {
			TFile f = (TFile) files.get(i);
			s += f.getType() + " " + f.getLastModified() + " " + f.getSize() + " " + f.getAbsolutePath() + ";";
		}
		return s;
	}

	@Test
	public void callsChangeTheServedFolder() throws Exception {
		File served = Hosts.temp();
		Hosts.write(new File(served, "home/my doc.txt"), "doc");
		Hosts.write(new File(served, "home/x/y.txt"), "y");
		HTTPRemoteTFileSystem fs = fs(Hosts.scriptURL(Hosts.http(served, null, null)));
		TFile home = fs.getDefaultDirectory();
		assertEquals("/home", home.getAbsolutePath());
		List list = fs.listFiles(home);
		// Two entries, my doc.txt and x, sorted by name; the space in the name survives the round
		// trip.
		assertEquals(2, list.size());
		assertEquals("/home/my doc.txt", ((TFile) list.get(0)).getAbsolutePath());
		assertEquals(3, ((TFile) list.get(0)).getSize());
		assertEquals(TFile.FOLDER, ((TFile) list.get(1)).getType());
		assertEquals("/home/x", fs.getParent(at("/home/x/y.txt", 0)).getAbsolutePath());
		// The parent of the top folder is an entry with a null path, not null itself.
		assertNull(fs.getParent(home).getAbsolutePath());
		assertTrue(fs.mkDir(at("/home/new", 1)) && new File(served, "home/new").isDirectory());
		assertTrue(fs.rename(at("/home/new", 1), at("/home/old", 1)) && new File(served, "home/old").isDirectory());
		// Without the recursive flag, x, which still holds y.txt, is refused and stays on disk.
		assertFalse(fs.delete(at("/home/x", 1), false) || !new File(served, "home/x").exists());
		assertTrue(fs.delete(at("/home/x", 1), true) && !new File(served, "home/x").exists());
		// The answer is the command name, the file name, the size 3 and a number from the server.
		assertEquals("custom my doc.txt 3 2252471652", fs.custom(at("/home/my doc.txt", 0)));
		fs.setExt("count");
		// After the steps above, home holds "my doc.txt" and "old", hence the count of 2.
		assertEquals("count home 2", fs.ext(home));
		assertFalse(fs.isSupported(TFileSystem.COPY_OPERATION));
		assertTrue(fs.isSupported(TFileSystem.RENAME_OPERATION));
		File other = Hosts.temp();
		Hosts.write(new File(other, "home/z.txt"), "z");
		// loadURL points the same file system at another server, and later listings come from
		// there.
		fs.loadURL(Hosts.scriptURL(Hosts.http(other, null, null)));
		assertEquals("/home/z.txt", ((TFile) fs.listFiles(home).get(0)).getAbsolutePath());
		// None of the calls above reached the listener, not even the refused delete.
		assertTrue(events.isEmpty());
		fs.loadURL("http://127.0.0.1:1/script");
		assertFalse(fs.mkDir(at("/home/new", 1)));
		assertEquals(TFileSystemEvent.MKDIR, ((TFileSystemEvent) events.get(0)).getAction());
		assertFalse(((TFileSystemEvent) events.get(0)).isSuccess());
	}

	@Test
	public void parsesTheListing() throws Exception {
		// Traced: the text outside <pre> and the "tail" segment give nothing, and the empty part
		// between two <br> is skipped. "dir" gives type 1 and any other word gives 0. A date that
		// is not a number gives -1. "file 1 2" has no size, so 2 becomes the name and the size is
		// -1.
		String listing = "x<pre>dir 5 0 sub<br><br>FILE 7 12 my doc.txt<br>file x 3 odd.txt<br>file 1 2<br>tail</pre>";
		HTTPRemoteTFileSystem fs = fs(HTTPDownloadTest.odd(null, listing) + "script");
		assertEquals("1 5 0 /d/sub;0 7 12 /d/my doc.txt;0 -1 3 /d/odd.txt;0 1 -1 /d/2;",
				names(fs.listFiles(at("/d", 1))));
		// Any other type word, here "what", also counts as a file, type 0.
		assertEquals("0 5 0 /a;", names(fs(HTTPDownloadTest.odd(null, "<pre>what 5 0 a<br></pre>") + "s")
				.listFiles(at("/", 1))));
		// The malformed lines raise no events.
		assertTrue(events.isEmpty());
		// A body without <pre> yields an empty list, and the first event is LISTCOMPLETED.
		assertEquals(0, fs(HTTPDownloadTest.odd(null, "no listing")).listFiles(at("/d", 1)).size());
		assertEquals(TFileSystemEvent.LISTCOMPLETED, ((TFileSystemEvent) events.get(0)).getAction());
	}
}

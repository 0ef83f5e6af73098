package zalderex.download.http;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import zalderex.download.Hosts;
import zalderex.download.core.TFile;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** HTTP downloads against the script stand-in, and the resume rules. */
public class HTTPDownloadTest {

	/**
	 * Twelve bytes long: the count asserted as r.read after a full download.
	 */
	static final String HELLO = "hello world\n";
	static HttpServer server;
	static String root;
	/**
	 * Base URL of the second server, whose /moved/ paths redirect to hello.txt on the main server;
	 * its body is null, so the tests use it only through the /moved/, /echo/ and /broken/ paths,
	 * which never send that body.
	 */
	static String odd;

	@BeforeClass
	public static void serve() throws Exception {
		File served = Hosts.temp();
		Hosts.write(new File(served, "hello.txt"), HELLO);
		// A non-ASCII file name, fetched later with the encoding setting.
		Hosts.write(new File(served, "gr\u00fc\u00dfe.txt"), "g");
		Hosts.write(new File(served, "docs/a.txt"), "a");
		Hosts.write(new File(served, "docs/sub/b.txt"), "bb");
		// deep/c.txt sits one folder below the maxdepth limit used in the folder test.
		Hosts.write(new File(served, "docs/sub/deep/c.txt"), "ccc");
		// An empty folder, which is created locally only when emptydirectory is on.
		new File(served, "docs/empty").mkdirs();
		server = Hosts.http(served, null, null);
		// Plain-file base URL, for runs with remotescript set to none.
		root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		odd = odd(root + "hello.txt", null);
	}

	/**
	 * A small server: /moved/ redirects to location, /echo/ answers the request's "token" header,
	 * /broken/ breaks off after a few bytes, any other path answers body; a path ending in /inline
	 * is answered with "Content-Disposition: inline".
	 */
	static String odd(final String location, final String body) throws IOException {
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// returned URL.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				if (path.startsWith("/moved/")) {
					ex.getResponseHeaders().set("Location", location);
					// A length of -1 sends the 302 with no body.
					ex.sendResponseHeaders(302, -1);
				} else {
					String echo = path.startsWith("/echo/") ? ex.getRequestHeaders().getFirst("token") : body;
					if (path.endsWith("/inline")) {
						ex.getResponseHeaders().set("Content-Disposition", "inline");
					}
					// A length of 0 makes HttpServer send a chunked body of any length.
					ex.sendResponseHeaders(200, 0);
					ex.getResponseBody().write(path.startsWith("/broken/") ? "part".getBytes() : echo.getBytes("UTF-8"));
					// Throwing before close leaves the chunked body without its end, so the client
					// gets the four bytes "part" and then a failed read.
					if (path.startsWith("/broken/")) {
						ex.getResponseBody().flush();
						throw new IOException("broken off");
					}
				}
				ex.close();
			}
		});
		s.start();
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
	}

	/**
	 * The extra pairs go in first, and mode and url are set after them, so these two always win
	 * over the same keys in more.
	 */
	static Properties settings(String url, String[] more) {
		Properties p = Hosts.settings(more);
		p.setProperty("mode", "http");
		p.setProperty("url", url);
		return p;
	}

	static Hosts.Recorder get(String url, String item, File local, String[] more) throws Exception {
		Properties p = settings(url, more);
		p.setProperty("item1", item);
		// The last argument is true only when local already exists as a folder, as for the
		// Hosts.temp() targets; a new File(...) target passes false.
		return Hosts.download(p, local, local.isDirectory());
	}

	@Test
	public void downloadsAFileThroughTheScript() throws Exception {
		File local = new File(Hosts.temp(), "hello.txt");
		Hosts.Recorder r = get(Hosts.scriptURL(server), "hello.txt", local, new String[0]);
		assertNull(r.failed);
		assertEquals(HELLO, Hosts.read(local));
		// The started list holds the remote path with a leading slash, not the local file.
		assertEquals(Arrays.asList(new Object[] { "/hello.txt" }), r.started);
		assertEquals(12, r.read);
		assertEquals(Arrays.asList(new Object[] { local }), r.done);
	}

	@Test
	public void downloadsAFolderWithinTheDepthWithEmptyFoldersAndTheOverallBar() throws Exception {
		// The bundle sets progress.info to the overall bar, and r.triggered then gets one entry
		// per downloaded file.
		File res = Hosts.write(new File(Hosts.temp(), "bar.properties"), "progress.info=overallprogressbar\n");
		// Stripping ".properties" turns the file URL into the bundle's base name.
		String resources = res.toURI().toString().replaceAll("\\.properties$", "");
		File folder = Hosts.temp();
		Hosts.Recorder r = get(Hosts.scriptURL(server), "docs", folder, new String[] { "maxdepth", "1",
				"emptydirectory", "true", "resources", resources });
		assertNull(r.failed);
		assertEquals("a", Hosts.read(new File(folder, "docs/a.txt")));
		assertEquals("bb", Hosts.read(new File(folder, "docs/sub/b.txt")));
		assertFalse(new File(folder, "docs/sub/deep").exists());
		assertTrue(new File(folder, "docs/empty").isDirectory());
		// Two entries, in the order the files were fetched, and none for the empty folder.
		assertEquals(2, r.triggered.size());
		assertEquals("/docs/a.txt", ((TFile) r.triggered.get(0)).getAbsolutePath());
		assertEquals("/docs/sub/b.txt", ((TFile) r.triggered.get(1)).getAbsolutePath());
	}

	@Test
	public void downloadsWithoutTheScriptFromTheDownloadURLAndTheDispositionName() throws Exception {
		File folder = Hosts.temp();
		// The file is saved as hello.txt, the name of the redirect target, not under the item name
		// "latest".
		Hosts.Recorder r = get(odd + "moved/", "latest", folder, new String[] { "remotescript", "none",
				"contentdisposition", "true" });
		assertNull(r.failed);
		assertEquals(HELLO, Hosts.read(new File(folder, "hello.txt")));
		File local = new File(folder, "x.txt");
		// The .invalid host never resolves, so this passes only because downloadurl sends the
		// transfer to the script.
		r = get("http://download.invalid/script", "hello.txt", local, new String[] { "downloadurl",
				Hosts.scriptURL(server) });
		assertNull(r.failed);
		assertEquals(HELLO, Hosts.read(local));
		folder = Hosts.temp();
		// Two items into one folder keep their remote subpaths, so b.txt lands under docs/sub.
		r = Hosts.download(settings(root, new String[] { "remotescript", "none", "item1", "hello.txt",
				"item2", "docs/sub/b.txt" }), folder, true);
		assertNull(r.failed);
		assertEquals(HELLO, Hosts.read(new File(folder, "hello.txt")));
		assertEquals("bb", Hosts.read(new File(folder, "docs/sub/b.txt")));
		folder = Hosts.temp();
		// The echo path returns the token setting, which is sent as a request header; the "inline"
		// disposition carries no file name, so the item name is used.
		r = get(odd + "echo/", "inline", folder, new String[] { "remotescript", "none", "contentdisposition", "true",
				"token", "T" });
		assertNull(r.failed);
		assertEquals("T", Hosts.read(new File(folder, "inline")));
	}

	/** Hosts.download's joins, keeping every dataRead: a resume first reports the local part. */
	static List resumed(Properties s, File local) throws Exception {
		final List reads = new ArrayList();
		Conf conf = new Conf(s, Hosts.temp().toURI().toURL());
		// The same transfer that Hosts.download would build, but with a listener that keeps every
		// dataRead size rather than only a total.
		TransferController c = conf.getTransferController("zalderex.download.http.HTTPDownloadTransfer");
		c.setSource(new ArrayList(Arrays.asList(new String[] { "hello.txt" })));
		c.setExt(Hosts.fileSystem(conf));
		Hosts.Recorder r = new Hosts.Recorder() {
			public void dataRead(long size) {
				reads.add(Long.valueOf(size));
			}
		};
		c.addTransferListener(r);
		c.getParameters("dynamic").put("localfile", local.getAbsolutePath());
		c.getParameters("dynamic").put("account", local.getAbsolutePath());
		c.setTarget(new ArrayList(Arrays.asList(new String[] { local.getAbsolutePath() })));
		c.begin();
		// Waits for the transfer to end before the local file is read.
		r.await();
		assertNull(r.failed);
		assertEquals(HELLO, Hosts.read(local));
		return reads;
	}

	@Test
	public void handlesAnExistingLocalFile() throws Exception {
		// With overwrite on, each check type resumes: the local "hello" is the first 5 bytes of
		// HELLO, so the first read reported is 5 and the remaining 7 bytes follow.
		String[] checks = { "md5", "crc", "range" };
		for (int i = 0; i < checks.length; i++) {
			File local = Hosts.write(new File(Hosts.temp(), "hello.txt"), "hello");
			List reads = resumed(settings(Hosts.scriptURL(server), new String[] { "overwrite", "true", "resume",
					checks[i] }), local);
			assertEquals(checks[i], Long.valueOf(5), reads.get(0));
		}
		// With overwrite off, inferpopupselection chooses resume by itself.
		File local = Hosts.write(new File(Hosts.temp(), "hello.txt"), "hello");
		List reads = resumed(settings(Hosts.scriptURL(server), new String[] { "overwrite", "false", "resume", "md5",
				"inferpopupselection", "true" }), local);
		assertEquals("inferred resume, no dialog", Long.valueOf(5), reads.get(0));
		// local now holds all of HELLO, so the same settings infer a skip and nothing is read.
		Hosts.Recorder r = get(Hosts.scriptURL(server), "hello.txt", local, new String[] { "overwrite", "false",
				"resume", "md5", "inferpopupselection", "true" });
		assertEquals("inferred skip, no dialog", 0, r.read);
		local = Hosts.write(new File(Hosts.temp(), "hello.txt"), HELLO);
		// forceskiponoverwrite skips a complete file even with overwrite on, so no bytes are read
		// and there is no done entry.
		r = get(Hosts.scriptURL(server), "hello.txt", local, new String[] { "overwrite", "true",
				"resume", "md5", "forceskiponoverwrite", "true" });
		assertEquals(0, r.read);
		assertEquals(0, r.done.size());
		// With no settings, an existing file that differs from the remote one is kept, and the
		// download goes to a numbered name, the form rename(..., null, 1) gives.
		local = Hosts.write(new File(Hosts.temp(), "hello.txt"), "old");
		get(Hosts.scriptURL(server), "hello.txt", local, new String[0]);
		assertEquals("old", Hosts.read(local));
		assertEquals(HELLO, Hosts.read(new File(local.getParentFile(), "hello(1).txt")));
		local = new File(Hosts.temp(), "x.txt");
		// The broken path delivers four bytes and then fails; deleteonfail removes that partial
		// x.txt.
		r = get(odd + "broken/", "x.txt", local, new String[] { "remotescript", "none", "deleteonfail", "true" });
		assertTrue(r.failed != null && !local.exists());
	}

	@Test
	public void usesTheConnectionSettings() throws Exception {
		// The token setting reaches the server as a request header, and the echoed body shows it.
		File dir = Hosts.temp();
		get(odd + "echo/", "x.txt", new File(dir, "x.txt"), new String[] { "remotescript",
				"none", "token", "t0ken" });
		assertEquals("t0ken", Hosts.read(new File(dir, "x.txt")));
		// errorheader names the response header that carries the error text, and that text becomes
		// the failure message.
		Hosts.Recorder r = get(root, "missing.txt", new File(dir, "m.txt"), new String[] { "remotescript", "none",
				"errorheader", "X-Error" });
		assertTrue(r.failed.getMessage(), r.failed.getMessage().endsWith("not found: /missing.txt"));
		Hosts.write(new File(dir, "secret.txt"), "s");
		HttpServer guarded = Hosts.http(dir, "u", "pw");
		get(Hosts.scriptURL(guarded), "secret.txt", new File(dir, "s2.txt"), new String[] { "user", "u",
				"password", "pw" });
		assertEquals("s", Hosts.read(new File(dir, "s2.txt")));
		get("http://download.invalid/script", "hello.txt", new File(dir, "p.txt"), new String[] {
				"proxyhost", "127.0.0.1", "proxyport", String.valueOf(server.getAddress().getPort()) });
		// The host cannot resolve, so the file can arrive only through the proxy, which is the
		// main server itself.
		assertEquals(HELLO, Hosts.read(new File(dir, "p.txt")));
		get(root, "gr\u00fc\u00dfe.txt", new File(dir, "g.txt"), new String[] { "remotescript", "none",
				"encoding", "UTF-8" });
		// Setting the encoding to UTF-8 lets the non-ASCII name find its file.
		assertEquals("g", Hosts.read(new File(dir, "g.txt")));
	}

	@Test
	public void resumeOffsetFollowsTheChecksum() throws Exception {
		HTTPDownloadTransfer t = new HTTPDownloadTransfer();
		File local = Hosts.write(new File(Hosts.temp(), "a"), "hello");
		HashMap head = new HashMap();
		// With no checksum in head, the local length of 5 is returned unchanged.
		assertEquals(5, t.getResumeOffsetFromChecksum(local, head, "md5"));
		head.put("checksum", "907060870");
		assertEquals(5, t.getResumeOffsetFromChecksum(local, head, "crc"));
		head.put("checksum", "907060871");
		// A checksum one digit off gives -1, meaning the local part is not reused.
		assertEquals(-1, t.getResumeOffsetFromChecksum(local, head, "crc"));
		// With no check type the checksum is not compared, so the same wrong value still gives 5.
		assertEquals(5, t.getResumeOffsetFromChecksum(local, head, null));
		head.put("checksum", "5d41402abc4b2a76b9719d911017c592");
		assertEquals(5, t.getResumeOffsetFromChecksum(local, head, "md5"));
		head.put("checksum", "5d41402abc4b2a76b9719d911017c593");
		assertEquals(-1, t.getResumeOffsetFromChecksum(local, head, "md5"));
	}

	@Test
	public void renamesByTemplateAndCounter() {
		HTTPDownloadTransfer t = new HTTPDownloadTransfer();
		// Counter 0 fills the template: {0} is the path up to the last dot, "d/a.b", and {1} is
		// the extension with its dot, ".txt".
		assertEquals("d/a.b-copy.txt", t.rename("d/a.b.txt", "{0}-copy{1}", 0));
		// A counter above 0 ignores the template and puts "(2)" before the extension.
		assertEquals("d/a.b(2).txt", t.rename("d/a.b.txt", "{0}-copy{1}", 2));
		// The dot in the folder name d.x is not taken as an extension, so "(1)" goes at the very
		// end.
		assertEquals("d.x/readme(1)", t.rename("d.x/readme", null, 1));
	}
}

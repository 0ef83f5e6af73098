package zalderex.download.ftp;

import java.io.File;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import zalderex.download.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Jobs 7 to 10: FTP downloads against pyftpdlib. */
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

	/** Job 7: binary keeps the bytes; ascii (here below the login folder) turns CRLF into LF. */
	@Test
	public void fileInBinaryAndAsciiFromAccount() throws Exception {
		Hosts.write(new File(root, "acc/docs/a.txt"), "x\r\ny\n");
		File local = new File(Hosts.temp(), "bin.txt");
		Hosts.Recorder r = Hosts.download(settings("acc", new String[] { "item1", "docs/a.txt" }), local, false);
		assertNull(r.failed);
		assertEquals("x\r\ny\n", Hosts.read(local));
		local = new File(Hosts.temp(), "asc.txt");
		r = Hosts.download(settings("acc", new String[] { "item1", "docs/a.txt", "transfertype", "ascii",
				"accountpwd", "true" }), local, false);
		assertNull(r.failed);
		assertEquals("x\ny\n", Hosts.read(local));
		assertEquals(1, r.completed.size());
	}
}

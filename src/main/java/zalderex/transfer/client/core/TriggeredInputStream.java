package zalderex.transfer.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Reads through another stream and tells every listener how many bytes each read returned. A
 * missing stream, such as the one a refused FTP RETR gives, fails on the first read.
 */
public class TriggeredInputStream extends InputStream {

	private InputStream in = null;
	private List listeners = null;

	public TriggeredInputStream(InputStream in, List listeners) {
		this.in = in;
		this.listeners = listeners;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int count = read(b, 0, 1);
		return (count > 0) ? (b[0] & 0xff) : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (in == null) {
			throw new IOException("No data stream");
		}
		int count = in.read(b, off, len);
		if (count > 0 && listeners != null) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((TransferListener) it.next()).dataRead(count);
			}
		}
		return count;
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
	}
}

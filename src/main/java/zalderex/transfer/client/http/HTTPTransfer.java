package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the HTTP controllers: one commons-httpclient client, with the server and proxy
 * credentials and the proxy taken from the settings.
 */
public abstract class HTTPTransfer extends AbstractTransferController {
	private static final Log log = LogFactory.getLog(HTTPTransfer.class);

	/** Parameter holding an explicit download URL that replaces the "url" setting. */
	public static final String DEPRECATEDURL = "downloadurl";
	/** Parameter naming the response header that carries the server's error text. */
	public static final String ERRORHEADER = "errorheader";

	private HttpClient client = new HttpClient();

	public HttpClient getClient() {
		return client;
	}

	/** "encoding": the charset of URLs and form fields, UTF-8 by default. */
	public String getEncoding() {
		String encoding = (String) getParameters(null).get("encoding");
		return (encoding != null) ? encoding : "UTF-8";
	}

	/**
	 * Sends requests through "proxyhost":"proxyport", with "proxyuser" and "proxypassword" when
	 * set. The values come from the map given, or from the settings when it is null.
	 */
	public void setProxyAuthentication(HashMap params) {
		String host = setting(params, "proxyhost");
		if (host != null) {
			String port = setting(params, "proxyport");
			client.getHostConfiguration().setProxy(host, (port != null) ? Integer.parseInt(port.trim()) : 8080);
			if (setting(params, "proxyuser") != null) {
				client.getState().setProxyCredentials(AuthScope.ANY,
						new UsernamePasswordCredentials(setting(params, "proxyuser"), setting(params, "proxypassword")));
			}
		}
	}

	/**
	 * Answers the server's authentication with "user" and "password", from the map given, or from
	 * the settings when it is null.
	 */
	public void setWWWAuthentication(HashMap params) {
		if (setting(params, "user") != null) {
			client.getState().setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(setting(params, "user"), setting(params, "password")));
		}
	}

	/**
	 * Sends a HEAD request with the given headers. Returns the response headers by name (in any
	 * case), empty unless the server answered 2xx.
	 */
	public Map headInfo(String url, HashMap headers, boolean followRedirects) throws ClientException {
		Map info = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		HeadMethod head = new HeadMethod(url);
		head.setFollowRedirects(followRedirects);
		if (headers != null) {
			for (Iterator it = headers.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				head.setRequestHeader(key, (String) headers.get(key));
			}
		}
		try {
			int status = client.executeMethod(head);
			if (status >= 200 && status < 300) {
				Header[] responseHeaders = head.getResponseHeaders();
				for (int i = 0; i < responseHeaders.length; i++) {
					info.put(responseHeaders[i].getName(), responseHeaders[i].getValue());
				}
			}
		} catch (IOException e) {
			log.error(e);
			throw new ClientException(e);
		} finally {
			head.releaseConnection();
		}
		return info;
	}

	/** -1 for null or a value that is no number. */
	public long getLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** CRC32 of the first length bytes of the file, the whole file for -1; -1 when unreadable. */
	public long getCRC32(File file, long length) {
		CRC32 crc = new CRC32();
		try {
			digest(file, length, crc, null);
		} catch (IOException e) {
			log.error(e);
			return -1;
		}
		return crc.getValue();
	}

	/** MD5 of the first length bytes of the file, the whole file for -1; null when unreadable. */
	public byte[] getMD5(File file, long length) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			digest(file, length, null, md5);
			return md5.digest();
		} catch (IOException e) {
			log.error(e);
		} catch (NoSuchAlgorithmException e) {
			log.error(e);
		}
		return null;
	}

	public String hexDump(byte[] bytes) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; bytes != null && i < bytes.length; i++) {
			hex.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			hex.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return hex.toString();
	}

	private String setting(HashMap params, String key) {
		return (params != null) ? (String) params.get(key) : getRawConf().getProperty(key);
	}

	private void digest(File file, long length, CRC32 crc, MessageDigest md5) throws IOException {
		long left = (length < 0) ? Long.MAX_VALUE : length;
		byte[] buf = new byte[BUFFERSIZE];
		InputStream in = new FileInputStream(file);
		try {
			int count;
			while (left > 0 && (count = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				if (crc != null) {
					crc.update(buf, 0, count);
				}
				if (md5 != null) {
					md5.update(buf, 0, count);
				}
				left -= count;
			}
		} finally {
			in.close();
		}
	}
}

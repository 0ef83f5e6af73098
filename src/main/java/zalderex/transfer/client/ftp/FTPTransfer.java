package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Base of the FTP controllers: one commons-net client, connected to the target URL
 * ftp://user:password@host:port/ (user and password may come from the settings instead).
 */
public abstract class FTPTransfer extends AbstractTransferController {
	private static final Log log = LogFactory.getLog(FTPTransfer.class);

	/** The remote folder that item paths are relative to. */
	public static final String ACCOUNT = "account";
	/** "true": the account folder is below the login folder (the PWD reply). */
	public static final String ACCOUNTPWD = "accountpwd";
	/** "ascii" or binary (the default). */
	public static final String TRANSFERTYPE = "transfertype";
	/** Class names of secure clients; this program has only the commons-net FTPClient. */
	public static final String SCPCLIENT = "zalderex.transfer.client.ftp.SCPClient";
	public static final String SFTPCLIENT = "zalderex.transfer.client.ftp.SFTPClient";

	/** The PWD reply when accountpwd is true (fetched on first use), else "". */
	protected String wd = "";
	/** The target URL as init() found it; the target itself is replaced by the local selection. */
	protected String targetURL = null;

	private FTPClient client = new FTPClient();

	public void init() throws ClientException {
		super.init();
		List target = getTarget();
		if (target == null || target.size() <= 0) {
			throw new ClientException("FTP url is missing");
		}
		targetURL = (String) target.get(0);
		String pwd = (String) getParameters(null).get(ACCOUNTPWD);
		if (pwd != null && pwd.equalsIgnoreCase("true")) {
			wd = null;
		}
	}

	public FTPClient getClient() {
		return client;
	}

	/**
	 * Connects and logs in, unless already connected, and enters passive mode.
	 */
	public void FTPConnect(HashMap parameters) throws ClientException {
		if (client.isConnected()) {
			return;
		}
		try {
			URI uri = new URI(targetURL);
			String user = getRawConf().getProperty("user");
			String password = getRawConf().getProperty("password");
			if (uri.getUserInfo() != null) {
				int colon = uri.getUserInfo().indexOf(':');
				user = (colon < 0) ? uri.getUserInfo() : uri.getUserInfo().substring(0, colon);
				password = (colon < 0) ? password : uri.getUserInfo().substring(colon + 1);
			}
			notifyProtocolListeners(new String[] { "CONNECT " + uri.getHost() }, false);
			client.connect(uri.getHost(), (uri.getPort() > 0) ? uri.getPort() : 21);
			notifyProtocolListeners(client.getReplyStrings(), true);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				throw new ClientException("Connection refused", client.getReplyString());
			}
			notifyProtocolListeners(new String[] { "USER " + user }, false);
			boolean loggedIn = client.login((user != null) ? user : "anonymous", (password != null) ? password : "");
			notifyProtocolListeners(client.getReplyStrings(), true);
			if (!loggedIn) {
				throw new ClientException("Login failed", client.getReplyString());
			}
			client.enterLocalPassiveMode();
		} catch (ClientException e) {
			FTPDisconnect(parameters, true);
			throw e;
		} catch (Exception e) {
			FTPDisconnect(parameters, true);
			throw new ClientException(e);
		}
	}

	public void FTPDisconnect(HashMap parameters) {
		FTPDisconnect(parameters, false);
	}

	/**
	 * Says QUIT and closes; forced, it closes at once, for a connection that may be broken.
	 */
	public void FTPDisconnect(HashMap parameters, boolean force) {
		if (!client.isConnected()) {
			return;
		}
		try {
			if (!force) {
				notifyProtocolListeners(new String[] { "QUIT" }, false);
				client.logout();
				notifyProtocolListeners(client.getReplyStrings(), true);
			}
		} catch (IOException e) {
			log.debug(e);
		}
		try {
			client.disconnect();
		} catch (IOException e) {
			log.debug(e);
		}
	}

	/**
	 * The FTP dialogue: commands sent and replies received, written to the protocol log.
	 */
	public void notifyProtocolListeners(String[] lines, boolean reply) {
		if (lines != null && log.isDebugEnabled()) {
			for (int i = 0; i < lines.length; i++) {
				log.debug((reply ? "< " : "> ") + lines[i]);
			}
		}
	}

	/** Folds repeated slashes: "//home/docs/" gives "/home/docs/". */
	public String normalizePath(String path) {
		return path.replaceAll("/{2,}", "/");
	}
}

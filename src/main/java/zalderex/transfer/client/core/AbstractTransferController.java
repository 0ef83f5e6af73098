package zalderex.transfer.client.core;

import java.awt.Container;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the transfer controllers. Conf.getTransferController gives it the settings and the
 * target; init() copies the settings into the parameter map, where the user interface adds its
 * own values (localfile, localfolder, account) before begin().
 */
public abstract class AbstractTransferController implements TransferController {
	private static final Log log = LogFactory.getLog(AbstractTransferController.class);

	public static final int BUFFERSIZE = 8192;

	/**
	 * Passwords stay in the settings and out of the parameters, which HTTP sends as headers.
	 */
	private static final List PASSWORDS = Arrays.asList(new String[] { "password", "proxypassword" });

	private Conf conf = null;
	private List source = null;
	private List target = null;
	private Object ext = null;
	private List listeners = new ArrayList();
	private HashMap parameters = new HashMap();
	private String rootDir = null;
	private Container parentContainer = null;

	public void setConf(Conf conf) {
		this.conf = conf;
	}

	public Conf getRawConf() {
		return conf;
	}

	public void init() throws ClientException {
		if (conf != null) {
			for (Iterator it = conf.getProperties().entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				if (!PASSWORDS.contains(entry.getKey())) {
					parameters.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public abstract void begin();

	public abstract void cancel();

	public abstract Object execute() throws ClientException;

	public List getSource() {
		return source;
	}

	public void setSource(List source) {
		this.source = source;
	}

	public List getTarget() {
		return target;
	}

	public void setTarget(List target) {
		this.target = target;
	}

	public Object getExt() {
		return ext;
	}

	public void setExt(Object ext) {
		this.ext = ext;
	}

	public void addTransferListener(TransferListener listener) {
		listeners.add(listener);
	}

	public List getTransferListeners() {
		return listeners;
	}

	/**
	 * Nothing in this program splits a transfer, so a split listener has nothing to hear.
	 */
	public void addSplitListener(TransferListener listener) {
	}

	/**
	 * The settings and the values the user interface added; the same map for every order.
	 */
	public HashMap getParameters(String order) {
		return parameters;
	}

	public HashMap getCustomParameters() {
		return parameters;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public Container getParentContainer() {
		return parentContainer;
	}

	public void setParentContainer(Container parentContainer) {
		this.parentContainer = parentContainer;
	}

	/**
	 * The downloads tell where they resume; nothing in this program reads it back.
	 */
	public void setResumeOffset(long resumeOffset) {
	}

	/** "maxdepth": how deep folders are entered; -1, the default, means no limit. */
	public long getMaxDepth() {
		return getLong("maxdepth", -1);
	}

	/** "retry": how many times a failed transfer is tried again. */
	public int getRetry() {
		return (int) getLong("retry", 0);
	}

	/** "retrydelay": seconds between two tries. */
	public long getRetryDelay() {
		return getLong("retrydelay", 0);
	}

	/** "resume": false, true, or for HTTP md5, crc or range; null when not set. */
	public String getResume() {
		return (String) parameters.get("resume");
	}

	/** "overwrite": true, false, or null when not set. */
	public String getOverwrite() {
		return (String) parameters.get("overwrite");
	}

	/** "template": the pattern of local names, see rename. */
	public String getTemplate() {
		return (String) parameters.get("template");
	}

	/**
	 * Counter 0 gives the local name made from the template, where {0} is the name without its
	 * extension and {1} the extension with its dot: "{0}-copy{1}" turns "a.txt" into
	 * "a-copy.txt". Counter 1, 2, ... gives the numbered copies "a(1).txt", "a(2).txt". Only the
	 * last segment of a path changes. A null name gives null, which callers take as a skip.
	 */
	public String rename(String name, String template, int counter) {
		if (name == null) {
			return null;
		}
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
		String dir = name.substring(0, slash + 1);
		String file = name.substring(slash + 1);
		int dot = file.lastIndexOf('.');
		String base = (dot > 0) ? file.substring(0, dot) : file;
		String extension = (dot > 0) ? file.substring(dot) : "";
		if (counter == 0) {
			return (template == null) ? name : dir + MessageFormat.format(template, new Object[] { base, extension });
		}
		return dir + base + "(" + counter + ")" + extension;
	}

	/**
	 * No filter is applied to the files of this program, so there is nothing to clean.
	 */
	public void cleanFilter() {
	}

	private long getLong(String key, long defaultValue) {
		String value = (String) parameters.get(key);
		if (value != null) {
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				log.error("Not a number: " + key + "=" + value);
			}
		}
		return defaultValue;
	}
}

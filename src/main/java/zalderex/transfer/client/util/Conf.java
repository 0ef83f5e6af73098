package zalderex.transfer.client.util;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The program's settings (a properties file) and its resources (progress.info, the file chooser
 * mode and the texts of the progress panel and the file chooser).
 */
public class Conf {
	private static final Log log = LogFactory.getLog(Conf.class);

	/** Prefix of the numbered settings that name what to download: item1, item2, ... */
	public static final String TEMPLATEITEM = "item";

	private Properties properties = null;
	private Properties resources = new Properties();
	private URL documentbase = null;
	private Map shared = new HashMap();

	/**
	 * The document base is where resources and texts not found on the class path are looked
	 * for: the settings file's folder.
	 */
	public Conf(Properties properties, URL documentbase) {
		this.properties = properties;
		this.documentbase = documentbase;
		if (getProperty("resources") != null) {
			loadResources(getProperty("resources"));
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Loads name + ".properties" from the class path, else from the document base.
	 */
	public void loadResources(String name) {
		try {
			URL url = getClass().getClassLoader().getResource(name + ".properties");
			if (url == null) {
				url = new URL(documentbase, name + ".properties");
			}
			InputStream in = url.openStream();
			try {
				resources.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log.error("Cannot load resources " + name + ": " + e);
		}
	}

	/** Null when the resource is missing. */
	public String getResource(String key) {
		return resources.getProperty(key);
	}

	/** A colour such as "#336699" or "0x336699"; null for null or a value that is no colour. */
	public Color getColor(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Color.decode(value.trim());
		} catch (NumberFormatException e) {
			log.error("Not a colour: " + value);
			return null;
		}
	}

	/** Objects the user interface hands to the controllers. */
	public Map getShared() {
		return shared;
	}

	public URL getDocumentbase() {
		return documentbase;
	}

	/**
	 * Creates the named controller with these settings and the "url" setting as its target, and
	 * initialises it. Null when it cannot be made.
	 */
	public TransferController getTransferController(String className) {
		try {
			AbstractTransferController controller = (AbstractTransferController) Class.forName(className)
					.getDeclaredConstructor().newInstance();
			controller.setConf(this);
			List target = new ArrayList();
			if (getProperty("url") != null) {
				target.add(getProperty("url"));
			}
			controller.setTarget(target);
			controller.init();
			return controller;
		} catch (Exception e) {
			log.error("Cannot create " + className, e);
			return null;
		}
	}

	public TriggeredInputStream getTriggeredInputStream(InputStream in, List listeners) {
		return new TriggeredInputStream(in, listeners);
	}
}

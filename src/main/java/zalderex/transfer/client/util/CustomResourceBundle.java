/*
 * Loads the user interface texts as a ResourceBundle and keeps the last one loaded for getString,
 * so getBundle must run before getString. With locale lookup it calls ResourceBundle.getBundle.
 * Without it, it tries three sources in order and stops at the first that exists: the base URL
 * with the configured extension, then the class path with that extension, then the class path with
 * ".properties".
 */
package zalderex.transfer.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The user interface texts. With locale lookup they are the class path bundle for the default
 * locale; without it they are read by name and extension from the base URL, or from the class
 * path when the base URL has none.
 */
public class CustomResourceBundle {
	private static final Log log = LogFactory.getLog(CustomResourceBundle.class);

	private boolean localeLookup = false;
	private String extension = ".properties";
	private URL baseURL = null;
	private ResourceBundle bundle = null;

	public CustomResourceBundle(boolean localeLookup) {
		this.localeLookup = localeLookup;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
	}

	/**
	 * Loads the bundle named like "zalderex/download/ui/download"; null when none is found.
	 */
	public ResourceBundle getBundle(String name) {
		// Reset first, so a load that finds nothing leaves getString throwing rather than
		// answering from a bundle loaded for an earlier name.
		bundle = null;
		if (localeLookup) {
			// Slashes become dots because ResourceBundle.getBundle takes a dotted base name. A
			// missing bundle throws MissingResourceException here instead of returning null.
			bundle = ResourceBundle.getBundle(name.replace('/', '.'));
		} else {
			URL url = null;
			try {
				url = (baseURL != null) ? new URL(baseURL, name + extension) : null;
				bundle = load(url);
			} catch (IOException e) {
				log.debug("No texts at " + url + ": " + e);
			}
			try {
				if (bundle == null) {
					bundle = load(getClass().getClassLoader().getResource(name + extension));
				}
				// This covers an extension such as ".txt" that has no class path copy. With the
				// default extension it repeats the lookup above.
				if (bundle == null) {
					bundle = load(getClass().getClassLoader().getResource(name + ".properties"));
				}
			} catch (IOException e) {
				log.error("Cannot read texts " + name + ": " + e);
			}
		}
		return bundle;
	}

	/**
	 * Throws MissingResourceException for a missing key.
	 */
	public String getString(String key) {
		if (bundle == null) {
			throw new MissingResourceException("No texts loaded", getClass().getName(), key);
		}
		return bundle.getString(key);
	}

	private ResourceBundle load(URL url) throws IOException {
		// A null URL comes from an unset base URL or a class path resource that was not found, and
		// means "try the next source".
		if (url == null) {
			return null;
		}
		InputStream in = url.openStream();
		try {
			return new PropertyResourceBundle(in);
		} finally {
			in.close();
		}
	}
}

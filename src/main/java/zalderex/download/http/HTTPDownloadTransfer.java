/*
 * Downloads remote files over HTTP on a background thread, either by POSTing a download command to
 * a remote listing script or by requesting each file's own URL when the remotescript parameter is
 * "none". run() turns the source entries into remote files and walks folders through the remote
 * file system up to the maximum depth. It hands each file to transfer(), which picks the local
 * name, chooses between resume, overwrite, rename and skip, streams the body to disk and reports
 * progress to the transfer listeners. init() must run before begin(), and cancel() may be called
 * from another thread to stop the walk and abort the open request.
 */
package zalderex.download.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalderex.download.core.TFile;
import zalderex.download.ui.FilenameModel;
import zalderex.download.ui.FilenamePane;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.http.HTTPTransfer;
import zalderex.transfer.client.util.CustomResourceBundle;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runnable so that begin() can run the whole download on its own thread; the state fields below
 * are reset per run and shared with cancel().
 */
public class HTTPDownloadTransfer extends HTTPTransfer implements Runnable {
	private static final Log log = LogFactory.getLog(HTTPDownloadTransfer.class);

	/**
	 * Keys looked up in the custom parameters map; where they are read, each value is compared
	 * case-insensitively with a literal such as "true" or "none".
	 */
	public static String RELATIVEFILENAME = "relativefilename";
	public static String FULLFILENAME = "fullfilename";
	public static String SELECTEDFULLFILENAME = "selectedfullfilename";
	public static String EMPTYDIRECTORY = "emptydirectory";
	public static String ACCOUNT = "account";
	public static String DELETEONFAIL = "deleteonfail";
	public static String CONTENTDISPOSITION = "contentdisposition";
	public static String REMOTESCRIPT = "remotescript";
	public static String FORCEFOLLOWREDIRECTS = "forcefollowredirects";
	public static String FORCESKIPONOVERWRITE = "forceskiponoverwrite";
	public static String INFERPOPUPSSELECTION = "inferpopupselection";

	/**
	 * Written by cancel(), possibly from another thread, and polled by run(), recurseProcess(),
	 * recurse() and transfer(); run() resets it to false when it starts.
	 */
	private boolean cancelled = false;
	/**
	 * Response stream of the current download, held in a field so that cancel() can close it
	 * during the copy.
	 */
	private InputStream in = null;
	private String downloadurl = null;
	private String sfullfilename = null;
	/**
	 * Local files written during one run(), passed to transferDone() at the end; a new list is
	 * created on every run.
	 */
	private ArrayList downloadedfiles = null;
	private File zip = null;
	private File processed = null;
	/**
	 * Taken from getExt() at the start of run(); it lists folders and, when the remote script is
	 * in use, resolves source names.
	 */
	private HTTPRemoteTFileSystem remoteFS = null;
	private FilenameModel fmodel = null;
	/**
	 * Request in progress, held in a field so that cancel() can abort it; set back to null after a
	 * completed transfer.
	 */
	private HTTPPostMethod post = null;
	/**
	 * Position in the target list of the next entry to use as a local filename when neither
	 * localfile nor a remote file system is set; run() resets it to 0.
	 */
	private int targetIndex = 0;
	private boolean remotescript = true; // Set to false when the remotescript
	// parameter is "none"
	private boolean forceFollowRedirects = false;

	public HTTPDownloadTransfer() {
		cancelled = false;
		downloadurl = null;
	}

	/**
	 * The first target entry becomes the download URL, so a missing or empty target list fails
	 * here instead of at download time.
	 */
	public void init() throws ClientException {
		super.init();
		fmodel = new FilenameModel();
		List target = getTarget();
		if ((target == null) || (target.size() <= 0)) {
			throw new ClientException("HTTP download url is missing");
		}
		downloadurl = (String) target.get(0);
	}

	/**
	 * Begin the download process.
	 */
	public void begin() {
		setProxyAuthentication(null);
		setWWWAuthentication(null);
		// begin() returns at once; results and failures reach callers only through the transfer
		// listeners.
		new Thread(this, "HTTPDOWNLOAD").start();
	}

	public HTTPRemoteTFile getHTTPRemoteTFile(final String absfilename)
	throws ClientException {
		HTTPRemoteTFile rtf = null;
		if (absfilename == null) {
			return rtf;
		}
		TFile remotetf = null;

		if (this.remotescript) {
			final List allfiles = remoteFS.listFiles(remoteFS
					.getDefaultDirectory());
			if ((allfiles != null) && (allfiles.size() > 0)) {
				for (int i = 0; i < allfiles.size(); i++) {
					final TFile atf = (TFile) allfiles.get(i);
					if (atf.getName().equals(absfilename)) {
						remotetf = atf;
						break;
					}
				}
			}
			if (remotetf != null) {
				rtf = (HTTPRemoteTFile) remotetf;
			}

		} else {
			rtf = new HTTPRemoteTFile(this.downloadurl + absfilename,
					absfilename.substring(absfilename.lastIndexOf('/') + 1), -1, -1, TFile.FILE);
		}
		return rtf;
	}

	/**
	 * Any execution within the run method is done without locking. Hence calls
	 * to other methods need to be synchronized as required.
	 */
	public void run() {
		int type = -1;
		cancelled = false;
		downloadedfiles = new ArrayList();
		// getExt() must hold the HTTP remote file system, or this cast throws.
		this.remoteFS = (HTTPRemoteTFileSystem) this.getExt();

		// an explicit download url replaces the configured one
		String keywordDownloadURL = (String) this.getCustomParameters()
		.get(DEPRECATEDURL);
		// Only values starting with "http" replace the URL; if loading it fails, every listener
		// gets transferFailed and the run ends before any file is touched.
		if ((keywordDownloadURL != null)
				&& (keywordDownloadURL.startsWith("http"))) {
			this.downloadurl = keywordDownloadURL;
			try {
				this.remoteFS.loadURL(this.downloadurl);
			} catch (ClientException e) {
				log.error(e);
				final List listeners = this.getTransferListeners();
				for (int i = 0; i < listeners.size(); i++) {
					((TransferListener) listeners.get(i)).transferFailed(e);
				}
				return;
			}
		}
		// Reset so that each run starts taking local names from the first target entry.
		this.targetIndex = 0;

		// to handle servers without a remote listing script
		String sremotescript = (String) this.getCustomParameters().get(
				REMOTESCRIPT);
		if ((sremotescript != null)
				&& (sremotescript.equalsIgnoreCase("none"))) {
			this.remotescript = false;
		}

		// to force the download stream to follow redirects
		String sforceFollowRedirects = (String) this.getCustomParameters()
		.get(FORCEFOLLOWREDIRECTS);
		if ((sforceFollowRedirects != null)
				&& (sforceFollowRedirects.equalsIgnoreCase("true"))) {
			this.forceFollowRedirects = true;
		}

		// With progress.info set to overallprogressbar the source is expanded into every file
		// below the selected folders, so listeners get the full list in transferTriggered; the
		// download loop below still walks the original source list.
		ArrayList selectedsource = (ArrayList) this.getSource();
		final String showsourceprogress = this.getRawConf().getResource(
		"progress.info");
		if ((showsourceprogress != null)
				&& (showsourceprogress.equalsIgnoreCase("overallprogressbar"))) {
			selectedsource = getAllowedSourceFiles();
		}

		final List listeners = this.getTransferListeners();
		for (int i = 0; i < listeners.size(); i++) {
			final TransferListener listener = (TransferListener) listeners
			.get(i);
			listener.transferTriggered(selectedsource, 1);
		}

		// A cancel before this point, or an empty selection, ends the run without transferDone or
		// transferFailed.
		if (!cancelled && (selectedsource != null)
				&& (selectedsource.size() > 0)) {
			zip = null;
			processed = null;
			in = null;
			try {
				// The loop stops before the next entry once cancelled is set. String entries are
				// resolved by name, and one that cannot be resolved aborts the whole run with a
				// ClientException.
				for (final Iterator iterator = this.getSource().iterator(); iterator
				.hasNext()
				&& !cancelled;) {
					TFile selectedfile = null;
					final Object object = iterator.next();
					if (object instanceof TFile) {
						selectedfile = (TFile) object;
					} else if (object instanceof String) {
						selectedfile = this
						.getHTTPRemoteTFile((String) object);
						if (selectedfile == null) {
							throw new ClientException(object
									+ " not found");
						}
					}
					// The root directory is the absolute path with the trailing name removed, e.g.
					// "/data/a/b.txt" named "b.txt" gives "/data/a/"; getRelativeFilename() strips
					// it so that only the part below it is rebuilt locally.
					String rootdir = selectedfile.getAbsolutePath()
					.substring(
							0,
							selectedfile.getAbsolutePath().length()
							- selectedfile.getName().length());
					// without the script an item's folder part stays below the local folder
					if (!this.remotescript && (object instanceof String)) {
						rootdir = this.downloadurl;
					}
					this.setRootDir(rootdir);
					type = selectedfile.getType();
					if (type == TFile.FOLDER) {
						// directory
						recurseProcess(selectedfile, 0,
								this.getMaxDepth());
					} else {
						process(selectedfile);
					}
				}

				// Sent when every entry finished without an exception, which includes a cancel
				// that only stopped the loop.
				for (int i = 0; i < listeners.size(); i++) {
					final TransferListener listener = (TransferListener) listeners
					.get(i);
					listener.transferDone(this.downloadedfiles);
				}
			} catch (final ClientException e) {
				// do not throw error if a cancel has already been called
				if (!cancelled) {
					// Failures that follow a cancel stay silent because the cancel paths have
					// already sent transferCancelled.
					for (int i = 0; i < listeners.size(); i++) {
						final TransferListener listener = (TransferListener) listeners
						.get(i);
						if (e instanceof ClientException) {
							listener.transferFailed(e);
						} else {
							listener.transferFailed(new ClientException(e));
						}
					}
					log.info("Download failed"); // does not throw an error
				}
			} finally {
				// This cleanup runs whether the loop finished, failed or was cancelled.
				if (zip != null) {
					zip.delete();
				}
				if (processed != null) {
					cleanFilter();
				}
			} // end finally
			return;
		}
	}

	private void process(final TFile selectedfile) throws ClientException {
		// The full remote path is kept in a field only while this one file transfers.
		this.sfullfilename = selectedfile.getAbsolutePath();
		transfer(selectedfile, null);
		this.sfullfilename = null;
	}

	/**
	 * Walks a remote folder depth first and passes each file to process(). A maxdepth of -1 means
	 * no limit; otherwise a subfolder is entered only while its depth stays within maxdepth, so
	 * with maxdepth 1 the selected folder (depth 0) and its direct subfolders (depth 1) are read,
	 * but nothing deeper. A folder whose listing is null or empty is recreated locally below the
	 * account folder when emptydirectory is "true".
	 */
	private void recurseProcess(final TFile selectedfile,
			final long currentdepth, final long maxdepth)
	throws ClientException {
		if (cancelled) {
			return;
		}

		final List list = remoteFS.listFiles(selectedfile);
		if ((list != null) && (list.size() > 0)) {
			for (final Iterator iterator = list.iterator(); iterator.hasNext();) {
				final TFile alistednode = (TFile) iterator.next();
				int type = alistednode.getType();
				if (type == TFile.FOLDER) {
					if (maxdepth > -1) {
						if (currentdepth + 1 <= maxdepth) {
							recurseProcess(alistednode, currentdepth + 1,
									maxdepth);
						}
					} else {
						recurseProcess(alistednode, currentdepth + 1, maxdepth);
					}
				} else {
					process(alistednode);
				}

			}
		} else {
			final String sempty = (String) getCustomParameters().get(
					EMPTYDIRECTORY);
			if ((sempty != null) && (sempty.equalsIgnoreCase("true"))) {
				String account = (String) getCustomParameters().get(ACCOUNT);
				// The account folder must end with a separator before the relative path is
				// appended.
				if (!account.endsWith(File.separator)) {
					account += File.separator;
				}
				String filename = getRelativeFilename(selectedfile, selectedfile
						.getName());
				// Remote paths use '/', so they are converted to the platform separator before
				// being joined to the local folder.
				filename = filename.replace('/', File.separatorChar);
				String localfilename = account + filename;
				if (localfilename.length() > 0) {
					final File localfile = new File(localfilename);
					if (!localfile.exists()) {
						localfile.mkdirs();
					}
				}
			}
		}
	}

	/**
	 * Downloads a single remote file to its local destination.
	 */
	protected void transfer(TFile selectedfile, final HashMap headers)
	throws ClientException {
		// A cancel between files stops here, before any request or listener call.
		if (cancelled) {
			return;
		}

		// validates the download url
		try {
			// Only the syntax of the download URL is checked; the URL object is discarded and
			// nothing is fetched.
			new URL(downloadurl);
		} catch (final MalformedURLException e) {
			log.error(e);
			throw new ClientException(e);
		}

		String targetfilename = null;
		final long type = selectedfile.getType();
		List listeners = getTransferListeners();
		int i;
		for (i = 0; i < listeners.size(); i++) {
			final TransferListener listener = (TransferListener) listeners
			.get(i);
			// transferStarted is sent here only for files with a known positive size; files of
			// unknown size are announced later, once the response length is known.
			if (type == TFile.FILE) {
				if (selectedfile.getSize() > 0) {
					listener.transferStarted(selectedfile.getAbsolutePath(),
							selectedfile.getSize());
				}
			}
		}

		targetfilename = selectedfile.getName();

		if (getTemplate() != null) {
			// Index 0 asks the template for the plain target name; the renaming loop below passes
			// 1, 2 and so on.
			targetfilename = rename(targetfilename, getTemplate(), 0);
		}
		String slocalfilename = null;

		// The local path is chosen in order: the presence of localfolder (its value is not read)
		// builds account plus the remote relative path, a localfile parameter overrides that, and
		// with neither localfile nor a remote file system the next target entry is used.
		String slocalfolder = (String) this.getCustomParameters().get(
				"localfolder");
		if (slocalfolder != null)
		{
			String account = (String) getCustomParameters().get(ACCOUNT);
			if (!account.endsWith(File.separator)) {
				account += File.separator;
			}
			String filename = getRelativeFilename(selectedfile, targetfilename);
			filename = filename.replace('/', File.separatorChar);
			slocalfilename = account + filename;
		}

		final String slocalfile = (String) getCustomParameters().get(
		"localfile");
		if (slocalfile != null) {
			slocalfilename = slocalfile;
		}
		if ((slocalfile == null) && (remoteFS == null)) {
			final List list = getTarget();
			if ((list != null) && (list.size() > this.targetIndex)) {
				slocalfilename = (String) list.get(this.targetIndex++);
			}
		}

		// Missing parent folders are created before any request so that the output file can be
		// opened later.
		int lastindex = slocalfilename
		.lastIndexOf(File.separator);
		if (lastindex > -1) {
			String localdir = slocalfilename.substring(0, lastindex);
			if (localdir.length() > 0) {
				File localdirpath = new File(localdir);
				if (!localdirpath.exists()) {
					localdirpath.mkdirs();
				}
			}
		}

		File localfile = new File(slocalfilename);

		// A resumeoffset of -1 means the file is written from the start.
		long resumeoffset = -1;
		long remotecontentlength = -1;

		Map headinfo = null;
		String contentlength = null;
		boolean skipdownload = false;
		// set when the user chose to overwrite, which skips the renaming below
		boolean overwriteselected = false;
		// Runs only when the local file already exists and resume is not "false". "md5" or "crc"
		// asks the server for a checksum, "true" resumes on size alone, and "range" takes the size
		// from the listing without a request.
		if ((this.getResume() != null) && (!getResume().equalsIgnoreCase("false"))
				&& (localfile.exists()))
		{
			String rangeheader = null;
			String algo = null;
			final HashMap queryheaders = new HashMap();
			queryheaders.put("filename", selectedfile.getAbsolutePath());
			if (getResume().equalsIgnoreCase("md5")) {
				algo = "md5";
			} else if (getResume().equalsIgnoreCase("crc")) {
				algo = "crc";
			} else if (getResume().equalsIgnoreCase("true")) {
				algo = null;
			}

			if (algo != null) {
				queryheaders.put("checksum", algo);
				// The Range header asks for the span up to the local length, e.g. a 1000 byte
				// local file sends "bytes=0-1000".
				rangeheader = "bytes=0-" + localfile.length();
				queryheaders.put("Range", rangeheader);
			}

			String srelative = (String) this.getCustomParameters().get(
					RELATIVEFILENAME);
			if ((srelative != null) && (srelative.equalsIgnoreCase("true"))) {
				queryheaders.put(RELATIVEFILENAME, selectedfile.getAbsolutePath());
			}

			if (localfile.isDirectory()) {
				queryheaders.put("directory", "true");
			}
			if (getResume().equalsIgnoreCase("range")) {
				// range resume relies on the known remote size
				contentlength = String.valueOf(selectedfile.getSize());
				headinfo = new HashMap();
			} else if (!this.remotescript) {
				// Without the script the header query goes to the file's own encoded URL and the
				// length comes from Content-Length; if encoding fails, the raw path is used.
				String selectedfilepath = selectedfile.getAbsolutePath();
				try {
					selectedfilepath = URIUtil.encodePathQuery(
							selectedfilepath, getEncoding());
				} catch (URIException e) {
					log.error(e);
				}
				headinfo = headInfo(selectedfilepath, queryheaders, false);
				contentlength = (String) headinfo.get("Content-Length");
			} else {
				// With the script the query goes to the download URL and the length is read from
				// its "size" entry.
				headinfo = headInfo(this.downloadurl, queryheaders, false);
				contentlength = (String) headinfo.get("size");
			}
			// A missing or negative length skips every overwrite decision, and the -404 value also
			// keeps the renaming step below from running, so the existing file is written again
			// from the start.
			if ((contentlength == null)
					|| ((remotecontentlength = getLong(contentlength)) < 0)) {
				// -404 marks an unknown remote size
				remotecontentlength = -404;
			} else {
				// With overwrite "false" the user is asked, or with inferpopupselection "true" the
				// answer is inferred: resume when the remote file is larger and the checksum check
				// gives a positive offset, skip when the sizes match and the check passes, and
				// otherwise still a prompt.
				if ((getOverwrite() != null)
						&& (getOverwrite().equalsIgnoreCase("false"))) {
					// any selection but overwrite, resume or skip cancels
					int selection = FilenameModel.CANCEL_ACTION;
					boolean infer = false;
					String sinfer = (String) this.getCustomParameters().get(
							INFERPOPUPSSELECTION);
					if ((sinfer != null) && (sinfer.equalsIgnoreCase("true"))) {
						infer = true;
					}
					this.fmodel.setFilename(localfile.getName());

					// The checksum check returns the local length when it passes or cannot run, -1
					// on a mismatch and 0 for an empty local file, so only a non-empty local file
					// that passes allows resume.
					if ((remotecontentlength > localfile.length())
							&& (getResumeOffsetFromChecksum(localfile, headinfo,
									algo) > 0)) {
						this.fmodel.setResumeAllowed(true);
						if (!infer) {
							selection = filenamePrompt(fmodel);
						} else {
							selection = FilenameModel.RESUME_ACTION;
							log.debug("Infer: Resume");
						}
						if (selection == FilenameModel.RESUME_ACTION) {
							resumeoffset = localfile.length();
						} else if (selection == FilenameModel.OVERWRITE_ACTION) {
							resumeoffset = -1;
							overwriteselected = true;
						} else if (selection == FilenameModel.SKIP_ACTION) {
							skipdownload = true;
						} else {
							// Cancel in the prompt cancels the whole run: the flag is set,
							// listeners get transferCancelled, and the exception ends run(), which
							// stays silent because cancelled is set.
							cancel();
							notifyCancelled();
							throw new ClientException();
						}
					} else {
						this.fmodel.setResumeAllowed(false);

						if (!infer) {
							selection = filenamePrompt(fmodel);
						} else {
							if (remotecontentlength == localfile.length()) {
								// file has already been transferred, skip it
								boolean doskip = false;
								long chunksize = getResumeOffsetFromChecksum(
										localfile, headinfo, algo);
								if (chunksize > 0) {
									doskip = true;
								}

								if (doskip) {
									selection = FilenameModel.SKIP_ACTION;
									log.debug("Infer: Skip");
								} else {
									log.debug("Infer: Popup");
									selection = filenamePrompt(fmodel);
								}
							} else {
								log.debug("Infer: Popup");
								selection = filenamePrompt(fmodel);
							}
						}

						if (selection == FilenameModel.OVERWRITE_ACTION) {
							resumeoffset = -1;
							overwriteselected = true;
						} else if (selection == FilenameModel.SKIP_ACTION) {
							skipdownload = true;
						} else {
							cancel();
							notifyCancelled();
							throw new ClientException();
						}
					}
				} else // overwrite is true
				{
					// Overwrite not "false": a larger remote file resumes at the checksum offset,
					// where -1 after a mismatch means a full rewrite; a same-size or smaller
					// remote file is rewritten unless forceskiponoverwrite is "true" and the check
					// returns the whole local length.
					if (remotecontentlength > localfile.length()) {
						resumeoffset = getResumeOffsetFromChecksum(localfile,
								headinfo, algo);
					} else {
						String sforceskip = (String) this.getCustomParameters()
						.get(FORCESKIPONOVERWRITE);
						if ((sforceskip != null)
								&& (sforceskip.equalsIgnoreCase("true"))) {
							final long c = getResumeOffsetFromChecksum(localfile,
									headinfo, algo);
							if (c == localfile.length()) {
								skipdownload = true;
								// Returning here skips the file without transferCompleted, and it
								// is not added to downloadedfiles.
								return;
							}
						}
					}
				} // end else override
			} // end else remotecontentlength >= 0
		} // end resume

		if (skipdownload) {
			return;
		}

		// Unless overwrite is "true", a full download of known size that the user did not choose
		// to overwrite goes to a free name: rename() is tried with 1, 2 and so on while the name
		// exists. A null name drops this file silently, and with resume enabled an existing
		// renamed file smaller than the remote one is resumed instead.
		if (((getOverwrite() == null) || (!getOverwrite().equalsIgnoreCase("true")))
				&& (resumeoffset == -1) && (remotecontentlength != -404)
				&& !overwriteselected) {
			boolean ok = true;
			for (i = 1; localfile.exists(); i++) {
				String renamedfile = rename(slocalfilename, getTemplate(), i);
				if (renamedfile != null) {
					localfile = new File(renamedfile);
				} else {
					ok = false;
					break;
				}

				if ((getResume() != null)
						&& (!getResume().equalsIgnoreCase("false"))
						&& (localfile.exists()))
				{
					if ((remotecontentlength > 0)
							&& (remotecontentlength > localfile.length())) {
						resumeoffset = localfile.length();
						break;
					}
				}

			}
			if (ok) {
				slocalfilename = localfile.getAbsolutePath();
			} else {
				return;
			}
		} // end overwrite not true

		// With the script the POST goes to the download URL with cmd=download and the remote path
		// as val1; otherwise the encoded file path itself is the request URL.
		if (remoteFS != null && remotescript) {
			post = new HTTPPostMethod(this.downloadurl);
			post.setRequestHeader("filesystem", this.getClass().getName());
			post.addRequestHeader("Content-Type", "text/html; charset=" + this.getEncoding());
			post.addParameter("cmd", "download");
			post.addParameter("val1",
					selectedfile.getAbsolutePath());
		} else {
			String selectedfilepath = selectedfile.getAbsolutePath();
			try {
				selectedfilepath = URIUtil.encodePathQuery(selectedfilepath,
						getEncoding());
			} catch (URIException e) {
				log.error(e);
			}
			post = new HTTPPostMethod(selectedfilepath);
		}

		String errorheadername = null;
		// Every custom parameter is sent as a request header except the one that names the error
		// header, and headers passed by the caller are set afterwards, so they win on equal names.
		if (getCustomParameters() != null) {
			for (final Iterator iterator = getCustomParameters()
			.keySet().iterator(); iterator.hasNext();) {
				final String key = (String) iterator.next();
				final String value = (String) this.getCustomParameters().get(
						key);
				log.debug(key + ":" + value);

				if (key.equalsIgnoreCase(ERRORHEADER)) {
					errorheadername = value; // custom error header name
				}
				else {
					post.setRequestHeader(key, value);
				}
			}
		}
		if (headers != null) {
			for (final Iterator iterator = headers.keySet().iterator(); iterator
			.hasNext();) {
				final String key = (String) iterator.next();
				final String value = (String) headers.get(key);
				post.setRequestHeader(key, value);
			}
		}
		log.info("Download (POST) started : " + selectedfile.getAbsolutePath());
		int status = -1;
		try {
			post.forceFollowRedirects(this.forceFollowRedirects);
			this.setResumeOffset(resumeoffset);

			// no resume for empty files
			if ((resumeoffset > 0) && (resumeoffset < remotecontentlength))
			{
				// The range runs to the last byte, e.g. offset 1000 of a 5000 byte file sends
				// "bytes=1000-4999".
				String rangeheader = "bytes=" + resumeoffset + "-"
				+ (remotecontentlength - 1);
				post.setRequestHeader("Range", rangeheader);
			}
			status = getClient().executeMethod(post);

			log.info("Status code = " + status);

			// A 302 is followed once, by hand, with a new POST to the Location URL that carries
			// none of the earlier headers or parameters; a second redirect is then handled like
			// any other status that is not a success.
			if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header location = post.getResponseHeader("Location");
				if (location != null) {
					post.releaseConnection();
					post = new HTTPPostMethod(location.getValue());
					status = getClient().executeMethod(post);
					log.info("Status code = " + status);
				}
			}
		} catch (final HttpException e) {
			log.error(e);
			throw new ClientException(e);
		} catch (final IOException e) {
			log.error(e);
			throw new ClientException(e);
		}

		// Only 200 and 206 go on; otherwise the message comes from the configured error header
		// when the response has it, and from the status line when it does not.
		if ((status != HttpStatus.SC_OK)
				&& (status != HttpStatus.SC_PARTIAL_CONTENT)) {
			if (errorheadername != null) {
				Header header = post.getResponseHeader(errorheadername);
				if (header != null) {
					throw new ClientException("server error", header.getValue());
				} else {
					throw new ClientException("server error", post
							.getStatusLine().toString());
				}
			} else {
				throw new ClientException("server error", post.getStatusLine()
						.toString());
			}
		}

		long filelength = -1;
		String scontentlength = null;
		// The length for progress is the response Content-Length, or the listed size when the
		// header is absent; a header that cannot be parsed leaves -1.
		Header headercontentlength = post.getResponseHeader("Content-Length");
		if (headercontentlength != null) {
			scontentlength = headercontentlength.getValue();
		} else {
			filelength = selectedfile.getSize();
		}

		if (scontentlength != null) {
			try {
				filelength = Long.parseLong(scontentlength);
			} catch (final NumberFormatException e) {
				log.debug(e);
				log.info("Cannot get Content-Length for " + targetfilename);
			}
			// On a resumed download Content-Length counts only the remaining bytes, so the full
			// remote length is used instead, e.g. 4000 of 5000 becomes 5000.
			if ((resumeoffset > 0) && (resumeoffset < remotecontentlength)) {
				filelength = remotecontentlength;
			}
		}

		String scontentdisposition = (String) getCustomParameters().get(
				CONTENTDISPOSITION);
		// With contentdisposition "true", a name from an "attachment; filename=" header replaces
		// the local path, after the resume and rename checks that were made against the earlier
		// name; quotes are stripped and getBaseName() drops any folders, e.g. "../r.pdf" gives
		// "r.pdf".
		if ((scontentdisposition != null) && (scontentdisposition.equalsIgnoreCase("true"))) {
			String value = null;
			Header header = post.getResponseHeader("Content-Disposition");
			if (header != null) {
				value = header.getValue();
			}
			if (value != null) {
				String lookfor = "attachment; filename=";
				int index = value.indexOf(lookfor);
				if (index >= 0) {
					String newrname = value.substring(index
							+ lookfor.length(), value.length());
					if (newrname.startsWith("\"") && newrname.endsWith("\"")) {
						newrname = newrname.substring(1, newrname.length() - 1);
					}
					newrname = getBaseName(newrname);
					// only a name from the header goes below the account folder; the local
					// name without one already holds it
					if (newrname.length() > 0) {
						slocalfilename = newrname;
						String localaccount = (String) getCustomParameters().get(
								"account");
						if (localaccount != null) {
							if (!localaccount.endsWith(File.separator)) {
								localaccount += File.separator;
							}
							slocalfilename = localaccount + slocalfilename;
						}
					}
				}
			}
		}

		// Files whose listed size was unknown are announced now with the response length, matching
		// the transferStarted call that was held back earlier.
		if ((selectedfile.getSize() < 0) && (filelength > 0)) {
			listeners = getTransferListeners();
			for (i = 0; i < listeners.size(); i++) {
				final TransferListener listener = (TransferListener) listeners
				.get(i);
				if (type == TFile.FILE)
				{
					listener.transferStarted(
							selectedfile.getAbsolutePath(), filelength);
				}
			}
		}
		File tmpfile = new File(slocalfilename);
		Object out = null;
		in = null;
		boolean downloadFailed = false;
		try {
			in = post.getResponseBodyAsStream();
			in = this.getRawConf().getTriggeredInputStream(in,
					this.getTransferListeners());
			// The body is read through the stream returned by getTriggeredInputStream, which is
			// given the listeners, and is copied in BUFFERSIZE chunks.
			final byte[] buf = new byte[BUFFERSIZE];
			int count = -1;
			// Resume opens the file read-write and seeks to the offset so that the existing bytes
			// stay, and dataRead(resumeoffset) makes progress start at the existing length; a full
			// download truncates the file through FileOutputStream.
			if ((resumeoffset > 0) && (resumeoffset < remotecontentlength)) {
				out = new RandomAccessFile(tmpfile, "rw");
				((RandomAccessFile) out).seek(resumeoffset);

				listeners = getTransferListeners();
				for (i = 0; i < listeners.size(); i++) {
					final TransferListener listener = (TransferListener) listeners
					.get(i);
					listener.dataRead(resumeoffset);
				}
			} else {
				out = new FileOutputStream(tmpfile);
			}
			while ((count = in.read(buf)) > 0) {
				if (out instanceof FileOutputStream) {
					((FileOutputStream) out).write(buf, 0, count);
				} else if (out instanceof RandomAccessFile) {
					((RandomAccessFile) out).write(buf, 0, count);
				}
			}
		} catch (final FileNotFoundException e) {
			log.error(e);
			downloadFailed = true;
			throw new ClientException(e);
		} catch (final IOException e) {
			log.error(e);
			downloadFailed = true;
			throw new ClientException(e);
		} finally {
			try {
				if (in != null) {
					post.abort();
					in.close();
				}
			} catch (final IOException e) {
			}
			try {
				if (out != null) {
					if (out instanceof FileOutputStream) {
						((FileOutputStream) out).close();
					} else if (out instanceof RandomAccessFile) {
						((RandomAccessFile) out).close();
					}
				}
			} catch (final IOException e) {
			}
			// The connection is released on every path, including failures and cancels.
			post.releaseConnection();

			if (cancelled) {
				notifyCancelled();
			}

			// deleteonfail is read from getParameters(null), which gives the base parameters
			// rather than the custom ones.
			if (cancelled || downloadFailed) {
				String deleteonfail = (String) getParameters(null).get(
				DELETEONFAIL);
				if ((deleteonfail != null)
						&& (deleteonfail.equalsIgnoreCase("true"))) {
					log.debug("Deleting file: "
							+ tmpfile.getAbsolutePath() + " ["
							+ tmpfile.delete() + "]");
				}
			}
		}

		String sselectedfullfilename = (String) this.getCustomParameters()
		.get(SELECTEDFULLFILENAME);
		// With selectedfullfilename "true" or "initial" the entry is kept as it is; otherwise
		// non-file entries are dropped, and transferCompleted below goes only to files in either
		// case.
		if ((sselectedfullfilename != null)
				&& ((sselectedfullfilename.equalsIgnoreCase("true")) || (sselectedfullfilename
						.equalsIgnoreCase("initial")))) {
			log.debug("selectedfullfilename : " + sselectedfullfilename);
		} else {
			if (type != TFile.FILE) {
				selectedfile = null;
			}
		}
		if (tmpfile != null) {
			downloadedfiles.add(tmpfile);
		}

		listeners = getTransferListeners();
		for (i = 0; i < listeners.size(); i++) {
			final TransferListener listener = (TransferListener) listeners
			.get(i);
			if (selectedfile != null) {
				if (type == TFile.FILE) {
					listener.transferCompleted(selectedfile
							.getAbsolutePath(), null);
				}
			}
		}

		// Clearing the request keeps a later cancel() from aborting a finished transfer.
		post = null;

		log.info("Download completed");
	}

	/**
	 * Returns the local length as the resume offset when no algorithm is set or the server sent no
	 * checksum, and -1 (overwrite) when the checksums differ. The crc check compares the server
	 * value as a number with getCRC32 of the local file; the md5 check compares the server string
	 * exactly with the lowercased hexDump of getMD5, so an uppercase server value never matches.
	 */
	protected long getResumeOffsetFromChecksum(File localfile, Map headinfo,
			String algo) {
		long resumeoffset = localfile.length();
		if (algo != null) {
			// check if the server offered it.
			String serverchecksum = (String) headinfo.get("checksum");
			if ((serverchecksum != null) && (!serverchecksum.equals(""))) {
				if (algo.equalsIgnoreCase("crc")) {
					boolean checksumMatches = false;
					long filechecksum = getLong(serverchecksum);
					long clientchecksum = getCRC32(localfile, -1);

					log.debug("CRC32 : " + "Remote="
							+ filechecksum + " "
							+ "Local=" + clientchecksum + " "
							+ "ResumeOffset=" + resumeoffset);
					if (filechecksum == clientchecksum) {
						checksumMatches = true;
					}
					resumeoffset = checksumMatches ? resumeoffset : -1; // -1 means overwrite
				} else if (algo.equalsIgnoreCase("md5")) {
					boolean checksumMatches = false;
					String clientchecksum = hexDump(getMD5(localfile, -1))
					.toLowerCase();

					log.debug("MD5 : " + "Remote=" + serverchecksum
							+ " " + "Local=" + clientchecksum + " "
							+ "ResumeOffset=" + resumeoffset);

					if (serverchecksum.equals(clientchecksum)) {
						checksumMatches = true;
					}
					resumeoffset = checksumMatches ? resumeoffset : -1; // -1 means overwrite
				}
			}
		}
		return resumeoffset;
	}

	private void notifyCancelled() {
		final List listeners = getTransferListeners();
		for (int i = 0; i < listeners.size(); i++) {
			TransferListener listener = (TransferListener) listeners
			.get(i);
			listener.transferCancelled();
		}
		log.info("Download Cancelled");
	}

	/**
	 * Sets the flag first so that every loop stops at its next check, then aborts the open request
	 * and closes the response stream to break off the copy in transfer(); an IOException from the
	 * close is only logged.
	 */
	public void cancel() {
		try {
			this.cancelled = true;
			if (post != null) {
				post.abort();
			}
			if (in != null) {
				in.close();
				in = null;
			}
		} catch (final IOException e) {
			log.debug(e);
		}
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Strips the root directory from the absolute path, keeps the folder part up to the last '/'
	 * and appends the new name, e.g. root "/data/", path "/data/a/b.txt" and name "c.txt" give
	 * "a/c.txt"; a path with no '/' left gives the new name alone.
	 */
	private String getRelativeFilename(final TFile tf, final String snewfilename) {
		// to get the relative path
		final String sfname = tf.getAbsolutePath().substring(
				getRootDir().length(), tf.getAbsolutePath().length());
		final int lastslashindex = sfname.lastIndexOf("/");
		String relname = null;
		if (lastslashindex > -1) {
			relname = sfname.substring(0, lastslashindex + 1) + snewfilename; // gets filename also
		} else {
			relname = snewfilename;
		}
		return relname;
	}

	/**
	 * Keeps the text after the last '/' or '\', e.g. "C:\tmp\x.zip" gives "x.zip"; "." and ".."
	 * give an empty string, which the caller treats as no name.
	 */
	private static String getBaseName(final String name) {
		final int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		final String base = name.substring(index + 1);
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}

	/**
	 * Always throws; downloads go through begin() and run().
	 */
	public Object execute() throws ClientException {
		throw new ClientException("Not implemented");
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	/**
	 * "dynamic" returns the custom parameters; any other value, including null, returns the base
	 * class parameters.
	 */
	public HashMap getParameters(String order) {
		HashMap customparams = null;
		if (order != null && order.equalsIgnoreCase("dynamic")) {
			customparams = getCustomParameters();
		} else {
			customparams = super.getParameters(null);
		}
		return customparams;
	}

	/**
	 * Builds the overall progress list: folders are replaced by every file recurse() finds, files
	 * are kept, and names that cannot be resolved are kept as given so that the count still
	 * includes them; lookup errors are only logged.
	 */
	protected ArrayList getAllowedSourceFiles() {
		ArrayList files = new ArrayList();
		ArrayList source = (ArrayList) this.getSource();
		if ((source != null) && (source.size() > 0)) {
			for (Iterator iterator = source.iterator(); iterator.hasNext();) {
				Object object = iterator.next();
				TFile selectedfile = null;
				try {
					selectedfile = (object instanceof String) ? getHTTPRemoteTFile((String) object) : (TFile) object;
				} catch (ClientException e) {
					log.error(e);
				}
				if (selectedfile == null) {
					files.add(object); // the main loop reports it as not found
					continue;
				}
				int type = selectedfile.getType();
				if (type == TFile.FOLDER) {
					recurse(selectedfile, files, 0, this.getMaxDepth());
				} else {
					files.add(selectedfile);
				}
			}
		}
		return files;
	}

	/**
	 * Uses the same depth rule as recurseProcess(), but collects files into the list and ignores
	 * empty folders; a set cancel flag stops the walk.
	 */
	protected void recurse(final TFile selectedfile, final ArrayList files,
			final long currentdepth, final long maxdepth) {

		if (cancelled) {
			return;
		}

		final List list = remoteFS.listFiles(selectedfile);
		if ((list != null) && (list.size() > 0)) {
			for (final Iterator iterator = list.iterator(); iterator.hasNext();) {
				final TFile alistednode = (TFile) iterator.next();
				final int type = alistednode.getType();
				if (type == TFile.FOLDER) {
					if (maxdepth > -1) {
						if (currentdepth + 1 <= maxdepth) {
							recurse(alistednode, files, currentdepth + 1,
									maxdepth);
						}
					} else {
						recurse(alistednode, files, currentdepth + 1, maxdepth);
					}
				} else {
					files.add(alistednode);
				}

			}
		}
	}

	/**
	 * Shows a FilenamePane built with the shared "downloadbundle" resources over the parent
	 * container; only the OK option returns the action chosen in the model, and every other way of
	 * closing counts as cancel.
	 */
	protected int filenamePrompt(final FilenameModel fmodel) {
		int selection = FilenameModel.CANCEL_ACTION;

		final FilenamePane fp = new FilenamePane((CustomResourceBundle) this
				.getRawConf().getShared().get("downloadbundle"));

		fp.setParent(this.getParentContainer());
		fp.setFilenameModel(fmodel);
		int option = fp.popup();

		if (option == FilenamePane.FILENAME_OK_OPTION) {
			selection = fmodel.getAction();
		} else // includes close, no, and cancel
		{
			selection = FilenameModel.CANCEL_ACTION;
		}
		return selection;
	}
}

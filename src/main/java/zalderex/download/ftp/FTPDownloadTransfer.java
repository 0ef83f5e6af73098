/*
 * Downloads remote files to local disk on a background thread and reports each step to transfer
 * and protocol listeners. begin() starts run(), which connects and resolves each source. A source
 * may be a TFile or a remote path String, which getFTPRemoteTFile() looks up. run() walks folders
 * to getMaxDepth() and sends every file through transferAndRetry() into transfer(). transfer()
 * changes to the file's folder and chooses the local path. It settles resume, overwrite, skip or
 * rename, then streams RETR into a FileOutputStream or a RandomAccessFile. The fields tin, fout
 * and cancelled are shared with cancel(), which another thread can call to stop the read and any
 * retries. init() must run before any prompt, because it creates fmodel.
 */
package zalderex.download.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.download.core.TFile;
import zalderex.download.ui.FilenameModel;
import zalderex.download.ui.FilenamePane;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.ftp.FTPTransfer;
import zalderex.transfer.client.util.CustomResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Main implementation of FTP download transfer.
 */
public class FTPDownloadTransfer extends FTPTransfer implements Runnable {
	private static final Log log = LogFactory.getLog(FTPDownloadTransfer.class);

	/**
	 * Keys looked up in the parameters map. RELATIVEFILENAME and FORCESKIPONOVERWRITE take effect
	 * only when their value is "true", ignoring case, and SELECTEDFULLFILENAME also accepts
	 * "initial".
	 */
	public static String RELATIVEFILENAME = "relativefilename";
	public static String SELECTEDFULLFILENAME = "selectedfullfilename";
	public static String DELETEONFAIL = "deleteonfail";
	public static String FORCESKIPONOVERWRITE = "forceskiponoverwrite"; 

	/**
	 * Set by cancel(), possibly from another thread. It is checked between sources, in the retry
	 * loops, in recurse() and after the read loop in transfer().
	 */
	private boolean cancelled = false;
	/**
	 * Stream of the RETR in progress, wrapped by getTriggeredInputStream() with the transfer
	 * listeners. A non-null value tells cancel() and the error path in transfer() that a RETR was
	 * started.
	 */
	private TriggeredInputStream tin = null;
	/**
	 * Holds a FileOutputStream for a fresh write or a RandomAccessFile for a resumed one, so the
	 * write loop and closeStreams() branch on its runtime type.
	 */
	private Object fout = null;
	/**
	 * Remote paths, as File objects, of the files completed in the current run(); they are handed
	 * to transferDone().
	 */
	private ArrayList downloadedfiles = null;
	/**
	 * Reset at the start of run(). In run()'s finally block a non-null zip is deleted, and a
	 * non-null processed causes cleanFilter().
	 */
	private File zip = null;
	private File processed = null;
	private String sfullfilename = null;
	/**
	 * Taken from getExt() in run() and used by recurseProcess() and recurse() to list folder
	 * contents.
	 */
	private FTPRemoteTFileSystem remoteFS = null;
	/**
	 * One model is reused for every overwrite prompt, so only the last file name and resume flag
	 * set on it apply.
	 */
	private FilenameModel fmodel = null;

	/**
	 * Constructor for FTPDownloadTransfer.
	 */
	public FTPDownloadTransfer() {
		super();
		cancelled = false;
	}

	public void init() throws ClientException {
		super.init();        
		fmodel = new FilenameModel();
	}

	public void begin() {
		// Returns at once; outcomes reach callers only through the transfer listeners.
		new Thread(this, "FTPDOWNLOAD").start();
	}

    /**
     * Get FTPRemoteTFile from remote
     * 
     * @param absolutePath
     * @throws ClientException
     */
    public FTPRemoteTFile getFTPRemoteTFile(String absolutePath) throws ClientException {
        // Splits the path into folder and name, changes into wd + account + folder, lists that
        // folder and returns the entry with exactly that name. It returns null when no entry has
        // that name, or when the entry is "." or "..".
        FTPRemoteTFile rfile = null;
        HashMap parameters = getParameters("dynamic");
        String pwd = (String) parameters.get(ACCOUNTPWD);
        
        // PWD is sent only when ACCOUNTPWD is "true". wd is cached after the first reply, and a
        // null reply becomes "" so the joined path does not start with "null".
        if (pwd != null && pwd.equalsIgnoreCase("true")) {
            notifyProtocolListeners(new String[] {"PWD "}, false);
            try {
                if (wd == null) {
                    wd = getClient().printWorkingDirectory();
                }
                if (wd == null) {
                    wd = "";
                }
            } catch (IOException e) {
                throw new ClientException("Cannot change directory");
            }
            notifyProtocolListeners(getClient().getReplyStrings(), true);
        }

        // Account "docs" becomes "/docs", while a null, empty or "/" account becomes "/".
        String acc = (String) parameters.get(ACCOUNT);
        if (acc != null && !acc.equals("") && !acc.equals("/")) {
            acc = "/" + acc;
        } else {
            acc = "/";
        }
        
        // For "pub/docs/a.txt", spath is "pub/docs/" (it keeps the trailing slash) and sfilename
        // is "a.txt". A path without "/" gives spath "" and keeps the whole path as the name.
        String spath = getRemotePath(absolutePath);
        // Only the part after the last "/".
        String sfilename = absolutePath.substring(spath.length(), absolutePath.length());

        // "pub/docs/" becomes "/pub/docs/", so that it joins onto acc. An empty folder or "/" is
        // left alone, and normalizePath() then tidies the joined string.
        String sdir = spath;
        if (sdir != null && !sdir.equals("") && !sdir.equals("/")) {
            sdir = "/" + spath;
        }
        
        String nstr = wd + acc + sdir;
        nstr = normalizePath(nstr);

        // The command is echoed to the protocol listeners before it is sent, and the reply after.
        // A false result and an IOException both end as the same ClientException.
        notifyProtocolListeners(new String[] {"CWD " + nstr}, false);
        boolean result = false;
        try {
            result = getClient().changeWorkingDirectory(nstr);

            notifyProtocolListeners(getClient().getReplyStrings(), true);
            if (!result) {
                throw new ClientException("Cannot change directory");
            }
        } catch (IOException e) {
            throw new ClientException("Cannot change directory");
        }

        if (sfilename != null) {
            try {
                FTPFile rawFTPFile = null;
                // Exact, case-sensitive name match over the current folder's listing; the first
                // match wins.
                FTPFile[] ftpfiles = getClient().listFiles();
                if (ftpfiles != null && ftpfiles.length > 0) {
                    for (int i = 0; i < ftpfiles.length; i++) {
                        FTPFile file = ftpfiles[i];
                        String fname = file.getName();
                        if (fname.equals(sfilename)) {
                            rawFTPFile = file;
                            break;
                        }
                    }
                }

                if (rawFTPFile != null) {
                    String s = null;
                    int type = TFile.FILE;
                    if (rawFTPFile.isDirectory()) {
                        type = TFile.FOLDER;

                        // Directories get the full path of the CWD above (login folder, account
                        // folder), which the file system lists, while files keep the path
                        // relative to the account folder. An entry that is neither leaves s null
                        // and type FILE.
                        if (acc.endsWith("/")) {
                            s = normalizePath(wd + acc + spath + rawFTPFile.getName());
                        } else {
                            s = normalizePath(wd + acc + "/" + spath + rawFTPFile.getName());
                        }

                        // Run() turns this null into a "not found" failure.
                        if (rawFTPFile.getName().equals(".") || rawFTPFile.getName().equals("..")) {
                            return(null);
                        }
                    } else if (rawFTPFile.isFile()) {
                        type = TFile.FILE;
                        s = spath + rawFTPFile.getName();
                    }
                    
                    // A listing entry without a date gets -1 as its last-modified time.
                    rfile = new FTPRemoteTFile(s,
                                   rawFTPFile.getName(),
                                   (rawFTPFile.getTimestamp() != null)
                                           ? rawFTPFile.getTimestamp().getTimeInMillis() : -1,
                                   rawFTPFile.getSize(),
                                   type,
                                   null);                    
                } 
            } catch (IOException e) {
                log.error(e);
                throw new ClientException(e);
            }
        }
        
        return(rfile);
    }

	/**
	 * Returns everything up to and including the last "/", or "" when there is none or when it is
	 * the first character. For example, "pub/a.txt" gives "pub/" and "/a.txt" gives "".
	 */
	private String getRemotePath(String fullfile) {
		String tpath = "";

		int index =  fullfile.lastIndexOf("/");
		if (index > 0) {
			tpath = fullfile.substring(0, index+1);
		}

		return(tpath);
	}

	public void run() {
		cancelled = false;
		ArrayList allowedsourcefiles = null;
		downloadedfiles = new ArrayList();      
                        
		remoteFS = (FTPRemoteTFileSystem) this.getExt();

		// By default the listeners get the source list as given. When the "progress.info" resource
		// is "overallprogressbar", they get every file beneath it instead, found by connecting and
		// listing before any download starts.
		allowedsourcefiles = (ArrayList) this.getSource();
		String progressinfo = getRawConf().getResource("progress.info");
 
		if ((progressinfo != null) && progressinfo.equalsIgnoreCase("overallprogressbar")) {
			allowedsourcefiles = getAllowedSourceFiles();
		} 

		Iterator it = this.getTransferListeners().iterator();
		while (it.hasNext()) {
			TransferListener tl = (TransferListener) it.next();
			tl.transferTriggered(allowedsourcefiles, 1);
		}

		// When cancelled already, or when there is nothing to fetch, nothing connects and no
		// further listener call is made.
		if (!cancelled && (allowedsourcefiles != null) && (allowedsourcefiles.size() > 0)) {
			TFile source = null;
			Object obj = null;
			HashMap parameters = null;

			zip = null;
			processed = null;

			try {
				parameters = getParameters(null);

				FTPConnect(parameters);

				// Iterates getSource() rather than the expanded list, so folders are listed again
				// here.
				Iterator iter = this.getSource().iterator();
				while (iter.hasNext() && !cancelled) {
					source = null;
					obj = iter.next();

					if (obj instanceof TFile) {
						source = (TFile) obj;
					} else if (obj instanceof String) {
						source = getFTPRemoteTFile((String) obj);
						if (source == null) {
							throw new ClientException(obj + " not found");
						}
					}

					if (source != null) {
						// The root is the absolute path minus the name; for "/pub/docs/a.txt"
						// named "a.txt" it is "/pub/docs/". transfer() and getRelativeFilename()
						// cut this prefix off the paths below it.
						this.setRootDir(source.getAbsolutePath().substring(0, source.getAbsolutePath().length() - source.getName().length()));                                                                                 
					}

					if (source.getType() == TFile.FOLDER) {
						recurseProcess(source, 0, getMaxDepth());
					} else {
						process(source);
					}
				} // while                    

				// Reached also when cancel() is called between two sources, in which case
				// transferDone() gets only the files finished so far.
				it = this.getTransferListeners().iterator();
				while (it.hasNext()) {
					TransferListener tl = (TransferListener) it.next();
					tl.transferDone(downloadedfiles);
				}
			} catch (ClientException e) {
				// After a cancel no failure is reported; transfer() has already sent
				// transferCancelled().
				if (!cancelled){
					Iterator iterator = this.getTransferListeners().iterator();
					while (iterator.hasNext()) {
						TransferListener tl = (TransferListener) iterator.next();
						if (e instanceof ClientException) {
							tl.transferFailed(e);
						} else {
							tl.transferFailed(new ClientException(e));
						}
					}
					log.info("Download failed");
				}
			} finally {
				// Runs on success and failure alike, so streams are closed and the connection is
				// dropped whichever way the loop ended.
				closeStreams();
				tin = null;
				fout = null;

				if (zip != null) {
					zip.delete();
				}

				if (processed != null) {
					cleanFilter();
				}                

				FTPDisconnect(getParameters(null));
			}
		}
	}

	/**
	 * If transferAndRetry() throws, the reset is skipped and the exception ends run()'s loop.
	 */
	private void process(TFile source) throws ClientException {
		sfullfilename = source.getAbsolutePath();
		transferAndRetry(source, getParameters(null));
		sfullfilename = null;
	}

	/**
	 * A negative maxDepth means no limit. Otherwise a subfolder is entered only while depth + 1 <=
	 * maxDepth, so maxDepth 0 fetches only the files directly in the folder and 1 goes one level
	 * down.
	 */
	private void recurseProcess(TFile file, long depth, long maxDepth)
			throws ClientException {        

		List result = remoteFS.listFiles(file);
		if ((result != null) && (result.size() > 0)) {
			Iterator iter = result.iterator();
			TFile tmp = null;
			while (iter.hasNext()) {
				tmp = (TFile) iter.next();
				if (tmp.getType() == TFile.FOLDER) {
					if (maxDepth > -1) {
						if ((depth + 1) <= maxDepth) {
							recurseProcess(tmp, depth + 1, maxDepth);
						}
					} else {
						recurseProcess(tmp, depth + 1, maxDepth);
					}
				} else {
					process(tmp);
				}
			} // while
		}
	}

	protected void transferAndRetry(TFile source, HashMap parameters)
			throws ClientException {
		// A retry count of zero or less means a single attempt with no reconnect.
		if (this.getRetry() > 0) {
			int cr = 0;
			boolean done = false;
			// The folder to go back to after a reconnect, where RETR by bare name finds the file.
			String dir = null;
			try {
				// The folder to return to is read once, before the first attempt; an IOException
				// here is only logged.
				dir = getClient().printWorkingDirectory();
			} catch (IOException e) {
				log.error(e);
			}

			// cr counts failed transfers and failed reconnects against one budget. With retry 2:
			// fail (cr 1), reconnect, fail (cr 2), reconnect, then a third failure makes cr 3 and
			// throws. A failed reconnect uses up one of those retries.
			while (!done && (cr <= this.getRetry())) {
				try {
					transfer(source, parameters);
					done = true;
				} catch (ClientException e) {
					cr++;
					// A cancel, including one from the overwrite prompt, ends retrying at once and
					// passes the failure up.
					if (cancelled) {
						throw(e);
					} else {
						if (cr <= this.getRetry()) {
							log.info("Attempt " + cr + "/" + this.getRetry());

							boolean reconnected = false;
							while (!reconnected) {
								if (cancelled) {
									throw(e);
								}

								try {
									// The delay is in seconds. An interrupt during the sleep is
									// logged and does not stop the retry.
									if (this.getRetryDelay() > 0) {
										Thread.sleep(this.getRetryDelay() * 1000);
									}
								} catch (InterruptedException e1) {
									log.error(e1);
								}

								try {
									FTPDisconnect(parameters, true);
									FTPConnect(parameters);
									getClient().changeWorkingDirectory(dir);
									reconnected = true;
								} catch (Exception e2) {
									log.error(e2);
									log.info("Cannot disconnect and reconnect " 
												   + cr + "/" + this.getRetry());
									cr++;
								}

								if (cr > this.getRetry()) {
									throw(e);
								}
							}
						} else {
							throw(e);
						}
					}
				}
			} // while
		} else {
			transfer(source, parameters);
		}
	}

	protected void transfer(TFile source, HashMap parameters)
			throws ClientException {
		// Only plain files (type FILE) get transferStarted(), with a File built from the remote
		// path and the remote size.
		Iterator iterator = this.getTransferListeners().iterator();
		while (iterator.hasNext()) {
			TransferListener tl = (TransferListener) iterator.next();

			if (source.getType() != TFile.FILE) {
			} else {
				tl.transferStarted(new File(source.getAbsolutePath()), source.getSize());
			}
		}

		log.info("Download started : " + source.getAbsolutePath());

		String localfile = null;
		File destfile = null;
		// Set once RETR's reply is read, so that a cancel does not wait for another.
		boolean replied = false;
		// The streams of an earlier file are not this transfer's.
		tin = null;
		fout = null;

		try {
			// Only TRANSFERTYPE "ascii" switches to ASCII mode.
			int type = FTP.BINARY_FILE_TYPE;
			boolean res = false;

			// Text shown to protocol listeners only; the mode actually set is type.
			String transfertype = "TYPE I";

			String ttype = (String) parameters.get(TRANSFERTYPE);

			if ((ttype != null) && ttype.equalsIgnoreCase("ascii")) {
				type = FTP.ASCII_FILE_TYPE;
				transfertype = "TYPE A";
			}
			
            notifyProtocolListeners(new String[] {transfertype}, false);
			getClient().setFileType(type);
            notifyProtocolListeners(getClient().getReplyStrings(), true);

			// The client goes to the root (below the login and account folders unless it starts
			// with "/"), then into the source's folder relative to it, so that RETR by bare name
			// finds the file. For example, root "/pub/" and "/pub/docs/a.txt" give "docs/a.txt";
			// cutting its length 10 minus the name length 5 minus 1 leaves "docs".
			String relativefilename = (String) parameters.get(RELATIVEFILENAME);
			if ((relativefilename != null) && relativefilename.equalsIgnoreCase("true")) {
				// determine the remote folder                    
				String acc = (String) parameters.get(ACCOUNT);
				if (acc != null && !acc.equals("") && !acc.equals("/")) {
					acc = "/" + acc;
				} else {
					acc = "/";
				}
				
				String nstr = (getRootDir().startsWith("/") ? "" : wd + acc + "/") + getRootDir();
				nstr = normalizePath(nstr);
				notifyProtocolListeners(new String[] {"CWD " + nstr}, false);
				boolean result = getClient().changeWorkingDirectory(nstr);

				notifyProtocolListeners(getClient().getReplyStrings(), true);
				if (!result) {
					throw new ClientException("Cannot change directory");
				}
				
				String rpath = this.getRootDir();
				if ((rpath != null) && !rpath.equals("")) {
					String subdir = source.getAbsolutePath().substring(getRootDir().length(), source.getAbsolutePath().length());
					int len = subdir.length();
					int len1 = source.getName().length();

					// Runs only when the file lies below the root. For root "/pub/" and
					// "/pub/a.txt", subdir "a.txt" has the name's length, so the client stays in
					// the root.
					if (len > len1) {
						subdir = subdir.substring(0, len - len1 - 1);
						subdir = subdir.replace (File.separatorChar, '/');

						if (this.targetURL != null && this.targetURL.toLowerCase().startsWith("scp://")) {
							subdir = wd + acc + "/" + subdir;
						}
						
						subdir = normalizePath(subdir);
						
						notifyProtocolListeners(new String[] {"CWD " + subdir}, false);
						boolean changed = getClient().changeWorkingDirectory(subdir);

						notifyProtocolListeners(getClient().getReplyStrings(), true);
						if (!changed) {
							throw new ClientException("Cannot change directory");
						}
					}

				}
			}

            String targetfile = source.getName();

            // The template renames only the local file; RETR still asks for source.getName().
            if (getTemplate() != null) {                    
                targetfile = rename(targetfile, getTemplate(), 0);
            }

			// File overwritten and resume
			// ---------------------------
			long offset = -1;
			// remotesize stays -1 while unknown and becomes -404 when LIST returned no entry for
			// the name. offset -1 means writing from the start.
			long remotesize = -1;
			boolean override = false;
			String tmpfullfilename = null;

			// Keeps the subfolders below the root. Root "/pub/", source "/pub/docs/a.txt" and
			// localfolder "/tmp" give "/tmp/docs/a.txt" on a system whose separator is "/".
			String localfolder = (String) parameters.get("localfolder");
			if (localfolder != null) {
				if (!localfolder.endsWith(File.separator)) {
					localfolder += File.separator;
				}

				String rfile = getRelativeFilename(source, targetfile);
				rfile = rfile.replace('/', File.separatorChar);
				localfile = localfolder + rfile;
			}

			// An explicit "localfile" parameter wins and is used as given. Otherwise the computed
			// path must resolve inside localfolder, which rejects remote names that climb out with
			// "..".
			String lfile = (String) parameters.get("localfile");
			if (lfile != null) {
				localfile = lfile;
			} else if (localfolder != null && !isInsideFolder(localfolder, localfile)) {
				throw new ClientException("Invalid local file path : " + source.getAbsolutePath());
			}

			// Missing parent folders of the local file are created before it is opened.
			int index = localfile.lastIndexOf(File.separator);
			if (index > -1) {
				String parentpath = localfile.substring(0, index);
				if (parentpath.length() > 0) {
					File file = new File(parentpath);
					if (!file.exists()) {
						file.mkdirs();
					}
				}
			}

			destfile = new File(localfile);

			// Resume is on unless getResume() is null or "false". The remote size is fetched only
			// when a local file of that name already exists.
			if (this.getResume() != null && !this.getResume().equalsIgnoreCase("false")) {
				if (destfile.exists()) {
					notifyProtocolListeners(new String[] {"LIST " + source.getName()}, false);
					FTPFile[] results = getClient().listFiles(source.getName());
					notifyProtocolListeners(getClient().getReplyStrings(), true);

					if ((results != null) && (results.length > 0)) {
						remotesize = results[0].getSize();

						int option = -1;
						// The user is asked to choose. Resume continues from the local length,
						// overwrite starts afresh, and skip leaves the file. Anything else,
						// including CANCEL_ACTION for a dismissed dialog, cancels the whole
						// download. Resume is offered only when the remote file is larger.
						if (this.getOverwrite() != null && this.getOverwrite().equalsIgnoreCase("false")) {
							fmodel.setFilename(destfile.getName());

							// Resume
							// ------
							if (remotesize > destfile.length()) {
								fmodel.setResumeAllowed(true);
								option = filenamePrompt(fmodel);

								if (option == FilenameModel.RESUME_ACTION) {
									offset = destfile.length();
								} else if (option == FilenameModel.OVERWRITE_ACTION) {
									offset = -1;
									override = true;
								} else if (option == FilenameModel.SKIP_ACTION) {                                                                                
									// This return, and the other early returns below, leave the
									// file out of downloadedfiles and send no transferCompleted(),
									// although transferStarted() was already sent.
									return;
								} else {
									this.cancel();
									// The IOException reaches the catch block below with cancelled
									// set, which sends ABOR and tells listeners the transfer was
									// cancelled.
									throw(new IOException());
								}
							} else {
								fmodel.setResumeAllowed(false);
								option = filenamePrompt(fmodel);

								if (option == FilenameModel.OVERWRITE_ACTION) {
									offset = -1;
									override = true;
								} else if (option == FilenameModel.SKIP_ACTION) {                                                                                
									return;
								} else {
									this.cancel();
									throw(new IOException());
								}
							}
						} else {
							// Resume
							// ------
							if (remotesize > destfile.length()) {
								// Without a prompt, a shorter local file is resumed from its
								// length: local 40 bytes of a remote 100 gives offset 40.
								offset = destfile.length();
							} else {
                             String forceskip = (String) parameters.get(FORCESKIPONOVERWRITE);
                            
                             if (forceskip != null && forceskip.equalsIgnoreCase("true")) {
                                 if (remotesize == destfile.length()) {
                                     if (log.isDebugEnabled()) {
                                         log.debug("Skipping: Same local/remote size (" + remotesize + ") for "  
                                                    + destfile.getName());
                                     }
                                      
                                     return;
                                 }
                             }
							}
							
						}
					} else {
						// Marks a name the server did not list. The renaming below is then
						// skipped, and the existing local file is truncated and rewritten.
						remotesize = -404;
					}
				}
			}

			// Unless overwrite is "true", a plain new download onto an existing file tries
			// rename(localfile, template, 1), 2, 3 and so on until the name is free. A null from
			// rename() skips the file. With resume on, the first numbered file shorter than the
			// remote one is resumed instead.
			if (this.getOverwrite() == null || !this.getOverwrite().equalsIgnoreCase("true")) {
				if (offset == -1 && remotesize != -404 && !override) {
					int cr = 1;
					tmpfullfilename = localfile;

					while (destfile.exists()) {
						tmpfullfilename = rename(localfile, this.getTemplate(), cr);
						if (tmpfullfilename == null) {
							return;
						}

						cr++;
						destfile = new File(tmpfullfilename);

						// Resume and incremental filename generation
						// ------------------------------------------
						if (this.getResume() != null && !this.getResume().equalsIgnoreCase("false")) {
							if (destfile.exists()) {
								if (remotesize > 0) {
									if (remotesize > destfile.length()) {
										offset = destfile.length();
										break;
									}
								}
							}
						}
					}
					tmpfullfilename = destfile.getAbsolutePath();
				}
			}
            // The type is set again right before RETR, after the LIST and CWD commands above.
            notifyProtocolListeners(new String[] {transfertype}, false);
			getClient().setFileType(type);
            notifyProtocolListeners(getClient().getReplyStrings(), true);

			res = false;
			byte[] b = new byte[BUFFERSIZE];
			int len = -1;

			// Resume
			// ------
			super.setResumeOffset(offset);
			// Resuming needs 0 < offset < remote size. An offset equal to the size falls through
			// to a new FileOutputStream, which truncates the file and fetches it whole.
			if ((offset > 0) && (offset < source.getSize())) {
				if (log.isDebugEnabled()) {
					log.debug("Resuming : " + offset);
				}

				fout = new RandomAccessFile(destfile, "rw");
				((RandomAccessFile) fout).seek(offset);

				notifyProtocolListeners(new String[] {"REST " + offset}, false);
				// The REST reply is only logged and echoed to the listeners.
				getClient().rest(String.valueOf(offset));
				if (log.isDebugEnabled()) {
					log.debug(getClient().getReplyString());
				}
				notifyProtocolListeners(getClient().getReplyStrings(), true);
				
				iterator = this.getTransferListeners().iterator();
				while (iterator.hasNext()) {
					TransferListener tl = (TransferListener) iterator.next();
					// Lets listeners count the bytes already on disk, so progress starts at the
					// offset rather than at zero.
					tl.dataRead(offset);
				}                    
			} else {
				fout = new FileOutputStream(destfile);
			}

            notifyProtocolListeners(new String[] {"RETR " + source.getName()}, false);
            // The SCP client class is asked for the full remote path, while every other client is
            // asked for the bare name, relying on the CWD done above.
            if (getClient().getClass().getName().equalsIgnoreCase(SCPCLIENT)) {
                tin = getRawConf().getTriggeredInputStream(getClient().retrieveFileStream(source.getAbsolutePath()), getTransferListeners());

            } else {
                tin = getRawConf().getTriggeredInputStream(getClient().retrieveFileStream(source.getName()), getTransferListeners());
            }
			while ((len = tin.read(b)) > 0) {
				if (fout instanceof FileOutputStream) {
					((FileOutputStream) fout).write(b, 0, len);
				}

				if (fout instanceof RandomAccessFile) {
					((RandomAccessFile) fout).write(b, 0, len);
				}
			}

			// The data stream is closed before completePendingCommand(), as the Apache Commons Net
			// client requires in order to read the server's final reply.
			closeStreams();

			res = getClient().completePendingCommand();
			replied = true;
            if (log.isDebugEnabled()) {
                log.debug(getClient().getReplyString());
            }
            notifyProtocolListeners(getClient().getReplyStrings(), true);
			
			// A cancel noticed after the data is read still ends as a cancel, through the
			// IOException handler.
			if (cancelled) {
				throw(new IOException());
			} else {
				if (res) {
				} else {
					// This ClientException is not caught by the handler below. It goes straight to
					// transferAndRetry(), which may retry.
					throw(new ClientException("Transfer failed"));
				}
			}
		} catch (IOException e1) {
			log.error(e1);

			// The streams are closed before a retry opens new ones. A local file opened afresh
			// that got no data, as when the server refuses RETR, is removed, so that a retry does
			// not take it for a local file already there.
			closeStreams();
			if (fout instanceof FileOutputStream && destfile != null && destfile.length() == 0) {
				destfile.delete();
			}

			if (cancelled) {
				try {
					// Only a started RETR whose reply is not yet read has one to wait for; the
					// duplicate dialog's Cancel comes before it.
					if (tin != null && !replied) {
						getClient().completePendingCommand();
					}
                    notifyProtocolListeners(new String[] {"ABOR"}, false);
					getClient().abort();
					notifyProtocolListeners(getClient().getReplyStrings(), true);
					
				} catch (IOException e) {
					log.debug(e);
				}

				iterator = this.getTransferListeners().iterator();
				while (iterator.hasNext()) {
					TransferListener tl = (TransferListener) iterator.next();
					tl.transferCancelled();
				}

				log.info("Download Cancelled");
			}

			// Every IOException leaves wrapped as a ClientException, so transferAndRetry() sees a
			// failed attempt, or stops at once when cancelled.
			throw(new ClientException(e1));
		}        
            
		String selectedfullfilename = null;

		// Unless SELECTEDFULLFILENAME is "true" or "initial", only plain files (type FILE) are
		// recorded. The remote path is recorded, not the local one.
		selectedfullfilename = (String) parameters.get(FTPDownloadTransfer.SELECTEDFULLFILENAME);

		if (selectedfullfilename != null && 
				(selectedfullfilename.equalsIgnoreCase("true") || selectedfullfilename.equalsIgnoreCase("initial"))) {
		 	if (log.isDebugEnabled()) {
				log.debug("selectedfullfilename : " + selectedfullfilename);
			}   
		} else {
			if (source.getType() != TFile.FILE) {                      
				source = null;
			}       
		}

		// The recorded path is the remote one, not the local file written.
		if (source != null) {                
			downloadedfiles.add(new File(source.getAbsolutePath()));
		}

		iterator = this.getTransferListeners().iterator();
		while (iterator.hasNext()) {
			TransferListener tl = (TransferListener) iterator.next();

			if (source == null) {
			} else if (source.getType() != TFile.FILE) {                    
			} else {
				tl.transferCompleted(new File(source.getAbsolutePath()), null);
			}
		}

		log.info("Download completed");
	}

	/**
	 * Sets the flag first, so that the reading thread treats any stream error as a cancel. The
	 * SFTP client class only gets abort(). The SCP client gets abort() and then closeStreams(),
	 * and any other client gets closeStreams() alone.
	 */
	public void cancel() {
		cancelled = true;
		try {
			if (getClient().getClass().getName().equalsIgnoreCase(SFTPCLIENT)) {
				if (tin != null) {
					getClient().abort();
				}
			} else if (getClient().getClass().getName().equalsIgnoreCase(SCPCLIENT)) {
				if (tin != null) {
					getClient().abort();
				}
			closeStreams();                    
			} else {
				closeStreams();
			}
		} catch (IOException e) {
			log.error(e);
		}
	}

	/**
	 * Canonical paths resolve ".." and links. Adding the separator keeps "/tmp/dl2/x" from
	 * counting as inside "/tmp/dl", and the folder itself also counts as outside.
	 */
	private boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.startsWith(base);
	}

	private String getRelativeFilename(TFile source, String targetfile) {
		// Cuts the root prefix, keeps the subfolders and replaces the last component with
		// targetfile. Root "/pub/" and "/pub/docs/a.txt" with target "b.txt" give "docs/b.txt".
		String rfile = source.getAbsolutePath().substring(getRootDir().length(), source.getAbsolutePath().length());

		int index = rfile.lastIndexOf("/");
		if (index > -1) {
			rfile = rfile.substring(0, index + 1) + targetfile;
		} else {
			rfile = targetfile;
		}

		return (rfile);
	}

	/**
	 * Each close failure is only logged, and the second close is still tried. Closing an already
	 * closed FileOutputStream or RandomAccessFile has no effect, so the repeated calls from
	 * transfer(), run() and cancel() do no harm there.
	 */
	private void closeStreams() {
		try {
			if (tin != null) {
				tin.close();
			}
		} catch (IOException e1) {
			log.debug(e1);
		}

		try {
			if (fout != null) {
				if (fout instanceof FileOutputStream) {
					((FileOutputStream) fout).close();
				} else if (fout instanceof RandomAccessFile) {
					((RandomAccessFile) fout).close();
				}
			}
		} catch (IOException e) {
			log.debug(e);
		}
	}

	/**
	 * Uses the same depth rule as recurseProcess. String entries are resolved through the
	 * connection; one that cannot be is kept as is, and run() reports it as not found.
	 */
	protected ArrayList getAllowedSourceFiles() {
		ArrayList result = new ArrayList();
		ArrayList source = (ArrayList) getSource();

		if ((source != null) && source.size() > 0) {
			Iterator iter = source.iterator();
			TFile tmp = null;
			while (iter.hasNext()) {
				Object obj = iter.next();
				tmp = null;
				if (obj instanceof TFile) {
					tmp = (TFile) obj;
				} else {
					try {
						// FTPConnect() is called before each String entry is resolved.
						FTPConnect(getParameters(null));
						tmp = getFTPRemoteTFile((String) obj);
					} catch (ClientException e) {
						log.error(e);
					}
				}
				if (tmp == null) {
					result.add(obj);
				} else if (tmp.getType() == TFile.FOLDER) {
					recurse(tmp, result, 0, getMaxDepth());
				} else {
					result.add(tmp);
				}
			} // while
		}

		return (result);
	}

	protected void recurse(TFile file, ArrayList result, long depth,
			long maxDepth) {
		// A cancel stops the listing walk, leaving result partly filled.
		if (cancelled) {
			return;
		}

		List list = remoteFS.listFiles(file);
		if ((list != null) && (list.size() > 0)) {
			Iterator iter = list.iterator();
			TFile tmp = null;
			while (iter.hasNext()) {
				tmp = (TFile) iter.next();
				if (tmp.getType() == TFile.FOLDER) {
					if (maxDepth > -1) {
						if ((depth + 1) <= maxDepth) {
							recurse(tmp, result, depth + 1, maxDepth);
						}
					} else {
						recurse(tmp, result, depth + 1, maxDepth);
					}
				} else {
					// Only non-folder entries are collected, so folders never appear in the list
					// the listeners get.
					result.add(tmp);
				}
			} // while
		}
	}

	/**
	 * Returns the model's action only when popup() returns FILENAME_OK_OPTION, and CANCEL_ACTION
	 * otherwise, which transfer() treats as a cancel.
	 */
	protected int filenamePrompt(FilenameModel fmodel) {
		int option = FilenameModel.OVERWRITE_ACTION;

		// The pane takes its texts from the "downloadbundle" entry of the shared configuration and
		// is placed over getParentContainer().
		FilenamePane fpane = new FilenamePane((CustomResourceBundle) getRawConf().getShared().get("downloadbundle"));

		fpane.setParent(this.getParentContainer()); 
		fpane.setFilenameModel(fmodel);

		int popupoption = fpane.popup();

		if (popupoption == FilenamePane.FILENAME_OK_OPTION) {
			option = fmodel.getAction();
		} else {
			option = FilenameModel.CANCEL_ACTION;
		}

		return (option);
	}

	public Object execute() throws ClientException {
		// Downloads run only through begin() and run(); this entry point always throws.
		throw(new ClientException("Not implemented"));
	}

}

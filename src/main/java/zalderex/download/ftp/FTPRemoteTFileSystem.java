/*
 * Presents a remote FTP server as a TFileSystem by extending an FTP upload transfer client. Each
 * operation (list, PWD, mkdir, rename, delete, chmod, site commands) connects with the inherited
 * "dynamic" parameter set, echoes each command and its reply lines to protocol listeners, and
 * disconnects in a finally block. Exceptions are logged and reported to TFileSystemListeners as a
 * completed event with a false flag and the message, while the method returns false, null or an
 * empty list. init fills home and relativeDeleteFolder, which getParent and delete read, so it
 * should run first. Recursive delete nests listFiles and delete calls, each opening its own
 * connection.
 */
package zalderex.download.ftp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import zalderex.download.core.TFile;
import zalderex.download.core.TFileSystem;
import zalderex.download.core.TFileSystemEvent;
import zalderex.download.core.TFileSystemListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.ftp.FTPUploadTransfer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPFile;

public class FTPRemoteTFileSystem extends FTPUploadTransfer implements
		TFileSystem {

	private static final Log log = LogFactory
			.getLog(FTPRemoteTFileSystem.class);

	/**
	 * Last directory entered by a successful CWD in listFiles or reported by PWD in
	 * getDefaultDirectory.
	 */
	private String currentDirectory = null;

	/**
	 * Account value from the dynamic parameters; getParent treats this path like "/" and returns a
	 * parent with a null path.
	 */
	private String home = null;

	/**
	 * Returned as the same instance by getParameters(); separate from the "dynamic" set read
	 * through the inherited getParameters(String).
	 */
	private HashMap params = null;

	/**
	 * addListener keeps out duplicates, so each listener gets one callback per event, in
	 * registration order.
	 */
	private List listeners = null;

	/**
	 * When true, a non-recursive folder delete changes to the parent directory and sends RMD with
	 * only the last path segment.
	 */
	private boolean relativeDeleteFolder = false;

	/**
	 * Sent verbatim by custom() and ext(); setCustom and setExt replace them.
	 */
	private String customCommand = "custom";

	private String extCommand = "ext";

	public FTPRemoteTFileSystem() {
		listeners = new ArrayList();
		params = new HashMap();
	}

	/**
	 * The superclass init runs first. With no dynamic parameters, home stays null and
	 * relativeDeleteFolder stays false; the delete setting is matched against "relative" ignoring
	 * case.
	 */
	public void init() throws ClientException {
		super.init();
		// retrieve parameters
		HashMap paramHash = this.getParameters("dynamic");
		if (paramHash != null) {
			this.home = (String) paramHash.get(FTPUploadTransfer.ACCOUNT);
			String delBehavior = (String) paramHash
					.get(FTPUploadTransfer.DELETEFOLDER);
			if (delBehavior != null && delBehavior.equalsIgnoreCase("relative"))
				this.relativeDeleteFolder = true;
		}
	}

	public Map getParameters() {
		return params;
	}

	public void addListener(TFileSystemListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(TFileSystemListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	/**
	 * The completed flag picks commandPerformed for finished or failed operations and
	 * commandStarted for the list-start event.
	 */
	private void notifyListener(TFileSystemEvent event, boolean completed) {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			TFileSystemListener listener = (TFileSystemListener) it.next();
			if (completed)
				listener.commandPerformed(event);
			else
				listener.commandStarted(event);
		}
	}

	public boolean isSupported(int command) {
		boolean supported = true;
		// Copy and open are reported as unsupported; every other command value is reported as
		// supported.
		if (command == COPY_OPERATION)
			supported = false;
		else if (command == OPEN_OPERATION) {
			supported = false;
		}
		return supported;
	}

	public List listRoots() {
		return null;
	}

	/**
	 * Returns an empty list for a null directory, a null path, a failed CWD or an exception; a
	 * successful list fires LISTSTARTED before and LISTCOMPLETED after.
	 */
	public List listFiles(TFile directory) {
		ArrayList results = new ArrayList();
		if (directory != null) {
			String directoryPath = directory.getAbsolutePath();
			if (directoryPath != null) {
				try {
					FTPConnect(this.getParameters("dynamic"));
					// CWD command
					this.notifyProtocolListeners(new String[] { "CWD " + directoryPath }, false);
					// The CWD comes first so the argument-less LIST below lists this directory.
					boolean success = this.getClient().changeWorkingDirectory(
							directoryPath);
					log.debug(this.getClient().getReplyString());
					this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
					if (success) {
						this.currentDirectory = directoryPath;
						notifyListener(new TFileSystemEvent(this,
								TFileSystemEvent.LISTSTARTED, true,
								directoryPath), false);
						// list files
						this.notifyProtocolListeners(new String[] { "LIST" }, false);
						FTPFile[] files = this.getClient().listFiles();
						this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
						// A null or empty listing still ends with LISTCOMPLETED and an empty
						// result.
						if (files != null && files.length > 0) {
							for (int i = 0; i < files.length; i++) {
								FTPFile file = files[i];
								int type = TFile.FILE;
								// Any entry that is not a directory keeps type FILE.
								if (file.isDirectory()) {
									type = TFile.FOLDER;
									// Skipping "." and ".." keeps the directory and its parent out
									// of the results, which also stops recurseDelete from
									// descending into them.
									if (file.getName().equals(".")
											|| file.getName().equals(".."))
										continue;
								} else if (file.isFile()) {
									type = TFile.FILE;
								}
								String path = null;
								// Joins without a doubled slash: "/pub" and "a.txt" give
								// "/pub/a.txt", while "/" and "a.txt" give "/a.txt".
								if (!directoryPath.endsWith("/"))
									path = directoryPath + "/" + file.getName();
								else
									path = directoryPath + file.getName();
								// An unreadable listing date leaves no timestamp: -1.
								TFile remotefile = new FTPRemoteTFile(path, file
										.getName(), (file.getTimestamp() != null) ? file.getTimestamp()
										.getTimeInMillis() : -1, file.getSize(),
										type, getPermissions(file));
								results.add(remotefile);
							}
						}
						notifyListener(new TFileSystemEvent(this,
								TFileSystemEvent.LISTCOMPLETED, true,
								directoryPath), true);
					} else {
						// A failed CWD reports CHANGEDIR and sends no LISTCOMPLETED event.
						String error = "Cannot change directory to "
								+ directoryPath;
						log.error(error);
						notifyListener(new TFileSystemEvent(this,
								TFileSystemEvent.CHANGEDIR, false, error), true);
					}
				} catch (Exception e) {
					log.error(e);
					notifyListener(new TFileSystemEvent(this,
							TFileSystemEvent.LISTCOMPLETED, false, e
									.getMessage()), true);
				} finally {
					// Disconnecting in finally means every call is its own login session, even
					// after an exception.
					FTPDisconnect(this.getParameters("dynamic"));
				}
			}
		}
		return results;
	}

	/**
	 * Uses the PWD reply right after login, not the home field.
	 */
	public TFile getHomeDirectory() {
		// get default
		return this.getDefaultDirectory();
	}

	/**
	 * On success the returned folder uses the full PWD path as both path and name, with -1 for
	 * time and size and all-false permissions; on an exception it returns null after a DEFAULTDIR
	 * event.
	 */
	public TFile getDefaultDirectory() {
		TFile results = null;
		try {
			// send PWD
			FTPConnect(this.getParameters("dynamic"));
			this.notifyProtocolListeners(new String[] { "PWD" }, false);
			this.currentDirectory = this.getClient().printWorkingDirectory();
			this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
			results = new FTPRemoteTFile(this.currentDirectory,
					this.currentDirectory, -1, -1, TFile.FOLDER,
					getPermissions(null));
		} catch (Exception e) {
			log.error(e);
			notifyListener(new TFileSystemEvent(this,
					TFileSystemEvent.DEFAULTDIR, false, e.getMessage()), true);
		} finally {
			FTPDisconnect(this.getParameters("dynamic"));
		}
		return results;
	}

	public String getSystemDisplayName(TFile file) {
		return null;
	}

	public String getSystemTypeDescription(TFile file) {
		return null;
	}

	public Icon getSystemIcon(TFile file) {
		return null;
	}

	/**
	 * Works on the path string alone without contacting the server. Example: "/pub/docs/a.txt"
	 * gives path "/pub/docs" and name "docs"; "/a" trims to "" and becomes "/" with name "".
	 */
	public TFile getParent(TFile tfile) {
		FTPRemoteTFile parent = null;
		String path = tfile.getAbsolutePath();
		if (path != null) {
			String name = "";
			// "/" and the home path have no parent: the result is a folder with a null path and
			// empty name.
			if (path.equals("/") || path.equals(this.home))
				path = null;
			else {
				int li = path.lastIndexOf("/");
				if (li >= 0) {
					path = path.substring(0, li);
					li = path.lastIndexOf("/");
					if (li >= 0)
						name = path.substring(li + 1, path.length());
					else
						name = "";
					if (path.equals(""))
						path = "/";
				}
			}
			parent = new FTPRemoteTFile(path, name, -1, -1, TFile.FOLDER,
					getPermissions(null));
		}
		return parent;
	}

	/**
	 * A refused MKD returns false with no listener event; only an exception fires MKDIR.
	 */
	public boolean mkDir(TFile newDirectory) {
		boolean success = false;
		if (newDirectory != null) {
			String path = newDirectory.getAbsolutePath();
			if (path != null) {
				try {
					FTPConnect(this.getParameters("dynamic"));
					this.notifyProtocolListeners(new String[] { "MKD " + path }, false);
					success = this.getClient().makeDirectory(path);
					log.debug(this.getClient().getReplyString());
					this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
				} catch (Exception e) {
					log.error(e);
					notifyListener(new TFileSystemEvent(this,
							TFileSystemEvent.MKDIR, false, e.getMessage()),
							true);
				} finally {
					FTPDisconnect(this.getParameters("dynamic"));
				}
			}

		}
		return success;
	}

	public boolean rename(TFile tfile, TFile newTfile) {
		boolean success = false;
		if (tfile != null && newTfile != null) {
			String oldpath = tfile.getAbsolutePath();
			String newpath = newTfile.getAbsolutePath();
			if (oldpath != null && newpath != null) {
				try {
					this.FTPConnect(this.getParameters("dynamic"));
					// The echo shows both steps on one line; the client's rename sends RNFR and
					// RNTO as two commands.
					this.notifyProtocolListeners(new String[] { "RNFR " + oldpath + " RNTO "
							+ newpath }, false);
					success = this.getClient().rename(oldpath, newpath);

					log.debug(this.getClient().getReplyString());
					this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
				} catch (Exception e) {
					log.error(e);
					notifyListener(
							new TFileSystemEvent(this, TFileSystemEvent.RENAME,
									false, e.getMessage()), true);
				} finally {
					FTPDisconnect(this.getParameters("dynamic"));
				}
			}
		}
		return success;
	}

	public boolean copy(TFile srcTFile, TFile destTFile) {
		return false;
	}

	/**
	 * The file's type picks DELE for FILE or RMD for FOLDER; any other type sends nothing and
	 * returns false.
	 */
	public boolean delete(TFile tfile, boolean recurse) {
		boolean success = false;
		if (tfile != null) {
			String path = tfile.getAbsolutePath();
			if (path != null) {
				try {
					this.FTPConnect(this.getParameters("dynamic"));
					// check to see if you're dealing with a file or directory
					if (tfile.getType() == TFile.FILE) {
						// delete file
						// DELE <SP> <pathname> <CRLF>
						this.notifyProtocolListeners(new String[] { "DELE " + path }, false);

						success = this.getClient().deleteFile(path);
					} else if (tfile.getType() == TFile.FOLDER) {
						// delete folder
						if (recurse) {
							// Returning here still runs the finally block, so this connection is
							// closed after recurseDelete finishes.
							success = recurseDelete(tfile);
							return success;
						} else {

							// Example: deleting "/pub/old" sends CWD "/pub" and then RMD "old". If
							// the CWD fails, a CHANGEDIR event fires and RMD is still sent with
							// the full path.
							if (this.relativeDeleteFolder) {
								TFile parent = this.getParent(tfile);
								if (parent != null) {
									String parentPath = parent
											.getAbsolutePath();
									// do change dir
									this.notifyProtocolListeners(new String[] { "CWD "
											+ parentPath }, false);
									boolean cwdsuccess = this.getClient()
											.changeWorkingDirectory(parentPath);
									log.debug(this.getClient().getReplyString());
									this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
									if (cwdsuccess) {
										int li = path.lastIndexOf("/");
										if (li >= 0)
											path = path.substring(li + 1, path
													.length());
									} else {
										String error = "Cannot change directory to "
												+ parentPath;
										log.error(error);
										notifyListener(
												new TFileSystemEvent(
														this,
														TFileSystemEvent.CHANGEDIR,
														false, error), true);
									}
								}
							}
							// RMD <SP> <pathname> <CRLF>

							this.notifyProtocolListeners(new String[] { "RMD " + path }, false);
							success = this.getClient().removeDirectory(path);
						}
					}
					// Logs and echoes the reply to whichever of DELE or RMD was sent.
					log.debug(this.getClient().getReplyString());
					this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
				} catch (Exception e) {
					log.error(e);
					notifyListener(new TFileSystemEvent(this,
							TFileSystemEvent.DELETE, false, e.getMessage()),
							true);
				} finally {
					FTPDisconnect(this.getParameters("dynamic"));
				}
			}
		}
		return success;
	}

	/**
	 * Only an Integer is accepted, and its decimal value is written as is: Integer 755 sends
	 * "chmod 755 /x", while 0755 in octal (493) would send "chmod 493 /x".
	 */
	public boolean chmod(TFile tfile, Object permissions) {
		boolean success = false;
		if (tfile != null && permissions != null
				&& permissions instanceof Integer) {
			int pvalue = ((Integer) permissions).intValue();
			String path = tfile.getAbsolutePath();
			if (path != null) {
				try {
					this.FTPConnect(this.getParameters("dynamic"));
					StringBuffer cmd = new StringBuffer("chmod ");
					cmd.append(pvalue);
					cmd.append(" ");
					cmd.append(path);
					log.debug(cmd.toString());

					// SITE QUOTE chmod 777 <pathname>
					this.notifyProtocolListeners(new String[] { "SITE QUOTE "
							+ cmd.toString() }, false);
					// The echo line is prefixed "SITE QUOTE ", while sendSiteCommand sends the
					// text after a SITE command.
					success = this.getClient().sendSiteCommand(cmd.toString());

					log.debug(this.getClient().getReplyString());
					this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
				} catch (Exception e) {
					log.error(e);
					notifyListener(new TFileSystemEvent(this,
							TFileSystemEvent.CHMOD, false, e.getMessage()), true);
				} finally {
					FTPDisconnect(this.getParameters("dynamic"));
				}
			}
		}
		return success;
	}

	public Object custom(TFile tfile) {
		Object results = null;
		// The file is only checked for a non-null path and is not sent. The configured custom
		// command is sent as is, and the method returns the server reply, or null on failure.
		if (tfile != null && tfile.getAbsolutePath() != null) {
			try {
				this.FTPConnect(this.getParameters("dynamic"));
				// SITE QUOTE <custom>
				this.notifyProtocolListeners(new String[] { "SITE QUOTE " + customCommand },
						false);
				this.getClient().sendSiteCommand(customCommand);
				// The reply text is returned whether or not the server accepted the command.
				results = this.getClient().getReplyString();
				log.debug(results);
				this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
			} catch (Exception e) {
				log.error(e);
				notifyListener(new TFileSystemEvent(this,
						TFileSystemEvent.CUSTOM, false, e.getMessage()), true);
			} finally {
				FTPDisconnect(this.getParameters("dynamic"));
			}
		}
		return results;
	}

	public Object ext(TFile tfile) {
		Object results = null;
		if (tfile != null && tfile.getAbsolutePath() != null) {
			try {
				// Same as custom, but sends the configured ext command.
				this.FTPConnect(this.getParameters("dynamic"));
				// SITE QUOTE <ext>
				this.notifyProtocolListeners(new String[] { "SITE QUOTE " + extCommand }, false);
				this.getClient().sendSiteCommand(extCommand);
				results = this.getClient().getReplyString();
				log.debug(results);
				this.notifyProtocolListeners(this.getClient().getReplyStrings(), true);
			} catch (Exception e) {
				log.error(e);
				notifyListener(new TFileSystemEvent(this, TFileSystemEvent.EXT,
						false, e.getMessage()), true);
			} finally {
				FTPDisconnect(this.getParameters("dynamic"));
			}
		}
		return results;
	}

	public void setCustom(String custom) {
		this.customCommand = custom;
	}

	public void setExt(String ext) {
		this.extCommand = ext;
	}

	/**
	 * begin, cancel and execute do nothing here. Each filesystem command opens and closes its
	 * own connection.
	 */
	public void begin() {
	}

	public void cancel() {
	}

	public Object execute() throws ClientException {
		return null;
	}

	/**
	 * Calls the two-argument disconnect with true and returns false in every case.
	 */
	public boolean disconnect() {
		this
				.FTPDisconnect(this.getParameters("dynamic"),
						true);
		return false;
	}

	/**
	 * Rows are user, group and world; columns are read, write and execute. A null file, as used
	 * for folders built from paths, gives all false.
	 */
	private boolean[][] getPermissions(FTPFile file) {
		boolean[][] perms = new boolean[3][3];
		if (file != null) {
			perms[0][0] = file.hasPermission(FTPFile.USER_ACCESS,
					FTPFile.READ_PERMISSION);
			perms[0][1] = file.hasPermission(FTPFile.USER_ACCESS,
					FTPFile.WRITE_PERMISSION);
			perms[0][2] = file.hasPermission(FTPFile.USER_ACCESS,
					FTPFile.EXECUTE_PERMISSION);
			perms[1][0] = file.hasPermission(FTPFile.GROUP_ACCESS,
					FTPFile.READ_PERMISSION);
			perms[1][1] = file.hasPermission(FTPFile.GROUP_ACCESS,
					FTPFile.WRITE_PERMISSION);
			perms[1][2] = file.hasPermission(FTPFile.GROUP_ACCESS,
					FTPFile.EXECUTE_PERMISSION);
			perms[2][0] = file.hasPermission(FTPFile.WORLD_ACCESS,
					FTPFile.READ_PERMISSION);
			perms[2][1] = file.hasPermission(FTPFile.WORLD_ACCESS,
					FTPFile.WRITE_PERMISSION);
			perms[2][2] = file.hasPermission(FTPFile.WORLD_ACCESS,
					FTPFile.EXECUTE_PERMISSION);
		}
		return perms;
	}

	/**
	 * Depth-first: children are deleted before the folder itself. Their results are ignored, so
	 * the return value reflects only the final removal of this folder.
	 */
	private boolean recurseDelete(TFile tfile) {
		boolean success = false;
		if (tfile != null) {
			List files = this.listFiles(tfile);
			if (files != null && files.size() > 0) {
				Iterator it = files.iterator();
				while (it.hasNext()) {
					TFile file = (TFile) it.next();
					if (file.getType() == TFile.FOLDER) {
						recurseDelete(file);
					} else if (file.getType() == TFile.FILE) {
						this.delete(file, false);
					}
				}
			}
			success = this.delete(tfile, false);
		}
		return success;
	}
}

package zalderex.transfer.client.ftp;

/**
 * Base of the FTP controllers that change the server, here only the remote file system.
 */
public abstract class FTPUploadTransfer extends FTPTransfer {

	/** "relative": a folder is removed from its parent folder with its bare name. */
	public static final String DELETEFOLDER = "deletefolder";
}

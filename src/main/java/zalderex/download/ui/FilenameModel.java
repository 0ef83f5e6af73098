package zalderex.download.ui;

/**
 * Holds a chosen action for a file name, along with an alternative name and whether resuming is
 * permitted.
 */
public class FilenameModel {
	public static final int OVERWRITE_ACTION = 1;
	public static final int RESUME_ACTION = 2;
	public static final int RENAME_ACTION = 3;
	public static final int SKIP_ACTION = 4;
	public static final int CANCEL_ACTION = 5;

	/**
	 * Defaults to RESUME_ACTION, even when resumeAllowed is later set to false.
	 */
	private int action = RESUME_ACTION;
	private String newFilename = null;
	private String filename = null;
	private boolean resumeAllowed = true;

	public FilenameModel() {
	}

	/**
	 * @return Returns the action.
	 */
	public int getAction() {
		return action;
	}

	/**
	 * @param action
	 *            The action to set.
	 */
	public void setAction(int action) {
		// No check is made that the value is one of the action constants.
		this.action = action;
	}

	/**
	 * @return Returns the newFilename.
	 */
	public String getNewFilename() {
		return newFilename;
	}

	/**
	 * @param newFilename
	 *            The newFilename to set.
	 */
	public void setNewFilename(String newFilename) {
		this.newFilename = newFilename;
	}

	/**
	 * @return Returns the filename.
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * @param filename
	 *            The filename to set.
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * @return Returns the resumeAllowed.
	 */
	public boolean isResumeAllowed() {
		return resumeAllowed;
	}

	/**
	 * @param resumeAllowed
	 *            The resumeAllowed to set.
	 */
	public void setResumeAllowed(boolean resumeAllowed) {
		this.resumeAllowed = resumeAllowed;
	}
}

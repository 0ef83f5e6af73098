package zalderex.download.core;

/**
 * This class represent file operation event. You filesystem
 * operation listeners receive notification about file operations
 * (such as MKDIR, RENAME, DELETE, LIST, etc.) via this class.
 */
public class TFileSystemEvent {

  /** Unknown action identifier */
  public static int UNKNOWN = -1;
  /** Start of get file list operation. */
  public static int LISTSTARTED = 1;
  /** End of get file list operation. */
  public static int LISTCOMPLETED = 2;
  /** End of create folder operation. */
  public static int MKDIR = 3;
  /** End of rename file/folder operation. */
  public static int RENAME = 4;
  /** End of delete file/folder operation. */
  public static int DELETE = 5;
  /** End of get default directory operation. */
  public static int DEFAULTDIR = 6;
  /** End of change working directory operation. */
  public static int CHANGEDIR = 7;
  /** End of change file/folder permission operation. */
  public static int CHMOD = 8;
  /** End of custom command execution operation. */
  public static int CUSTOM = 9;
  /** End of external command execution operation. */
  public static int EXT = 10;
  /** End of copy file/folder operation. */
  public static int COPY = 11;
  /** End of get permission list operation. */
  public static int LISTPERMISSION = 12;
  /** End of fetch info operation. */
  public static int INFO = 12;

  // Class fields
  private Object  source = null;
  /**
   * Starts as UNKNOWN, but every constructor call overwrites it, so an event never keeps this
   * default unless UNKNOWN is passed in.
   */
  private int     action = UNKNOWN;
  private boolean success = false;
  private String  status = null;

  /**
   * Create a new file operation event
   * @param source event source
   * @param action operation
   * @param success success flag
   * @param status status message
   */
  public TFileSystemEvent(Object source, int action, boolean success, String status) {
    this.source  = source;
    this.action  = action;
    this.success = success;
    this.status  = status;
  }

  // -----------------------------------------------------------------
  // Getter methods.
  // -----------------------------------------------------------------

  /** Get the action identifier. */
  public int getAction() {
    // LISTPERMISSION and INFO are both 12, so an action of 12 cannot tell those two operations
    // apart. Compare against this class's constants, not TFileSystem's operation codes.
    return action;
  }

  /** Get the source. */
  public Object getSource() {
    return source;
  }

  /** Get the status */
  public String getStatus() {
    // May be null, since the constructor stores any status passed in without checking it.
    return status;
  }

  /** Get the success flag. */
  public boolean isSuccess() {
    return success;
  }

}

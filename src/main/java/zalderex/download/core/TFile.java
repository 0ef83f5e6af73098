/*
 * Describes one entry of a browsable file tree, giving its name, path, modification time, size,
 * entry kind and permissions without exposing how the backing storage keeps them.
 */
package zalderex.download.core;

public interface TFile {

  public static final int UNKNOWN     = 0;
  public static final int FILE        = 0;
  public static final int FOLDER      = 1;
  public static final int ROOTFOLDER  = 2;
  public static final int UPFOLDER    = 3;

  public static final int OWNER_ACCESS = 0;
  public static final int GROUP_ACCESS = 1;
  public static final int OTHER_ACCESS = 2;
  public static final int READ_PERMISSION = 0;
  public static final int WRITE_PERMISSION = 1;
  public static final int EXECUTE_PERMISSION = 2;

  public abstract String  getName            ();
  public abstract String  getAbsolutePath    ();
  public abstract long    getLastModified    ();
  public abstract long    getSize            ();
  public abstract int     getType            ();
  /**
   * Takes one of the OWNER, GROUP or OTHER access constants and one of the READ, WRITE or EXECUTE
   * permission constants.
   */
  public abstract boolean hasPermission      (int access, int permission);

}

/*
 * Defines a pluggable file system over TFile entries. Callers can ask isSupported about an
 * operation code before calling the matching method, list roots and folder contents, and create,
 * rename, copy, delete or chmod entries. TFileSystemListener objects register through addListener
 * to receive TFileSystemEvent notices. The interface holds no state, so each implementation
 * decides how commands and listeners are stored.
 */
package zalderex.download.core;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public interface TFileSystem {

  /**
   * Operation codes for isSupported, numbered from 0 to 11 without gaps.
   */
  public static final int MKDIR_OPERATION     =  0;
  public static final int RENAME_OPERATION    =  1;
  public static final int RENAMEDIR_OPERATION =  2;
  public static final int COPY_OPERATION      =  3;
  public static final int COPYDIR_OPERATION   =  4;
  public static final int DELETE_OPERATION    =  5;
  public static final int RMDIR_OPERATION     =  6;
  public static final int CHMOD_OPERATION     =  7;
  public static final int CHMODDIR_OPERATION  =  8;
  public static final int OPEN_OPERATION      =  9;
  public static final int CUSTOM_OPERATION    = 10;
  public static final int EXT_OPERATION       = 11;

  public abstract boolean isSupported           (int operation);

  /**
   * Both list methods return a raw List, so callers must cast each element themselves.
   */
  public abstract List    listRoots             ();
  public abstract List    listFiles             (TFile file);
  public abstract TFile   getHomeDirectory      ();
  public abstract TFile   getDefaultDirectory   ();
  public abstract String  getSystemDisplayName  (TFile file);
  public abstract String  getSystemTypeDescription(TFile file);
  public abstract Icon    getSystemIcon         (TFile file);
  public abstract TFile   getParent             (TFile file);
  public abstract boolean mkDir                 (TFile file);
  public abstract boolean rename                (TFile src, TFile dest);
  public abstract boolean copy                  (TFile src, TFile dest);
  /**
   * The isDir flag lets this one method cover both files and folders, which have their own
   * operation codes, DELETE_OPERATION and RMDIR_OPERATION.
   */
  public abstract boolean delete                (TFile file, boolean isDir);
  public abstract boolean chmod                 (TFile file, Object perm);
  public abstract Object  custom                (TFile file);
  public abstract Object  ext                   (TFile file);
  public abstract boolean disconnect            ();
  
  public abstract Map     getParameters         ();

  public abstract void    setCustom             (String cmd);
  public abstract void    setExt                (String cmd);

  public abstract void    addListener           (TFileSystemListener l);
  public abstract void    removeListener        (TFileSystemListener l);

}

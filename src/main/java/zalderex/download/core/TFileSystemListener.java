package zalderex.download.core;

/**
 * Filesystem operation listener. You may implement this
 * interface if you want to receive notification
 * about filesystem operations.
 */
public interface TFileSystemListener {

  /**
   * Inform the listener that filesystem operation has
   * been started.
   * @param evt event description
   */
  public void commandStarted(TFileSystemEvent evt);

  /**
   * Inform the listener that filesystem operation has
   * finished.
   * @param evt event description
   */
  public void commandPerformed(TFileSystemEvent evt);
}

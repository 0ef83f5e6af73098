package zalderex.transfer.client.core;

import java.util.List;

/**
 * Receives the events of a transfer: triggered once with what will be transferred, then started,
 * data read and completed for each file, and finally done, failed or cancelled.
 */
public interface TransferListener {

	public void transferTriggered(List fvds, int operation);

	public void transferStarted(Object attachment, long totalLength);

	public void dataRead(long size);

	public void transferCompleted(Object attachment, byte[] buffer);

	public void transferDone(List results);

	public void transferFailed(ClientException ex);

	public void transferCancelled();
}

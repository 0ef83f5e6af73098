package zalderex.transfer.client.core;

import java.util.HashMap;
import java.util.List;

/**
 * A transfer between a source and a target, run by begin() and stopped by cancel(). Listeners
 * are told of its progress.
 */
public interface TransferController {

	public void init() throws ClientException;

	public void begin();

	public void cancel();

	public List getSource();

	public void setSource(List source);

	public void setTarget(List target);

	public void setExt(Object ext);

	public String getOverwrite();

	public HashMap getParameters(String order);

	public void addTransferListener(TransferListener listener);

	/**
	 * Split listeners are told of the chunks of a transfer that is split in parts.
	 */
	public void addSplitListener(TransferListener listener);
}

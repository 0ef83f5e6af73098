package zalderex.transfer.client.core;

import java.awt.Container;

import zalderex.transfer.client.util.Conf;

/**
 * A user interface that drives a transfer controller inside a parent container.
 */
public interface TransferUI {

	public boolean init(Container parent, Conf conf, TransferController controller);

	public void start();

	public void stop();
}

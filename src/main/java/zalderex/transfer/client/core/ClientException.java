package zalderex.transfer.client.core;

/**
 * Raised by controllers and file systems when a transfer or a command fails. The message is what
 * the progress panel shows to the user.
 */
public class ClientException extends Exception {

	public ClientException() {
		super();
	}

	public ClientException(String message) {
		super(message);
	}

	public ClientException(Throwable cause) {
		super(cause);
	}

	/**
	 * The detail, such as the server's status line or error text, is added to the message so that
	 * it reaches the user.
	 */
	public ClientException(String message, String detail) {
		super(detail == null ? message : message + ": " + detail);
	}
}

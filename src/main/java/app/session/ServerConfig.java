/*
 * Mutable holder for a server's host, path, timeout, retry count and priority.
 */
package app.session;

public class ServerConfig {
	public String host = null;
	public String path = null;
	public int timeoutSeconds = 0;
	public int retryCount = 0;
	public int priority;
}

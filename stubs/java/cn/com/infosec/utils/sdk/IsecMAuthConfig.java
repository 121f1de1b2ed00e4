package cn.com.infosec.utils.sdk;

/**
 * Stand-in for the Infosec MAuth client's settings: the fields SignApi sets. Only storePath, the
 * file that holds the device and certificate state, and ssl are used.
 */
public class IsecMAuthConfig {
	public String user;
	public String PIN;
	public String storePath;
	public String appID;
	public String secretKey;
	public String ip;
	public int port;
	public Object socket;
	public IsecSSLConfig ssl;
}

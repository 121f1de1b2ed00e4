package cn.com.infosec.utils.sdk;

/**
 * Stand-in for the Infosec MAuth client's TLS settings: the fields SignApi sets. The stand-in has
 * no network, so nothing reads them.
 */
public class IsecSSLConfig {
	public boolean noVerify;
	public int protocol;
	public String caFile;
	public String caPath;
	public int timeoutMS;
}

package cn.com.infosec.utils.sdk;

/**
 * Stand-in for the Infosec MAuth client's TLS settings: the fields SignApi sets. The stand-in has
 * no network; createContext reads only protocol and caFile.
 */
public class IsecSSLConfig {
	public boolean noVerify;
	public int protocol;
	public String caFile;
	public String caPath;
	public int timeoutMS;
}

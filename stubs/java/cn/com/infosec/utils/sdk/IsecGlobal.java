package cn.com.infosec.utils.sdk;

/**
 * Stand-in for the Infosec MAuth client's global set-up. The stand-in keeps no error log, so init
 * only accepts its arguments.
 */
public class IsecGlobal {
	public static void init(String errorLogPath, boolean debug) {
	}
}

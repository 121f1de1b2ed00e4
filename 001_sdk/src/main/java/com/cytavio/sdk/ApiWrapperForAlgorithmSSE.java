/*
 * Wraps the native key-management commands behind static methods. Each method sends a numeric
 * command id and an argument array through ApiWrapperForCert.processCmd and turns the
 * pipe-separated reply into a map. That map always holds "status" and may hold named fields.
 * initEnv must run first: it copies the public settings into FileUtils, extracts and loads the
 * native libraries, and sends command 0 with the app id. The encrypt and decrypt calls are
 * serialised in two ways: inside this JVM by a shared monitor, and across processes by an
 * exclusive lock on a file under ResLocationPath.
 */
package com.cytavio.sdk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Map;

public class ApiWrapperForAlgorithmSSE {
	/**
	 * Monitor shared by enEncryptByAppKey2 and enDecryptByAppKey2, so only one thread of this JVM
	 * asks for the file lock at a time. FileChannel.lock throws OverlappingFileLockException if
	 * the same JVM already holds a lock on that file.
	 */
	private static Object object = new Object();
	
	private static String SSE_ASYMM_ALGO_rsa = "rsa";
	private static String SSE_ASYMM_ALGO_ecc = "ecc";
	private static String SSE_ASYMM_ALGO_sm2 = "sm2";
	private static String SSE_ASYMM_ALGO_collabo_sm2 = "collabo_sm2";
	
	/**
	 * Set only after command 0 has been sent; every later initEnv call returns at once.
	 */
	private static boolean init = false;
	
	/**
	 * Copied to FileUtils.platform; 32 selects the /lib86 resources, and any other value selects
	 * /lib64.
	 */
	public static int platform = 32;
	/**
	 * Library names are appended to this directly, for example "C:\sdk\" gives "C:\sdk\zlib1.dll".
	 * The lock and log file names add their own backslash.
	 */
	public static String ResLocationPath = "";
	public static boolean boverwrite = false;
	/**
	 * FileUtils.WriteLog writes only when this is true.
	 */
	public static boolean blogoff = false;
	public static String lockfile = "";
		
	/**
	 * Settings must be assigned before this call, because it copies them once. Any exception is
	 * printed and leaves init false, so a later call tries again.
	 */
	public static synchronized void initEnv(Object ctx, String appId){
        if (true == init){
            return;
        }
        
        try{
	        // Until an initEnv runs, lockfile is empty, so the encrypt and decrypt methods
	        // cannot open it and map an empty reply.
	        lockfile = ResLocationPath + "\\lock";
	        
	        // ReleaseRes reads these FileUtils fields, so they are copied first.
	        FileUtils.platform = platform;
	        FileUtils.boverwrite = boverwrite;
	        FileUtils.ResLocationPath = ResLocationPath;
	        FileUtils.blogoff = blogoff;
	        
	        // The DLLs must be extracted and loaded before nativeInit or any native command can
	        // run.
	        FileUtils.ReleaseRes();
	        ApiNative.nativeInit();
			// The second array slot is the url that the three-argument overload passes; here it is
			// null.
			ApiNative.processCmd(0, ctx, new String[]{appId, null});
			init = true;
			
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

	 /**
	  * Unlike the two-argument form, this does not copy settings into FileUtils or call
	  * ReleaseRes, so it relies on the libraries already being loaded. It returns before command 0
	  * has finished.
	  */
	 public static synchronized void initEnv(final Object ctx, final String appId, final String url){
	        if (true == init){
	            return;
	        }    
	        lockfile = ResLocationPath + "\\lock";
	        ApiNative.nativeInit();
	        // init becomes true only when this background thread completes command 0.
	        new Thread(new Runnable() {
				@Override
				public void run() {
					ApiNative.processCmd(0, ctx, new String[]{appId,url});
					init = true;
				}
			}).start();
	    }
	 
	public static Map<String, String> getDevfp(Object ctx){
		// The reply's first field becomes "status"; the next field is stored under "devfp".
		String ret_str = (String) ApiWrapperForCert.processCmd(0x8040, ctx, new Object[]{});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"devfp"});
	}
	
	public static Map<String, String> getDevinfo(Object ctx){
		String ret_str = (String) ApiWrapperForCert.processCmd(0x8041, ctx, new Object[]{});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"devinfo"});
	}
	
	public static Map<String, String> setAppKey(String businessId, String keyVersion, String keyToken){
		// Runs with a null context. The field after the status is stored as "version".
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC173, null, new Object[]{businessId, keyVersion, keyToken});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"version"});
	}
	
	public static Map<String, String> appKeyCheck(Object ctx, String business_id){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC161, ctx, new Object[]{business_id});
		// With an empty key list, string2Map keeps only "status".
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}
	
	public static Map<String, String> destructAppKey(Object ctx, String business_id){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC162, ctx, new Object[]{business_id});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}
	
	public static Map<String, String> getAppKeyVersion(Object ctx, String business_id){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC163, ctx, new Object[]{business_id});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"version"});
	}
	
	public static Map<String, String> getAppKeyUpdateToken(Object ctx, String business_id){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC164, ctx, new Object[]{business_id});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"request"});
	}
	
	public static Map<String, String> updateAppkey(Object ctx, String business_id, String encryptedPkt){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC165, ctx, new Object[]{business_id, encryptedPkt});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}
	
	public static Map<String, String> userKeyCheck(Object ctx, String business_id, String userid){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC168, ctx, new Object[]{business_id, userid});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}
	
	public static Map<String, String> destructUserKey(Object ctx, String business_id, String userid){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC169, ctx, new Object[]{business_id, userid});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}
	
	public static Map<String, String> getUserKeyToken(Object ctx, String business_id, String userid){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC16A, ctx, new Object[]{business_id, userid});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"request"});
	}
	
	public static Map<String, String> applyUserkey(Object ctx, String business_id, String userid, String encryptedPkt){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC16B, ctx, new Object[]{business_id, userid, encryptedPkt});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}
	
	public static Map<String, String> signByUserKey(Object ctx, String business_id, String userid, byte[] inData){
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC16C, ctx, new Object[]{business_id, userid, inData});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"sign"});
	}
		
	/**
	 * The reply's second field is stored under "cipher". If the lock file cannot be opened or
	 * locked, the command is never sent and the result is status -5200.
	 */
	public static Map<String, String> enEncryptByAppKey2(Object ctx, String business_id, String platform_id, byte[] inData, String devinfo){
		String ret_str = "";
		
		synchronized (object)
		{
			FileLock filelock = null;
			FileChannel filechannel = null;
			FileOutputStream fo = null;
			
			try{
				// Opening a FileOutputStream creates the lock file or truncates it; only the lock
				// matters, not the contents.
				fo = new FileOutputStream(lockfile);
				filechannel = fo.getChannel();
				// Blocks until this process holds an exclusive lock, so another process doing the
				// same call waits here.
				filelock = filechannel.lock();
				
				ret_str = (String) ApiWrapperForCert.processCmd(0xC16D, ctx, new Object[]{business_id, platform_id, inData, devinfo});
				
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
	    		// Resources are freed in reverse order of acquisition. Each step has its own try
	    		// so a failed release still lets the channel and stream close.
	    		if (null != filelock){
		    		try {
		    			filelock.release();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    	if (null != filechannel){
		    		try {
		    			filechannel.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    	
		    	if (null != fo){
		    		try {
		    			fo.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
	    	}
		}		
		// Parsing happens outside the monitor, after the lock is already released.
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"cipher"});
	}	
		
	/**
	 * Returns Map<String, Object> because the "data" field is base64-decoded into a byte[] while
	 * "status" stays a String. It uses the same monitor and file lock as enEncryptByAppKey2.
	 */
	public static Map<String, Object> enDecryptByAppKey2(Object ctx, String business_id, String encryptedPkt){
		String ret_str = "";
		
		synchronized (object)
		{
			FileOutputStream fo = null;
	    	FileChannel filechannel  = null;
	    	FileLock filelock = null;
	    	
			try{
				// Logs the encrypted packet in full when logging is enabled.
				FileUtils.WriteLog("enDecryptByAppKey2-enter:" + encryptedPkt);
				fo = new FileOutputStream(lockfile); 
		    	filechannel = fo.getChannel();   
		    	filelock = filechannel.lock();
		    	
				ret_str = (String) ApiWrapperForCert.processCmd(0xC16E, ctx, new Object[]{business_id, encryptedPkt});
				FileUtils.WriteLog("enDecryptByAppKey2-retstr length:" + (ret_str == null ? 0 : ret_str.length()));
			}catch(Exception e){
				FileUtils.WriteLog("enDecryptByAppKey2-exception");
				e.printStackTrace();
			}
			finally{
				FileUtils.WriteLog("enDecryptByAppKey2-filelock:" + filelock);
		    	if (null != filelock){
		    		try {
		    			filelock.release();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    	FileUtils.WriteLog("enDecryptByAppKey2-filechannel:" + filechannel);
		    	if (null != filechannel){
		    		try {
		    			filechannel.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    	FileUtils.WriteLog("enDecryptByAppKey2-fo:" + fo);
		    	if (null != fo){
		    		try {
		    			fo.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
			}
		}		
		// CLASS_TYPE_BYTE_ARR makes string2Map base64-decode every field after the status.
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_BYTE_ARR, new String[]{"data"});
	}
	
	public static Map<String, String> sseRBGRseedUpdate(byte[]rSeed){
		// The seed bytes go to the native side with a null context; only the status comes back.
		String ret_str = (String) ApiWrapperForCert.processCmd(0xC1F7, null, new Object[]{rSeed});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}
}

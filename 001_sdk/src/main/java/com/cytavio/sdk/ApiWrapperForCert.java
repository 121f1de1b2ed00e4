/*
 * Sends certificate and signing commands to the native library and parses each reply string into a
 * map. A reply has the form "status|field|...", where "0" means success and the fields are named
 * by the caller's key list. importCert and both deleteCert overloads chain several commands and
 * stop at the first non-zero status; importCert also deletes the certificate again if the key
 * pairs cannot be finished. A few methods check arguments locally and return ERROR_PARAMS without
 * calling native code.
 */
package com.cytavio.sdk;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

public class ApiWrapperForCert {
	private static final String VERSION = "010808006";
	
	/**
	 * String.split takes a regex, so the pipe must be escaped; an unescaped "|" would split
	 * between every character.
	 */
	private static final String SPLIT_CHAR = "\\|";
	private static final String SUCCESS = "0";
	/**
	 * Status reported by string2Map when the reply is empty or contains only separators.
	 */
	private static final int ERROR_CMD_NULL = -5200;
	static final int ERROR_PARAMS = -5001;
	
	static final int CLASS_TYPE_STRING = 1;
	static final int CLASS_TYPE_BYTE_ARR = 2;
	/**
	 * Kept apart from ApiWrapperForAlgorithmSSE.init, so both initEnv methods can each run their
	 * setup once.
	 */
	private static boolean isInit = false;
	
	public static final String KEY_TYPE_RSA = "rsa";    //rsa密钥对
	public static final String KEY_TYPE_SM2 = "sm2";    //sm2密钥对	
	public static final String SIGN_TYPE_DEF = "sign";	//采用国标/国标SM2的方式进行sign
	public static final String SIGN_TYPE_PKCS7= "p7sign";
	public static final String SIGN_AUTH_TYPE_PIN= "0";
	public static final String SIGN_AUTH_TYPE_BIO= "1";
	
	/**
	 * initEnv copies these into FileUtils. There is no logging flag here, so FileUtils.blogoff
	 * keeps its current value.
	 */
	public static int platform = 32;
	public static String ResLocationPath = "";
	public static boolean boverwrite = false;
	
	public static byte[] base64Decode(String inBase64){
		return DatatypeConverter.parseBase64Binary(inBase64);
	}
	
	public static String base64Encode(byte[] inData){
		return DatatypeConverter.printBase64Binary(inData);
	}
	
	/**
	 * The single route to ApiNative; callers cast the result to String.
	 */
	public static Object processCmd(int cmd_id, Object ctx, Object[] args) {
		return ApiNative.processCmd(cmd_id, ctx, args);
	}
	
	/**
	 * There is no try/catch, so a failure in ReleaseRes's callers or in nativeInit propagates and
	 * leaves isInit false.
	 */
	public static void initEnv(Object ctx, String appId) {
		if (true == isInit) {
			return;
		} 
		
		FileUtils.platform = platform;
        FileUtils.boverwrite = boverwrite;
        FileUtils.ResLocationPath = ResLocationPath;	            
        FileUtils.ReleaseRes();
	    
		ApiNative.nativeInit();
		processCmd(0, ctx, new String[]{appId, null});
		isInit = true;
	}

	public static Map<String, String> genP10(Object ctx, String userId, String pin, String keyType, Map<String, String> subject) {
		// A null subject returns status -5001 without calling native code.
		if (subject == null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("status", String.valueOf(ERROR_PARAMS));
			return map;
		}
		// The PIN comes before the user id. Any subject key that is absent from the map is passed
		// as null.
		String ret_str = (String) processCmd(0xC120, ctx, new Object[]{pin, userId, subject.get("country_name"), subject.get("st_name"),
																	   subject.get("local_name"), subject.get("org_name"), subject.get("org_unit"),
																	   subject.get("common_name"), subject.get("emailaddress"), keyType, "csr"});
		return string2Map(ret_str, CLASS_TYPE_STRING, "csr");
	}
	
	/**
	 * If the import succeeds but finishing the key pairs fails, the certificate is deleted again.
	 * The result of that delete is discarded and the finish map is returned.
	 */
	public static Map<String, String> importCert(Object ctx, String userId, String cert) {
		Map<String, String> map = sseCertImportUserCert(ctx, userId, cert);
		if (!SUCCESS.equals(map.get("status"))) {
			return map;
		}
		Map<String, String> keyMap = sseCertFinishApplyKeypairs(ctx, userId);
		if (!SUCCESS.equals(keyMap.get("status"))) {
			sseCertDeleteUserCert(ctx, userId);
		}
		return keyMap;
	}

	private static Map<String, String> sseCertFinishApplyKeypairs(Object ctx, String userId) {
		String ret_str = (String) processCmd(0xC10C, ctx, new Object[]{userId});
		return string2Map(ret_str, CLASS_TYPE_STRING);
	}
	
	private static Map<String, String> sseCertImportUserCert(Object ctx, String userId, String cert) {
		String ret_str = (String) processCmd(0xC10F, ctx, new Object[]{userId, cert});
		return string2Map(ret_str, CLASS_TYPE_STRING);
	}
	
	public static Map<String, String> hasKeyPairs(Object ctx, String userId) {
		// Always asks about "collabo_sm2" key pairs; only the status is returned.
		String ret_str = (String) processCmd(0xC112, ctx, new Object[]{userId, "collabo_sm2"});
		return string2Map(ret_str, CLASS_TYPE_STRING);
	}
	
	public static Map<String, String> sign(Object ctx, String userId, String authType, String pin, String signType, byte[] inData, String uid) {
		// The empty-PIN check applies only to PIN authorisation ("0"); other auth types go
		// straight to the native call.
		if (SIGN_AUTH_TYPE_PIN.equals(authType) && pin.isEmpty()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("status", String.valueOf(ERROR_PARAMS));
			return map;
		}
		String ret_str = (String) processCmd(0xC122, ctx, new Object[]{pin, userId, inData, signType, uid});
		return string2Map(ret_str, CLASS_TYPE_STRING, "sign");
	}
	
	public static Map<String, String> exportCert(Object ctx, String userId) {
		String ret_str = (String) processCmd(0xC110, ctx, new Object[]{userId, "origin"});
		return string2Map(ret_str, CLASS_TYPE_STRING, "cert");
	}
	
	/**
	 * Key pairs are deleted first. If that fails, the certificate is kept and the failing map is
	 * returned.
	 */
	public static Map<String, String> deleteCert(Object ctx, String pin, String userId) {
		Map<String, String> map = sseCertDeleteKeypairsWithPin(ctx, pin, userId);
		if (!SUCCESS.equals(map.get("status"))) {
			return map;
		}
		return sseCertDeleteUserCert(ctx, userId);
	}
	
	/**
	 * Reverses the order used by the PIN overload: the certificate goes first, then command 0xC130
	 * removes the "collabo_sm2" keys with a null PIN.
	 */
	public static Map<String, String> deleteCert(Object ctx, String userId)
    {  
        System.out.println("deleteCert---------------------enter");        
        Map<String, String> map = sseCertDeleteUserCert(ctx, userId);
        if (!SUCCESS.equals(map.get("status"))) {
            return map;
        }
        System.out.println("sseCertDeleteUserCert--:" + map.toString());
        
        String ret_str = (String) processCmd(0xC130, ctx, new Object[]{null, userId, "collabo_sm2"});
        map = string2Map(ret_str, CLASS_TYPE_STRING);
        System.out.println("deleteCert--processCmd(0xC130:" + map.toString());
        
        return map;
    }
	
	private static Map<String, String> sseCertDeleteKeypairsWithPin(Object ctx, String pin, String id) {
		String ret_str = (String) processCmd(0xC128, ctx, new Object[]{pin, id});
		return string2Map(ret_str, CLASS_TYPE_STRING);
	}

	private static Map<String, String> sseCertDeleteUserCert(Object ctx, String id) {
		String ret_str = (String) processCmd(0xC111, ctx, new Object[]{id});
		return string2Map(ret_str, CLASS_TYPE_STRING);
	}
	
	public static Map<String, String> changePin(Object context, String userId, String pin, String newPin) {
		String ret_str = (String) processCmd(0xC129, context, new Object[]{pin, userId, newPin});
		return string2Map(ret_str, CLASS_TYPE_STRING);
	}
	
	//防共谋,基于sm2
	public static Map<String, String> sseGMESM2CollaboReqToken(Object ctx, String token, String userid, String country_name, String st_name, String local_name, String org_name, String org_unit, String common_name, String emailaddress){
		String ret_str = (String) processCmd(0xC174, ctx, 
				new Object[]{token, userid, country_name, st_name, local_name, org_name, org_unit, common_name, emailaddress});
		return string2Map(ret_str, CLASS_TYPE_STRING, new String[]{"token"});
	}
	
	public static Map<String, String> sseGMESM2CollaboGetCsrViaRespToken(Object ctx, String token, String userid, String respToken){
		String ret_str = (String) processCmd(0xC175, ctx, 
				new Object[]{token, userid, respToken});
		return string2Map(ret_str, CLASS_TYPE_STRING, new String[]{"csr"});
	}
	
	/**
	 * Step 1 returns a token and cli_ctx_params. Step 2 takes those cli_ctx_params along with a
	 * respToken and the same input data.
	 */
	public static Map<String, String> sseGMESM2CollaboDoSignStep1(Object ctx, String token, String userid, byte[] inData){
		String ret_str = (String) processCmd(0xC176, ctx, 
				new Object[]{token, userid, inData});
		return string2Map(ret_str, CLASS_TYPE_STRING, new String[]{"token", "cli_ctx_params"});
	}
	
	public static Map<String, String> sseGMESM2CollaboDoSignStep2(Object ctx, String token, String userid, byte[] inData, String respToken, String cli_ctx_params){
		String ret_str = (String) processCmd(0xC177, ctx, 
				new Object[]{token, userid, inData, respToken, cli_ctx_params});
		return string2Map(ret_str, CLASS_TYPE_STRING, new String[]{"sign"});
	}
	
	/**
	 * Example: "0|abc" with key "csr" gives {status="0", csr="abc"}. The map is built untyped, so
	 * each caller chooses the value type.
	 */
	public static <K, V> Map<K,V> string2Map(String result, int type, String... key){
		Map map = new HashMap();
		
		// An empty reply gives status -5200. A null reply would throw here.
		if (result.isEmpty()) {
			map.put("status", String.valueOf(ERROR_CMD_NULL));
			return map;
		}
		
		// split drops trailing empty fields, so "0|" gives only the status and "|" gives an empty
		// array, which leads to the else branch.
		String[] str_array = result.split(SPLIT_CHAR); 
		if (str_array != null && str_array.length > 0) {
			for (int i=0; i<str_array.length; i++) {
				if (i == 0){
					map.put("status", str_array[i]);
				} else {
					// With no keys given, every field after the status is ignored.
					if (null != key && key.length > 0){
						if (type == CLASS_TYPE_STRING){
							map.put(key[i-1], str_array[i]);
						} else if (type == CLASS_TYPE_BYTE_ARR){
							map.put(key[i-1], base64Decode(str_array[i]));
						}
					}
				}
			}
		} else {
			map.put("status", String.valueOf(ERROR_CMD_NULL));
		}

		return map;
	}
}

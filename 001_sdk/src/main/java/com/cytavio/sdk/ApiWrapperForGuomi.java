package com.cytavio.sdk;

import java.io.File;
import java.util.Map;

import com.welnerix.SignApi;

/**
 * Business-key encryption for the bank link: the app-key commands of ApiWrapperForAlgorithmSSE
 * under SignApi.businessId. The SDK is started and SignApi.businessKeyToken is set as that
 * business id's app key once, on the first call; ResLocationPath is kept when set, else the
 * temp folder is used.
 */
public class ApiWrapperForGuomi {
	private static final String KEY_VERSION = "1";
	private static boolean keySet = false;

	private static synchronized void setBusinessKey() {
		if (true == keySet) {
			return;
		}
		if (ApiWrapperForAlgorithmSSE.ResLocationPath.isEmpty()) {
			ApiWrapperForAlgorithmSSE.ResLocationPath = System.getProperty("java.io.tmpdir") + File.separator;
		}
		ApiWrapperForAlgorithmSSE.initEnv(null, SignApi.businessId);
		Map<String, String> map = ApiWrapperForAlgorithmSSE.setAppKey(SignApi.businessId, KEY_VERSION, SignApi.businessKeyToken);
		keySet = "0".equals(map.get("status"));
	}

	public static Map<String, String> sseGME2BusinessKeyEnc(byte[] inData) {
		setBusinessKey();
		return ApiWrapperForAlgorithmSSE.enEncryptByAppKey2(null, SignApi.businessId, null, inData, null);
	}

	public static Map<String, Object> sseGME2BusinessKeydec(String cipher) {
		setBusinessKey();
		return ApiWrapperForAlgorithmSSE.enDecryptByAppKey2(null, SignApi.businessId, cipher);
	}
}

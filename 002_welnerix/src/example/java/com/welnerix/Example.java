/*
 * Runs a short demo in one pass and prints each result. It points
 * ApiWrapperForAlgorithmSSE.ResLocationPath at the system temp folder and calls initEnv, and only
 * then makes the wrapper calls. The wrapper calls are an SM3 digest, an SM4 encrypt and decrypt
 * round trip, and an SM2 sign and verify with a freshly made key pair. It ends with one signed
 * request through SignApi.
 */
package com.welnerix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.cytavio.sdk.ApiWrapperForAlgorithm;
import com.cytavio.sdk.ApiWrapperForAlgorithmSSE;

/**
 * Starts the SDK, runs a few ApiWrapperForAlgorithm calls, and sends one signed request to the bank
 * link server that env.properties names (start it first, see README).
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// Appending File.separator makes the value end in a separator, so a temp folder of /tmp
		// gives /tmp/.
		ApiWrapperForAlgorithmSSE.ResLocationPath = System.getProperty("java.io.tmpdir") + File.separator;
		ApiWrapperForAlgorithmSSE.initEnv(null, "example");
		byte[] data = "hello".getBytes(StandardCharsets.UTF_8);

		System.out.println("SM3 of hello: " + ApiWrapperForAlgorithm.sm3Data(data).get("digest"));

		// The same key string goes to both SM4 calls, which is what lets the decrypted bytes print
		// as hello again.
		String key = ApiWrapperForAlgorithm.randomKeyIV(16).get("data");
		byte[] cipher = (byte[]) ApiWrapperForAlgorithm.sm4EncryptData(data, key).get("data");
		byte[] plain = (byte[]) ApiWrapperForAlgorithm.sm4DecryptData(cipher, key).get("data");
		System.out.println("SM4 round trip: " + new String(plain, StandardCharsets.UTF_8));

		Map<String, String> pair = ApiWrapperForAlgorithm.sm2GenerateKeyPairs();
		// Signing and verifying both pass null as the second argument, and use the two halves of
		// the same pair.
		String sign = ApiWrapperForAlgorithm.sm2DoSign(data, null, pair.get("priKey")).get("sign");
		System.out.println("SM2 verify: " + ApiWrapperForAlgorithm.sm2VerifySign(data, sign, null, pair.get("pubKey")).get("verify"));

		String request = "<Request><Head><BankTransCode>YQ0001</BankTransCode></Head></Request>";
		System.out.println("Bank reply: " + SignApi.signVerifyRequest(request, "hello"));
	}
}

/*
 * Checks that ApiWrapperForCert.initEnv releases sse_win_sdk.dll into its ResLocationPath and
 * starts the SDK once, and that the three-argument initEnv of ApiWrapperForAlgorithmSSE can then
 * start it again with an app id and url. The second half relies on the first having loaded the
 * library, so the steps must stay in this order.
 */
package com.cytavio.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SseWinSdk;

class CertInitEnvTest {
	@Test
	void certInitEnvThenThreeArgumentInitEnv(@TempDir Path dir) throws Exception {
		ApiWrapperForCert.ResLocationPath = dir + File.separator;
		ApiWrapperForCert.initEnv(null, "cert-app");
		assertTrue(Files.exists(dir.resolve("sse_win_sdk.dll")));
		assertEquals("cert-app", SseWinSdk.appId);
		// With the file deleted, a second initEnv under another id releases nothing, which shows
		// the release happens once.
		Files.delete(dir.resolve("sse_win_sdk.dll"));
		ApiWrapperForCert.initEnv(null, "other");
		assertFalse(Files.exists(dir.resolve("sse_win_sdk.dll")));

		// the library is loaded now: command 0 runs on a thread of its own
		ApiWrapperForAlgorithmSSE.ResLocationPath = dir + File.separator;
		ApiWrapperForAlgorithmSSE.initEnv(null, "url-app", "http://localhost/sdk");
		// Polls up to 100 times at 20 ms, about two seconds, for the new app id before asserting
		// it and the url.
		for (int i = 0; i < 100 && !"url-app".equals(SseWinSdk.appId); i++) {
			Thread.sleep(20);
		}
		assertEquals("url-app", SseWinSdk.appId);
		assertEquals("http://localhost/sdk", SseWinSdk.url);
		// An app-key round trip confirms the SDK still encrypts and decrypts after this second
		// start.
		ApiWrapperForAlgorithmSSE.setAppKey("shop", "1", "00112233445566778899aabbccddeeff");
		String cipher = ApiWrapperForAlgorithmSSE.enEncryptByAppKey2(null, "shop", null, new byte[]{1, 2}, null).get("cipher");
		assertArrayEquals(new byte[]{1, 2}, (byte[]) ApiWrapperForAlgorithmSSE.enDecryptByAppKey2(null, "shop", cipher).get("data"));
	}
}

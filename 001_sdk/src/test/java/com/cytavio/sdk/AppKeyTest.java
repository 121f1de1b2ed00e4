/*
 * Exercises the app-key and user-key commands of ApiWrapperForAlgorithmSSE against one temp
 * folder, which start sets as ResLocationPath before its single initEnv call, so every test shares
 * that loaded state. Keys are stored per business id, and each test uses its own id so that stored
 * keys do not collide. Results come back as string maps read by field name, such as status,
 * version, cipher or data. The encrypt helper also packages key material: new app keys and user
 * private keys travel as ciphers made under the business's current app key.
 */
package com.cytavio.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppKeyTest {
	private static final byte[] DATA = "{\"msg\":\"hello\"}".getBytes(StandardCharsets.UTF_8);
	private static final String KEY = "00112233445566778899aabbccddeeff";
	private static Path dir;

	@BeforeAll
	static void start(@TempDir Path tempDir) {
		// The folder is kept in dir because the logging test later reads the log file from it.
		dir = tempDir;
		ApiWrapperForAlgorithmSSE.ResLocationPath = dir + File.separator;
		ApiWrapperForAlgorithmSSE.initEnv(null, "test");
	}

	/**
	 * Returns only the cipher field; p1 and dev are the same on every call, so tests differ only
	 * in business id and data.
	 */
	private static String encrypt(String businessId, byte[] data) {
		return ApiWrapperForAlgorithmSSE.enEncryptByAppKey2(null, businessId, "p1", data, "dev").get("cipher");
	}

	@Test
	void deviceFingerprintAndInfo() {
		// The fingerprint must be 64 characters and the same across calls, while devinfo must
		// mention the JVM's os.arch.
		String devfp = ApiWrapperForAlgorithmSSE.getDevfp(null).get("devfp");
		assertEquals(64, devfp.length());
		assertEquals(devfp, ApiWrapperForAlgorithmSSE.getDevfp(null).get("devfp"));
		assertTrue(ApiWrapperForAlgorithmSSE.getDevinfo(null).get("devinfo").contains(System.getProperty("os.arch")));
	}

	@Test
	void appKeyLifecycle() {
		// setAppKey echoes the stored version, and the check, version and update-token queries
		// read that stored state back; the token request must name both the business and its
		// version.
		assertEquals("1", ApiWrapperForAlgorithmSSE.setAppKey("shop", "1", KEY).get("version"));
		assertEquals("0", ApiWrapperForAlgorithmSSE.appKeyCheck(null, "shop").get("status"));
		assertEquals("1", ApiWrapperForAlgorithmSSE.getAppKeyVersion(null, "shop").get("version"));
		String request = ApiWrapperForAlgorithmSSE.getAppKeyUpdateToken(null, "shop").get("request");
		assertTrue(request.contains("shop") && request.contains("1"));

		String oldCipher = encrypt("shop", DATA);
		// The update packet is the text 2: followed by KEY with every 0 turned to 9, sealed under
		// the current version-1 key before updateAppkey installs it as version 2.
		String packet = encrypt("shop", ("2:" + KEY.replace('0', '9')).getBytes(StandardCharsets.UTF_8));
		assertEquals("0", ApiWrapperForAlgorithmSSE.updateAppkey(null, "shop", packet).get("status"));
		assertEquals("2", ApiWrapperForAlgorithmSSE.getAppKeyVersion(null, "shop").get("version"));
		// After the update, a cipher made under version 1 no longer decrypts; destructAppKey then
		// leaves no key, which appKeyCheck reports as -5003.
		assertEquals("-5002", ApiWrapperForAlgorithmSSE.enDecryptByAppKey2(null, "shop", oldCipher).get("status"));

		assertEquals("0", ApiWrapperForAlgorithmSSE.destructAppKey(null, "shop").get("status"));
		assertEquals("-5003", ApiWrapperForAlgorithmSSE.appKeyCheck(null, "shop").get("status"));
	}

	@Test
	void appKeyEncryptionIsBoundToItsBusinessAndLogged() throws Exception {
		ApiWrapperForAlgorithmSSE.setAppKey("bank", "1", KEY);
		ApiWrapperForAlgorithmSSE.setAppKey("other", "1", KEY.replace('1', '7'));
		String cipher = encrypt("bank", DATA);
		// blogoff true turns logging on for just this decrypt, so the log must hold its enter line
		// with the cipher; it is reset to false so other tests write nothing.
		FileUtils.blogoff = true;
		Map<String, Object> plain = ApiWrapperForAlgorithmSSE.enDecryptByAppKey2(null, "bank", cipher);
		FileUtils.blogoff = false;
		assertArrayEquals(DATA, (byte[]) plain.get("data"));
		assertTrue(Files.readString(dir.resolve("\\xindunjarlog.txt")).contains("enDecryptByAppKey2-enter:" + cipher));
		// A business holding a different key cannot open the bank cipher, so a cipher is tied to
		// the business whose key made it.
		assertEquals("-5002", ApiWrapperForAlgorithmSSE.enDecryptByAppKey2(null, "other", cipher).get("status"));
	}

	@Test
	void userKeySignsForItsPublicKey() {
		ApiWrapperForAlgorithmSSE.setAppKey("pay", "1", KEY);
		assertTrue(ApiWrapperForAlgorithmSSE.getUserKeyToken(null, "pay", "dave").get("request").contains("dave"));
		Map<String, String> pair = ApiWrapperForAlgorithm.sm2GenerateKeyPairs();
		// The user's SM2 private key reaches applyUserkey as a cipher under the pay app key, the
		// same packaging the helper gives any data.
		String packet = encrypt("pay", pair.get("priKey").getBytes(StandardCharsets.UTF_8));
		assertEquals("0", ApiWrapperForAlgorithmSSE.applyUserkey(null, "pay", "dave", packet).get("status"));
		assertEquals("0", ApiWrapperForAlgorithmSSE.userKeyCheck(null, "pay", "dave").get("status"));

		// The stored user key must sign so that the generated public key verifies it with a null
		// uid; after destruction userKeyCheck reports -5003.
		String sign = ApiWrapperForAlgorithmSSE.signByUserKey(null, "pay", "dave", DATA).get("sign");
		assertEquals("true", ApiWrapperForAlgorithm.sm2VerifySign(DATA, sign, null, pair.get("pubKey")).get("verify"));
		assertEquals("0", ApiWrapperForAlgorithmSSE.destructUserKey(null, "pay", "dave").get("status"));
		assertEquals("-5003", ApiWrapperForAlgorithmSSE.userKeyCheck(null, "pay", "dave").get("status"));
	}

	@Test
	void reseedNeedsASeed() {
		// A non-empty seed gives status 0 and an empty one -5001, and randomKeyIV must still
		// return key material afterwards.
		assertEquals("0", ApiWrapperForAlgorithmSSE.sseRBGRseedUpdate(DATA).get("status"));
		assertEquals("-5001", ApiWrapperForAlgorithmSSE.sseRBGRseedUpdate(new byte[0]).get("status"));
		assertFalse(ApiWrapperForAlgorithm.randomKeyIV(16).get("data").isEmpty());
	}
}

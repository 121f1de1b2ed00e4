/*
 * Checks the digest, HMAC and symmetric-cipher helpers of ApiWrapperForAlgorithm. Digests are
 * compared with fixed hex values for abc, HMACs with a reference built from those same digests,
 * and ciphers by round trip. Keys come from randomKeyIV as hex strings twice as long as the byte
 * size asked for. start loads the SDK into a temp folder once.
 */
package com.cytavio.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SymmetricTest {
	private static final byte[] DATA = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
	private static final byte[] ABC = "abc".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void start(@TempDir Path dir) {
		ApiWrapperForAlgorithmSSE.ResLocationPath = dir + File.separator;
		ApiWrapperForAlgorithmSSE.initEnv(null, "test");
	}

	private static String key(int size) {
		// randomKeyIV returns hex, so 16 bytes come back as 32 characters, and two calls must
		// differ.
		return ApiWrapperForAlgorithm.randomKeyIV(size).get("data");
	}

	@Test
	void randomKeyIVIsFreshHex() {
		String first = key(16);
		assertEquals(32, first.length());
		assertNotEquals(first, key(16));
	}

	@Test
	void digestsMatchKnownValues() {
		// The expected values are the standard lower-case hex digests of abc for each algorithm.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", ApiWrapperForAlgorithm.md5Data(ABC).get("digest"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ApiWrapperForAlgorithm.sha1Data(ABC).get("digest"));
		assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", ApiWrapperForAlgorithm.sha224Data(ABC).get("digest"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ApiWrapperForAlgorithm.sha256Data(ABC).get("digest"));
		assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
				ApiWrapperForAlgorithm.sha512Data(ABC).get("digest"));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", ApiWrapperForAlgorithm.sm3Data(ABC).get("digest"));
	}

	/** HMAC as RFC 2104 builds it from the SDK's own digest. */
	private static String hmac(Function<byte[], Map<String, String>> digest, int block, byte[] key) {
		// Pads the key with zeros to block size, XORs it with 0x36 for the inner block and 0x5c
		// for the outer one, hashes the inner block plus DATA, then hashes the outer block plus
		// that inner hash; the key must be no longer than block, as the 3-byte abc key is.
		byte[] inner = new byte[block + DATA.length];
		byte[] outer = new byte[block];
		for (int i = 0; i < block; i++) {
			byte k = i < key.length ? key[i] : 0;
			inner[i] = (byte) (k ^ 0x36);
			outer[i] = (byte) (k ^ 0x5c);
		}
		System.arraycopy(DATA, 0, inner, block, DATA.length);
		// The digest helpers return hex, so the inner hash is parsed back to bytes before it is
		// appended.
		byte[] innerHash = HexFormat.of().parseHex(digest.apply(inner).get("digest"));
		byte[] all = new byte[block + innerHash.length];
		System.arraycopy(outer, 0, all, 0, block);
		System.arraycopy(innerHash, 0, all, block, innerHash.length);
		return digest.apply(all).get("digest");
	}

	@Test
	void hmacsFollowTheirDigests() {
		byte[] key = ABC;
		assertEquals(hmac(ApiWrapperForAlgorithm::md5Data, 64, key), ApiWrapperForAlgorithm.hmacMD5Data(DATA, key).get("hmac"));
		assertEquals(hmac(ApiWrapperForAlgorithm::sha1Data, 64, key), ApiWrapperForAlgorithm.hmacSHA1Data(DATA, key).get("hmac"));
		assertEquals(hmac(ApiWrapperForAlgorithm::sha256Data, 64, key), ApiWrapperForAlgorithm.hmacSHA256Data(DATA, key).get("hmac"));
		// SHA-512 uses a 128-byte block and the other digests 64.
		assertEquals(hmac(ApiWrapperForAlgorithm::sha512Data, 128, key), ApiWrapperForAlgorithm.hmacSHA512Data(DATA, key).get("hmac"));
		assertEquals(hmac(ApiWrapperForAlgorithm::sm3Data, 64, key), ApiWrapperForAlgorithm.hmacSM3Data(DATA, key).get("hmac"));
	}

	@Test
	void aesRoundTripsAndGcmDetectsChanges() {
		String key = key(16);
		byte[] cipher = (byte[]) ApiWrapperForAlgorithm.aesGcm128EncryptData(DATA, key).get("data");
		assertArrayEquals(DATA, (byte[]) ApiWrapperForAlgorithm.aesGcm128DecryptData(cipher, key).get("data"));
		// Flipping the low bit of the last byte must make GCM decryption fail with -5002 instead
		// of returning altered data.
		cipher[cipher.length - 1] ^= 1;
		assertEquals("-5002", ApiWrapperForAlgorithm.aesGcm128DecryptData(cipher, key).get("status"));

		String key256 = key(32);
		String iv = key(16);
		// AES-256 takes a 32-byte key, given as 64 hex characters, and a separate 16-byte IV.
		cipher = (byte[]) ApiWrapperForAlgorithm.aes256EncryptData(DATA, key256, iv).get("data");
		assertArrayEquals(DATA, (byte[]) ApiWrapperForAlgorithm.aes256DecryptData(cipher, key256, iv).get("data"));
	}

	@Test
	void sm4RoundTripsAndRejectsWrongKeyLength() {
		String key = key(16);
		String iv = key(16);
		// sm4EncryptData takes only a key while the CBC form also takes the IV, and an 8-byte key
		// yields -5001.
		byte[] cipher = (byte[]) ApiWrapperForAlgorithm.sm4EncryptData(DATA, key).get("data");
		assertArrayEquals(DATA, (byte[]) ApiWrapperForAlgorithm.sm4DecryptData(cipher, key).get("data"));
		cipher = (byte[]) ApiWrapperForAlgorithm.sm4CBCEncryptData(DATA, key, iv).get("data");
		assertArrayEquals(DATA, (byte[]) ApiWrapperForAlgorithm.sm4CBCDecryptData(cipher, key, iv).get("data"));
		assertEquals("-5001", ApiWrapperForAlgorithm.sm4EncryptData(DATA, key(8)).get("status"));
	}

	@Test
	void filesHashAndEncrypt(@TempDir Path dir) throws Exception {
		Path plain = Files.write(dir.resolve("plain.txt"), DATA);
		// The file hash must equal the in-memory SM3 digest of the same bytes, and a missing path
		// must give a non-zero status.
		assertEquals(ApiWrapperForAlgorithm.sm3Data(DATA).get("digest"), ApiWrapperForAlgorithm.sm3HashWithFilePath(plain.toString()).get("digest"));
		assertNotEquals("0", ApiWrapperForAlgorithm.sm3HashWithFilePath(dir.resolve("missing").toString()).get("status"));

		String key = key(16);
		String cipher = dir.resolve("cipher.bin").toString();
		String back = dir.resolve("back.txt").toString();
		// Encrypting to cipher.bin and decrypting to back.txt must restore the original file
		// bytes.
		assertEquals("0", ApiWrapperForAlgorithm.sm4EncryptFile(plain.toString(), cipher, key).get("status"));
		assertEquals("0", ApiWrapperForAlgorithm.sm4DecryptFile(cipher, back, key).get("status"));
		assertArrayEquals(DATA, Files.readAllBytes(Path.of(back)));
	}
}

/*
 * Checks the public-key primitives of ApiWrapperForAlgorithm as round trips: each private key must
 * decrypt what its public half encrypted, and each signature must verify for DATA but not for
 * OTHER, which differs only in the amount. checkPair runs that routine for RSA, ECC and SM2
 * through method references, so all three are held to the same checks. The PKI test builds its own
 * CA with BouncyCastle in caCert, then issues, certifies, decodes and signs with a user
 * certificate; CertStoreTest reuses caCert. start loads the SDK into a temp folder once before any
 * test.
 */
package com.cytavio.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsymmetricTest {
	private static final byte[] DATA = "pay 100 to Alice".getBytes(StandardCharsets.UTF_8);
	private static final byte[] OTHER = "pay 900 to Alice".getBytes(StandardCharsets.UTF_8);
	private static final String UID = "alice@example.com";

	@BeforeAll
	static void start(@TempDir Path dir) {
		ApiWrapperForAlgorithmSSE.ResLocationPath = dir + File.separator;
		ApiWrapperForAlgorithmSSE.initEnv(null, "test");
	}

	/**
	 * Verification takes three inputs, which no java.util.function type accepts, so the verifiers
	 * are passed through this interface.
	 */
	interface Verifier {
		Map<String, String> verify(byte[] data, String sign, String publicKey);
	}

	/**
	 * Encrypts DATA under pubKey and expects the decrypted data field to match it byte for byte,
	 * then checks that one signature is accepted for DATA and rejected for OTHER.
	 */
	private static void checkPair(Map<String, String> pair, BiFunction<byte[], String, Map<String, String>> encrypt,
			BiFunction<String, String, Map<String, Object>> decrypt, BiFunction<byte[], String, Map<String, String>> sign, Verifier verifier) {
		String cipher = encrypt.apply(DATA, pair.get("pubKey")).get("data");
		assertArrayEquals(DATA, (byte[]) decrypt.apply(cipher, pair.get("priKey")).get("data"));
		String signature = sign.apply(DATA, pair.get("priKey")).get("sign");
		assertEquals("true", verifier.verify(DATA, signature, pair.get("pubKey")).get("verify"));
		assertEquals("false", verifier.verify(OTHER, signature, pair.get("pubKey")).get("verify"));
	}

	@Test
	void rsa() {
		checkPair(ApiWrapperForAlgorithm.rsaGenerateKeyPairs(), ApiWrapperForAlgorithm::rsaEncrypt, ApiWrapperForAlgorithm::rsaDecrypt,
				ApiWrapperForAlgorithm::rsaDoSign, ApiWrapperForAlgorithm::rsaVerifySign);
	}

	@Test
	void ecc() {
		checkPair(ApiWrapperForAlgorithm.eccGenerateKeyPairs(), ApiWrapperForAlgorithm::eccEncrypt, ApiWrapperForAlgorithm::eccDecrypt,
				ApiWrapperForAlgorithm::eccDoSign, ApiWrapperForAlgorithm::eccVerifySign);
	}

	@Test
	void sm2WithUidP1AndP1Std() {
		Map<String, String> pair = ApiWrapperForAlgorithm.sm2GenerateKeyPairs();
		checkPair(pair, ApiWrapperForAlgorithm::sm2Encrypt, ApiWrapperForAlgorithm::sm2Decrypt,
				(data, key) -> ApiWrapperForAlgorithm.sm2DoSign(data, UID, key), (data, sign, key) -> ApiWrapperForAlgorithm.sm2VerifySign(data, sign, UID, key));
		String pub = pair.get("pubKey");
		String sign = ApiWrapperForAlgorithm.sm2DoSign(DATA, UID, pair.get("priKey")).get("sign");
		// The uid takes part in SM2 signing, so a signature made for one uid fails when verified
		// with another.
		assertEquals("false", ApiWrapperForAlgorithm.sm2VerifySign(DATA, sign, "bob@example.com", pub).get("verify"));

		// A P1 signature made with a null uid verifies through the plain sm2VerifySign with a null
		// uid, while the P1STD form decodes to exactly 64 bytes and is checked with its own
		// verifier.
		sign = ApiWrapperForAlgorithm.sm2DoSignP1(DATA, null, pair.get("priKey")).get("sign");
		assertEquals("true", ApiWrapperForAlgorithm.sm2VerifySign(DATA, sign, null, pub).get("verify"));
		sign = ApiWrapperForAlgorithm.sm2DoSignP1STD(DATA, UID, pair.get("priKey")).get("sign");
		assertEquals(64, Base64.getDecoder().decode(sign).length);
		assertEquals("true", ApiWrapperForAlgorithm.sm2VerifySignP1STD(DATA, sign, UID, pub).get("verify"));
		assertEquals("false", ApiWrapperForAlgorithm.sm2VerifySignP1STD(OTHER, sign, UID, pub).get("verify"));
	}

	@Test
	void badKeysAndSignatures() {
		Map<String, String> pair = ApiWrapperForAlgorithm.rsaGenerateKeyPairs();
		// A key that is not Base64 and a Base64 string that fails key parsing both yield status
		// -5001, but a bad signature yields verify false rather than an error status.
		assertEquals("-5001", ApiWrapperForAlgorithm.rsaEncrypt(DATA, "not a key").get("status"));
		assertEquals("-5001", ApiWrapperForAlgorithm.rsaDoSign(DATA, "bm90IGEga2V5").get("status"));
		assertEquals("false", ApiWrapperForAlgorithm.rsaVerifySign(DATA, "AAAA", pair.get("pubKey")).get("verify"));
	}

	/** A self-signed SM2 CA certificate made with BouncyCastle. */
	static String caCert(Map<String, String> pair, String name) throws Exception {
		// Issuer and subject share one name, the serial is 1, and validity runs from now for
		// 86400000 ms (24 hours); pubKey is read as a SubjectPublicKeyInfo and priKey as a PKCS#8
		// PrivateKeyInfo, both Base64 DER.
		X500Name subject = new X500Name("CN=" + name);
		byte[] cert = new X509v3CertificateBuilder(subject, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), subject,
				SubjectPublicKeyInfo.getInstance(Base64.getDecoder().decode(pair.get("pubKey"))))
				.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(new BouncyCastleProvider())
						.build(BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(Base64.getDecoder().decode(pair.get("priKey"))))))
				.getEncoded();
		// The DER certificate is wrapped as PEM with MIME Base64 line breaks, the text form the
		// SDK's certificate calls receive.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert) + "\n-----END CERTIFICATE-----\n";
	}

	@Test
	void pkiIssuesChecksAndDecodes() throws Exception {
		Map<String, String> subject = new HashMap<>(Map.of("country_name", "CN", "st_name", "Beijing", "local_name", "Haidian",
				"org_name", "Welnerix", "org_unit", "Dev", "common_name", "Alice"));
		// Without an emailaddress field the CSR call returns -5001; the map is a mutable copy so
		// that the field can be added for the second try.
		assertEquals("-5001", ApiWrapperForAlgorithm.xdPkiGenSM2KeyWithCSR(subject).get("status"));
		subject.put("emailaddress", "alice@example.com");
		// This call names its key fields prikey and pubkey in lower case, unlike the priKey and
		// pubKey returned by sm2GenerateKeyPairs.
		Map<String, String> user = ApiWrapperForAlgorithm.xdPkiGenSM2KeyWithCSR(subject);
		assertTrue(user.get("csr").startsWith("-----BEGIN CERTIFICATE REQUEST-----"));

		Map<String, String> caPair = ApiWrapperForAlgorithm.sm2GenerateKeyPairs();
		String ca = caCert(caPair, "Test CA");
		// Issued with serial 7 and validity argument 30, the certificate is certified by its
		// issuer but not by a CA of the same name with another key, so the check rests on the
		// signature rather than the name.
		String cert = ApiWrapperForAlgorithm.xdPkiCACertIssue(user.get("csr"), ca, caPair.get("priKey"), 7, 30).get("cert");
		assertEquals("true", ApiWrapperForAlgorithm.xdPkiCACertCertify(cert, ca).get("verify"));
		assertEquals("false", ApiWrapperForAlgorithm.xdPkiCACertCertify(cert, caCert(ApiWrapperForAlgorithm.sm2GenerateKeyPairs(), "Test CA")).get("verify"));

		// A signature from the user's private key verifies against the certificate, which shows
		// the certificate carries that key.
		String sign = ApiWrapperForAlgorithm.sm2DoSign(DATA, UID, user.get("prikey")).get("sign");
		assertEquals("true", ApiWrapperForAlgorithm.xdPkiCASignVerifyByCert(DATA, UID, sign, cert).get("verify"));
		assertEquals("false", ApiWrapperForAlgorithm.xdPkiCASignVerifyByCert(OTHER, UID, sign, cert).get("verify"));

		// The decoded text must hold the subject, the issuer and the serial given at issue; data
		// is passed as the failure message.
		String data = ApiWrapperForAlgorithm.xdPkiCADecodeCert(cert).get("data");
		assertTrue(data.contains("CN=Alice") && data.contains("issuer=CN=Test CA") && data.contains("serial=7"), data);

		// sm2DoSignP7 is overloaded: with three arguments it makes a PKCS#7 signature from the key
		// and certificate, and with four it checks one against a public key and returns verify.
		String p7 = ApiWrapperForAlgorithm.sm2DoSignP7(DATA, user.get("prikey"), cert).get("sign");
		assertEquals("true", ApiWrapperForAlgorithm.sm2DoSignP7(DATA, p7, null, user.get("pubkey")).get("verify"));
		assertEquals("false", ApiWrapperForAlgorithm.sm2DoSignP7(OTHER, p7, null, user.get("pubkey")).get("verify"));
	}
}

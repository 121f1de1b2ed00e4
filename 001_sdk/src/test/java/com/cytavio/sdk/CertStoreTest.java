/*
 * Tests the per-user certificate store of ApiWrapperForCert. genP10 makes a key pair under a PIN,
 * the test CA issues the CSR, and importCert binds the certificate to the user for export,
 * signing, PIN change and deletion. start loads the SDK into a temp folder and creates one SM2 CA
 * pair and certificate, which issue and publicKey share across all tests. Each test enrols its own
 * user id so that stored keys and certificates do not interfere.
 */
package com.cytavio.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertStoreTest {
	private static final byte[] DATA = "sign me".getBytes(StandardCharsets.UTF_8);
	private static final Map<String, String> SUBJECT = Map.of("country_name", "CN", "org_name", "Welnerix", "common_name", "Erin");
	private static Map<String, String> caPair;
	private static String ca;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		ApiWrapperForCert.ResLocationPath = dir + File.separator;
		ApiWrapperForCert.initEnv(null, "test");
		caPair = ApiWrapperForAlgorithm.sm2GenerateKeyPairs();
		ca = AsymmetricTest.caCert(caPair, "Store CA");
	}

	private static String issue(String csr) {
		// Every certificate is issued from the shared CA with serial 3 and validity argument 30.
		return ApiWrapperForAlgorithm.xdPkiCACertIssue(csr, ca, caPair.get("priKey"), 3, 30).get("cert");
	}

	private static String publicKey(String cert) throws Exception {
		// Strips the PEM armour lines, MIME-decodes the rest, and returns the SubjectPublicKeyInfo
		// as Base64 DER, the public-key form the verify calls take.
		byte[] der = Base64.getMimeDecoder().decode(cert.replaceAll("-----[A-Z ]+-----", ""));
		return Base64.getEncoder().encodeToString(new X509CertificateHolder(der).getSubjectPublicKeyInfo().getEncoded());
	}

	/** A user with an imported SM2 certificate; returns the certificate. */
	private static String enrol(String userId, String pin) {
		// Generates the key and CSR under the PIN, issues the CSR and imports the result, failing
		// the test at once if import does not return 0.
		String cert = issue(ApiWrapperForCert.genP10(null, userId, pin, ApiWrapperForCert.KEY_TYPE_SM2, SUBJECT).get("csr"));
		assertEquals("0", ApiWrapperForCert.importCert(null, userId, cert).get("status"));
		return cert;
	}

	@Test
	void importExportAndSign() throws Exception {
		// A null subject map is rejected with -5001.
		assertEquals("-5001", ApiWrapperForCert.genP10(null, "frank", "1234", ApiWrapperForCert.KEY_TYPE_SM2, null).get("status"));
		String csr = ApiWrapperForCert.genP10(null, "frank", "1234", ApiWrapperForCert.KEY_TYPE_SM2, SUBJECT).get("csr");
		// foreign is a valid certificate for a key pair made outside this user's store, so
		// importCert rejects it.
		String foreign = issue(ApiWrapperForAlgorithm.xdPkiGenSM2KeyWithCSR(new HashMap<>(Map.of("country_name", "CN", "st_name", "BJ",
				"local_name", "HD", "org_name", "O", "org_unit", "U", "common_name", "X", "emailaddress", "x@example.com"))).get("csr"));
		assertEquals("-5001", ApiWrapperForCert.importCert(null, "frank", foreign).get("status"));
		// Before import there is nothing to export, which gives -5003; after import, exportCert
		// returns exactly the imported PEM.
		assertEquals("-5003", ApiWrapperForCert.exportCert(null, "frank").get("status"));

		String cert = issue(csr);
		assertEquals("0", ApiWrapperForCert.importCert(null, "frank", cert).get("status"));
		assertEquals(cert, ApiWrapperForCert.exportCert(null, "frank").get("cert"));

		// A default-type signature verifies against the certificate with the same uid, while a
		// PKCS7-type signature is checked with the public key taken from the certificate.
		String sign = ApiWrapperForCert.sign(null, "frank", ApiWrapperForCert.SIGN_AUTH_TYPE_PIN, "1234", ApiWrapperForCert.SIGN_TYPE_DEF, DATA, "uid-f").get("sign");
		assertEquals("true", ApiWrapperForAlgorithm.xdPkiCASignVerifyByCert(DATA, "uid-f", sign, cert).get("verify"));
		String p7 = ApiWrapperForCert.sign(null, "frank", ApiWrapperForCert.SIGN_AUTH_TYPE_PIN, "1234", ApiWrapperForCert.SIGN_TYPE_PKCS7, DATA, null).get("sign");
		assertEquals("true", ApiWrapperForAlgorithm.sm2DoSignP7(DATA, p7, null, publicKey(cert)).get("verify"));

		// A wrong PIN yields -5004 and an empty PIN yields -5001, so the two cases report
		// different statuses.
		assertEquals("-5004", ApiWrapperForCert.sign(null, "frank", "0", "9999", ApiWrapperForCert.SIGN_TYPE_DEF, DATA, null).get("status"));
		assertEquals("-5001", ApiWrapperForCert.sign(null, "frank", "0", "", ApiWrapperForCert.SIGN_TYPE_DEF, DATA, null).get("status"));
	}

	@Test
	void rsaKeysSignWithRsa() throws Exception {
		// genP10 can also make an RSA key, which the SM2 CA still issues; its signature verifies
		// with rsaVerifySign on the certificate's public key.
		String cert = issue(ApiWrapperForCert.genP10(null, "grace", "1234", ApiWrapperForCert.KEY_TYPE_RSA, SUBJECT).get("csr"));
		assertEquals("0", ApiWrapperForCert.importCert(null, "grace", cert).get("status"));
		String sign = ApiWrapperForCert.sign(null, "grace", "0", "1234", ApiWrapperForCert.SIGN_TYPE_DEF, DATA, null).get("sign");
		assertEquals("true", ApiWrapperForAlgorithm.rsaVerifySign(DATA, sign, publicKey(cert)).get("verify"));
	}

	@Test
	void changePin() {
		enrol("heidi", "1111");
		// After changePin only the new PIN signs, and the old one gets -5004.
		assertEquals("0", ApiWrapperForCert.changePin(null, "heidi", "1111", "2222").get("status"));
		assertEquals("-5004", ApiWrapperForCert.sign(null, "heidi", "0", "1111", ApiWrapperForCert.SIGN_TYPE_DEF, DATA, null).get("status"));
		assertEquals("0", ApiWrapperForCert.sign(null, "heidi", "0", "2222", ApiWrapperForCert.SIGN_TYPE_DEF, DATA, null).get("status"));
	}

	@Test
	void deleteWithPinRemovesKeysThenCert() {
		enrol("ivan", "1234");
		// A wrong PIN leaves both certificate and key usable; the right PIN removes both, so
		// export and sign then return -5003.
		assertEquals("-5004", ApiWrapperForCert.deleteCert(null, "4321", "ivan").get("status"));
		assertEquals("0", ApiWrapperForCert.exportCert(null, "ivan").get("status"));
		assertEquals("0", ApiWrapperForCert.sign(null, "ivan", "0", "1234", ApiWrapperForCert.SIGN_TYPE_DEF, DATA, null).get("status"));

		assertEquals("0", ApiWrapperForCert.deleteCert(null, "1234", "ivan").get("status"));
		assertEquals("-5003", ApiWrapperForCert.exportCert(null, "ivan").get("status"));
		assertEquals("-5003", ApiWrapperForCert.sign(null, "ivan", "0", "1234", ApiWrapperForCert.SIGN_TYPE_DEF, DATA, null).get("status"));
	}

	@Test
	void deleteWithoutPinRemovesCertAndCollaborativeKeys() {
		enrol("judy", "1234");
		// The collaborative request needs a server token from securityTokenEncode, and that call
		// creates the key pairs that hasKeyPairs then reports.
		String serverToken = ApiWrapperForAlgorithm.securityTokenEncode("s", "000102030405060708090a0b0c0d0e0f").get("token");
		ApiWrapperForCert.sseGMESM2CollaboReqToken(null, serverToken, "judy", "CN", null, null, null, null, "Judy", null);
		assertEquals("0", ApiWrapperForCert.hasKeyPairs(null, "judy").get("status"));

		// The two-argument deleteCert takes no PIN and removes both the certificate and those
		// collaborative key pairs.
		assertEquals("0", ApiWrapperForCert.deleteCert(null, "judy").get("status"));
		assertEquals("-5003", ApiWrapperForCert.exportCert(null, "judy").get("status"));
		assertEquals("-5003", ApiWrapperForCert.hasKeyPairs(null, "judy").get("status"));
	}
}

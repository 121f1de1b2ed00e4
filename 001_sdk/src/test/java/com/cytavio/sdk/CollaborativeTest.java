/*
 * Tests the two-party SM2 schemes and token helpers. The client and server each hold a share of
 * the private key and exchange partial results, ending with a signature or CSR that plain SM2
 * verification accepts under the joint public key. Tokens passed between the parties are bound to
 * ROOT_KEY: the server calls must be given the same key, and a changed key makes them return
 * -5002. Further tests cover the OTP, white-box and wkey helpers, and start loads the SDK into a
 * temp folder first.
 */
package com.cytavio.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollaborativeTest {
	private static final byte[] DATA = "transfer 500".getBytes(StandardCharsets.UTF_8);
	private static final byte[] OTHER = "transfer 900".getBytes(StandardCharsets.UTF_8);
	private static final String ROOT_KEY = "000102030405060708090a0b0c0d0e0f";

	@BeforeAll
	static void start(@TempDir Path dir) {
		ApiWrapperForAlgorithmSSE.ResLocationPath = dir + File.separator;
		ApiWrapperForAlgorithmSSE.initEnv(null, "test");
	}

	@Test
	void twoPartySignatureVerifiesAsSm2() {
		// The order is fixed: the server needs the client's subPubKey to derive the joint pubKey,
		// the client's first step needs that pubKey, the server signs the client's subSign with
		// its own share, and the client's second step needs that result plus its subPriKey and
		// param.
		Map<String, String> client = ApiWrapperForAlgorithm.collaboSM2ClientGenKeypairs();
		Map<String, String> server = ApiWrapperForAlgorithm.collaboSM2ServerGenKeypairs(client.get("subPubKey"));
		String pubKey = server.get("pubKey");
		Map<String, String> first = ApiWrapperForAlgorithm.collaboSM2ClientFirstDoSign(DATA, "uid-1", pubKey);
		String serverSign = ApiWrapperForAlgorithm.collaboSM2ServerDoSign(first.get("subSign"), server.get("subPriKey")).get("subSign");
		String sign = ApiWrapperForAlgorithm.collaboSM2ClientSecondDoSign(serverSign, client.get("subPriKey"), first.get("param")).get("sign");
		assertEquals("true", ApiWrapperForAlgorithm.sm2VerifySign(DATA, sign, "uid-1", pubKey).get("verify"));
		assertEquals("false", ApiWrapperForAlgorithm.sm2VerifySign(OTHER, sign, "uid-1", pubKey).get("verify"));
	}

	@Test
	void securityTokenRoundTrip() {
		// The token must decode back to its text under the same root key and fail with -5002 under
		// a changed one.
		String token = ApiWrapperForAlgorithm.securityTokenEncode("session 42", ROOT_KEY).get("token");
		assertEquals("session 42", ApiWrapperForAlgorithm.securityTokenDecode(token, ROOT_KEY).get("text"));
		assertEquals("-5002", ApiWrapperForAlgorithm.securityTokenDecode(token, ROOT_KEY.replace('0', 'f')).get("status"));
	}

	@Test
	void collaborativeCertificateAndSignature() throws Exception {
		String serverToken = ApiWrapperForAlgorithm.securityTokenEncode("session 7", ROOT_KEY).get("token");
		// The request token carries the user id and subject fields, and the server opens it only
		// with the matching root key.
		String reqToken = ApiWrapperForCert.sseGMESM2CollaboReqToken(null, serverToken, "carol", "CN", "Beijing", "Haidian", "Welnerix", "Dev",
				"Carol", "carol@example.com").get("token");
		assertEquals("-5002", ApiWrapperForAlgorithm.collaboSM2ServerProcessSSEGenKeypairToken(reqToken, ROOT_KEY.replace('0', 'f')).get("status"));
		// The server returns the joint pubKey, its own share subPriKey and a response token, from
		// which the client builds the CSR.
		Map<String, String> server = ApiWrapperForAlgorithm.collaboSM2ServerProcessSSEGenKeypairToken(reqToken, ROOT_KEY);
		String pubKey = server.get("pubKey");
		String csr = ApiWrapperForCert.sseGMESM2CollaboGetCsrViaRespToken(null, serverToken, "carol", server.get("token")).get("csr");

		// The CSR must name the subject, hold exactly the joint public key and carry a
		// self-signature valid under it, so it was signed with the joint key.
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csr.replaceAll("-----[A-Z ]+-----", "")));
		assertTrue(request.getSubject().toString().contains("CN=Carol"));
		assertArrayEquals(Base64.getDecoder().decode(pubKey), request.getSubjectPublicKeyInfo().getEncoded());
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(request.getSubjectPublicKeyInfo())));
		assertEquals("0", ApiWrapperForCert.hasKeyPairs(null, "carol").get("status"));

		// Step 1 gives a token for the server and cli_ctx_params, which the client must keep for
		// step 2; the final signature verifies with a null uid.
		Map<String, String> step1 = ApiWrapperForCert.sseGMESM2CollaboDoSignStep1(null, serverToken, "carol", DATA);
		String respToken = ApiWrapperForAlgorithm.collaboSM2ServerProcessSSEDoSignToken(step1.get("token"), server.get("subPriKey"), ROOT_KEY).get("token");
		String sign = ApiWrapperForCert.sseGMESM2CollaboDoSignStep2(null, serverToken, "carol", DATA, respToken, step1.get("cli_ctx_params")).get("sign");
		assertEquals("true", ApiWrapperForAlgorithm.sm2VerifySign(DATA, sign, null, pubKey).get("verify"));
		assertEquals("false", ApiWrapperForAlgorithm.sm2VerifySign(OTHER, sign, null, pubKey).get("verify"));
	}

	@Test
	void otpFollowsRfc6238AndChecksLevel1Tokens() {
		String seed = "3132333435363738393031323334353637383930";
		// These are eight-digit codes with 30-second steps: time 59 falls in step 1 and time
		// 1111111109 in step 37037036, and each must give its expected code.
		assertEquals("94287082", ApiWrapperForAlgorithm.ztsSpaServerGetOTP(seed, 59, 8, 30, 0).get("otp"));
		assertEquals("07081804", ApiWrapperForAlgorithm.ztsSpaServerGetOTP(seed, 1111111109, 8, 30, 0).get("otp"));

		// A code for the current time passes level-1 auth when sent as seed:code; a code one
		// higher, wrapped to six digits so that 999999 becomes 000000, must not pass.
		String otp = ApiWrapperForAlgorithm.ztsSpaServerGetOTP(seed, (int) (System.currentTimeMillis() / 1000), 6, 30, 0).get("otp");
		assertEquals("0", ApiWrapperForAlgorithm.ztsSpaServerLevel1TokenAuth(seed + ":" + otp).get("status"));
		String wrong = String.format("%06d", (Integer.parseInt(otp) + 1) % 1000000);
		assertNotEquals("0", ApiWrapperForAlgorithm.ztsSpaServerLevel1TokenAuth(seed + ":" + wrong).get("status"));
	}

	@Test
	void whiteboxUsesAllInputs() {
		byte[] rkey = new byte[16];
		byte[] iv = new byte[16];
		Map<String, String> box = ApiWrapperForAlgorithm.rkeyAes128GenerateWhiteBox(rkey, iv, "request-1", "key-1");
		// Equal inputs must give the same b64str and a different key id a different one; an 8-byte
		// rkey is rejected with -5001.
		assertEquals(box.get("b64str"), ApiWrapperForAlgorithm.rkeyAes128GenerateWhiteBox(rkey, iv, "request-1", "key-1").get("b64str"));
		assertNotEquals(box.get("b64str"), ApiWrapperForAlgorithm.rkeyAes128GenerateWhiteBox(rkey, iv, "request-1", "key-2").get("b64str"));
		assertTrue(box.get("devinfo").length() > 0);
		assertEquals("-5001", ApiWrapperForAlgorithm.rkeyAes128GenerateWhiteBox(new byte[8], iv, "request-1", "key-1").get("status"));
	}

	@Test
	void wkeyRoundTrip() {
		byte[] r1 = "first half".getBytes(StandardCharsets.UTF_8);
		byte[] r2 = "second half".getBytes(StandardCharsets.UTF_8);
		// The halves must be given in the same roles to decrypt, and passing r1 twice gives -5002.
		String token = ApiWrapperForAlgorithm.wkeyDoEncrypt(r1, r2, DATA).get("token");
		assertArrayEquals(DATA, (byte[]) ApiWrapperForAlgorithm.wkeyDoDecrypt(r1, r2, token).get("data"));
		assertEquals("-5002", ApiWrapperForAlgorithm.wkeyDoDecrypt(r1, r1, token).get("status"));
	}
}

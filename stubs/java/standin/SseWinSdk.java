/*
 * processCmd, synchronized on the class, passes each command to run, whose switch casts the
 * positional arguments itself; a Fail from a helper returns its status, argument, cast, index,
 * I/O, key and parameter exceptions give -5001, and any other exception -5002. Keys live in the
 * static maps users, appKeys and userKeys, and RANDOM, which 0xC1F7 reseeds, supplies nonces,
 * scalars and generated keys. Order matters: app-key commands need a key set by 0xC173, and a
 * stored user needs 0xC120, then 0xC10F with a certificate for its pending key, then 0xC10C before
 * 0xC122 can sign.
 */
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the native library sse_win_sdk.dll: stubs/native/sse_win_sdk.c forwards
 * ApiNative.nativeInit and ApiNative.processCmd here. A reply is "status|field|...": 0 is success,
 * -5001 a bad or missing parameter, -5002 a decryption or verification failure, -5003 no such key,
 * user or certificate, -5004 a wrong PIN. All state lives in memory for the process.
 */
public class SseWinSdk {
	private static final String BAD_PARAM = "-5001";
	private static final String FAILED = "-5002";
	private static final String NO_SUCH = "-5003";
	private static final String WRONG_PIN = "-5004";
	private static final String BC = "BC";
	private static final String SM2_SIGN = "SM3withSM2";
	private static final String SM4_ECB = "SM4/ECB/PKCS7Padding";
	private static final String DEFAULT_UID = "1234567812345678";
	private static final HexFormat HEX = HexFormat.of();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECPoint G = SM2.getG();
	private static final BigInteger N = SM2.getN();

	/** The certificate store's entry for a user id. */
	private static class User {
		String pin;
		KeyPair pending;
		KeyPair keys;
		String cert;
		BigInteger collaboKey;
		BigInteger csrNonce;
		X500Name collaboSubject;
		ECPoint collaboPublic;
	}

	private static final Map<String, User> users = new HashMap<>();
	/** Business id to {version, hex SM4 key}. */
	private static final Map<String, String[]> appKeys = new HashMap<>();
	/** "businessId/userId" to the SM2 user key. */
	private static final Map<String, PrivateKey> userKeys = new HashMap<>();

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public static String appId;
	public static String url;

	/** Ends a command with the given status. */
	private static class Fail extends RuntimeException {
		final String status;

		Fail(String status) {
			this.status = status;
		}
	}

	public static int nativeInit() {
		return 0;
	}

	public static synchronized Object processCmd(int funcid, Object reserved1, Object[] args) {
		try {
			return run(funcid, args);
		} catch (Fail e) {
			return e.status;
		} catch (IllegalArgumentException | NullPointerException | ClassCastException | IndexOutOfBoundsException | IOException
				| InvalidKeyException | InvalidKeySpecException | InvalidAlgorithmParameterException e) {
			return BAD_PARAM;
		} catch (Exception e) {
			return FAILED;
		}
	}

	private static String run(int cmd, Object[] a) throws Exception {
		switch (cmd) {
		case 0:
			appId = (String) a[0];
			url = (String) a[1];
			return "0";
		case 49153: {
			byte[] rkey = (byte[]) a[1];
			if (rkey.length != 16) {
				return BAD_PARAM;
			}
			// a plain stand-in for the whitebox: requestToken and rkeyId under AES-128-CBC with rkey and iv
			byte[] plain = ((String) a[3] + a[4]).getBytes(StandardCharsets.UTF_8);
			return ok(b64(cipher("AES/CBC/PKCS7Padding", true, rkey, (byte[]) a[2], plain)), devinfo());
		}
		case 49154:
			return symmetric((String) a[0], (byte[]) a[1], HEX.parseHex((String) a[2]), a[3] == null ? null : HEX.parseHex((String) a[3]));
		case 49155:
			return ok(HEX.formatHex(MessageDigest.getInstance(((String) a[0]).substring(7), BC).digest((byte[]) a[1])));
		case 49156: {
			Mac mac = Mac.getInstance("Hmac" + ((String) a[0]).substring(7), BC);
			mac.init(new SecretKeySpec((byte[]) a[2], mac.getAlgorithm()));
			return ok(HEX.formatHex(mac.doFinal((byte[]) a[1])));
		}
		case 49157:
			return ok(HEX.formatHex(random(Integer.parseInt((String) a[0]))));
		case 49158:
			return ok(HEX.formatHex(MessageDigest.getInstance("SM3", BC).digest(Files.readAllBytes(Path.of((String) a[0])))));
		case 49159:
		case 49160:
			Files.write(Path.of((String) a[1]), cipher(SM4_ECB, cmd == 49159, HEX.parseHex((String) a[2]), null,
					Files.readAllBytes(Path.of((String) a[0]))));
			return "0";
		case 49169: {
			KeyPair pair = keyPair((String) a[0]);
			return ok(b64(pair.getPrivate().getEncoded()), b64(pair.getPublic().getEncoded()));
		}
		case 49170:
			return ok(b64(asymmetric((String) a[0], true, pubKey(a[2]), (byte[]) a[1])));
		case 49171:
			return ok(b64(asymmetric((String) a[0], false, priKey(a[2]), unb64(a[1]))));
		case 49172: {
			String type = (String) a[0];
			PrivateKey key = priKey(a[2]);
			if (type.endsWith("p7")) {
				return ok(b64(p7Sign(key, der(a[4]), (byte[]) a[1])));
			}
			byte[] sign = sign(sigAlg(type), key, (byte[]) a[1], a[3]);
			if (type.endsWith("p1std")) {
				ASN1Sequence rs = ASN1Sequence.getInstance(sign);
				sign = Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue()),
						BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(1)).getValue()));
			}
			return ok(b64(sign));
		}
		case 49173: {
			String type = (String) a[0];
			byte[] sign = unb64(a[2]);
			PublicKey key = pubKey(a[3]);
			if (type.endsWith("p7")) {
				return ok(String.valueOf(p7Verify(key, (byte[]) a[1], sign)));
			}
			if (type.endsWith("p1std")) {
				sign = derSign(new BigInteger(1, Arrays.copyOf(sign, 32)), new BigInteger(1, Arrays.copyOfRange(sign, 32, sign.length)));
			}
			return ok(String.valueOf(verify(sigAlg(type), key, (byte[]) a[1], sign, a[4])));
		}
		case 49200: {
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(der(a[0]));
			if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getSubjectPublicKeyInfo()))) {
				return FAILED;
			}
			X509CertificateHolder ca = new X509CertificateHolder(der(a[1]));
			long now = System.currentTimeMillis();
			return ok(pem("CERTIFICATE", new X509v3CertificateBuilder(ca.getSubject(), new BigInteger((String) a[3]), new Date(now),
					new Date(now + Long.parseLong((String) a[4]) * 86400000L), request.getSubject(), request.getSubjectPublicKeyInfo())
					.build(signer(priKey(a[2]))).getEncoded()));
		}
		case 49201: {
			X509CertificateHolder cert = new X509CertificateHolder(der(a[0]));
			X509CertificateHolder ca = new X509CertificateHolder(der(a[1]));
			boolean valid;
			try {
				valid = cert.getIssuer().equals(ca.getSubject())
						&& cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(ca.getSubjectPublicKeyInfo()));
			} catch (Exception e) {
				valid = false;
			}
			return ok(String.valueOf(valid));
		}
		case 49202: {
			PublicKey key = pubKey(new X509CertificateHolder(der(a[3])).getSubjectPublicKeyInfo());
			return ok(String.valueOf(verify(sigAlg(key), key, (byte[]) a[0], unb64(a[2]), a[1])));
		}
		case 49203: {
			X509CertificateHolder cert = new X509CertificateHolder(der(a[0]));
			return ok("subject=" + cert.getSubject() + "\nissuer=" + cert.getIssuer() + "\nserial=" + cert.getSerialNumber()
					+ "\nnotBefore=" + cert.getNotBefore().toInstant() + "\nnotAfter=" + cert.getNotAfter().toInstant());
		}
		case 49204: {
			KeyPair pair = keyPair("sm2");
			return ok(b64(pair.getPrivate().getEncoded()), b64(pair.getPublic().getEncoded()), csr(pair, subject(a, 1)));
		}
		// Two-party SM2: the client holds d1, the server d2, and the public key is ((d1 d2)^-1 - 1)G.
		case 49184: {
			BigInteger d1 = randomScalar();
			return ok(hex(d1), hex(G.multiply(d1.modInverse(N))));
		}
		case 49185: {
			BigInteger d2 = randomScalar();
			return ok(hex(d2), b64(sm2PublicKey(jointKey(d2, a[0])).getEncoded()));
		}
		case 49186: {
			ECPoint key = ((ECPublicKey) pubKey(a[2])).getQ();
			BigInteger k1 = randomScalar();
			return ok(hex(G.multiply(k1)) + "." + hex(digestE(a[1], key, (byte[]) a[0])), hex(k1));
		}
		case 49187: {
			String[] part = ((String) a[0]).split("\\.");
			return ok(serverSign(scalar(a[1]), part[0], part[1]));
		}
		case 49188:
			return ok(b64(clientSign(scalar(a[1]), scalar(a[2]), (String) a[0])));
		// The collaborative certificate. A client token is the server token, made by securityTokenEncode under the
		// root key, followed by the client's values, all joined by '.'.
		case 0xC174: {
			User user = users.computeIfAbsent((String) a[1], id -> new User());
			user.collaboKey = randomScalar();
			user.csrNonce = randomScalar();
			user.collaboSubject = subject(a, 2);
			return ok(a[0] + "." + hex(G.multiply(user.collaboKey.modInverse(N))) + "." + hex(G.multiply(user.csrNonce)) + "."
					+ b64(user.collaboSubject.getEncoded()));
		}
		case 49189: {
			String[] part = serverToken(a[0], a[1]);
			BigInteger d2 = randomScalar();
			ECPoint key = jointKey(d2, part[1]);
			byte[] info = csrInfo(X500Name.getInstance(unb64(part[3])), key).getEncoded(ASN1Encoding.DER);
			return ok(hex(key) + "." + serverSign(d2, part[2], hex(digestE(null, key, info))), hex(d2), b64(sm2PublicKey(key).getEncoded()));
		}
		case 0xC175: {
			User user = user(a[1]);
			String[] part = ((String) a[2]).split("\\.", 2);
			user.collaboPublic = point(part[0]);
			CertificationRequestInfo info = csrInfo(user.collaboSubject, user.collaboPublic);
			byte[] sign = clientSign(user.collaboKey, user.csrNonce, part[1]);
			return ok(pem("CERTIFICATE REQUEST", new CertificationRequest(info, new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3),
					new DERBitString(sign)).getEncoded()));
		}
		case 0xC176: {
			User user = user(a[1]);
			BigInteger k1 = randomScalar();
			return ok(a[0] + "." + hex(G.multiply(k1)) + "." + hex(digestE(null, user.collaboPublic, (byte[]) a[2])), hex(k1));
		}
		case 49190: {
			String[] part = serverToken(a[0], a[2]);
			return ok(serverSign(scalar(a[1]), part[1], part[2]));
		}
		case 0xC177:
			return ok(b64(clientSign(user(a[1]).collaboKey, scalar(a[4]), (String) a[3])));
		// A level-1 token is "hexSeed:otp", the OTP of that seed now (6 digits, 30 s steps from 0) or one step before.
		case 49232: {
			String[] token = ((String) a[0]).split(":");
			long now = System.currentTimeMillis() / 1000;
			return token[1].equals(totp(token[0], now, 6, 30, 0)) || token[1].equals(totp(token[0], now - 30, 6, 30, 0)) ? "0" : FAILED;
		}
		case 49233:
			return ok(totp((String) a[0], Long.parseLong((String) a[1]), Integer.parseInt((String) a[2]), Integer.parseInt((String) a[3]),
					Long.parseLong((String) a[4])));
		case 49404:
			return ok(b64(seal("SM4", wkey(a), (byte[]) a[2])));
		case 49405:
			return ok(b64(open("SM4", wkey(a), unb64(a[2]))));
		case 49406:
			return ok(b64(seal("SM4", HEX.parseHex((String) a[1]), ((String) a[0]).getBytes(StandardCharsets.UTF_8))));
		case 49407:
			return ok(new String(open("SM4", HEX.parseHex((String) a[1]), unb64(a[0])), StandardCharsets.UTF_8));
		case 0x8040:
			return ok(HEX.formatHex(MessageDigest.getInstance("SM3", BC).digest(devinfo().getBytes(StandardCharsets.UTF_8))));
		case 0x8041:
			return ok(devinfo());
		// App keys. An update packet, under the current key, holds "version:hexKey".
		case 0xC173:
			return ok(setAppKey(a[0], (String) a[1], (String) a[2]));
		case 0xC161:
			appKey(a[0]);
			return "0";
		case 0xC162:
			appKey(a[0]);
			appKeys.remove(a[0]);
			return "0";
		case 0xC163:
			return ok(appKey(a[0])[0]);
		case 0xC164:
			return ok(a[0] + ":" + appKey(a[0])[0]);
		case 0xC165: {
			String[] update = new String(open("SM4", appKeyBytes(a[0]), unb64(a[1])), StandardCharsets.UTF_8).split(":");
			setAppKey(a[0], update[0], update[1]);
			return "0";
		}
		// User keys. A user key packet, under the app key, holds the base64 PKCS#8 SM2 private key.
		case 0xC168:
			userKey(a);
			return "0";
		case 0xC169:
			userKey(a);
			userKeys.remove(a[0] + "/" + a[1]);
			return "0";
		case 0xC16A:
			appKey(a[0]);
			return ok(a[0] + ":" + a[1]);
		case 0xC16B:
			userKeys.put(a[0] + "/" + a[1], priKey(new String(open("SM4", appKeyBytes(a[0]), unb64(a[2])), StandardCharsets.UTF_8)));
			return "0";
		case 0xC16C:
			return ok(b64(sign(SM2_SIGN, userKey(a), (byte[]) a[2], null)));
		case 0xC16D:
			return ok(b64(seal("SM4", appKeyBytes(a[0]), (byte[]) a[2])));
		case 0xC16E:
			return ok(b64(open("SM4", appKeyBytes(a[0]), unb64(a[1]))));
		case 0xC1F7:
			if (((byte[]) a[0]).length == 0) {
				return BAD_PARAM;
			}
			RANDOM.setSeed((byte[]) a[0]);
			return "0";
		// The certificate store: a key pair waits under the user id and PIN until its certificate comes.
		case 0xC120: {
			if (a[0] == null || "".equals(a[0])) {
				return BAD_PARAM;
			}
			User user = users.containsKey(a[1]) ? user(a[0], a[1]) : new User();
			user.pin = (String) a[0];
			user.pending = keyPair((String) a[9]);
			users.put((String) a[1], user);
			return ok(csr(user.pending, subject(a, 2)));
		}
		case 0xC10F: {
			User user = user(a[0]);
			byte[] key = new X509CertificateHolder(der(a[1])).getSubjectPublicKeyInfo().getEncoded();
			if (user.pending == null || !Arrays.areEqual(key, user.pending.getPublic().getEncoded())) {
				return BAD_PARAM;
			}
			user.cert = (String) a[1];
			return "0";
		}
		case 0xC10C: {
			User user = user(a[0]);
			if (user.pending == null) {
				return NO_SUCH;
			}
			user.keys = user.pending;
			user.pending = null;
			return "0";
		}
		case 0xC112:
			return user(a[0]).collaboKey == null ? NO_SUCH : "0";
		case 0xC122: {
			User user = user(a[0], a[1]);
			if (user.keys == null || user.cert == null) {
				return NO_SUCH;
			}
			PrivateKey key = user.keys.getPrivate();
			byte[] data = (byte[]) a[2];
			return ok(b64("p7sign".equals(a[3]) ? p7Sign(key, der(user.cert), data) : sign(sigAlg(key), key, data, a[4])));
		}
		case 0xC110: {
			String cert = user(a[0]).cert;
			return cert == null ? NO_SUCH : ok(cert);
		}
		case 0xC128: {
			User user = user(a[0], a[1]);
			user.keys = null;
			user.pending = null;
			return "0";
		}
		case 0xC111:
			user(a[0]).cert = null;
			return "0";
		case 0xC130: {
			User user = user(a[1]);
			user.collaboKey = null;
			user.collaboPublic = null;
			return "0";
		}
		case 0xC129:
			if (a[2] == null || "".equals(a[2])) {
				return BAD_PARAM;
			}
			user(a[0], a[1]).pin = (String) a[2];
			return "0";
		default:
			return BAD_PARAM;
		}
	}

	private static String ok(String... fields) {
		return "0|" + String.join("|", fields);
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] unb64(Object text) {
		return Base64.getMimeDecoder().decode((String) text);
	}

	private static byte[] random(int size) {
		byte[] bytes = new byte[size];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	/** DER from PEM, the armour optional. */
	private static byte[] der(Object pem) {
		return unb64(((String) pem).replaceAll("-----[A-Z ]+-----", ""));
	}

	private static PrivateKey priKey(Object b64) throws IOException {
		return BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(unb64(b64)));
	}

	private static PublicKey pubKey(Object b64) throws IOException {
		return pubKey(SubjectPublicKeyInfo.getInstance(unb64(b64)));
	}

	private static PublicKey pubKey(SubjectPublicKeyInfo info) throws IOException {
		return BouncyCastleProvider.getPublicKey(info);
	}

	/** RSA-2048, ECC on P-256 or SM2, by the type's ending. */
	private static KeyPair keyPair(String type) throws GeneralSecurityException {
		boolean rsa = type.endsWith("rsa");
		KeyPairGenerator generator = KeyPairGenerator.getInstance(rsa ? "RSA" : "EC", BC);
		if (rsa) {
			generator.initialize(2048, RANDOM);
		} else {
			generator.initialize(new ECGenParameterSpec(type.endsWith("ecc") ? "secp256r1" : "sm2p256v1"), RANDOM);
		}
		return generator.generateKeyPair();
	}

	/** RSA with PKCS#1 v1.5 padding, ECIES, or SM2 in C1C3C2 order. */
	private static byte[] asymmetric(String type, boolean encrypt, Key key, byte[] data) throws Exception {
		if (type.endsWith("sm2")) {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(encrypt, encrypt ? new ParametersWithRandom(ECUtil.generatePublicKeyParameter((PublicKey) key), RANDOM)
					: ECUtil.generatePrivateKeyParameter((PrivateKey) key));
			return engine.processBlock(data, 0, data.length);
		}
		Cipher cipher = Cipher.getInstance(type.endsWith("rsa") ? "RSA/ECB/PKCS1Padding" : "ECIES", BC);
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, RANDOM);
		return cipher.doFinal(data);
	}

	/** The SM2 user id, 1234567812345678 when none is given. */
	private static byte[] uid(Object uid) {
		return (uid == null || "".equals(uid) ? DEFAULT_UID : (String) uid).getBytes(StandardCharsets.UTF_8);
	}

	private static Signature signature(String algorithm, Object uid) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(algorithm, BC);
		if (SM2_SIGN.equals(algorithm)) {
			signature.setParameter(new SM2ParameterSpec(uid(uid)));
		}
		return signature;
	}

	private static byte[] sign(String algorithm, PrivateKey key, byte[] data, Object uid) throws GeneralSecurityException {
		Signature signature = signature(algorithm, uid);
		signature.initSign(key, RANDOM);
		signature.update(data);
		return signature.sign();
	}

	/** A signature that does not check, or does not parse, is false. */
	private static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] sign, Object uid) {
		try {
			Signature signature = signature(algorithm, uid);
			signature.initVerify(key);
			signature.update(data);
			return signature.verify(sign);
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] derSign(BigInteger r, BigInteger s) throws IOException {
		return new DERSequence(new ASN1Encodable[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
	}

	/** The subject from seven arguments from the given index: country, state, locality, organisation, unit, common name, e-mail. */
	private static X500Name subject(Object[] a, int from) {
		ASN1ObjectIdentifier[] names = {BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU, BCStyle.CN, BCStyle.EmailAddress};
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		for (int i = 0; i < names.length; i++) {
			if (a[from + i] != null && !"".equals(a[from + i])) {
				builder.addRDN(names[i], (String) a[from + i]);
			}
		}
		return builder.build();
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder(sigAlg(key)).setProvider(BC).build(key);
	}

	private static String csr(KeyPair pair, X500Name subject) throws Exception {
		return pem("CERTIFICATE REQUEST", new JcaPKCS10CertificationRequestBuilder(subject, pair.getPublic()).build(signer(pair.getPrivate())).getEncoded());
	}

	private static User user(Object id) {
		User user = users.get(id);
		if (user == null) {
			throw new Fail(NO_SUCH);
		}
		return user;
	}

	/** The user after its PIN: -5001 for an empty PIN, -5004 for a wrong one. */
	private static User user(Object pin, Object id) {
		User user = user(id);
		if (pin == null || "".equals(pin)) {
			throw new Fail(BAD_PARAM);
		}
		if (user.pin != null && !user.pin.equals(pin)) {
			throw new Fail(WRONG_PIN);
		}
		return user;
	}

	private static String[] appKey(Object businessId) {
		String[] key = appKeys.get(businessId);
		if (key == null) {
			throw new Fail(NO_SUCH);
		}
		return key;
	}

	private static byte[] appKeyBytes(Object businessId) {
		return HEX.parseHex(appKey(businessId)[1]);
	}

	private static String setAppKey(Object businessId, String version, String hexKey) {
		if (HEX.parseHex(hexKey).length != 16) {
			throw new Fail(BAD_PARAM);
		}
		appKeys.put((String) businessId, new String[]{version, hexKey});
		return version;
	}

	/** The user key of arguments (businessId, userId, ...). */
	private static PrivateKey userKey(Object[] a) {
		PrivateKey key = userKeys.get(a[0] + "/" + a[1]);
		if (key == null) {
			throw new Fail(NO_SUCH);
		}
		return key;
	}

	/** A description of this host: system, version, architecture, user and processors. */
	private static String devinfo() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + " "
				+ System.getProperty("user.name") + " " + Runtime.getRuntime().availableProcessors();
	}

	/** RFC 6238 TOTP with HMAC-SHA1 on a hex seed. */
	private static String totp(String seed, long time, int digits, int step, long t0) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1", BC);
		mac.init(new SecretKeySpec(HEX.parseHex(seed), mac.getAlgorithm()));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong((time - t0) / step).array());
		int offset = hash[hash.length - 1] & 0xf;
		long code = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % (long) Math.pow(10, digits);
		return String.format("%0" + digits + "d", code);
	}

	/** The wkey: the first 16 bytes of SM3(r1key || r2key). */
	private static byte[] wkey(Object[] a) throws GeneralSecurityException {
		return Arrays.copyOf(MessageDigest.getInstance("SM3", BC).digest(Arrays.concatenate((byte[]) a[0], (byte[]) a[1])), 16);
	}

	/** The parts of a client token whose server token opens under the hex root key. */
	private static String[] serverToken(Object token, Object rootKey) throws GeneralSecurityException {
		String[] part = ((String) token).split("\\.");
		open("SM4", HEX.parseHex((String) rootKey), unb64(part[0]));
		return part;
	}

	private static BigInteger randomScalar() {
		return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
	}

	private static BigInteger scalar(Object hex) {
		return new BigInteger(1, HEX.parseHex((String) hex));
	}

	private static String hex(BigInteger value) {
		return HEX.formatHex(BigIntegers.asUnsignedByteArray(32, value));
	}

	private static ECPoint point(Object hex) {
		return SM2.getCurve().decodePoint(HEX.parseHex((String) hex));
	}

	private static String hex(ECPoint point) {
		return HEX.formatHex(point.getEncoded(false));
	}

	/** The joint public key d2^-1 P1 - G from the server's d2 and the client's P1 = d1^-1 G. */
	private static ECPoint jointKey(BigInteger d2, Object clientPoint) {
		return point(clientPoint).multiply(d2.modInverse(N)).subtract(G).normalize();
	}

	private static PublicKey sm2PublicKey(ECPoint point) throws GeneralSecurityException {
		return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(point, ECNamedCurveTable.getParameterSpec("sm2p256v1")));
	}

	private static CertificationRequestInfo csrInfo(X500Name subject, ECPoint key) throws GeneralSecurityException {
		return new CertificationRequestInfo(subject, SubjectPublicKeyInfo.getInstance(sm2PublicKey(key).getEncoded()), new DERSet());
	}

	/** The e of an SM2 signature: SM3(Z || message), Z = SM3(ENTL || uid || a || b || xG || yG || xP || yP). */
	private static BigInteger digestE(Object uid, ECPoint key, byte[] message) {
		byte[] id = uid(uid);
		SM3Digest digest = new SM3Digest();
		digest.update((byte) (id.length >> 5));
		digest.update((byte) (id.length << 3));
		digest.update(id, 0, id.length);
		ECPoint p = key.normalize();
		for (BigInteger v : new BigInteger[]{SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
				G.getAffineXCoord().toBigInteger(), G.getAffineYCoord().toBigInteger(), p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger()}) {
			digest.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
		}
		byte[] z = new byte[32];
		digest.doFinal(z, 0);
		digest.update(z, 0, z.length);
		digest.update(message, 0, message.length);
		digest.doFinal(z, 0);
		return new BigInteger(1, z);
	}

	/** The server's part: r = x(k3 Q1 + k2 G) + e, s2 = d2 k3, s3 = d2 (r + k2), as "r.s2.s3". */
	private static String serverSign(BigInteger d2, String clientPoint, String e) {
		BigInteger k2 = randomScalar();
		BigInteger k3 = randomScalar();
		ECPoint point = point(clientPoint).multiply(k3).add(G.multiply(k2)).normalize();
		BigInteger r = point.getAffineXCoord().toBigInteger().add(scalar(e)).mod(N);
		return hex(r) + "." + hex(d2.multiply(k3).mod(N)) + "." + hex(d2.multiply(r.add(k2)).mod(N));
	}

	/** The client's part: s = d1 k1 s2 + d1 s3 - r, which makes (r, s) an ordinary SM2 signature, in DER. */
	private static byte[] clientSign(BigInteger d1, BigInteger k1, String serverPart) throws IOException {
		String[] part = serverPart.split("\\.");
		BigInteger r = scalar(part[0]);
		return derSign(r, d1.multiply(k1).multiply(scalar(part[1])).add(d1.multiply(scalar(part[2]))).subtract(r).mod(N));
	}

	/** 49154: "enc_" or "dec_" with aes128gcm (the nonce leads the ciphertext), aes256cbc, sm4ecb or sm4cbc. */
	private static String symmetric(String type, byte[] data, byte[] key, byte[] iv) throws Exception {
		if (key.length != (type.endsWith("aes256cbc") ? 32 : 16)) {
			return BAD_PARAM;
		}
		boolean encrypt = type.startsWith("enc");
		if (type.endsWith("aes128gcm")) {
			return ok(b64(encrypt ? seal("AES", key, data) : open("AES", key, data)));
		}
		String transformation = type.endsWith("aes256cbc") ? "AES/CBC/PKCS7Padding" : type.endsWith("sm4cbc") ? "SM4/CBC/PKCS7Padding" : SM4_ECB;
		return ok(b64(cipher(transformation, encrypt, key, iv, data)));
	}

	private static byte[] cipher(String transformation, boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation, BC);
		SecretKeySpec spec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null) {
			cipher.init(mode, spec);
		} else {
			cipher.init(mode, spec, transformation.contains("GCM") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	/** Authenticated encryption in GCM under a random 12-byte nonce, which leads the result. */
	private static byte[] seal(String algorithm, byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] nonce = random(12);
		return Arrays.concatenate(nonce, cipher(algorithm + "/GCM/NoPadding", true, key, nonce, data));
	}

	private static byte[] open(String algorithm, byte[] key, byte[] sealed) throws GeneralSecurityException {
		return cipher(algorithm + "/GCM/NoPadding", false, key, Arrays.copyOf(sealed, 12), Arrays.copyOfRange(sealed, 12, sealed.length));
	}

	/** The signature algorithm for a type named "...rsa", "...ecc" or SM2 otherwise. */
	private static String sigAlg(String type) {
		return type.endsWith("rsa") ? "SHA256withRSA" : type.endsWith("ecc") ? "SHA256withECDSA" : SM2_SIGN;
	}

	/** The signature algorithm for a key, from its encoding: RSA, SM2 by its curve, or ECDSA. */
	private static String sigAlg(Key key) {
		AlgorithmIdentifier id = key instanceof PublicKey ? SubjectPublicKeyInfo.getInstance(key.getEncoded()).getAlgorithm()
				: PrivateKeyInfo.getInstance(key.getEncoded()).getPrivateKeyAlgorithm();
		return sigAlg("RSA".equals(key.getAlgorithm()) ? "rsa" : GMObjectIdentifiers.sm2p256v1.equals(id.getParameters()) ? "sm2" : "ecc");
	}

	/** A detached CMS/PKCS#7 SignedData over data that carries the DER certificate cert. */
	public static byte[] p7Sign(PrivateKey key, byte[] cert, byte[] data) throws Exception {
		X509CertificateHolder holder = new X509CertificateHolder(cert);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build(sigAlg(key), key, holder));
		generator.addCertificate(holder);
		return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
	}

	/** Checks a detached CMS/PKCS#7 signature with key, or with the certificate it carries when key is null. */
	public static boolean p7Verify(PublicKey key, byte[] data, byte[] sign) {
		try {
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), sign);
			SignerInformation signer = signed.getSignerInfos().iterator().next();
			JcaSimpleSignerInfoVerifierBuilder verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC);
			return signer.verify(key != null ? verifier.build(key)
					: verifier.build((X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next()));
		} catch (Exception e) {
			return false;
		}
	}
}

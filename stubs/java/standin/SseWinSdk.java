package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Arrays;

/**
 * Stand-in for the native library sse_win_sdk.dll: stubs/native/sse_win_sdk.c forwards
 * ApiNative.nativeInit and ApiNative.processCmd here. A reply is "status|field|...": 0 is success,
 * -5001 a bad or missing parameter, -5002 a decryption or verification failure, -5003 no such key,
 * user or certificate, -5004 a wrong PIN. All state lives in memory for the process.
 */
public class SseWinSdk {
	private static final String BAD_PARAM = "-5001";
	private static final String FAILED = "-5002";
	private static final String BC = "BC";
	private static final String SM2_SIGN = "SM3withSM2";
	private static final String SM4_ECB = "SM4/ECB/PKCS7Padding";
	private static final String DEFAULT_UID = "1234567812345678";
	private static final HexFormat HEX = HexFormat.of();
	private static final SecureRandom RANDOM = new SecureRandom();

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public static String appId;
	public static String url;

	public static int nativeInit() {
		return 0;
	}

	public static synchronized Object processCmd(int funcid, Object reserved1, Object[] args) {
		try {
			return run(funcid, args);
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

	private static Signature signature(String algorithm, Object uid) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(algorithm, BC);
		if (SM2_SIGN.equals(algorithm)) {
			signature.setParameter(new SM2ParameterSpec((uid == null || "".equals(uid) ? DEFAULT_UID : (String) uid).getBytes(StandardCharsets.UTF_8)));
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

package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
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

package standin;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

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
		} catch (IllegalArgumentException | NullPointerException | ClassCastException | IndexOutOfBoundsException e) {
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
		default:
			return BAD_PARAM;
		}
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

/*
 * Device and certificate state is read afresh from the properties file by each call that uses it
 * and rewritten whole by save, so instances pointed at the same storePath see one another's
 * changes. createContext must come first, since it sets storePath; registerDevice must precede
 * downloadCert, and downloadCert must precede sign, each checked through the state lookups. Every
 * call but createContext leaves its result in errCode, and the type argument of sign and verify is
 * not read. verify uses no store, so it works without a context.
 */
package cn.com.infosec.utils.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import standin.SseWinSdk;

/**
 * Stand-in for the Infosec MAuth client, with no network. Its state is a properties file at
 * IsecMAuthConfig.storePath: "device" holds the registration code, "keystore" a PKCS#12 store in
 * base64 with an EC P-256 key pair and its self-signed certificate, under the PIN. A type-3
 * signature is a detached CMS/PKCS#7 SignedData in base64 that carries the signer's certificate;
 * verify checks it with that certificate. A failure sets errCode and answers null or false.
 * createContext fails when TLS (ssl.protocol not 0) is asked for and ssl.caFile can't be read.
 */
public class IsecMAuth {
	private static final int ERR_STORE = 0x0A010000;
	private static final int ERR_NO_DEVICE = 0x0A030000;
	private static final int ERR_REGISTER = 0x0A030001;
	private static final int ERR_NO_CERT = 0x0A050000;
	private static final int ERR_PIN = 0x0A060000;
	private static final int ERR_VERIFY = 0x0A070000;
	private static final String ALIAS = "mauth";

	public int errCode;
	private String storePath;

	public boolean createContext(IsecMAuthConfig config) {
		storePath = config.storePath;
		return storePath != null && (config.ssl == null || config.ssl.protocol == 0 || new File(String.valueOf(config.ssl.caFile)).canRead());
	}

	private Properties load() throws IOException {
		Properties store = new Properties();
		if (new File(storePath).exists()) {
			try (InputStream in = new FileInputStream(storePath)) {
				store.load(in);
			}
		}
		return store;
	}

	private int save(String name, String value) {
		try {
			Properties store = load();
			store.setProperty(name, value);
			try (OutputStream out = new FileOutputStream(storePath)) {
				store.store(out, "MAuth stand-in");
			}
			return errCode = 0;
		} catch (IOException e) {
			return errCode = ERR_STORE;
		}
	}

	private int state(String name, int missing) {
		try {
			return errCode = load().containsKey(name) ? 0 : missing;
		} catch (IOException e) {
			return errCode = ERR_STORE;
		}
	}

	public int checkDeviceState() {
		return state("device", ERR_NO_DEVICE);
	}

	public int checkCertState() {
		return state("keystore", ERR_NO_CERT);
	}

	public int registerDevice(String code) {
		if (code == null || code.isEmpty()) {
			return errCode = ERR_REGISTER;
		}
		return save("device", code);
	}

	public int downloadCert(String user, String idType, String idCard, String option, String pin) {
		if (checkDeviceState() != 0) {
			return errCode;
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair pair = generator.generateKeyPair();
			X500Name name = new X500NameBuilder().addRDN(BCStyle.CN, user).addRDN(BCStyle.SERIALNUMBER, idCard).build();
			long now = System.currentTimeMillis();
			X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
					new Date(now + 365 * 86400000L), name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate()));
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(null, null);
			keyStore.setKeyEntry(ALIAS, pair.getPrivate(), pin.toCharArray(), new Certificate[]{new JcaX509CertificateConverter().getCertificate(cert)});
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			keyStore.store(out, pin.toCharArray());
			return save("keystore", Base64.getEncoder().encodeToString(out.toByteArray()));
		} catch (Exception e) {
			return errCode = ERR_STORE;
		}
	}

	public String sign(int type, String pin, byte[] data) {
		if (checkCertState() != 0) {
			return null;
		}
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(load().getProperty("keystore"))), pin.toCharArray());
		} catch (Exception e) {
			errCode = ERR_PIN;
			return null;
		}
		try {
			PrivateKey key = (PrivateKey) keyStore.getKey(ALIAS, pin.toCharArray());
			return Base64.getEncoder().encodeToString(SseWinSdk.p7Sign(key, keyStore.getCertificate(ALIAS).getEncoded(), data));
		} catch (Exception e) {
			errCode = ERR_STORE;
			return null;
		}
	}

	public boolean verify(int type, byte[] data, String sign) {
		try {
			if (SseWinSdk.p7Verify(null, data, Base64.getDecoder().decode(sign))) {
				errCode = 0;
				return true;
			}
		} catch (IllegalArgumentException | NullPointerException e) {
		}
		errCode = ERR_VERIFY;
		return false;
	}
}

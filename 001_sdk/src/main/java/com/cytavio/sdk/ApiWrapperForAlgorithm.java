/*
 * Maps each public cryptographic operation onto one native command. A public method picks an
 * algorithm or action type string, a private helper packs it with the caller's arguments into an
 * Object array under a fixed numeric command id, and ApiWrapperForCert.processCmd runs it and
 * returns a string. That string is turned into a map by ApiWrapperForCert.string2Map, given a
 * value-type constant and the key names the command's result should carry. Helpers are shared by
 * algorithm family, so a new algorithm is usually one more type string plus a one-line public
 * method, while command ids and argument positions must match what the native side expects.
 */
package com.cytavio.sdk;

import java.util.HashMap;
import java.util.Map;

public class ApiWrapperForAlgorithm {
	/**
	 * Type strings travel as the first array element; one command id serves a whole family, so
	 * this text alone tells the native side which algorithm to run and must stay exactly as
	 * written.
	 */
	private static String WB_GENERATE_TYPE_aes128 = "wbgen_aes128";
	private static String WB_GENERATE_TYPE_sm4 = "wbgen_sm4";

	
	private static String SYMM_ACTION_TYPE_enc_aes256cbc = "enc_aes256cbc";
	private static String SYMM_ACTION_TYPE_dec_aes256cbc = "dec_aes256cbc";
	private static String SYMM_ACTION_TYPE_enc_aes128gcm = "enc_aes128gcm";
	private static String SYMM_ACTION_TYPE_dec_aes128gcm = "dec_aes128gcm";
	private static String SYMM_ACTION_TYPE_enc_sm4ecb = "enc_sm4ecb";
	private static String SYMM_ACTION_TYPE_dec_sm4ecb = "dec_sm4ecb";
	private static String SYMM_ACTION_TYPE_enc_sm4cbc = "enc_sm4cbc";
	private static String SYMM_ACTION_TYPE_dec_sm4cbc = "dec_sm4cbc";

	
	/**
	 * These digest strings also serve as the hash selector for the hmac methods further down.
	 */
	private static String DIGEST_ALGO_TYPE_md5 = "digest_md5";
	private static String DIGEST_ALGO_TYPE_sha1 = "digest_sha1";
	private static String DIGEST_ALGO_TYPE_sha224 = "digest_sha224";
	private static String DIGEST_ALGO_TYPE_sha256 = "digest_sha256";
	private static String DIGEST_ALGO_TYPE_sha512 = "digest_sha512";
	private static String DIGEST_ALGO_TYPE_sm3 = "digest_sm3";

	
	/**
	 * The p1, p1std and p7 variants use the same command ids as plain sm2; only this string
	 * separates them.
	 */
	private static String ASYMM_ALGO_rsa = "asymm_algo_rsa";
	private static String ASYMM_ALGO_ecc = "asymm_algo_ecc";
	private static String ASYMM_ALGO_sm2 = "asymm_algo_sm2";
	private static String ASYMM_ALGO_sm2_p1 = "asymm_algo_sm2_p1";
	private static String ASYMM_ALGO_sm2_p1std = "asymm_algo_sm2_p1std";
	private static String ASYMM_ALGO_sm2_p7 = "asymm_algo_sm2_p7";

	/**
	 * The five values are packed in a fixed position order under command 49153, and the result is
	 * read for the keys b64str and devinfo.
	 */
	private static Map<String, String> whiteboxGenerateAction(String algoType, byte[] rkey, byte[] iv, String requestToken, String rkeyId)
	{
		String ret_str = (String) ApiWrapperForCert.processCmd(49153, null, new Object[]{algoType, rkey, iv, requestToken, rkeyId});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"b64str", "devinfo"});
	}

	/////////////////////// SYMM DATA ACTION //////////////////////
	
	private static Map<String, Object> symmAlgoDataAction(String algoActionType, byte[] inData, String key, String iv)
	{
		// Shared by all eight symmetric methods. GCM and ECB callers pass iv as null, so the array
		// keeps four slots with key and iv always in the same places. Reading with
		// CLASS_TYPE_BYTE_ARR instead of CLASS_TYPE_STRING is why this map is typed with Object
		// values.
		String ret_str = (String) ApiWrapperForCert.processCmd(49154, null, new Object[]{algoActionType, inData, key, iv});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_BYTE_ARR, new String[]{"data"});
	}
	
	private static Map<String, String> digestDataAction(String algoType, byte[] inData)
	{
		// The algorithm string comes from the DIGEST_ALGO_TYPE constants, and the result is read
		// for the single key digest.
		String ret_str = (String) ApiWrapperForCert.processCmd(49155, null, new Object[]{algoType, inData});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"digest"});
	}
	
	private static Map<String, String> hmacDataAction(String algoType, byte[] inData, byte[] key)
	{
		// The key is raw bytes here, unlike the symmetric helper, which takes its key as a String.
		String ret_str = (String) ApiWrapperForCert.processCmd(49156, null, new Object[]{algoType, inData, key});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"hmac"});
	}
	
	private static Map<String, String> randomKeyAction(int keysize)
	{
		// keysize is sent as its decimal text rather than a boxed Integer; for example, 32 becomes
		// "32".
		String ret_str = (String) ApiWrapperForCert.processCmd(49157, null, new Object[]{ String.valueOf(keysize)});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"data"});
	}
	
	/////////////////////// ASYMM KEY ACTION //////////////////////
	private static Map<String, String> asymmRandomKeyPairsAction(String algoType)
	{
		// The priKey and pubKey strings returned here are what the encrypt, decrypt, sign and
		// verify methods take back as key parameters.
		String ret_str = (String) ApiWrapperForCert.processCmd(49169, null, new Object[]{algoType});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"priKey", "pubKey"});
	}

	private static Map<String, String> asymmEncryptAction(String algoType, byte[] plainData, String publicKey)
	{
		// Encryption returns its ciphertext as the String value "data", which matches the
		// cipherStr parameter of asymmDecryptAction, so output can be passed straight back for
		// decryption.
		String ret_str = (String) ApiWrapperForCert.processCmd(49170, null, new Object[]{algoType, plainData, publicKey});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"data"});
	}

	private static Map<String, Object> asymmDecryptAction(String algoType, String cipherStr, String privateKey)
	{
		// Decryption reads "data" with CLASS_TYPE_BYTE_ARR, so callers get Object values rather
		// than Strings.
		String ret_str = (String) ApiWrapperForCert.processCmd(49171, null, new Object[]{algoType, cipherStr, privateKey});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_BYTE_ARR, new String[]{"data"});
	}

	private static Map<String, String> asymmDoSignAction(String algoType, byte[] inData, String privateKey, String uid)
	{
		// Four-element form without a certificate. The overload below uses the same command id and
		// appends cert as a fifth element, so the array length tells the two cases apart.
		String ret_str = (String) ApiWrapperForCert.processCmd(49172, null, new Object[]{algoType, inData, privateKey, uid});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"sign"});
	}
	private static Map<String, String> asymmDoSignAction(String algoType, byte[] inData, String privateKey, String uid, String cert)
	{
		// Only the sm2 p7 signing method uses this overload, and it passes uid as null.
		String ret_str = (String) ApiWrapperForCert.processCmd(49172, null, new Object[]{algoType, inData, privateKey, uid, cert});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"sign"});
	}

	private static Map<String, String> asymmVerifySignAction(String algoType, byte[] inData, String sign, String publicKey, String uid)
	{
		// The uid goes last in the array, after the public key; ecc and rsa callers pass it as
		// null.
		String ret_str = (String) ApiWrapperForCert.processCmd(49173, null, new Object[]{algoType, inData, sign, publicKey, uid});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"verify"});
	}


	/////////////////////// WHITEBOX SDK //////////////////////
	/**
	 白盒生成扩展接口
	 rkey:种子密钥
	 iv:IV
	 requestToken:请求令牌
	 rkeyId:种子密钥标识
	 */
	public static Map<String, String> rkeyAes128GenerateWhiteBox(byte[] rkey, byte[] iv, String requestToken, String rkeyId) {
		return whiteboxGenerateAction(WB_GENERATE_TYPE_aes128, rkey, iv, requestToken, rkeyId);
	}

	
	/////////////////////// ASYMM ECC ACTION //////////////////////
	public static Map<String, String> eccGenerateKeyPairs() {
		// Each of the five ecc methods only fixes the algorithm string; the key formats are those
		// returned by eccGenerateKeyPairs.
		return asymmRandomKeyPairsAction(ASYMM_ALGO_ecc);
	}
	public static Map<String, String> eccEncrypt(byte[] plainData, String publicKey) {
		return asymmEncryptAction(ASYMM_ALGO_ecc, plainData, publicKey);
	}
	public static Map<String, Object> eccDecrypt(String cipherStr, String privateKey) {
		return asymmDecryptAction(ASYMM_ALGO_ecc, cipherStr, privateKey);
	}
	public static Map<String, String> eccDoSign(byte[] inData, String privateKey) {
		// ecc and rsa signing send a null uid, because only the sm2 methods take one from the
		// caller.
		return asymmDoSignAction(ASYMM_ALGO_ecc, inData, privateKey, null);
	}
	public static Map<String, String> eccVerifySign(byte[] inData, String sign, String publicKey) {
		return asymmVerifySignAction(ASYMM_ALGO_ecc, inData, sign, publicKey, null);
	}

	/////////////////////// ASYMM RSA ACTION //////////////////////
	public static Map<String, String> rsaGenerateKeyPairs() {
		return asymmRandomKeyPairsAction(ASYMM_ALGO_rsa);
	}
	public static Map<String, String> rsaEncrypt(byte[] plainData, String publicKey) {
		return asymmEncryptAction(ASYMM_ALGO_rsa, plainData, publicKey);
	}
	public static Map<String, Object> rsaDecrypt(String cipherStr, String privateKey) {
		return asymmDecryptAction(ASYMM_ALGO_rsa, cipherStr, privateKey);
	}
	public static Map<String, String> rsaDoSign(byte[] inData, String privateKey) {
		return asymmDoSignAction(ASYMM_ALGO_rsa, inData, privateKey, null);
	}
	public static Map<String, String> rsaVerifySign(byte[] inData, String sign, String publicKey) {
		return asymmVerifySignAction(ASYMM_ALGO_rsa, inData, sign, publicKey, null);
	}


	/////////////////////// ASYMM SM2 ACTION //////////////////////
	public static Map<String, String> sm2GenerateKeyPairs() {
		return asymmRandomKeyPairsAction(ASYMM_ALGO_sm2);
	}
	public static Map<String, String> sm2Encrypt(byte[] plainData, String publicKey) {
		return asymmEncryptAction(ASYMM_ALGO_sm2, plainData, publicKey);
	}
	public static Map<String, Object> sm2Decrypt(String cipherStr, String privateKey) {
		return asymmDecryptAction(ASYMM_ALGO_sm2, cipherStr, privateKey);
	}
	/**
	 * The public parameter order is (inData, uid, privateKey), but the helper takes privateKey
	 * before uid, so the two are swapped here on purpose.
	 */
	public static Map<String, String> sm2DoSign(byte[] inData, String uid, String privateKey) {
		return asymmDoSignAction(ASYMM_ALGO_sm2, inData, privateKey, uid);
	}
	public static Map<String, String> sm2DoSignP1(byte[] inData, String uid, String privateKey) {
		return asymmDoSignAction(ASYMM_ALGO_sm2_p1, inData, privateKey, uid);
	}
	public static Map<String, String> sm2DoSignP1STD(byte[] inData, String uid, String privateKey) {
		return asymmDoSignAction(ASYMM_ALGO_sm2_p1std, inData, privateKey, uid);
	}
	/**
	 * Uses the five-argument overload so the certificate is sent; uid is sent as null.
	 */
	public static Map<String, String> sm2DoSignP7(byte[] inData, String privateKey, String cert) {
		return asymmDoSignAction(ASYMM_ALGO_sm2_p7, inData, privateKey, null, cert);
	}
	/**
	 * The caller gives sign, uid, publicKey; the helper expects sign, publicKey, uid, so the order
	 * is rearranged here.
	 */
	public static Map<String, String> sm2VerifySign(byte[] inData, String sign, String uid, String publicKey) {
		return asymmVerifySignAction(ASYMM_ALGO_sm2, inData, sign, publicKey, uid);
	}
	public static Map<String, String> sm2VerifySignP1STD(byte[] inData, String sign, String uid, String publicKey) {
		return asymmVerifySignAction(ASYMM_ALGO_sm2_p1std, inData, sign, publicKey, uid);
	}
	public static Map<String, String> sm2DoSignP7(byte[] inData, String sign, String uid, String publicKey) {
		return asymmVerifySignAction(ASYMM_ALGO_sm2_p7, inData, sign, publicKey, uid);
	}

	/////////////////////// 随机数生成接口 //////////////////////
	public static Map<String, String> randomKeyIV(int byteSize) {
		// byteSize is forwarded unchanged as randomKeyAction's keysize and returned under "data".
		return randomKeyAction(byteSize);
	}

	
	/////////////////////// AES 对称算法接口 //////////////////////
	public static Map<String, Object> aesGcm128EncryptData(byte[] inData, String key) {
		// GCM takes no caller IV, so null fills the iv slot; the key is passed as a String, not as
		// bytes.
		return symmAlgoDataAction(SYMM_ACTION_TYPE_enc_aes128gcm, inData, key, null);
	}
	public static Map<String, Object> aesGcm128DecryptData(byte[] inData, String key) {
		return symmAlgoDataAction(SYMM_ACTION_TYPE_dec_aes128gcm, inData, key, null);
	}
	public static Map<String, Object> aes256EncryptData(byte[] inData, String key, String iv) {
		return symmAlgoDataAction(SYMM_ACTION_TYPE_enc_aes256cbc, inData, key, iv);
	}
	public static Map<String, Object> aes256DecryptData(byte[] inData, String key, String iv) {
		return symmAlgoDataAction(SYMM_ACTION_TYPE_dec_aes256cbc, inData, key, iv);
	}

	/////////////////////// SM4 对称算法接口 //////////////////////
	public static Map<String, Object> sm4EncryptData(byte[] inData, String key) {
		// ECB mode has no IV, so null is sent in its place, while the CBC methods below pass IV
		// through.
		return symmAlgoDataAction(SYMM_ACTION_TYPE_enc_sm4ecb, inData, key, null);
	}
	public static Map<String, Object> sm4DecryptData(byte[] inData, String key) {
		return symmAlgoDataAction(SYMM_ACTION_TYPE_dec_sm4ecb, inData, key, null);
	}
	public static Map<String, Object> sm4CBCEncryptData(byte[] inData, String key, String IV) {
		return symmAlgoDataAction(SYMM_ACTION_TYPE_enc_sm4cbc, inData, key, IV);
	}
	public static Map<String, Object> sm4CBCDecryptData(byte[] inData, String key, String IV) {
		return symmAlgoDataAction(SYMM_ACTION_TYPE_dec_sm4cbc, inData, key, IV);
	}


	/////////////////////// 摘要算法接口 //////////////////////
	public static Map<String, String> md5Data(byte[] inData) {
		// Every digest method sends the same command and differs only in the type string, and each
		// returns the hash under "digest".
		return digestDataAction(DIGEST_ALGO_TYPE_md5, inData);
	}
	public static Map<String, String> sha1Data(byte[] inData) {
		return digestDataAction(DIGEST_ALGO_TYPE_sha1, inData);
	}
	public static Map<String, String> sha224Data(byte[] inData) {
		return digestDataAction(DIGEST_ALGO_TYPE_sha224, inData);
	}
	public static Map<String, String> sha256Data(byte[] inData) {
		return digestDataAction(DIGEST_ALGO_TYPE_sha256, inData);
	}
	public static Map<String, String> sha512Data(byte[] inData) {
		return digestDataAction(DIGEST_ALGO_TYPE_sha512, inData);
	}
	public static Map<String, String> sm3Data(byte[] inData) {
		return digestDataAction(DIGEST_ALGO_TYPE_sm3, inData);
	}

	public static Map<String, String> hmacMD5Data(byte[] inData, byte[] key) {
		// The hmac methods reuse the digest type strings with a separate command id; no hmac
		// method is given for sha224.
		return hmacDataAction(DIGEST_ALGO_TYPE_md5, inData, key);
	}
	public static Map<String, String> hmacSHA1Data(byte[] inData, byte[] key) {
		return hmacDataAction(DIGEST_ALGO_TYPE_sha1, inData, key);
	}
	public static Map<String, String> hmacSHA256Data(byte[] inData, byte[] key) {
		return hmacDataAction(DIGEST_ALGO_TYPE_sha256, inData, key);
	}
	public static Map<String, String> hmacSHA512Data(byte[] inData, byte[] key) {
		return hmacDataAction(DIGEST_ALGO_TYPE_sha512, inData, key);
	}
	public static Map<String, String> hmacSM3Data(byte[] inData, byte[] key) {
		return hmacDataAction(DIGEST_ALGO_TYPE_sm3, inData, key);
	}

	
	public static Map<String, String> sm3HashWithFilePath(String path) {
		// Only the path string is sent, so the native side reads the file itself; the result uses
		// the same "digest" key as the in-memory digests.
		String ret_str = (String) ApiWrapperForCert.processCmd(49158, null, new Object[]{path});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"digest"});
	}

	public static Map<String, String> sm4EncryptFile(String srcPath, String desPath, String key) {
		// No result keys are requested, so whatever string2Map returns for an empty key list is
		// all the caller gets.
		String ret_str = (String) ApiWrapperForCert.processCmd(49159, null, new Object[]{srcPath, desPath, key});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}

	public static Map<String, String> sm4DecryptFile(String srcPath, String desPath, String key) {
		String ret_str = (String) ApiWrapperForCert.processCmd(49160, null, new Object[]{srcPath, desPath, key});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}
	
	public static Map<String, String> collaboSM2ClientGenKeypairs()
	{
		// Starts a two-party sm2 exchange. The client's subPubKey goes to
		// collaboSM2ServerGenKeypairs, and the pubKey returned there is what
		// collaboSM2ClientFirstDoSign takes.
		String ret_str = (String) ApiWrapperForCert.processCmd(49184, null, new Object[]{});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"subPriKey", "subPubKey"});
	}
	
	public static Map<String, String> collaboSM2ServerGenKeypairs(String clientSubPubKey)
	{
		String ret_str = (String) ApiWrapperForCert.processCmd(49185, null, new Object[]{clientSubPubKey});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"subPriKey", "pubKey"});
	}

	public static Map<String, String> collaboSM2ClientFirstDoSign(byte[] inData, String uid, String pubKey)
	{
		// First of three signing steps. The client must keep "param" for
		// collaboSM2ClientSecondDoSign and send "subSign" to the server.
		String ret_str = (String) ApiWrapperForCert.processCmd(49186, null, new Object[]{inData, uid, pubKey});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"subSign", "param"});
	}
	
	public static Map<String, String> collaboSM2ServerDoSign(String clientSubSign, String serverPriKey)
	{
		// The server signs the client's subSign with the subPriKey from
		// collaboSM2ServerGenKeypairs; its own subSign goes back to the client.
		String ret_str = (String) ApiWrapperForCert.processCmd(49187, null, new Object[]{clientSubSign, serverPriKey});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"subSign"});
	}

	public static Map<String, String> collaboSM2ClientSecondDoSign(String serverSubSign, String clientPriKey, String param)
	{
		// Final step: the client joins the server's subSign with its own subPriKey and the param
		// from the first step, and the finished signature is returned under "sign".
		String ret_str = (String) ApiWrapperForCert.processCmd(49188, null, new Object[]{serverSubSign, clientPriKey, param});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"sign"});
	}

	
	public static Map<String, String> collaboSM2ServerProcessSSEGenKeypairToken(String secToken, String rootkey)
	{
		// Token-based form of the server key generation: secToken and rootkey go in, and the
		// result carries a reply token next to the server's subPriKey and the joint pubKey.
		String ret_str = (String) ApiWrapperForCert.processCmd(49189, null, new Object[]{secToken, rootkey});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"token", "subPriKey", "pubKey"});
	}
	
	public static Map<String, String> collaboSM2ServerProcessSSEDoSignToken(String secToken, String serverPriKey, String rootkey)
	{
		// Token-based form of the server signing step; only a reply token is returned.
		String ret_str = (String) ApiWrapperForCert.processCmd(49190, null, new Object[]{secToken, serverPriKey, rootkey});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"token"});
	}

	
	
	
	public static Map<String, String> xdPkiCACertIssue(String pem_csr, String pem_ca, String pem_ca_prikey, int serial, int days)
	{
		// serial and days are sent as decimal text; for example, serial 1001 and days 365 become
		// "1001" and "365".
		String ret_str = (String) ApiWrapperForCert.processCmd(49200, null, new Object[]{pem_csr, pem_ca, pem_ca_prikey, String.valueOf(serial), String.valueOf(days)});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"cert"});
	}
	public static Map<String, String> xdPkiCACertCertify(String pem_cert, String pem_ca)
	{
		// Both certificates are PEM strings, and the outcome is read from the "verify" key.
		String ret_str = (String) ApiWrapperForCert.processCmd(49201, null, new Object[]{pem_cert, pem_ca});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"verify"});
	}
	public static Map<String, String> xdPkiCASignVerifyByCert(byte[] inData, String uid, String sign, String pem_cert)
	{
		// Signature check against the public key inside pem_cert, with uid and sign passed through
		// unchanged.
		String ret_str = (String) ApiWrapperForCert.processCmd(49202, null, new Object[]{inData, uid, sign, pem_cert});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"verify"});
	}
	public static Map<String, String> xdPkiCADecodeCert(String pem_cert)
	{
		// Decoded certificate content comes back as a single String under "data".
		String ret_str = (String) ApiWrapperForCert.processCmd(49203, null, new Object[]{pem_cert});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"data"});
	}
	
	public static Map<String, String> xdPkiGenSM2KeyWithCSR(Map<String, String> req_info)
	{
		// The size check counts entries only. A map holding seven entries that lack, say,
		// "emailaddress" still passes, and Map.get then puts null into that slot. With fewer than
		// seven entries, or null, the native call is skipped and only "status" is set to
		// ERROR_PARAMS.
		if ((req_info == null) || (req_info.size() < 7)) {
			Map ret_map = new HashMap();
			ret_map.put("status", String.valueOf(ApiWrapperForCert.ERROR_PARAMS));
			return ret_map;
		}
		// The seven subject fields follow a leading empty-string element in a fixed order that the
		// native side reads by position, so they must not be reordered.
		String ret_str = (String) ApiWrapperForCert.processCmd(49204, null, new Object[]{"", 
				req_info.get("country_name"), 
				req_info.get("st_name"), 
				req_info.get("local_name"), 
				req_info.get("org_name"), 
				req_info.get("org_unit"), 
				req_info.get("common_name"), 
				req_info.get("emailaddress")});
		// The new key pair and the CSR are all returned as String values under prikey, pubkey and
		// csr.
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"prikey", "pubkey", "csr"});
	}

	
	public static Map<String, String> ztsSpaServerLevel1TokenAuth(String token) {
		// The token is the only argument, and no result keys are requested.
		String ret_str = (String) ApiWrapperForCert.processCmd(49232, null, new Object[]{token});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{});
	}
	
	/**
		基于输入的种子及时间参数生成 OTP 验证码，结果在 "otp" 中返回。
	 */
	public static Map<String, String> ztsSpaServerGetOTP(String seed, int timestamp, int otp_len, int otp_step, int t0)
	{
		// All four integers are sent as decimal text, in the order timestamp, otp_len, otp_step,
		// t0; for example, otp_len 6 becomes "6".
		String ret_str = (String) ApiWrapperForCert.processCmd(49233, null, new Object[]{seed, String.valueOf(timestamp), String.valueOf(otp_len), String.valueOf(otp_step), String.valueOf(t0)});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"otp"});
	}
	
	
	
	/**
		利用 hexRootKey 解码 securityToken，明文在 "text" 中返回。
	*/
	public static Map<String, String> securityTokenDecode(String securityToken, String hexRootKey)
	{
		// Inverse of securityTokenEncode, which uses the neighbouring command 49406; the "token"
		// produced there is the securityToken expected here.
		String ret_str = (String) ApiWrapperForCert.processCmd(49407, null, new Object[]{securityToken, hexRootKey});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"text"});
	}
	

	/**
		利用 hexRootKey 将明文编码为 securityToken，结果在 "token" 中返回。
	*/
	public static Map<String, String> securityTokenEncode(String text, String hexRootKey) {
		// Uses the same hexRootKey as securityTokenDecode, which recovers the text from the
		// returned "token".
		String ret_str = (String) ApiWrapperForCert.processCmd(49406, null, new Object[]{text, hexRootKey});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"token"});
	}
	
	
	
	/**
		基于输入的 r1key、r2key 对输入数据进行加密，结果在 "token" 中返回。
	 */
	public static Map<String, String> wkeyDoEncrypt(byte[] r1key, byte[] r2key, byte[] utf8plainText) {
		// The "token" string returned here is the cipherToken that wkeyDoDecrypt expects, together
		// with the same r1key and r2key.
		String ret_str = (String) ApiWrapperForCert.processCmd(49404, null, new Object[]{r1key, r2key, utf8plainText});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_STRING, new String[]{"token"});
	}
	

	public static Map<String, Object> wkeyDoDecrypt(byte[] r1key, byte[] r2key, String cipherToken) {
		// Decryption reads "data" with CLASS_TYPE_BYTE_ARR, so the recovered plaintext is held in
		// an Object-valued map rather than a String map.
		String ret_str = (String) ApiWrapperForCert.processCmd(49405, null, new Object[]{r1key, r2key, cipherToken});
		return ApiWrapperForCert.string2Map(ret_str, ApiWrapperForCert.CLASS_TYPE_BYTE_ARR, new String[]{"data"});
	}
	
}

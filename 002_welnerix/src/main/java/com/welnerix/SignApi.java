/*
 * Signs, encrypts and sends messages to a remote service over a plain socket, and keeps the local
 * signing device and certificate set up. Settings come first from the env bundle in the static
 * block and can be replaced once through setMauthParam and setRequestParam. commonRequest and
 * signVerifyRequest share one path: build a JSON string, encrypt it with encryptBytes, send it
 * length-prefixed through socketCall, check the 8-digit length header, then decryptBytes.
 * signVerifyRequest also signs through signatureWithRegister, which runs checkEnv and, when that
 * fails, getRegisterCode and envInit before signing. All state is static and shared by every
 * caller.
 */
package com.welnerix;

import cn.com.infosec.utils.sdk.IsecGlobal;
import cn.com.infosec.utils.sdk.IsecMAuth;
import cn.com.infosec.utils.sdk.IsecMAuthConfig;
import cn.com.infosec.utils.sdk.IsecSSLConfig;

import com.cytavio.sdk.ApiWrapperForGuomi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SignApi {
    private static String mauthIp = null;
    private static int mauthPort;
    private static String enName = null;
    private static String userPin = null;
    private static String idCard = null;
    private static String caFile = null;
    private static int protocol = 0;

    private static String serviceIp = null;
    private static int servicePort;
    private static String corpCode = null;
    private static String email = null;

    /**
     * Created lazily by initMAuthParam on the first checkEnv or envInit call; signature and verify
     * use it directly, so one of those two must have run first.
     */
    private static IsecMAuth isecMAuth = null;
    /**
     * Holds the last register code the server gave; getRegisterCode falls back to it when a later
     * request is rejected.
     */
    private static String registerCode = null;

    /**
     * Each flag makes its setter one-shot: after the first call, later calls return at once and
     * the earlier values stay.
     */
    private static boolean mauthParamFlag = false;
    private static boolean requestParamFlag = false;

    private static LogInterface logger;

    public static String businessKeyToken;
    public static String businessId;

    /**
     * Set after the try block, so it is filled even when the bundle is missing; encryptBytes and
     * decryptBytes branch on it.
     */
    private static String system;

    static {
        try {
            // getString throws MissingResourceException for an absent key, so a missing mauthIp,
            // enName, userPin, idCard, caFile, businessId or businessKeyToken ends the block early
            // and leaves the later fields at their defaults; optional keys are guarded by
            // containsKey instead.
            ResourceBundle bundle = ResourceBundle.getBundle("env", Locale.ENGLISH);
            mauthIp = bundle.getString("mauthIp");
            mauthPort = bundle.containsKey("mauthPort") ?
                    Integer.parseInt(bundle.getString("mauthPort").trim()) : 0;
            enName = bundle.getString("enName");
            userPin = bundle.getString("userPin");
            idCard = bundle.getString("idCard");
            caFile = bundle.getString("caFile");
            protocol = bundle.containsKey("protocol") ?
                    Integer.parseInt(bundle.getString("protocol").trim()) : 0;

            serviceIp = bundle.containsKey("serviceIp") ?
                    bundle.getString("serviceIp") : "";
            servicePort = bundle.containsKey("servicePort") ?
                    Integer.parseInt(bundle.getString("servicePort").trim()) : 0;
            corpCode = bundle.containsKey("corpCode") ?
                    bundle.getString("corpCode") : "";
            email = bundle.containsKey("email") ?
                    bundle.getString("email") : "";

            businessId = bundle.getString("businessId");
            businessKeyToken = bundle.getString("businessKeyToken");
            // Runs before any setLogger call can happen, so this message goes only to the temp
            // file and the console.
            log("读取默认env.properties配置: businessId:" + businessId + "; businessKeyToken:" + "******");

        } catch (MissingResourceException e) {
            log("未找到env.properties 配置文件! ");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 获取操作系统信息
        system = System.getProperties().getProperty("os.name");
    }

    /**
     * Leaves isecMAuth null when context creation fails; callers test for that.
     */
    private static void initMAuthParam() {

        isecMAuth = new_mauth_context();
    }

    /**
     * 设置自定义日志接口
     */
    public static void setLogger(LogInterface logger) {
        SignApi.logger = logger;
    }

    /**
     * mauth 参数设置
     */
    public static void setMauthParam(String mauthIp, int mauthPort, String enName, String userPin,
                                     String idCard, int protocol, String caFile, String businessId, String businessKeyToken) {
        // Ignores the call once values were set here, so later calls cannot override the first
        // ones; the values read from the bundle are overwritten by the first call.
        if (mauthParamFlag)
            return;
        SignApi.mauthIp = mauthIp.trim(); // mauth ip
        SignApi.mauthPort = mauthPort; // mauth port
        SignApi.enName = enName.trim(); // 用户英文标识
        SignApi.userPin = userPin.trim(); //用户PIN码
        SignApi.idCard = idCard.trim(); //身份证号
        SignApi.protocol = protocol; // 协议
        SignApi.caFile = caFile.trim(); //证书
        // With protocol 0, caFile is always cleared here, whatever the caller passed.
        if (0 == protocol)  // protocol 为 0 时，caFile 设置为null
            SignApi.caFile = null;

        SignApi.businessId = businessId;
        SignApi.businessKeyToken = businessKeyToken;
        mauthParamFlag = true;

        log("初始化mauth参数为: " + "mauthIp:" + SignApi.mauthIp +
                "; mauthPort:"+SignApi.mauthPort+
                "; enName:"+SignApi.enName+
                "; userPin:"+"******"+
                "; idCard:"+ "******"+
                "; protocol:"+ SignApi.protocol+
                "; caFile:"+ SignApi.caFile+
                "; businessId:" + SignApi.businessId+
                "; businessKeyToken:" + "******");
    }

    /**
     * Same one-shot rule as setMauthParam; these four values feed socketCall and getRegisterCode.
     */
    public static void setRequestParam(String serviceIp, int servicePort, String corpCode, String email) {
        if (requestParamFlag)
            return;
        SignApi.serviceIp = serviceIp.trim();  // 接口地址
        SignApi.servicePort = servicePort;  //接口端口
        SignApi.corpCode = corpCode.trim(); //商户编号
        SignApi.email = email.trim(); //商户用户邮箱
        requestParamFlag = true;

        log("初始化request参数: " + "serviceIp:" + SignApi.serviceIp +
                "; servicePort:"+SignApi.servicePort+
                "; corpCode:"+SignApi.corpCode+
                "; email:"+SignApi.email);
    }

    private static void log(String log) {
        // Opens, appends and closes the file on every call, so each message is flushed at once;
        // after the file write it echoes to stdout and then to the custom logger if one was set.
        String logfile = System.getProperty("java.io.tmpdir") + "/yqzl_info.log";
        try {
            File file = new File(logfile);
            if (!file.exists()) {
                file.createNewFile();
            }
            Date date = new Date();
            FileWriter fileWriter = new FileWriter(file, true);
            BufferedWriter bw = new BufferedWriter(fileWriter);
            bw.write(date + ": " + log + "\n");
            bw.close();
            fileWriter.close();
            System.out.println(log);

            // 统一商户系统日志实现方式
            if (null != logger)
                logger.log(log);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JSON 字符串值转义
     */
    private static String jsonEscape(String text) {
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // added for a quote would be doubled too. Example: a"b\c becomes a\"b\\c.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * 通用请求
     */
    public static String commonRequest(String requestXml) {
        // Returns null when the reply is 8 characters or fewer (including the empty string
        // socketCall returns after a connection error) or when the header does not match the body
        // length.
        String userJson = "{\"msg\":\"" + jsonEscape(requestXml) + "\"}";
        String enStr = encryptBytes(userJson);

        String returnStr = socketCall(enStr);

        if (returnStr.length() <= 8) {
            log("接收返回结果异常! "+returnStr);
            return null;
        }
        // Example: the reply 00000005abcde gives length 5 and body abcde, so the check passes and
        // abcde is decrypted.
        int length = Integer.parseInt(returnStr.substring(0, 8));
        String lastStr = returnStr.substring(8);
        if (!(lastStr.length() == length)) {
            log("应答报文长度不一致!");
            return null;
        }
        return decryptBytes(lastStr);
    }


    /**
     * Signs signStr rather than requestXml, sends both, then checks the server's signature on the
     * returned signData and returns that data; every failure is raised as an Exception.
     */
    public static String signVerifyRequest(String requestXml, String signStr) throws Exception {

        // signatureWithRegister returns null instead of throwing, so the null check here turns any
        // signing failure into an exception.
        String signedStr = signatureWithRegister(signStr);
        if (null == signedStr)
            throw new Exception("请求报文签名失败!");

        // signedStr is inserted without jsonEscape, unlike the two other values.
        String userJson = "{\"msg\":\"" + jsonEscape(requestXml) + "\", \"signData\": \"" +
                jsonEscape(signStr) + "\",\n" +
                "\"versignData\": \"" + signedStr + "\"}";
        String enStr = encryptBytes(userJson);

        String returnStr = socketCall(enStr);

        if (returnStr.length() <= 8) {
            log("接收返回结果异常!");
            throw new Exception("接收返回结果异常!");
        }
        int length = Integer.parseInt(returnStr.substring(0, 8));
        String lastStr = returnStr.substring(8);
        // A length mismatch is only logged here; decryption still goes ahead, unlike in
        // commonRequest.
        if (!(lastStr.length() == length)) {
            log("收到应答报文长度不一致!");
        }
        String responseXml = decryptBytes(lastStr);

        // The first replace turns <\\/ into </, the second turns <\/ into </, undoing escaped
        // closing tags in the decrypted JSON.
        responseXml = responseXml.replaceAll("<\\\\\\\\/", "</");
        responseXml = responseXml.replaceAll("<\\\\/", "</");

        //解析返回信息
        String[] strArray= responseXml.split("\",\"");

        String signData = "";
        String verSignData = "";
        // The reply is split on the three characters ",", so element 0 holds the signData value
        // and element 1 the versignData value. Example: {"signData":"<a/>","versignData":"xyz"}
        // gives signData <a/> and verSignData xyz, the latter cut at the last quote.
        String signDataBeginStr = "signData\":\"";
        if(strArray[0].contains(signDataBeginStr) && strArray[0].length() > strArray[0].indexOf(signDataBeginStr) + signDataBeginStr.length()){
            signData = strArray[0].substring(strArray[0].indexOf(signDataBeginStr) + signDataBeginStr.length());
        } else {
            // When no signData key is found, the whole decrypted reply is treated as the data to
            // verify.
            signData = responseXml;
        }
        String versignDataBeginStr = "versignData\":\"";
        // Without a second element, verSignData stays empty and the verify call below decides the
        // outcome.
        if(strArray.length>1 && strArray[1].length() > strArray[1].indexOf(versignDataBeginStr) + versignDataBeginStr.length()){
            verSignData = strArray[1].substring(strArray[1].indexOf(versignDataBeginStr) + versignDataBeginStr.length(),strArray[1].lastIndexOf("\""));
        }
        if (!verify(signData, verSignData)) {
            log("应答报文验签失败!");
            throw new Exception("应答报文验签失败!");
        }


        return signData;
    }

    /**
     * 业务报文加密
     */
    public static String encryptBytes(String requestStr) {
        // On Windows the status field is checked and null is returned on any status other than 0;
        // on other systems cipher is returned without looking at the status.
        if (system.toLowerCase().contains("windows")) {
            Map<String, String> map = ApiWrapperForGuomi.sseGME2BusinessKeyEnc(requestStr.getBytes(Charset.forName("UTF-8")));
            if ("0".equalsIgnoreCase(map.get("status"))) {
                return map.get("cipher");
            } else {
                log("获取加密异常! status:"+map.get("status"));
            }
            return null;
        } else {
            Map<String, String> resultMap = ApiWrapperForGuomi.sseGME2BusinessKeyEnc(requestStr.getBytes(Charset.forName("UTF-8")));
            return resultMap.get("cipher");
        }
    }

    /**
     * 业务报文解密
     */
    public static String decryptBytes(String responseStr) {
        // Mirrors encryptBytes: on Windows a nonzero status yields null, elsewhere the data bytes
        // are decoded as UTF-8 without a status check.
        if (system.toLowerCase().contains("windows")) {
            Map<String, Object> map = ApiWrapperForGuomi.sseGME2BusinessKeydec(responseStr);
            if ("0".equalsIgnoreCase((String) map.get("status"))) {
                byte[] data = (byte[]) map.get("data");
                return new String(data, Charset.forName("UTF-8"));
            } else {
                log("获取解密异常! status:"+map.get("status"));
            }
            return null;
        } else {
            Map<String, Object> resultMap = ApiWrapperForGuomi.sseGME2BusinessKeydec(responseStr);
            return new String((byte[]) resultMap.get("data"), Charset.forName("UTF-8"));
        }
    }

    private static IsecMAuth new_mauth_context() {
        // Error output of the library goes to yqzl_error.log in the temp directory, next to the
        // info log written by log.
        IsecGlobal.init(System.getProperty("java.io.tmpdir") + "/yqzl_error.log", false);
        IsecMAuth isecMAuth = new IsecMAuth();
        IsecMAuthConfig isecMAuthConfig = new IsecMAuthConfig();
        isecMAuthConfig.user = enName; // mauth 用户名
        isecMAuthConfig.PIN = userPin; // mauth 密码
        // The device state is kept in this temp-directory store file, so it persists between runs
        // as long as the temp directory does.
        isecMAuthConfig.storePath = System.getProperty("java.io.tmpdir") + "/net_mauth.store_yqzl"; // 配置文件保存的绝对路径
        isecMAuthConfig.appID = "";
        isecMAuthConfig.secretKey = "";
        isecMAuthConfig.ip = mauthIp; // mauth ip
        isecMAuthConfig.port = mauthPort; // 服务端口
        isecMAuthConfig.socket = null;
        isecMAuthConfig.ssl = new IsecSSLConfig();
        isecMAuthConfig.ssl.noVerify = false;
        isecMAuthConfig.ssl.protocol = protocol; // 设置加密方式
        isecMAuthConfig.ssl.caFile = caFile;
        isecMAuthConfig.ssl.caPath = null;
        // Connection timeout in milliseconds for the SSL link to the mauth server.
        isecMAuthConfig.ssl.timeoutMS = 3000;
        log("连接MAuth参数: "+
                isecMAuthConfig.user + ", " + "******" + ", "+
                isecMAuthConfig.ssl.protocol + ", "
                + isecMAuthConfig.ssl.caFile);
        log("Connect MAuth: "+isecMAuthConfig.ip+":"+isecMAuthConfig.port);
        // Returns null instead of a half-built context, which initMAuthParam stores as is.
        if (!isecMAuth.createContext(isecMAuthConfig)) {
            log("isecMAuth 创建上下文异常! ");
            return null;
        }
        return isecMAuth;
    }


    /**
     * 检测环境
     */
    public static boolean checkEnv() {

        int errCode;

        // The first call creates the context; if creation fails, the second test returns false and
        // the device and certificate checks are skipped.
        if (isecMAuth == null){
            initMAuthParam();
        }
        if (isecMAuth == null)
            return false;

        //检测设备
        errCode = isecMAuth.checkDeviceState();
        if(errCode != 0)
        {
            log("检查设备状态: "+errCode);

            return false;
        }

        //检测证书
        errCode = isecMAuth.checkCertState();
        // Besides 0, exactly one other certificate status code counts as usable here; envInit
        // treats certificate codes by its own list.
        if(errCode != 0  && errCode != 0x0A050002)
        {
            log("检查证书状态: "+errCode);

            return false;
        }
        return true;
    }

    /**
     * 使用方实现mauth设备注册状态检测、注册、证书下载
     */
    public static boolean envInit(String regCode) throws Exception {
        // Two stages in fixed order: the device must exist or be registered with regCode before
        // the certificate is checked and, if needed, downloaded. Any failure is logged and
        // rethrown with the prefix envInit 异常!.
        int errCode = 0;
        try {
            if (isecMAuth == null){
                initMAuthParam();
            }
            if (isecMAuth == null)
                throw new Exception("isecMAuth 创建上下文异常! ");
            errCode = isecMAuth.checkDeviceState();

            if(errCode == 0)
            {
                log("设备存在");
            }
            else if(0x0A030000 == errCode){
                // Only this one device status leads to registration; every other nonzero status is
                // reported as a configuration problem and aborts.
                log("设备不存在, 注册码为: "+regCode);

                //注册设备，传入有效的注册码
                errCode = isecMAuth.registerDevice(regCode);
                if(errCode != 0)
                {
                    log(String.format("注册设备失败, 错误码0x%08X ", errCode));
                    throw new Exception(String.format("注册设备失败, 错误码0x%08X ", errCode));
                }
                log("注册设备成功");
            } else {
                log(String.format("检查设备状态失败, 错误码0x%08X , 请检查 mauthIp/mauthPort/caFile 配置是否正确! ", errCode));
                throw new Exception(String.format("检查设备状态失败, 错误码0x%08X , 请检查 mauthIp/mauthPort/caFile 配置是否正确! ", errCode));
            }

            // Status 0 keeps the current certificate; two specific status codes trigger
            // downloadCert with enName, idCard and userPin; any other code aborts.
            errCode = isecMAuth.checkCertState();

            if(errCode == 0)
            {
                log("证书已存在");
            }
            else if(0x0A050000 == errCode || 0x0A050003 == errCode){

                //下载证书
                errCode = isecMAuth.downloadCert(enName, "0", idCard, "1600", userPin);
                if(errCode != 0)
                {
                    log(String.format("下载证书失败，错误码0x%08X ", errCode));
                    throw new Exception(String.format("下载证书失败, 错误码0x%08X , 请先再试一次! ", errCode));
                }
                log("下载证书成功");
            } else {
                log(String.format("检测证书状态失败，错误码0x%08X ", errCode));
                throw new Exception(String.format("检测证书状态失败, 错误码0x%08X , 请先获取注册码进行设备注册, 然后再进行证书下载! ", errCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("envInit 异常! " + e.getMessage());
            // Every exception raised above, including the ones thrown in this try block, is
            // wrapped once more, so messages reaching the caller start with envInit 异常!.
            throw new Exception("envInit 异常! " + e.getMessage());
        }

        return true;
    }

    /**
     * 签名
     */
    @Deprecated
    public static String signature(byte[] testPlain) {
        // mAuth  签名
        String sign = "";

        try {
            // Throws NullPointerException when no context was created yet; the exception is caught
            // below, printed, and the method returns the empty string.
            sign = isecMAuth.sign(3, userPin, testPlain);
            if (sign == null || sign.length() < 1) {
                log("签名失败: "+isecMAuth.errCode);

                throw new Exception("签名失败! 请确认是否调用 envInit 进行环境初始化! ");
            }
            log("签名成功! ");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns null or the empty string on failure rather than throwing.
        return sign;
    }

    @Deprecated
    public static boolean verify(byte[] testPlain, String sign) {

        // Logs both outcomes, unlike verify(String, String) below.
        if (!isecMAuth.verify(3, testPlain, sign)) {
            log("签名验证失败: "+isecMAuth.errCode);
            return false;
        }
        log("签名验证成功! ");
        return true;
    }

    /**
     * Signs the UTF-8 bytes of testPlain. On an empty result it re-checks the environment,
     * registers again if needed, and retries exactly once; a second failure is thrown.
     */
    public static String signature(String testPlain) throws Exception {

        // mAuth  签名
        String sign = "";

        try {
            sign = isecMAuth.sign(3, userPin, testPlain.getBytes(Charset.forName("UTF-8")));
            if (sign == null || sign.length() < 1) {
                log("签名失败: "+isecMAuth.errCode);

                // 签名如果失败调用检测环境，有问题直接走二次初始化

                if (!checkEnv()) {
                    // This request goes through commonRequest and socketCall, so retrying a failed
                    // signature needs the request parameters to be set.
                    String tmpCode = getRegisterCode(corpCode, enName, email);
                    if (null != tmpCode)
                        envInit(tmpCode);
                }

                //二次签名
                sign = isecMAuth.sign(3, userPin, testPlain.getBytes(Charset.forName("UTF-8")));

                // Failures from getRegisterCode or envInit above are not caught here; they are
                // rethrown by the catch below before any retry.
                if (sign == null || sign.length() < 1) {
                    log("二次签名失败: "+isecMAuth.errCode);
                    throw new Exception("二次签名失败: "+isecMAuth.errCode+", 请稍后重试...");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return sign;
    }


    public static boolean verify(String testPlain, String sign) {
        // Returns the library result directly with no logging; signVerifyRequest relies on this
        // overload for the reply check.
        if (!isecMAuth.verify(3, testPlain.getBytes(Charset.forName("UTF-8")), sign)) {
            return false;
        }

        return true;
    }

    /**
     * Makes sure the device and certificate are ready, then signs; any exception, including a
     * failed register code request, is logged and turned into a null return.
     */
    public static String signatureWithRegister(String plainText) {
        try {
            //mauth证书初始化
            if (!checkEnv()) {
                // A null code skips envInit, and signature then proceeds with whatever state the
                // device is in.
                String tmpCode = getRegisterCode(corpCode, enName, email);
                if (null != tmpCode)
                    envInit(tmpCode);
            }
            return signature(plainText);
        } catch (Exception e) {
            log(e.getMessage());
            return null;
        }
    }


    private static String getRegisterCode(String corpCode, String username, String email) throws Exception {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // Four S letters give milliseconds padded to four digits, so the serial is the date, time
        // and a four-digit millisecond field.
        SimpleDateFormat serialFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
        // 请求时间
        String corpTransDate = dateFormat.format(new Date());
        //流水
        String corpSerialNo = serialFormat.format(new Date());
        //流水时间
        String corpTime = timeFormat.format(new Date());

        // corpCode, username and email are inserted into the XML as they are, with no escaping.
        String registerXml = "<Request>\n" +
                "    <Head>\n" +
                "        <MsgType>RQ</MsgType>\n" +
                "        <BankTransCode>YQ0032</BankTransCode>\n" +
                "        <BusiCode>YQ0032</BusiCode>\n" +
                "        <CorpCode>"+corpCode+"</CorpCode>\n" +
                "        <CorpTransCode/>\n" +
                "        <CorpTransDate>"+corpTransDate+"</CorpTransDate>\n" +
                "        <CorpTransTime>"+corpTime+"</CorpTransTime>\n" +
                "        <CorpSerialNo>"+corpSerialNo+"</CorpSerialNo>\n" +
                "        <CorpCustID/>\n" +
                "        <CorpFhyID/>\n" +
                "        <CorpTermId/>\n" +
                "        <CorpTermIP/>\n" +
                "        <ChanFlag>QD0001</ChanFlag>\n" +
                "        <AddFld1>1</AddFld1>\n" +
                "        <AddFld2/>\n" +
                "        <AddFld3/>\n" +
                "    </Head>\n" +
                "    <Body>\n" +
                "        <username>"+username+"</username>\n" +
                "        <email>"+ email+"</email>\n" +
                "        <code/>\n" +
                "        <flag/>\n" +
                "    </Body>\n" +
                "</Request>";

        // Goes through the same encrypt, send and decrypt path as other requests, without a
        // signature.
        String returnXml = commonRequest(registerXml);
        log("getRegisterCode 返回xml: "+returnXml);
        if (returnXml != null) {
            String statusBeginStr = "<Status>";
            String statusEndStr = "</Status>";
            String resultCodeBeginStr = "<resultcode>";
            String resultCodeEndStr = "</resultcode>";
            // Values are cut out by plain indexOf searches; a reply without a Status or resultcode
            // element makes substring throw, and that exception reaches the caller.
            String status = returnXml.substring(returnXml.indexOf(statusBeginStr) + statusBeginStr.length(),returnXml.indexOf(statusEndStr));
            String resultCode = returnXml.substring(returnXml.indexOf(resultCodeBeginStr) + resultCodeBeginStr.length(),returnXml.indexOf(resultCodeEndStr));
            // Success needs status S in any letter case and resultcode 000000 exactly; only then
            // is the code element read.
            if (status.equalsIgnoreCase("S") && resultCode.equals("000000")) {

                String codeBeginStr = "<code>";
                String codeEndStr = "</code>";
                String code = returnXml.substring(returnXml.indexOf(codeBeginStr) + codeBeginStr.length(), returnXml.indexOf(codeEndStr));

                // Cached for later failures, so one good reply lets later rejected requests still
                // return a code.
                registerCode = code;
                log("获取注册码: " + code);
                return code;
            } else {
                // On a rejected reply, the cached code from an earlier success is returned instead
                // of an error.
                if (null != registerCode) {
                    log("返回上次的注册码: "+registerCode);
                    return registerCode;
                }
                log(corpCode+"-"+username+"-"+email + " 获取注册码失败! ");
                throw new Exception(corpCode+"-"+username+"-"+email + " 获取注册码失败! " + returnXml);
            }
        } else {
            throw new Exception(corpCode+"-"+username+"-"+email + " 获取注册码失败! " + returnXml);
        }
    }

    /**
     * Opens a new connection for every call and returns the raw reply text, header included; on
     * any error it logs and returns whatever was read so far, often the empty string.
     */
    public static String socketCall(String requestStr) {
        StringBuilder result = new StringBuilder();
        Socket socket = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {

            socket = new Socket(serviceIp, servicePort);

            outputStream = socket.getOutputStream();

            // 8位长度前缀 + 报文
            requestStr = String.format("%08d", requestStr.length()) + requestStr;
            // The header is the character count zero-padded to 8 digits; a 123-character payload
            // is sent as 00000123 followed by the payload.
            outputStream.write(requestStr.getBytes(Charset.forName("UTF-8")));

            inputStream = socket.getInputStream();
            byte[] buf = new byte[4096];
            int readCount = 0;
            // Reads until the stream ends, so the reply is complete only when the server closes
            // the connection; there is no read timeout.
            while((readCount = inputStream.read(buf)) > 0) {
                result.append(new String(buf, 0, readCount, Charset.forName("UTF-8")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            log(e.getMessage());
        } finally {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The caller splits the 8-digit header off and compares it with the rest.
        return result.toString();
    }

}

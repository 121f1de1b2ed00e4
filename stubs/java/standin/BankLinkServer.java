package standin;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.com.infosec.utils.sdk.IsecMAuth;
import cn.com.infosec.utils.sdk.IsecMAuthConfig;

/**
 * Stand-in for the bank's link server, on loopback. A request is 8 digits of length and that many
 * characters, encrypted under the business key with the app-key code of SseWinSdk; the answer is
 * 8 digits of length and the encrypted reply, then the connection closes. {"msg":"..."} with
 * BankTransCode YQ0032 answers a register code computed from username and email (Status F for an
 * empty username). A request with signData and versignData is checked with the MAuth stand-in, and
 * the reply {"signData":"<Response>...</Response>","versignData":"..."} is signed by the server's
 * own MAuth identity.
 *
 * Usage: BankLinkServer port businessKeyToken
 */
public class BankLinkServer {
	private static final String BUSINESS_ID = "bank-link";
	private static IsecMAuth identity;
	private static String pin;

	public static void main(String[] args) throws Exception {
		serve(open(Integer.parseInt(args[0]), args[1]));
	}

	/** Takes the business key and an MAuth identity of its own, and listens on the loopback port (0 for any free one). */
	public static synchronized ServerSocket open(int port, String businessKeyToken) throws Exception {
		SseWinSdk.processCmd(0xC173, null, new Object[]{BUSINESS_ID, "1", businessKeyToken});
		if (identity == null) {
			IsecMAuthConfig config = new IsecMAuthConfig();
			config.storePath = File.createTempFile("bank-link", ".store").getPath();
			pin = UUID.randomUUID().toString();
			identity = new IsecMAuth();
			identity.createContext(config);
			identity.registerDevice("bank-link");
			identity.downloadCert("bank-link", "0", "", "", pin);
		}
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				int length = Integer.parseInt(new String(in.readNBytes(8), StandardCharsets.UTF_8));
				String plain = (String) SseWinSdk.processCmd(0xC16E, null, new Object[]{BUSINESS_ID, new String(in.readNBytes(length), StandardCharsets.UTF_8)});
				if (plain.startsWith("0|")) {
					String reply = reply(new String(Base64.getDecoder().decode(plain.substring(2)), StandardCharsets.UTF_8));
					String cipher = ((String) SseWinSdk.processCmd(0xC16D, null, new Object[]{BUSINESS_ID, null, reply.getBytes(StandardCharsets.UTF_8), null})).substring(2);
					socket.getOutputStream().write((String.format("%08d", cipher.length()) + cipher).getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The text of the first "name": "value" in a request (JSON escapes undone), or of <name>value</name> in its XML; null when absent. */
	private static String field(String text, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"|<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(text);
		return !m.find() ? null : m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
	}

	private static String reply(String request) throws Exception {
		String msg = field(request, "msg");
		String transCode = msg == null ? null : field(msg, "BankTransCode");
		String signData = field(request, "signData");
		if (signData != null) {
			boolean verified = new IsecMAuth().verify(3, signData.getBytes(StandardCharsets.UTF_8), field(request, "versignData"));
			String response = "<Response><Head><BankTransCode>" + transCode + "</BankTransCode><Status>" + (verified ? "S" : "F")
					+ "</Status><resultcode>" + (verified ? "000000" : "100001") + "</resultcode></Head></Response>";
			return "{\"signData\":\"" + response + "\",\"versignData\":\"" + identity.sign(3, pin, response.getBytes(StandardCharsets.UTF_8)) + "\"}";
		}
		if ("YQ0032".equals(transCode)) {
			String username = field(msg, "username");
			if (username == null || username.isEmpty()) {
				return "<Response><Head><Status>F</Status><resultcode>100002</resultcode></Head></Response>";
			}
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((username + "/" + field(msg, "email")).getBytes(StandardCharsets.UTF_8));
			return "<Response><Head><Status>S</Status><resultcode>000000</resultcode></Head><Body><code>"
					+ HexFormat.of().formatHex(digest, 0, 8) + "</code></Body></Response>";
		}
		return "<Response><Head><BankTransCode>" + transCode + "</BankTransCode><Status>F</Status><resultcode>100003</resultcode></Head></Response>";
	}
}

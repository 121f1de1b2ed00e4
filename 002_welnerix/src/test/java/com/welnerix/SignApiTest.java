/*
 * Tests SignApi end to end against one bank link server, started before all tests on a free
 * loopback port with java.io.tmpdir set to a JUnit temp folder. Tests that need a clean state
 * delete the store file under tmpdir first. registered() then runs checkEnv and envInit so that
 * signing can follow. The server socket sits in a static field so commonRequestAndClosedPort can
 * close it to test a dead port and reopen it on the same port for later tests.
 */
package com.welnerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BankLinkServer;

class SignApiTest {
	/**
	 * %s takes the username; an empty one gives Status F, as SignApiRefusedTest checks.
	 */
	static final String REGISTER_XML = "<Request><Head><BankTransCode>YQ0032</BankTransCode></Head>"
			+ "<Body><username>%s</username><email>demo@example.com</email></Body></Request>";
	private static ServerSocket server;

	/** Starts the bank link stand-in on a free loopback port, with a temp folder of its own for the stores. */
	static int startServer(Path dir) throws Exception {
		System.setProperty("java.io.tmpdir", dir.toString());
		// Port 0 lets the system pick a free port, and the chosen one is read back from the socket
		// and returned.
		return serve(0);
	}

	static int serve(int port) throws Exception {
		server = BankLinkServer.open(port, SignApi.businessKeyToken);
		ServerSocket socket = server;
		// The socket is copied into a local because a lambda needs an effectively final variable,
		// and the server field can be replaced by a later serve call.
		Thread thread = new Thread(() -> BankLinkServer.serve(socket));
		// As a daemon, the accept loop does not keep the JVM running once the tests finish.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		SignApi.setRequestParam("localhost", startServer(dir), "CORP0001", "demo@example.com");
	}

	private static void freshStore() {
		// The result of delete is ignored, so a store file that is already missing is fine.
		new File(System.getProperty("java.io.tmpdir") + "/net_mauth.store_yqzl").delete();
	}

	private static void registered() throws Exception {
		freshStore();
		// The checkEnv result is ignored here; only the order checkEnv then envInit matters to the
		// tests that call this.
		SignApi.checkEnv();
		SignApi.envInit("code-1");
	}

	@Test
	void encryptThenDecrypt() {
		String cipher = SignApi.encryptBytes("{\"msg\":\"hello\"}");
		assertFalse(cipher.contains("hello"));
		assertEquals("{\"msg\":\"hello\"}", SignApi.decryptBytes(cipher));
	}

	@Test
	void loggerReceivesLogLines() {
		List<String> lines = new ArrayList<>();
		SignApi.setLogger(new LogInterface() {
			@Override
			public void log(String log) {
				lines.add(log);
			}
		});
		freshStore();
		assertFalse(SignApi.checkEnv());
		SignApi.setLogger(null);
		assertTrue(lines.stream().anyMatch(line -> line.startsWith("检查设备状态")), lines.toString());
	}

	@Test
	void commonRequestAndClosedPort() throws Exception {
		String reply = SignApi.commonRequest(String.format(REGISTER_XML, "demo"));
		assertTrue(reply.contains("<Status>S</Status>") && reply.matches("(?s).*<code>\\w+</code>.*"), reply);
		// The same request with a version attribute on <Request> must also get Status S.
		assertTrue(SignApi.commonRequest(String.format(REGISTER_XML, "demo").replace("<Request>", "<Request version=\"1.0\">")).contains("<Status>S</Status>"));

		// The port is saved before closing so serve(port) can reopen that exact port, which keeps
		// the port given to setRequestParam in start() valid.
		int port = server.getLocalPort();
		server.close();
		// With nothing listening, socketCall answers an empty string and commonRequest answers
		// null.
		assertEquals("", SignApi.socketCall("00000004test"));
		assertNull(SignApi.commonRequest(String.format(REGISTER_XML, "demo")));
		serve(port);
	}

	@Test
	void envInitRegistersAndDownloadsCertificate() throws Exception {
		freshStore();
		assertFalse(SignApi.checkEnv());
		// An empty code makes envInit throw, and a valid code afterwards still registers on the
		// same store.
		assertThrows(Exception.class, () -> SignApi.envInit(""));
		assertTrue(SignApi.envInit("code-1"));
		assertTrue(SignApi.checkEnv());
	}

	@Test
	@SuppressWarnings("deprecation")
	void signatureAndVerify() throws Exception {
		registered();
		String sign = SignApi.signature("pay 100");
		assertTrue(SignApi.verify("pay 100", sign));
		assertFalse(SignApi.verify("pay 900", sign));

		// The byte[] overloads are checked the same way as the String ones: the right text
		// verifies and a changed amount does not.
		sign = SignApi.signature("pay 100".getBytes(StandardCharsets.UTF_8));
		assertTrue(SignApi.verify("pay 100".getBytes(StandardCharsets.UTF_8), sign));
		assertFalse(SignApi.verify("pay 900".getBytes(StandardCharsets.UTF_8), sign));
	}

	@Test
	void signatureWithRegisterOnFreshStore() {
		// No envInit is called here, so signatureWithRegister must register and sign in a single
		// call on the empty store.
		freshStore();
		String sign = SignApi.signatureWithRegister("pay 100");
		assertNotNull(sign);
		assertTrue(SignApi.verify("pay 100", sign));
	}

	@Test
	void signVerifyRequestReturnsTheVerifiedResponse() throws Exception {
		registered();
		String response = SignApi.signVerifyRequest("<Request><Head><BankTransCode>YQ0001</BankTransCode></Head></Request>", "pay 100");
		assertTrue(response.startsWith("<Response>") && response.contains("<BankTransCode>YQ0001</BankTransCode><Status>S</Status>"), response);
		// Quotes and a backslash in the signed text, with a version attribute on the request, must
		// still come back with Status S.
		response = SignApi.signVerifyRequest("<Request version=\"1.0\"><Head><BankTransCode>YQ0002</BankTransCode></Head></Request>", "pay \"100\" \\ 2");
		assertTrue(response.contains("<BankTransCode>YQ0002</BankTransCode><Status>S</Status>"), response);
	}
}

/*
 * Checks the start-up and support helpers: the one-time release and start done by initEnv, the on
 * and off switch of FileUtils.WriteLog, and the Base64 pair in ApiWrapperForCert. Each test uses
 * its own temp folder.
 */
package com.cytavio.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SseWinSdk;

class InitEnvTest {
	@Test
	void initEnvReleasesLoadsAndStartsOnce(@TempDir Path dir) throws Exception {
		ApiWrapperForAlgorithmSSE.ResLocationPath = dir + File.separator;
		ApiWrapperForAlgorithmSSE.initEnv(null, "app-1");
		// The first initEnv releases zlib1.dll and sse_win_sdk.dll into ResLocationPath and starts
		// the SDK with app-1.
		assertTrue(Files.exists(dir.resolve("zlib1.dll")));
		assertTrue(Files.exists(dir.resolve("sse_win_sdk.dll")));
		assertEquals("app-1", SseWinSdk.appId);

		Files.delete(dir.resolve("sse_win_sdk.dll"));
		// A later call neither releases the deleted file again nor restarts with app-2.
		ApiWrapperForAlgorithmSSE.initEnv(null, "app-2");
		assertFalse(Files.exists(dir.resolve("sse_win_sdk.dll")));
		assertEquals("app-1", SseWinSdk.appId);
	}

	@Test
	void writeLogAppendsDatedLinesOnlyWhenOn(@TempDir Path dir) throws Exception {
		FileUtils.ResLocationPath = dir + File.separator;
		Path log = dir.resolve("\\xindunjarlog.txt");
		// With blogoff false, WriteLog creates no file; with true, each call appends one line
		// holding the current year and ending with the message.
		FileUtils.blogoff = false;
		FileUtils.WriteLog("off");
		assertFalse(Files.exists(log));

		FileUtils.blogoff = true;
		FileUtils.WriteLog("first");
		FileUtils.WriteLog("second");
		FileUtils.blogoff = false;
		List<String> lines = Files.readAllLines(log);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).contains(Year.now().toString()) && lines.get(0).endsWith("first"));
		assertTrue(lines.get(1).endsWith("second"));
	}

	@Test
	void base64RoundTrip() {
		byte[] data = {0, 1, (byte) 0xff, '|', 'a'};
		// The bytes 0 and 0xff and the pipe character must come through the encode and decode
		// round trip unchanged.
		assertArrayEquals(data, ApiWrapperForCert.base64Decode(ApiWrapperForCert.base64Encode(data)));
	}
}

/*
 * Checks two things about SignApi. First, setMauthParam logs the user name but never the fifth
 * argument's value. Second, with a sixth argument of 1 and a CA path that does not exist yet,
 * checkEnv is false and envInit throws. Once the file is created, envInit and then checkEnv
 * succeed.
 */
package com.welnerix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignApiContextTest {
	@Test
	void contextIsCreatedOnceTheCaFileIsThere(@TempDir Path dir) throws Exception {
		System.setProperty("java.io.tmpdir", dir.toString());
		List<String> lines = new ArrayList<>();
		SignApi.setLogger(new LogInterface() {
			@Override
			public void log(String log) {
				lines.add(log);
			}
		});
		File ca = dir.resolve("ca.pem").toFile();
		SignApi.setMauthParam("127.0.0.1", 9101, "demo", "123456", "110101199003071234", 1, ca.getPath(), SignApi.businessId, SignApi.businessKeyToken);
		// The logger is reset to null right after the call, so only lines from setMauthParam are
		// collected.
		SignApi.setLogger(null);
		assertTrue(lines.toString().contains("enName:demo") && !lines.toString().contains("110101199003071234"));

		// TLS without its CA file: no context
		assertFalse(SignApi.checkEnv());
		assertThrows(Exception.class, () -> SignApi.envInit("code-1"));
		// envInit creates the context itself
		assertTrue(ca.createNewFile());
		assertTrue(SignApi.envInit("code-1"));
		assertTrue(SignApi.checkEnv());
	}
}

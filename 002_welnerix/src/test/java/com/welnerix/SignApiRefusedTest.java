/*
 * Checks that after setMauthParam with an empty user name, a YQ0032 register request with an empty
 * username comes back with Status F, and signatureWithRegister answers null. The test runs against
 * a bank link server that it starts in its own temp folder.
 */
package com.welnerix;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignApiRefusedTest {
	@Test
	void emptyUserNameIsRefused(@TempDir Path dir) throws Exception {
		SignApi.setMauthParam("127.0.0.1", 9101, "", "123456", "000000000000000000", 0, "", SignApi.businessId, SignApi.businessKeyToken);
		SignApi.setRequestParam("localhost", SignApiTest.startServer(dir), "CORP0001", "demo@example.com");
		assertTrue(SignApi.commonRequest(String.format(SignApiTest.REGISTER_XML, "")).contains("<Status>F</Status>"));
		assertNull(SignApi.signatureWithRegister("pay 100"));
	}
}

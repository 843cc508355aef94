package com.zenriza.engine.addons.salesforce;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import sfstub.SalesforceStub;

/**
 * Starts the Salesforce stand-in (stubs/salesforce) on a free loopback port with its shipped
 * schema before a test class, and stops it after. Use as a static @RegisterExtension field.
 */
public class SalesforceStubExtension implements BeforeAllCallback, AfterAllCallback {

  private SalesforceStub stub;

  @Override
  public void beforeAll(ExtensionContext context) throws Exception {
    Path schema = Files.createTempFile("sf-schema", ".txt");
    try (InputStream in = SalesforceStub.class.getResourceAsStream("/sfstub/schema.txt")) {
      Files.copy(in, schema, StandardCopyOption.REPLACE_EXISTING);
    }
    stub = SalesforceStub.start(0, schema);
  }

  @Override
  public void afterAll(ExtensionContext context) {
    stub.stop();
  }

  public SalesforceStub stub() {
    return stub;
  }

  /** http://127.0.0.1:port, the value of SFORCE_AUTH_END_POINT. */
  public String url() {
    return stub.baseUrl();
  }
}

/*
 * Builds a Snowpipe Streaming ingest client from a user, an account URL and a PEM private key
 * file. createClient asks getSnowflakeStreamingProperties for the client properties. That method
 * reads the key file through getPrivateKeyString, decrypting it first with the stored passphrase
 * when it is an encrypted PKCS#8 key. The key is then re-encoded as Base64 DER and passed to the
 * client factory under the private_key property, beside user and url.
 */
package com.drarara.xdi.component.snowflake.runtime;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.FileReader;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Properties;

import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClient;
import net.snowflake.ingest.streaming.SnowflakeStreamingIngestClientFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class SnowpipeStreamingConnection {

	String user;
	String url;
	String privateKeyPath;
	String privateKeyPass;

	public SnowpipeStreamingConnection(String url, String user, String privateKeyPath, String privateKeyPass) {
		this.url = url;
		this.user = user;
		this.privateKeyPass = privateKeyPass;
		this.privateKeyPath = privateKeyPath;
	}

	/**
	 * Delegates with an empty passphrase, which is read only when the PEM file holds an encrypted
	 * PKCS#8 key.
	 */
	public SnowpipeStreamingConnection(String url, String user, String privateKeyPath) {
		this(url, user, privateKeyPath, "");
	}

	/**
	 * Reads and decodes the key file on every call, so the file must exist and be readable each
	 * time a client is built.
	 */
	private Properties getSnowflakeStreamingProperties() throws Exception {
		Properties props = new Properties();
		String pkString = getPrivateKeyString(privateKeyPath, privateKeyPass);
		props.put("user", user);
		props.put("url", url);
		props.put("private_key", pkString);
		return props;
	}

	private static String getPrivateKeyString(String privateKeyPath, String privateKeyPass) throws Exception {
		PrivateKeyInfo privateKeyInfo = null;
		BouncyCastleProvider bcProvider = new BouncyCastleProvider();
		// Only the first PEM object in the file is read, and an empty file yields null, which
		// falls through to the exception branch.
		try (PEMParser pemParser = new PEMParser(new FileReader(Paths.get(privateKeyPath).toFile()))) {
			Object pemObject = pemParser.readObject();
			if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
				// Handle encrypted private key
				PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) pemObject;
				InputDecryptorProvider pkcs8Prov = new JceOpenSSLPKCS8DecryptorProviderBuilder()
						.setProvider(bcProvider).build(privateKeyPass.toCharArray());
				privateKeyInfo = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
			} else if (pemObject instanceof PrivateKeyInfo) {
				// Handle unencrypted private key
				privateKeyInfo = (PrivateKeyInfo) pemObject;
			} else {
				// Any other PEM object, such as a certificate or a key pair in the traditional
				// OpenSSL format, is rejected here.
				throw new EngineExceptionI(Messages.getString("SnowpipeStreamingConnection.0"));
			}
		}
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(bcProvider);
		PrivateKey pk = converter.getPrivateKey(privateKeyInfo);
		// getEncoded returns the PKCS#8 DER bytes, and the basic Base64 encoder writes them on one
		// line without PEM headers or breaks.
		return Base64.getEncoder().encodeToString(pk.getEncoded());
	}

	public SnowflakeStreamingIngestClient createClient(String clientName) throws Exception {
		return SnowflakeStreamingIngestClientFactory.builder(clientName)
				.setProperties(getSnowflakeStreamingProperties()).build();
	}

}

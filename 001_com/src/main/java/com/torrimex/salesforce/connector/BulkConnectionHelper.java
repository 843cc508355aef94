/*
 * Builds and logs in a SalesForceBulkConnection from configuration values, passing the
 * credentials, authentication endpoint and proxy settings through the supplied resolve function
 * first. Bulk read tuning comes next, and the optional proxy and timeout settings apply only when
 * they are non-null. With OAuth2 metadata, a newly fetched access token and the service endpoint
 * are set before login() runs. A login failure is rethrown as an engine exception with a localized
 * message and the original cause.
 */
package com.torrimex.salesforce.connector;

import com.zenriza.engine.addons.salesforce.Messages;
import com.drarara.xdi.base.core.auth.OAuth2;
import com.drarara.xdi.base.core.auth.OAuth2Metadata;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.function.Function;

public class BulkConnectionHelper {
	
	private BulkConnectionHelper() { }
	
	
	public static SalesForceBulkConnection createConnection(String login,
			String password,
			String securityToken,
			String authenticationEndPoint,
			boolean removeSpecialChar,
			Boolean useTmpFile4sForceResponse,
			int sForceReadBulkWaitTimeout,
			long sForceReadBulkWaitPollInt,
			int sForceReadBulkChunkSize,
			boolean disableLogout,
			String proxyHost,
			Integer proxyPort,
			String proxyUser,
			String proxyPassword,
			Integer sForceConnectionTimeout,	
			Integer sForceReadTimeout,
			OAuth2Metadata otmd,
			String serviceEndpoint,
			Function<Object, String> resolve) throws Exception {
		
		SalesForceBulkConnection con = new SalesForceBulkConnection(
				resolve.apply(login),
				resolve.apply(password),
				resolve.apply(securityToken),
				resolve.apply(authenticationEndPoint),
				removeSpecialChar,
				useTmpFile4sForceResponse);
		
		con.setReadBulkWaitTimeOut(sForceReadBulkWaitTimeout);
		con.setReadBulkPollInt(sForceReadBulkWaitPollInt);
		// A chunk size of zero or less leaves the connection's own default.
		if (sForceReadBulkChunkSize > 0) {
			con.setChunkSize(sForceReadBulkChunkSize);
		}
		con.setDisableLogout(disableLogout);
		
		if (null!=proxyHost)
			con.setProxyHost(resolve.apply(proxyHost));
		if (null!=proxyPort)
			con.setProxyPort(Integer.valueOf(resolve.apply(proxyPort)));
		if (null!=proxyUser)
			con.setProxyUsername(resolve.apply(proxyUser));
		if (null!=proxyPassword)
			con.setProxyPassword(resolve.apply(proxyPassword));
		if (null!=sForceConnectionTimeout)
			con.setConnectionTimeout(sForceConnectionTimeout);
		if (null!=sForceReadTimeout)
			con.setReadTimeout(sForceReadTimeout);

		
		if (otmd!=null) {
			// The token is written back into the caller's metadata object, so its accessToken
			// holds the token used for this connection.
			otmd.accessToken = OAuth2.getToken(otmd);
			con.setSessionId(resolve.apply(otmd.accessToken));
			con.setServiceEndpoint(serviceEndpoint);
		}
		try {
			con.login();
		} catch (Exception e) {
			throw new EngineExceptionI(Messages.getString("SForceBaseActionCodeI.4"), e); //$NON-NLS-1$
		}
		return con;
	}
}

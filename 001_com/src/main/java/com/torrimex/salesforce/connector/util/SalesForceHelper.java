package com.torrimex.salesforce.connector.util;

import com.zenriza.engine.actionCodes.json.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * wraps SalesForce api calls
 */
public class SalesForceHelper {

	/**
	 * Operation types
	 */
	public static enum Operation{
		/**
		 * The constant names are written verbatim into the job XML as the operation, so renaming
		 * one changes the request sent.
		 */
		insert,
		update,
		delete,
		query
	}

	private static final String JOB_INFO_END_PAYLOAD = "</jobInfo>";

	private static final String JOB_INFO_START_PAYLOAD = "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">";

	private static final String APPLICATION_XML_CHARSET_UTF_8 = "application/xml; charset=UTF-8" ;

	private static final String CONTENT_TYPE_HEADER = "Content-Type";

	private static final String X_SFDC_SESSION_HEADER = "X-SFDC-Session";

	private static final String AUTHENTICATION_URL = "/services/oauth2/token";

	/**
	 * Password-grant type authentication.
	 * @param salesForceLoginUrl instance URL
	 * @param clientId client id
	 * @param secret client secret
	 * @param login user name
	 * @param password password
	 * @param securityToken security token
	 * @return the sessionId
	 * @throws Exception
	 */
	public static String authenticate(String salesForceLoginUrl, String clientId, String secret, String login,
			String password, String securityToken) throws Exception {
		try (DefaultHttpClient httpclient = new DefaultHttpClient()) {
			String url = salesForceLoginUrl + AUTHENTICATION_URL;
			HttpPost post = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("grant_type", "password"));
			params.add(new BasicNameValuePair("client_id", clientId));
			params.add(new BasicNameValuePair("client_secret", secret));
			params.add(new BasicNameValuePair("username", login));
			// The security token is appended directly to the password with no separator, which is
			// the form the password grant expects.
			params.add(new BasicNameValuePair("password", password + securityToken));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse resp = httpclient.execute(post);
			JsonReader jr = new JsonReader("__position__", "item");
			final Map<String, String> map = new HashMap<>();
			jr.setContentHandler(new ContentHandler() {
				
				/**
				 * Holds the current element name
				 */
				String current = null;

				@Override
				public void startPrefixMapping(String prefix, String uri) throws SAXException {
				}

				@Override
				public void startElement(String uri,String localName, String qName, Attributes atts) throws SAXException {
					// Remembers the element being read so that characters() can store its text
					// under that name.
					current = localName;
					
				}

				@Override
				public void startDocument() throws SAXException {
				}

				@Override
				public void skippedEntity(String name) throws SAXException {

				}

				@Override
				public void setDocumentLocator(Locator locator) {

				}

				@Override
				public void processingInstruction(String target, String data) throws SAXException {

				}

				@Override
				public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

				}

				@Override
				public void endPrefixMapping(String prefix) throws SAXException {

				}

				// Clearing the name keeps text that follows a closing tag from being stored under
				// the element just closed.
				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					//set the open node name to null
					current=null;

				}

				@Override
				public void endDocument() throws SAXException {

				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					//characters have been found, add them to the map
					//assuming one attribute matches one character block
					if (null!=current)
					map.put(current, new String(ch,start,length));
				}
			});
			jr.parse(new InputSource(resp.getEntity().getContent()));
			// Any "error" key makes this throw, with the whole parsed map in the message;
			// otherwise the token is returned, or null if the response had no access_token.
			if (map.containsKey("error"))
				throw new Exception(Messages.getString("SalesForceHelper.0")+map);
			else
				return map.get("access_token");
		}
	}
	
	/**
	 * Create a Job
	 * @param sessionId session id
	 * @param salesForceBulkEnpoint client bulk endpoint
	 * @param operation job operation
	 * @param sObjectName object name
	 * @return the jobId
	 * @throws Exception
	 */
	public static String createJob(String sessionId, String salesForceBulkEnpoint, Operation operation, String sObjectName) throws Exception {
		String sfUrl = salesForceBulkEnpoint + "/job";
		try (DefaultHttpClient httpclient = new DefaultHttpClient()) {
			HttpPost httppost = new HttpPost(sfUrl);
			httppost.setHeader(X_SFDC_SESSION_HEADER, sessionId);
			httppost.setHeader(CONTENT_TYPE_HEADER, APPLICATION_XML_CHARSET_UTF_8);
			StringBuilder sb = new StringBuilder();
			sb.append(JOB_INFO_START_PAYLOAD);
			sb.append("<operation>");
			// The enum's name is written here, e.g. Operation.insert gives
			// "<operation>insert</operation>".
			sb.append(operation);
			sb.append("</operation>");
			sb.append("<object>");
			sb.append(sObjectName);
			sb.append("</object>");
			sb.append("<contentType>CSV</contentType>");
			sb.append(JOB_INFO_END_PAYLOAD);
			String content = sb.toString();
			StringEntity input = new StringEntity(content, "UTF-8");
			httppost.setEntity(input);
			HttpResponse resp = httpclient.execute(httppost);
			String res = readStream(resp.getEntity().getContent());
			// Takes the text of the first id element, e.g. "<id>750x</id>" gives "750x". If the
			// body has no id, the whole response body is returned unchanged.
			if (res.contains("<id>")) {
				res = res.substring(res.indexOf("<id>"), res.indexOf("</id>")).replace("<id>", "");
			}
			return res;
		} 
	}
	
	/**
	 * Creates an upsert job
	 * @param sessionId session id
	 * @param salesForceBulkEnpoint client bulk endpoint
	 * @param sObjectName object name
	 * @param externalIdFieldName external id field name
	 * @return jobId
	 * @throws Exception
	 */
	public static String createUpsertJob(String sessionId, String salesForceBulkEnpoint, String sObjectName, String externalIdFieldName) throws Exception {
		String sfUrl = salesForceBulkEnpoint + "/job";
		try (DefaultHttpClient httpclient = new DefaultHttpClient()) {

			HttpPost httppost = new HttpPost(sfUrl);
			httppost.setHeader(X_SFDC_SESSION_HEADER, sessionId);
			httppost.setHeader(CONTENT_TYPE_HEADER, APPLICATION_XML_CHARSET_UTF_8);
			StringBuilder sb = new StringBuilder();
			sb.append(JOB_INFO_START_PAYLOAD);
			sb.append("<operation>");
			//operation is upsert
			sb.append("upsert");
			sb.append("</operation>");
			sb.append("<object>");
			sb.append(sObjectName);
			sb.append("</object>");
			// An upsert job also names the field used to match incoming rows to existing records.
			sb.append("<externalIdFieldName>"+externalIdFieldName+"</externalIdFieldName>");
			sb.append("<contentType>CSV</contentType>");
			sb.append(JOB_INFO_END_PAYLOAD);
			String content = sb.toString();
			StringEntity input = new StringEntity(content, "UTF-8");

			httppost.setEntity(input);
			HttpResponse resp = httpclient.execute(httppost);
			String res = readStream(resp.getEntity().getContent());
			// Same extraction as createJob: the first id's text, or the whole body when no id is
			// present.
			if (res.contains("<id>")) {
				res = res.substring(res.indexOf("<id>"), res.indexOf("</id>")).replace("<id>", "");
			}
			return res;
		} 
	}

	/**
	 * Retrieves the Job results ID
	 * @param sessionId session id
	 * @param jobId jobId
	 * @param batchId batch id
	 * @param salesForceBulkEnpoint client bulk endpoint
	 * @param timeOut the process timeout
	 * @return the result ids
	 * @throws Exception
	 */
	public static List<String> getResultIds(String sessionId, String jobId, String batchId, String salesForceBulkEnpoint, long timeOut) throws Exception {
		String sfUrl = salesForceBulkEnpoint + "/job/"+jobId+"/batch/"+batchId+"/result";
		try (DefaultHttpClient httpclient = new DefaultHttpClient()) {
			HttpGet httpget = new HttpGet(sfUrl);
			httpget.setHeader(X_SFDC_SESSION_HEADER, sessionId);
			httpget.setHeader(CONTENT_TYPE_HEADER, APPLICATION_XML_CHARSET_UTF_8);
			List<String> ids = new ArrayList<>();
			long startTime = new Date().getTime();
			long endTime = -1;

			// poll until results are found or the timeout has elapsed
			while (ids.isEmpty() && endTime <=startTime+timeOut) {
				HttpResponse resp = httpclient.execute(httpget);
				endTime = new Date().getTime();
				String res = readStream(resp.getEntity().getContent());
				// Collects every result id in the body, e.g.
				// "<result>752a</result><result>752b</result>" gives [752a, 752b].
				while (res.contains("<result>")) {
					int start = res.indexOf("<result>");
					int end = res.indexOf("</result>");
					ids.add(res.substring(start, end).replace("<result>", ""));
					// Cutting after the closing tag moves past the id just read, so the next indexOf
					// finds the following result.
					res=res.substring(end + "</result>".length());
				}
				// Waits 100 ms between polls, so at most about ten requests are made per second;
				// this also runs once after ids are found.
				Thread.sleep(100);
			}

			// Only an empty result list after the deadline is a timeout; ids found on a late poll
			// are still returned.
			if (ids.isEmpty() && endTime >startTime+timeOut) {
				throw new TimeoutException(Messages.getString("SalesForceHelper.1")+timeOut+Messages.getString("SalesForceHelper.2"));
			}
			return ids;
		} 	
	}
	
	/**
	 * Retrieves the Job result stream to read data from response to query job.
	 * @param sessionId
	 * @param jobId
	 * @param batchId
	 * @param resultId
	 * @param salesForceBulkEnpoint
	 * @return
	 * @throws Exception
	 */
	public static InputStream getResultStream(String sessionId, String jobId, String batchId, String resultId, String salesForceBulkEnpoint) throws Exception {
		String sfUrl = salesForceBulkEnpoint + "/job/"+jobId+"/batch/"+batchId+"/result/"+resultId;
		try (DefaultHttpClient httpclient = new DefaultHttpClient()) {
			HttpGet httpget = new HttpGet(sfUrl);
			httpget.setHeader(X_SFDC_SESSION_HEADER, sessionId);
			httpget.setHeader(CONTENT_TYPE_HEADER, APPLICATION_XML_CHARSET_UTF_8);
			HttpResponse resp = httpclient.execute(httpget);
			// read before the client is closed, which closes its connection and the stream with it
			return new java.io.ByteArrayInputStream(org.apache.http.util.EntityUtils.toByteArray(resp.getEntity()));
		} 	
	}

	/**
	 * Creates a Batch
	 * @param sessionId session id
	 * @param jobId job id
	 * @param batchContent CSV batch content
	 * @param salesForceBulkEnpoint client bulk endpoint
	 * @return batchId
	 * @throws Exception
	 */
	public static String createBatch(String sessionId, String jobId, String batchContent, String salesForceBulkEnpoint) throws Exception {
		String sfUrl = salesForceBulkEnpoint + "/job/"+jobId+"/batch";
		try (DefaultHttpClient httpclient = new DefaultHttpClient()) {
			HttpPost httppost = new HttpPost(sfUrl);
			httppost.setHeader(X_SFDC_SESSION_HEADER, sessionId);
			// The batch body is CSV, matching the contentType declared when the job was created.
			httppost.setHeader(CONTENT_TYPE_HEADER, "text/csv; charset=UTF-8");

			StringEntity input = new StringEntity(batchContent, "UTF-8");
			httppost.setEntity(input);
			HttpResponse resp = httpclient.execute(httppost);
			String res = readStream(resp.getEntity().getContent());
			// Returns the new batch id, or the whole response body when it has no id element.
			if (res.contains("<id>")) {
				res = res.substring(res.indexOf("<id>"), res.indexOf("</id>")).replace("<id>", "");
			}
			return res;
		} 
	}


	/**
	 * Converts an InputStream in a String
	 * @param is the stream
	 * @return result of the stream
	 * @throws Exception
	 */
	private static String readStream(InputStream is) throws Exception {
		String res = null;
		// Lines are joined with no separator, so line breaks in the response are dropped; an empty
		// stream gives an empty string.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
		StringBuilder sb = new StringBuilder();
		String line = null;
		do {
			line = bufferedReader.readLine();
			if (line != null) {
				sb.append(line);
			}
		} while (line != null);
		res = sb.toString();
		return res;
	}

	/**
	 * Closes a Job
	 * @param sessionId session id
	 * @param jobId job id
	 * @param salesForceBulkEnpoint client bulk endpoint
	 * @return true if the job state is Closed
	 * @throws Exception
	 */
	public static boolean closeJob(String sessionId, String jobId, String salesForceBulkEnpoint) throws Exception {
		// The job is closed by posting its new state to the job's own URL.
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+JOB_INFO_START_PAYLOAD+"<state>Closed</state></jobInfo>";
		String sfUrl = salesForceBulkEnpoint + "/job/"+jobId;
		try (DefaultHttpClient httpclient = new DefaultHttpClient()) {
			HttpPost httppost = new HttpPost(sfUrl);
			httppost.setHeader(X_SFDC_SESSION_HEADER, sessionId);
			httppost.setHeader(CONTENT_TYPE_HEADER, APPLICATION_XML_CHARSET_UTF_8);

			StringEntity input = new StringEntity(content, "UTF-8");
			httppost.setEntity(input);
			HttpResponse resp = httpclient.execute(httppost);
			String res = readStream(resp.getEntity().getContent());
			// Reads the text of the first state element from the response.
			if (res.contains("<state>")) {
				res = res.substring(res.indexOf("<state>"), res.indexOf("</state>")).replace("<state>", "");
			}
			// True only when the state text is exactly "Closed"; a body without a state element is
			// compared whole and gives false.
			return res.equals("Closed");
		} 


	}
}

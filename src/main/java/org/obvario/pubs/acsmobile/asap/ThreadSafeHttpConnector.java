/*
 * Fetches HTTP resources through one Apache HttpClient backed by a ThreadSafeClientConnManager, so
 * a single instance can serve concurrent requests. Every public fetch goes through
 * loadEntityKeepRequest, which issues a GET and returns the entity only for status 200. The byte
 * and String methods read the whole entity, while getConnection hands the live stream and its
 * HttpGet to a ThreadSafeHttpConnection. shutdown closes the shared connection manager.
 */
package org.obvario.pubs.acsmobile.asap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.obvario.pubs.acsmobile.util.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ThreadSafeHttpConnector implements HttpConnector {
	private static final int SOCKET_BUFFER_SIZE = 8192;
	/**
	 * Milliseconds, applied to both connection setup and socket reads.
	 */
	private static final int DEFAULT_TIMEOUT = 20000;
	private final int timeout;
	private final DefaultHttpClient httpClient;
	
	public ThreadSafeHttpConnector() {
		this(DEFAULT_TIMEOUT);
	}
	
	public ThreadSafeHttpConnector(int timeout) {
		this.timeout = timeout;
		final BasicHttpParams params = new BasicHttpParams();

		// use HTTP/1.1 with UTF-8 content
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		// incorporate network timeout features
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

		// follow redirects
		HttpClientParams.setRedirecting(params, true);

		// set user agent
		HttpProtocolParams.setUserAgent(params, "ACSMobile/1.1");

		// enable plain/https port support
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// create thread safe connection manager to allow for multiple
		// concurrent requests
		final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, params);
	}
	
	/**
	 * Requires a non-null url. On 200 the GET is kept with its entity so it can later be aborted.
	 * Other statuses have their content closed before throwing: 404 gives FileNotFoundException,
	 * 403 gives ResourceForbiddenException, and anything else, e.g. 500, gives IOException with
	 * the status. A null entity yields IOException whatever the status.
	 */
	private HttpEntityAndRequest loadEntityKeepRequest(URL url) throws IOException, ResourceForbiddenException {
		if(url == null) {
			throw new MalformedURLException("url may not be null");
		}
		
		HttpGet get;
		try {
			get = new HttpGet(url.toURI());
		} catch(URISyntaxException ex) {
			// Only the message is kept; the URISyntaxException is not attached as the cause.
			throw new IOException("Invalid url: " + ex.getMessage());
		}
		
		// Redirects are followed inside execute, so statusCode belongs to the final response.
		final HttpResponse response = httpClient.execute(get);
		
		final int statusCode = response.getStatusLine().getStatusCode();
		final HttpEntity entity = response.getEntity();

		// ensure the entity isn't null
		if(entity != null) {
			if(statusCode == 200) {
				return new HttpEntityAndRequest(get, entity);
			} else {
				IOUtils.closeQuietly(entity.getContent());

				if(statusCode == 404) {
					// throw a FileNotFoundException if the page doesn't exist
					throw new FileNotFoundException("Resource '" + url.toString() + "' not found");
				} else if(statusCode == 403) {
					throw new ResourceForbiddenException("Not allowed to access resource: " + url.toString());
				} else {
					// throw a general IOException for all other errors
					throw new IOException("Error loading resource: '" + url.toString() + "', received status: " + statusCode);
				}
			}
		} else {
			throw new IOException("No content for: " + url.toString());
		}
	}
	
	private HttpEntity loadEntity(URL url) throws IOException, ResourceForbiddenException {
		return loadEntityKeepRequest(url).getHttpEntity();
	}
	/**
	 * Pairs the GET with its entity so getConnection can pass the request on for aborting, while
	 * the other methods need only the entity.
	 */
	private static final class HttpEntityAndRequest {
		private HttpGet httpGet;
		private HttpEntity httpEntity;
		
		public HttpEntityAndRequest(HttpGet httpGet, HttpEntity httpEntity) {
			this.httpGet = httpGet;
			this.httpEntity = httpEntity;
		}
		
		public HttpGet getHttpRequest() {
			return httpGet;
		}
		
		public HttpEntity getHttpEntity() {
			return httpEntity;
		}
	}
	
	@Override
	public String getContentAsString(URL url) throws IOException {
		return EntityUtils.toString(loadEntity(url));
	}
	
	@Override
	public byte[] getContent(URL url) throws IOException {
		return EntityUtils.toByteArray(loadEntity(url));
	}
	
	@Override
	public HttpConnection getConnection(URL url) throws IOException {
		// Unlike the other fetches, the stream stays open here and is left to the returned
		// connection's user, who can abort through the kept HttpGet.
		HttpEntityAndRequest req = loadEntityKeepRequest(url);
		final HttpEntity entity = req.getHttpEntity();
		// Negative when the length is unknown, e.g. for chunked responses.
		final long contentLength = entity.getContentLength();
		final Header header = entity.getContentType();
		// A response without Content-Type yields a null type rather than an exception.
		final String contentType = header != null ? header.getValue() : null;
		final InputStream in = entity.getContent();
		return new ThreadSafeHttpConnection(in, contentType, contentLength, req.getHttpRequest());
	}
	
	@Override
	public void shutdown() {
		// Affects every request made through this instance, since they all share this one manager.
		httpClient.getConnectionManager().shutdown();
	}
}

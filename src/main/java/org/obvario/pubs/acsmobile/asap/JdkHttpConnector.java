/*
 * Fetches HTTP resources with HttpURLConnection, either fully into a byte array or String, or as
 * an open stream wrapped in a JdkHttpConnection. Each public method opens its connection through
 * createConnectionAndRedirect, which follows at most one 301/302/303 hop. verifyStatusCode then
 * turns any non-200 reply into an IOException subtype before the body is read. Cookies live in a
 * CookieManager that the constructor installs as the process-wide default handler, shared by every
 * HttpURLConnection in the process.
 */
package org.obvario.pubs.acsmobile.asap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.Log;

public class JdkHttpConnector implements HttpConnector {

	private static final String TAG = "JdkHttpConnector";
	/**
	 * Milliseconds, applied to both connecting and reading.
	 */
	private static final int DEFAULT_TIMEOUT	= 30000;
	private final int timeout;
	private final CookieManager cookieManager;
	
	public JdkHttpConnector() {
		this(DEFAULT_TIMEOUT);
	}
	
	public JdkHttpConnector(int timeout) {
		this.timeout = timeout;
		
		// keep the cookies around while the process stays alive
		cookieManager = new CookieManager();
		// Because this sets the JVM-wide default, each new instance replaces the previous handler
		// with a fresh, empty cookie store.
		CookieHandler.setDefault(cookieManager);
	}
	
	private HttpURLConnection createConnection(URL loadUrl) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) loadUrl.openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		return connection;
	}
	
	private HttpURLConnection createConnectionAndRedirect(URL loadUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) loadUrl.openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);

		// getResponseCode sends the request; a 200 or any non-redirect status returns this same
		// connection unchanged.
		final int status = connection.getResponseCode();
		 
		if(status != HttpURLConnection.HTTP_OK) {
			if(status == HttpURLConnection.HTTP_MOVED_TEMP
			|| status == HttpURLConnection.HTTP_MOVED_PERM
			|| status == HttpURLConnection.HTTP_SEE_OTHER) {
				final String newUrl = connection.getHeaderField("Location");
				final String cookies = connection.getHeaderField("Set-Cookie");
				
				connection.disconnect();
				// The redirected request is not checked for another redirect, so a second 3xx
				// reaches verifyStatusCode and becomes an IOException. A missing Location header
				// makes new URL(null) throw MalformedURLException.
				connection = (HttpURLConnection) new URL(newUrl).openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);

				// transfer all cookies into this follow up redirect
				connection.setRequestProperty("Cookie", cookies);

				Log.i(TAG, "Redirecting to URL : " + newUrl);
			}
		}
		 
		return connection;
	}
	
	private void closeConnection(HttpURLConnection connection) {
		if(connection != null) {
			connection.disconnect();
		}
	}
	
	/**
	 * 404 gives FileNotFoundException, 403 gives ResourceForbiddenException, and 400 with a
	 * non-empty X-Security header gives ASMException carrying that header. Any other non-200,
	 * including 400 without X-Security, falls through to the generic IOException, e.g. a 500
	 * yields "received status: 500".
	 */
	private void verifyStatusCode(HttpURLConnection connection) throws IOException {
		final int statusCode = connection.getResponseCode();
		if(statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new FileNotFoundException("Resource '" + connection.getURL().toString() + "' not found");
		} else if(statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
			throw new ResourceForbiddenException("Not allowed to access resource: " + connection.getURL().toString());
		} else if(statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
			String xSecurity = connection.getHeaderField("X-Security");
			if(xSecurity != null && xSecurity.length() > 0) { // throw asm error if present
				throw new ASMException("ASM error for resource: " + connection.getURL().toString(), xSecurity);
			}
		}
		if(statusCode != HttpURLConnection.HTTP_OK) {
			throw new IOException("Error loading resource: '" + connection.getURL().toString() + "', received status: " + statusCode);
		}
	}

	@Override
	public byte[] getContent(URL loadUrl) throws IOException {
		// Opened outside the try, so a failure while connecting or redirecting propagates before
		// the finally block exists.
		final HttpURLConnection connection = createConnectionAndRedirect(loadUrl);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
    	InputStream in = null;
    	try {
    		verifyStatusCode(connection);
    		
    		in = connection.getInputStream();
    		
    		// Copies in 4 KB chunks; the whole body is held in memory.
    		byte[] buffer = new byte[4096];
    		int read;

    		// loop ceases once no more data is returned
        	while((read = in.read(buffer)) > 0) {
        		result.write(buffer, 0, read);
        	}
    	} catch(IOException ex) {
    		throw ex;
    	} finally {
    		IOUtils.closeQuietly(in);
    		closeConnection(connection);
    	}
		
		return result.toByteArray();
	}

	@Override
	public String getContentAsString(URL loadUrl) throws IOException {
		final HttpURLConnection connection = createConnectionAndRedirect(loadUrl);
    	try {
    		verifyStatusCode(connection);
    		
    		// reads with the platform default charset
    		final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    		final StringBuilder result = new StringBuilder();
    		String line;
    		
    		// readLine strips line terminators, so the lines are concatenated with nothing between
    		// them.
    		while((line = reader.readLine()) != null) {
    			result.append(line);
    		}
    		
    		// The reader is closed only on success; on an exception the finally block just
    		// disconnects.
    		reader.close();
    		return result.toString();
    	} catch(IOException ex) {
    		throw ex;
    	} finally {
    		closeConnection(connection);
    	}
	}

	@Override
	public HttpConnection getConnection(URL loadUrl) throws IOException {
		final HttpURLConnection connection = createConnectionAndRedirect(loadUrl);
		verifyStatusCode(connection);
		
		final int statusCode = connection.getResponseCode();
		final int contentLength = connection.getContentLength();
		final String contentType = connection.getContentType();
		final InputStream stream = connection.getInputStream();
		// The open connection and its stream pass to the returned object; this method neither
		// closes nor disconnects them.
		return new JdkHttpConnection(connection, stream, statusCode, contentType, contentLength);
	}

	@Override
	public void shutdown() {
		// nothing to clean up
	}

}

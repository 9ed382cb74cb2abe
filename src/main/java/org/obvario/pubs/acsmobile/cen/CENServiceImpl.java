/*
 * Fetches the feed at a fixed URL through an HttpConnector and hands the response stream to a
 * CENXMLParser, returning the parsed documents. An ASMException is wrapped in ASMCENException so
 * callers can still read its support id, and an IOException, including a malformed URL, becomes a
 * plain CENException. Parse failures are already CENExceptions and pass through unchanged. The
 * stream and connection are closed quietly whether the call succeeds or fails.
 */
package org.obvario.pubs.acsmobile.cen;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.obvario.pubs.acsmobile.asap.ASMException;
import org.obvario.pubs.acsmobile.asap.HttpConnection;
import org.obvario.pubs.acsmobile.asap.HttpConnector;
import org.obvario.pubs.acsmobile.cen.xml.CENXMLParser;
import org.obvario.pubs.acsmobile.util.IOUtils;

public class CENServiceImpl implements CENService {
	
	private static final String TAG = "CENServiceImpl"; //$NON-NLS-1$
	
	private String url;
	private CENXMLParser parser;
	private HttpConnector httpConnector;
	public CENServiceImpl(HttpConnector httpConnector, String url, CENXMLParser parser) {
		this.httpConnector = httpConnector;
		this.url = url;
		this.parser = parser;
	}

	@Override
	public List<CENDocument> getCEN() throws CENException {
		List<CENDocument> cen = null;
		HttpConnection con = null;
		InputStream is = null;
		
		try {
			con = httpConnector.getConnection(new URL(url));
			is = con.getInputStream();
			cen = parser.getCEN(is);
		} catch (ASMException e) {
			throw new ASMCENException(e);
		} catch (IOException e) {
			throw new CENException("Error getting CEN RSS Feed", e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(con);
		}
		return cen;
	}
}

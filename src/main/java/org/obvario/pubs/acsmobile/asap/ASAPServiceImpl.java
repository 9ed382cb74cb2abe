/*
 * Implements ASAPService by turning a coden set into a query URL with QueryGenerator, opening it
 * through the HttpConnector and handing the response stream to the XML parser. Both public forms
 * funnel into the private getASAP(String), which owns the connection and the stream for the length
 * of the parse.
 */
package org.obvario.pubs.acsmobile.asap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.obvario.pubs.acsmobile.asap.xml.ASAPXMLParser;
import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.Log;

public class ASAPServiceImpl implements ASAPService
{

	private static final String TAG = "ASAPServiceImpl";

	private HttpConnector httpConnector;
	private QueryGenerator queryGenerator;
	private ASAPXMLParser parser;

	public ASAPServiceImpl(HttpConnector httpConnector,
			QueryGenerator queryGenerator, ASAPXMLParser parser)
	{
		this.httpConnector = httpConnector;
		this.queryGenerator = queryGenerator;
		this.parser = parser;
	}

	public List<ASAPJournal> getASAP(Set<String> codenSet) throws ASAPException
	{

		String url = queryGenerator.getQuery(codenSet);
		
		Log.d(TAG, "url: " + url);
		
		return getASAP(url);
	}

	public List<ASAPJournal> getASAP(Set<String> codenSet, int fromHoursAgo,
			int toHoursAgo) throws ASAPException
	{
		// Unlike the one-argument form, a null or empty set returns an empty list without any
		// request.
		if (codenSet == null || codenSet.isEmpty())
		{
			return new ArrayList<ASAPJournal>();
		}
		String url = queryGenerator.getQuery(codenSet, fromHoursAgo, toHoursAgo);

		Log.d(TAG, "url: " + url);

		return getASAP(url);
	}

	private List<ASAPJournal> getASAP(String url) throws ASAPException
	{
		
		HttpConnection conn = null;
		InputStream is = null;
		try
		{
			conn = httpConnector.getConnection(new URL(url));
			is = conn.getInputStream();
			return parser.getASAP(is);
		}
		catch (ASMException ame) 
		{
			throw new ASMASAPException(ame);			
		}
		catch (IOException ioe)
		{
			throw new ASAPException("Error getting ASAPs", ioe);
		}
		finally
		{
			// Runs after parsing, whether it succeeds or fails, closing the stream before the
			// connection; either may still be null if opening failed.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(conn);
		}
	}
	
    private void closeQuietly(InputStream input) {

        if (input == null) {
            return;
        }
        try {
            input.close();
        } catch (IOException ioe) {
            // ignore
        }
    }
}

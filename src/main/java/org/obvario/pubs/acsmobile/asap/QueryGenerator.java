/*
 * Builds query URLs listing one or more codens, followed by fixed normalization and version
 * parameters and optional paging. Both getQuery overloads validate the set first, then delegate to
 * getCodenUrl.
 */
package org.obvario.pubs.acsmobile.asap;

import java.util.Set;

import org.obvario.pubs.acsmobile.Constants;

public class QueryGenerator {
	private String baseUrl;
	
	public QueryGenerator(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	private void verifyCodens(Set<String> codens) {
		if(codens == null) {
			throw new NullPointerException("codens may not be null");
		}
		
		if(codens.isEmpty()) {
			throw new IllegalArgumentException("At least one coden is required");
		}
	}
	
	private String getCodenUrl(Set<String> codens)  {
		final StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		sb.append("?");
		
		int count = 0;
		for(String coden : codens) {
			if(count > 0) {
				sb.append("&");
			}
			
			sb.append("coden=" + coden);
			count++;
		}

		sb.append("&normalization=nfc");
		sb.append("&v=");
		sb.append(Constants.APPLICATION_VERSION);
		return sb.toString();
	}
	
	public String getQuery(Set<String> codens) {
		verifyCodens(codens);
		return getCodenUrl(codens);
	}

	public String getQuery(Set<String> codens, int start, int len) {
		verifyCodens(codens);
		
		if(start < 0) {
			throw new IllegalArgumentException("start must be >= 0");
		}
		
		if(len < 1) {
			throw new IllegalArgumentException("len must be >= 1");
		}
		
		// Paging goes after the version, e.g. start 20, len 10 adds "&start=20&len=10".
		final StringBuilder query = new StringBuilder(getCodenUrl(codens));
		query.append("&start=");
		query.append(start);
		query.append("&len=");
		query.append(len);
		return query.toString();
	}
}

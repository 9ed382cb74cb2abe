/*
 * Builds request strings: comma-joined coden lists for query parameters, and a tracking URL that
 * carries the app version, a device description, category, action and label. It holds no state.
 */
package org.obvario.pubs.acsmobile.util;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;

import org.obvario.pubs.acs.mobile.tracking.Action;
import org.obvario.pubs.acs.mobile.tracking.Category;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;

public class URLBuilder {
	public static String getCodenList(List<ASAPJournal> journalList) {
		if (journalList == null || journalList.isEmpty())
			return "";
		
		StringBuilder codenStr = new StringBuilder();
		
		int count = 0;
		for (ASAPJournal journal : journalList) {
			// A comma goes before every item but the first, e.g. A, B, C gives "A,B,C". Null or
			// empty input returns "".
			if (count > 0)
				codenStr.append(",");
			codenStr.append(journal.getCoden());
			
			count++;
		}
		
		return codenStr.toString();
	}
	
    public static String getCodenList(Set<String> codenSet) {
        if (codenSet == null || codenSet.isEmpty())
            return "";
        
        StringBuilder codenStr = new StringBuilder();
        
        int count = 0;
        // The order follows the set's iterator, so it is fixed only for ordered sets.
        for (String codenEntry : codenSet) {
            if (count > 0)
                codenStr.append(",");
            codenStr.append(codenEntry);
            
            count++;
        }
        
        return codenStr.toString();
    }
	
	public static String buildTrackingUrl(Action action, Category category, String label, String version) {
		StringBuilder urlstr = new StringBuilder();
		urlstr.append("https://mobileservice.journals.example");
		urlstr.append("/iapps/MobileDelivery/q");
		urlstr.append("?v=");
		urlstr.append(version);
		
		// Add device information
		urlstr.append("&d=");
		// Build fields can contain spaces or slashes, so the whole device string is URL-encoded as
		// UTF-8; spaces become plus signs.
		String device = "Android/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE;
		try {
			urlstr.append(java.net.URLEncoder.encode(device, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		
		urlstr.append("&c=");
		// Category and action are appended through toString without encoding, unlike the device
		// and label.
		urlstr.append(category.toString());
		
		urlstr.append("&a=");
		urlstr.append(action.toString());
		
		urlstr.append("&l=");
		try {
			urlstr.append(java.net.URLEncoder.encode(label, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		
		return urlstr.toString();
	}
	
	public static String getAnnouncementUrl() {
		return "https://pubs.journals.example/iapps/mobile/announcement.txt";
	}
}

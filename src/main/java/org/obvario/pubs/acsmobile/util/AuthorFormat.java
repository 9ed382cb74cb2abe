/*
 * Turns a raw author string into a display line that fits about two display widths, measured with
 * a TextView's paint. It always keeps the last author and replaces those that don't fit with an
 * ellipsis. The screen width is read once in the constructor.
 */
package org.obvario.pubs.acsmobile.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AuthorFormat {
	
	private final int displayWidth;

	public AuthorFormat(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayWidth = display.getWidth();
	}
	
	private List<String> parseAuthors(String str) {
		// Each " and " becomes ", " before splitting on commas, and blank pieces are dropped; for
		// example, "A, B and C" gives [A, B, C].
		String replace = str.replaceAll(" and ", ", ");
		List<String> authorList = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(replace, ",");
		while (st.hasMoreTokens()) {
			String author = st.nextToken();
			if (author != null && author.length() > 0) {
				author = author.trim();
				if (author.length() > 0) authorList.add(author.trim());
			}
		}
		return authorList;
	}
    
	public String format(TextView tv, String str) {
		if (str == null || str.length() == 0) return "";
		List<String> authorList = parseAuthors(str);
		if (authorList.size() == 0) {
			return "";
		} else if (authorList.size() == 1) {
			return authorList.get(0);
		} else {
			StringBuilder sb = new StringBuilder();
			String lastAuthor = authorList.get(authorList.size() - 1);
			// allow roughly two lines of text, less 15% of the display width
			int allow = displayWidth * 2 - Double.valueOf(displayWidth * .15).intValue();
			boolean insertEllipsis = false;
			for (int i = 0; i < authorList.size() - 1;i++) {
				// Each candidate includes the ellipsis tail, so an author is kept only if ", ...
				// and" plus the last author still fits after it. For A, B, C this gives "A, B and
				// C" when everything fits, or "A, ... and C" when B does not.
				String check = sb.toString() + (i > 0 ? ", " : "") + authorList.get(i) + ", ... and " + lastAuthor;
				float len = tv.getPaint().measureText(check);
				if (len > allow) {
					// must insert the ... and last author
					insertEllipsis = true;
					break;
				} else {
					if (i > 0) sb.append(", ");
					sb.append(authorList.get(i));
				}
			}
			if (insertEllipsis) {
				sb.append(", ... and ");
			} else {
				sb.append(" and ");
			}
			sb.append(lastAuthor);
			return sb.toString();
		}		
	}
}

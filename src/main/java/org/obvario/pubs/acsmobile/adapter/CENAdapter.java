/*
 * Binds CENDocument items to list rows inflated from a layout chosen by the caller, and reuses
 * recycled rows through a CENViewHolder stored as the row's tag. Each bind sets the font size from
 * the biggerFonts flag. It colours the title and description by whether the app-wide
 * ViewedArticleTracker has recorded the item's HTML URL. It shows a date header only where the
 * header date changes from the row above. The tracker comes from the application object at
 * construction, so the context's application must be an ACSMobileApplication.
 */
package org.obvario.pubs.acsmobile.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.activity.CENViewHolder;
import org.obvario.pubs.acsmobile.cen.CENDocument;
import org.obvario.pubs.acsmobile.util.ViewedArticleTracker;

public class CENAdapter extends ArrayAdapter<CENDocument> {

    private static final String TAG = "CENAdapter";
    private int resourceId = 0;
    private boolean biggerFonts = false;
    private Context context;

    private ViewedArticleTracker viewedArticleTracker;

    public CENAdapter(Context context, List<CENDocument> objects, int resourceId) {
        // Resource 0 is passed because getView inflates resourceId itself rather than using
        // ArrayAdapter's default row.
        super(context, 0, objects);
        this.resourceId = resourceId;
        this.context = context;
        this.viewedArticleTracker = ((ACSMobileApplication)context.getApplicationContext()).getViewedArticleTracker();
    }

    /**
     * Only read in getView, so rows already on screen keep their old sizes until they are bound
     * again.
     */
    public void setBiggerFonts(boolean biggerFonts) {
        this.biggerFonts = biggerFonts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CENDocument cenDocument = getItem(position);

        TextView title = null;
        TextView description = null;
        FrameLayout dateHeader = null;
        TextView pubdate = null;

        if (convertView == null) {
            // Inflate the view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);

            title = (TextView) convertView.findViewById(R.id.cenTitle);
            description = (TextView) convertView.findViewById(R.id.cenDescription);
            dateHeader = (FrameLayout) convertView.findViewById(R.id.dateHeader);
            pubdate = (TextView) convertView.findViewById(R.id.pubDate);

            // Caching the four child views in the tag spares a findViewById lookup on each later
            // bind of this recycled row.
            CENViewHolder holder = new CENViewHolder();
            holder.setTitle(title);
            holder.setDescription(description);
            holder.setDateHeader(dateHeader);
            holder.setPubdate(pubdate);

            convertView.setTag(holder);
        } else {
            CENViewHolder holder = (CENViewHolder) convertView.getTag();
            title = holder.getTitle();
            description = holder.getDescription();
            dateHeader = holder.getDateHeader();
            pubdate = holder.getPubdate();
        }

        // Size, colour and header visibility are set on every bind, in both branches, because a
        // recycled row still carries whatever the previous item left on it.
        if (biggerFonts) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        title.setText(cenDocument.getTitle());
        description.setText(cenDocument.getDescription());
        pubdate.setText(cenDocument.getHeaderDate());

        if (viewedArticleTracker.viewedArticleExists(cenDocument.getHtmlUrl())) {
            title.setTextColor(context.getResources().getColor(R.color.viewedGray));
            description.setTextColor(context.getResources().getColor(R.color.viewedGray));
        } else {
            title.setTextColor(context.getResources().getColor(R.color.titleBlue));
            description.setTextColor(context.getResources().getColor(android.R.color.black));
        }

        // A header shows when this row has a date that differs from the row above, giving one
        // header per date group. Row 0 shows it when it has a date.
        if (position > 0) {
            CENDocument prevDocument = getItem(position - 1);
            if (!"".equals(cenDocument.getHeaderDate()) && !prevDocument.getHeaderDate().equals(cenDocument.getHeaderDate())) {
                dateHeader.setVisibility(View.VISIBLE);
            } else {
                dateHeader.setVisibility(View.GONE);
            }
        } else if (cenDocument.getHeaderDate() != null && !"".equals(cenDocument.getHeaderDate())) {
            dateHeader.setVisibility(View.VISIBLE);
        } else {
            dateHeader.setVisibility(View.GONE);
        }

        return convertView;
    }
}

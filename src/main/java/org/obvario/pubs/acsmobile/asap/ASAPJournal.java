/*
 * Holds one ASAP article's feed fields and derives from them a search string, a relative age, a
 * grouping header date and service URLs. setDate parses the raw date into publicationDate and a
 * long-form headerDate, so getAgo, getPublicationDateMillis and getHeaderDate depend on it having
 * been called with a parseable value. The URLs are built from the manuscript number, which is the
 * DOI without its fixed prefix. Parcelling carries the string and int fields but not
 * publicationDate, abstractHtml or checked.
 */
package org.obvario.pubs.acsmobile.asap;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.obvario.pubs.acsmobile.util.Log;

public class ASAPJournal implements Parcelable
{
	
	private static final String TAG = "ASAPJournal";
	/**
	 * Stripped by getManuscriptNumber and put back as fixed text by each URL builder.
	 */
	private static final String DOI_PREFIX = "10.1021/";
	
	private String title;
	private String author;
	private String lastUpdated;
	private String journal;
	private int position;
	private int width;
	private int height;
	private String date;
	private Date publicationDate;
	private String headerDate;
	private String doi;
	private String name;
	private String coden;
	private String graphic;
	private String abstractHtml;
	private boolean checked = false;

	public static final Parcelable.Creator<ASAPJournal> CREATOR = new Parcelable.Creator<ASAPJournal>()
	{

		public ASAPJournal createFromParcel(Parcel parcel)
		{
			return new ASAPJournal(parcel);
		}

		public ASAPJournal[] newArray(int size)
		{
			return new ASAPJournal[size];
		}
	};

	public ASAPJournal()
	{
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a change to one must be made
	 * to the other. publicationDate is not rebuilt here, so on a copy getAgo returns an empty
	 * string even though date and headerDate are set.
	 */
	private ASAPJournal(Parcel parcel)
	{
		title = parcel.readString();
		author = parcel.readString();
		lastUpdated = parcel.readString();
		journal = parcel.readString();
		position = parcel.readInt();
		width = parcel.readInt();
		height = parcel.readInt();
		date = parcel.readString();
		headerDate = parcel.readString();
		doi = parcel.readString();
		name = parcel.readString();
		coden = parcel.readString();
		graphic = parcel.readString();
	}
	
	/**
	 * Example: "10.1021/abc" gives "abc"; a DOI without the prefix is returned whole, and a null
	 * DOI gives null.
	 */
	public String getManuscriptNumber()
	{
		if (doi == null)
		{
			return null;
		}
		else if (doi.startsWith(DOI_PREFIX))
		{
			return doi.substring((DOI_PREFIX.length()));
		}
		return doi;
	}
	
	@Override
	public String toString()
	{
		return getSearchString();
	}
	
	/**
	 * Lower-cases title and author and joins them with one space, which is added even when either
	 * is null; with both null the result is a single space.
	 */
	public String getSearchString()
	{
		StringBuilder sb = new StringBuilder();
		if (title != null)
		{
			sb.append(title.toLowerCase());
		}
		sb.append(" ");
		if (author != null)
		{
			sb.append(author.toLowerCase());
		}
		return sb.toString();
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}


	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}
	
	public long getPublicationDateMillis()
	{
		if (publicationDate == null)
			return 0;
		
		return publicationDate.getTime();
	}	

	/**
	 * Reports only the largest whole unit, truncating: 25 hours gives msAgo 90,000,000, which
	 * divides to 1 day and returns "1 days ago". Under one second, or for a date in the future,
	 * every quotient is zero or negative and the method returns null.
	 */
	public String getAgo()
	{
		if (publicationDate == null)
			return "";
		
		long pubDateMillis = publicationDate.getTime();
		long dateNow = new Date().getTime();
		long msAgo = dateNow - pubDateMillis;

		long daysAgo = msAgo / (24 * 60 * 60 * 1000);
		if (daysAgo > 0)
		{
			return daysAgo + " days ago";
		}

		long hoursAgo = msAgo / (60 * 60 * 1000);
		if (hoursAgo > 0)
		{
			return hoursAgo + " hours ago";
		}

		long minutesAgo = msAgo / (60 * 1000);
		if (minutesAgo > 0)
		{
			return minutesAgo + " minutes ago";
		}

		long secondsAgo = msAgo / (1000);
		if (secondsAgo > 0)
		{
			return secondsAgo + " seconds ago";
		}

		return null;		
	}
	
	public String getFullTextHtmlUrl()
	{
		return "https://pubs.obvario.org/doi/full/10.1021/" + getManuscriptNumber();
	}
	
	public String getFullTextPdfUrl()
	{
		return "https://pubs.obvario.org/doi/pdf/10.1021/" + getManuscriptNumber();
	}
	
	public String getFullTextUrl() 
	{
		return "https://pubs.obvario.org/doi/10.1021/" + getManuscriptNumber();
	}
	
	/**
	 * Null unless hasImage holds; otherwise the coden and the graphic name form the id parameter.
	 */
	public String getImageUrl() 
	{
		if (!hasImage())
		{
			return null;
		}
		return "https://mobileservice.obvario.org/iapps/MobileDelivery/GetGraphic?id=" + coden + "/" + graphic;
	}	

	public String getAbstractUrl() 
	{
		return "https://mobileservice.obvario.org/iapps/MobileDelivery/GetAbstract?coden=" + coden + "&doi=" + getManuscriptNumber() + "&normalization=nfc&v=a1.2";
	}
	
	public String getPubsAbstractUrl()
	{
		return "https://pubs.obvario.org/doi/abs/10.1021/" + getManuscriptNumber();
	}
	
	public void setImageUrl(String imageUrl)
	{
	}

	public String getLastUpdated()
	{
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}

	public String getJournal()
	{
		return journal;
	}

	public void setJournal(String journal)
	{
		this.journal = journal;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getDate()
	{
		return date;
	}

	/**
	 * The raw string is stored before parsing, so on a ParseException date changes while
	 * publicationDate and headerDate keep their earlier values, and the error is only logged.
	 */
	public void setDate(String date)
	{
		this.date = date;
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		try
		{
			this.publicationDate = fmt.parse(date);
			
			// format used for the date headers
			fmt.applyPattern("MMMM dd, yyyy");
			// The same formatter is reused with the new pattern; month names follow the device's
			// default locale.
			this.headerDate = fmt.format(this.publicationDate);
		}
		catch (ParseException e)
		{
			Log.d(TAG, "Error parsing date: " + e.getMessage());
		}		
	}
	
	public String getHeaderDate() 
	{
		return headerDate;
	}

	public String getDoi()
	{
		return doi;
	}

	public void setDoi(String doi)
	{
		this.doi = doi;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCoden()
	{
		return coden;
	}

	public void setCoden(String coden)
	{
		this.coden = coden;
	}

	public String getGraphic()
	{
		return graphic;
	}

	public void setGraphic(String graphic)
	{
		this.graphic = graphic;
	}

	public String getAbstractHtml()
	{
		return abstractHtml;
	}

	public void setAbstractHtml(String abstractHtml)
	{
		this.abstractHtml = abstractHtml;
	}
	
	public void setChecked(boolean checked) 
	{
		this.checked = checked;
	}
	
	public boolean isChecked() 
	{
		return checked;
	}
	
	/**
	 * Needs a graphic name and positive width and height; getImageUrl relies on this check.
	 */
	public boolean hasImage()
	{
		return graphic != null && getWidth() > 0 && getHeight() > 0;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Write order is the read order of the private Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(lastUpdated);
		dest.writeString(journal);
		dest.writeInt(position);	
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(date);
		dest.writeString(headerDate);
		dest.writeString(doi);
		dest.writeString(name);
		dest.writeString(coden);
		dest.writeString(graphic);		
	}

}

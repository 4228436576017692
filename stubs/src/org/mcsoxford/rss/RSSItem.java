/* Stand-in for the android-rss library's RSSItem: one item of a feed. */
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

public class RSSItem {

	String title;
	String description;
	String content;
	Uri link;
	Date pubDate;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** The item's content:encoded, or null. */
	public String getContent() {
		return content;
	}

	public Uri getLink() {
		return link;
	}

	public Date getPubDate() {
		return pubDate;
	}
}

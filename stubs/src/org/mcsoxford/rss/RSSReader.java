/*
 * Stand-in for the android-rss library's RSSReader (not served by a registry): parses an
 * RSS 2.0 document into an RSSFeed.
 */
package org.mcsoxford.rss;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RSSReader {

	public RSSFeed loadStream(InputStream stream) throws IOException {
		RSSFeed feed = new RSSFeed();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList items = factory.newDocumentBuilder().parse(stream).getElementsByTagName("item");
			SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			for (int i = 0; i < items.getLength(); i++) {
				Element element = (Element) items.item(i);
				RSSItem item = new RSSItem();
				item.title = text(element, "title");
				item.description = text(element, "description");
				item.content = text(element, "encoded");
				String link = text(element, "link");
				item.link = link == null ? null : Uri.parse(link.trim());
				String date = text(element, "pubDate");
				item.pubDate = date == null ? null : rfc822.parse(date.trim());
				feed.items.add(item);
			}
		} catch (ParseException e) {
			throw new IOException("Bad date in feed", e);
		} catch (Exception e) {
			throw new IOException("Could not read feed", e);
		}
		return feed;
	}

	/** The text of the item's child element of that local name, or null. */
	private static String text(Element item, String name) {
		for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && name.equals(child.getLocalName())) {
				return child.getTextContent();
			}
		}
		return null;
	}
}

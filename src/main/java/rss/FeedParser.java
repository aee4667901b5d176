package rss;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Reads the entries of an RSS feed (item elements) or an Atom feed (entry elements) into its feed item
public class FeedParser {

    /**
     * parse needs this set first, and it replaces the item's entries rather than adding to them.
     */
    private FeedItem feedItem;

    public void setFeedItem(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    // Replaces the feed item's entries by those of the feed's text; throws when the text is not a feed
    public void parse(String text) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // a DTD or entity outside the feed is read as empty: the feed reaches no file or address through them
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element root = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
        // The root's name picks the format: feed is Atom, rss is RSS. Any other root is refused
        // before the entries are touched.
        boolean atom = root.getTagName().equals("feed");
        if (!atom && !root.getTagName().equals("rss")) {
            throw new SAXException("Not an RSS or Atom feed: " + root.getTagName());
        }
        NodeList items = root.getElementsByTagName(atom ? "entry" : "item");
        // The entries are cleared only after the root has passed, so text that does not parse, or
        // is not a feed, leaves the old entries.
        feedItem.getEntries().clear();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            Element link = child(item, "link");
            // Atom keeps the address in the link's href attribute and RSS keeps it in the link's
            // text. An Atom entry with no link reads its link as empty.
            feedItem.getEntries().add(new FeedItem.Entry(text(item, "title"),
                    atom && link != null ? link.getAttribute("href") : text(item, "link"),
                    text(item, atom ? "summary" : "description"),
                    text(item, atom ? "updated" : "pubDate")));
        }
    }

    private static Element child(Element parent, String name) {
        // getElementsByTagName searches every descendant, not only the direct children, so this
        // takes the first match in document order.
        NodeList found = parent.getElementsByTagName(name);
        return found.getLength() > 0 ? (Element) found.item(0) : null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        // A missing element reads as an empty string, never null.
        return element != null ? element.getTextContent().trim() : "";
    }
}

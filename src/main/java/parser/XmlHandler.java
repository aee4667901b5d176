package parser;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// A SAX handler that keeps the open elements and the text read since the last element began
public abstract class XmlHandler extends DefaultHandler {

    private final Deque<String> elements = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();

    // Called with the element's parent as the current element
    protected abstract void handleStartElement(String name, Attributes attributes);

    // Called with the element's parent as the current element, and the text read since the last element began
    protected abstract void handleEndElement(String name, String text);

    // The innermost open element, or null outside the document element
    protected String getCurrentElement() {
        return elements.peek();
    }

    // The text read since the last element began
    protected String getPrefix() {
        return text.toString();
    }

    protected void flushText() {
        text.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        handleStartElement(qName, attributes);
        elements.push(qName);
        flushText();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        elements.pop();
        handleEndElement(qName, text.toString());
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}

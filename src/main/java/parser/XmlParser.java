package parser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

// Reads an XML document through the handler a subclass creates for it
public abstract class XmlParser {

    protected abstract XmlHandler createHandler();

    public void parse(InputStream stream) throws IOException, SAXException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(stream, createHandler());
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML pull parser: hands on to kXML2's KXmlParser (not relaxed, so an unknown entity such as
 * "&nbsp;" read by next() is an error). Parse errors are raised as PositionException. The event
 * numbers are those of XmlPullParser: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT.
 */
public final class XmlParser
{

    private final KXmlParser parser = new KXmlParser();

    /**
     * Starts parsing the stream; a null encoding is detected from the document.
     */
    public final void parse(final InputStream inputStream, final String encoding) throws PositionException {
        try {
            // setInput resets the parser, so one instance can parse several documents in turn.
            this.parser.setInput(inputStream, encoding);
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    public final int next() throws PositionException, IOException {
        try {
            // next() skips comments and processing instructions; nextToken reports them as events
            // of their own.
            return this.parser.next();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    public final int nextToken() throws PositionException, IOException {
        try {
            return this.parser.nextToken();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    public final int getEventType() throws PositionException {
        try {
            return this.parser.getEventType();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    public final String getName() {
        return this.parser.getName();
    }

    public final String getText() {
        return this.parser.getText();
    }

    public final int getAttributeCount() {
        return this.parser.getAttributeCount();
    }

    public final String getAttributeName(final int index) {
        return this.parser.getAttributeName(index);
    }

    public final String getAttributeValue(final int index) {
        return this.parser.getAttributeValue(index);
    }

    /**
     * The position text, e.g. "START_TAG <card>@3:12 in java.io.InputStreamReader@1b6d3586".
     */
    public final String getPosition() {
        return this.parser.getPositionDescription();
    }

    /**
     * kXML's message already ends with the position, which PositionException adds again from this
     * parser, so it is cut off here.
     */
    private PositionException wrap(final XmlPullParserException e) {
        String s = e.getMessage();
        // A null message is kept as null. "bad tag (position:...)" becomes "bad tag".
        final int i = (s == null) ? -1 : s.indexOf("(position:");
        if (i >= 0) {
            s = s.substring(0, i).trim();
        }
        // getDetail passes on the underlying cause, when there is one.
        return new PositionException(s, this, e.getDetail());
    }

}

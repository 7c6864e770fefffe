/*
 * Downloads an XML document for a numeric id on its own thread, walks it with a pull parser and
 * copies the text of recognised elements into an AstroData. fetch drives the parse and keeps a
 * stack of open element names, so each text event goes to a field chosen by the innermost open
 * element. onStartTag pushes those names and turns on inRing for any element opened directly
 * inside a "ring" element. run calls fetch and, on success, has saveData serialise the fields and
 * store them with WebUtils.writeRecord before asking the listener to refresh; on failure it calls
 * the listener's onDestroy instead.
 */
package unnamed;

import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;

public final class AstroFetcher
    implements Runnable
{

    /**
     * The AstroData, parser and tag stack are created once per fetcher and are not reset between
     * runs.
     */
    public AstroFetcher(int i, AstroPage astropage)
    {
        data = new AstroData();
        xmlParser = new XmlParser();
        tagStack = new Stack();
        listener = null;
        inRing = false;
        astroId = i;
        listener = astropage;
    }

    /**
     * The argument is not compared with the current listener; whichever listener is set is
     * dropped, so a fetch that finishes later neither refreshes nor destroys a page.
     */
    public final void clearListener(AstroPage astropage)
    {
        listener = null;
    }

    /**
     * Data is saved on success even when no listener is attached; a failed fetch saves nothing and
     * only notifies the listener, if there is one.
     */
    public final void run()
    {
        boolean flag;
        if(flag = fetch(astroId))
        {
            saveData(data);
            if(listener != null)
            {
                listener.refreshData();
            }
        } else
        if(listener != null)
        {
            listener.onDestroy();
            return;
        }
    }

    /**
     * Returns true only when the loop reaches the end-of-document event; once the client exists,
     * each return path calls startBackgroundTask on it first.
     */
    private boolean fetch(int i)
    {
        String s;
        try
        {
            httpClient = new CookieHttpClient();
            // Counts the request in a shared setting clamped to 0..100000, so at 100000 the count
            // stays at 100000 instead of growing.
            Settings.widgetUpdateCount = Math.max(0, Math.min(Settings.widgetUpdateCount + 1, 0x186a0));
            inputStream = httpClient.openStream((new StringBuffer()).append("http://astro.3g.cn/Widgets/readXML.aspx?aid=").append(i).toString(), "Get", null, null, null, null);
            // A null stream leaves nothing to parse and counts as a failed fetch.
            if(inputStream == null)
            {
                httpClient.startBackgroundTask();
                return false;
            }
            xmlParser.parse(inputStream, null);
            // Event codes follow the XML pull convention: 0 start of document (ignored), 1 end of
            // document (stops the loop), 2 start tag, 3 end tag, 4 text.
            int j = xmlParser.getEventType();
            while(j != 1) 
            {
                try
                {
                    if(j != 0)
                    {
                        if(j == 2)
                        {
                            onStartTag();
                        } else
                        if(j == 3)
                        {
                            // Pops the name that onStartTag pushed for this element; closing a
                            // ring element ends ring mode, so later text goes back to per-element
                            // routing.
                            s = tagStack.pop().toString();
                            if(s.equalsIgnoreCase("ring"))
                            {
                                inRing = false;
                            }
                        } else
                        if(j == 4)
                        {
                            String s2 = xmlParser.getText();
                            if(s2 != null && s2.length() > 0)
                            {
                                // drop line breaks and collapse runs of spaces
                                StringBuffer stringbuffer = new StringBuffer();
                                // Example: "a \n  b " keeps 'a' and one space, skips the line
                                // break without resetting the space flag, drops the next two
                                // spaces, then keeps 'b' and a trailing space; trim then gives "a
                                // b".
                                char ac[] = s2.toCharArray();
                                boolean flag1 = false;
                                for(int i1 = 0; i1 < ac.length; i1++)
                                {
                                    if(ac[i1] == '\r' || ac[i1] == '\n')
                                    {
                                        continue;
                                    }
                                    if(ac[i1] != ' ' || ac[i1] == ' ' && !flag1)
                                    {
                                        stringbuffer.append(ac[i1]);
                                    }
                                    if(ac[i1] == ' ')
                                    {
                                        flag1 = true;
                                    } else
                                    {
                                        flag1 = false;
                                    }
                                }

                                String s3;
                                if((s3 = stringbuffer.toString().trim()) != null && s3.length() > 0)
                                {
                                    String s1 = s3;
                                    // Text with no element open makes peek throw; that exception
                                    // has no "&nbsp;" message, so the catch below ends the fetch
                                    // as failed.
                                    String s5 = tagStack.peek().toString();
                                    // Inside ring mode every text piece is appended to token with
                                    // no separator, whatever its element, so "x" then "y" gives
                                    // "xy".
                                    if(true == inRing)
                                    {
                                        if(null != data.token && data.token.length() != 0)
                                        {
                                            data.token = (new StringBuffer()).append(data.token).append(s1).toString();
                                        } else
                                        {
                                            data.token = s1;
                                        }
                                    } else
                                    if(s5.equalsIgnoreCase("all"))
                                    {
                                        data.version = s1;
                                    } else
                                    if(s5.equalsIgnoreCase("love"))
                                    {
                                        data.url = s1;
                                    } else
                                    if(s5.equalsIgnoreCase("work"))
                                    {
                                        data.title = s1;
                                    } else
                                    if(s5.equalsIgnoreCase("money"))
                                    {
                                        data.author = s1;
                                    } else
                                    if(s5.equalsIgnoreCase("health"))
                                    {
                                        data.description = s1;
                                    } else
                                    if(s5.equalsIgnoreCase("luckcolor"))
                                    {
                                        data.icon = s1;
                                    } else
                                    if(s5.equalsIgnoreCase("lucknum"))
                                    {
                                        data.category = s1;
                                    } else
                                    if(s5.equalsIgnoreCase("supeiastro"))
                                    {
                                        data.language = s1;
                                    } else
                                    if(s5.equalsIgnoreCase("content"))
                                    {
                                        if(null != data.checksum && data.checksum.length() != 0)
                                        {
                                            data.checksum = (new StringBuffer()).append(data.checksum).append(s1).toString();
                                        } else
                                        {
                                            data.checksum = s1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    j = xmlParser.next();
                }
                catch(Exception exception1)
                {
                    String s4;
                    // an unknown "&nbsp;" entity is skipped instead of aborting the parse
                    if((s4 = exception1.getMessage()) != null && s4.indexOf("&nbsp;") > 0)
                    {
                        // An error mentioning the &nbsp; entity sets j to -1, which matches no
                        // branch, so the loop only asks the parser for the next event and carries
                        // on.
                        j = -1;
                    } else
                    {
                        // Any other error ends the fetch as failed; fields already filled stay in
                        // data, but run does not save them.
                        httpClient.startBackgroundTask();
                        return false;
                    }
                }
            }
        }

        catch(Exception exception) {httpClient.startBackgroundTask();
            return false; }
        httpClient.startBackgroundTask();
        return true;
    }
     /**
      * Writes eleven strings in a fixed order, version through checksum, with null written as an
      * empty string, so a reader must read them back in the same order. writeUTF throws for a
      * string over 65535 encoded bytes; any exception is printed and nothing is written.
      */
     private void saveData(AstroData astrodata)
    {
        if(astrodata == null)
        {
            return;
        }
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeUTF(astrodata.version == null ? "" : astrodata.version);
            dataoutputstream.writeUTF(astrodata.url == null ? "" : astrodata.url);
            dataoutputstream.writeUTF(astrodata.title == null ? "" : astrodata.title);
            dataoutputstream.writeUTF(astrodata.author == null ? "" : astrodata.author);
            dataoutputstream.writeUTF(astrodata.description == null ? "" : astrodata.description);
            dataoutputstream.writeUTF(astrodata.icon == null ? "" : astrodata.icon);
            dataoutputstream.writeUTF(astrodata.category == null ? "" : astrodata.category);
            dataoutputstream.writeUTF(astrodata.language == null ? "" : astrodata.language);
            dataoutputstream.writeUTF(astrodata.region == null ? "" : astrodata.region);
            dataoutputstream.writeUTF(astrodata.token == null ? "" : astrodata.token);
            dataoutputstream.writeUTF(astrodata.checksum == null ? "" : astrodata.checksum);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            WebUtils.writeRecord("X_ASTRO_DATA", abyte0, true);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return;
    }

    private void onStartTag()
    {
        String s;
        // The parent is checked before this element is pushed, so the stack top is still the
        // enclosing element; the empty check covers the root element.
        if(!tagStack.empty() && (s = tagStack.peek().toString()).equalsIgnoreCase("ring"))
        {
            // An "a" element directly inside ring copies its href into region; with several such
            // links, the last href read wins.
            if(xmlParser.getName().equalsIgnoreCase("a"))
            {
                for(int i = 0; i < xmlParser.getAttributeCount(); i++)
                {
                    if(xmlParser.getAttributeName(i) != null && xmlParser.getAttributeName(i).equalsIgnoreCase("href"))
                    {
                        data.region = xmlParser.getAttributeValue(i);
                    }
                }

            }
            // Ring mode starts at the first child of ring, not at ring itself, so text directly
            // inside ring before any child matches no field and is dropped.
            inRing = true;
        }
        tagStack.push(xmlParser.getName());
    }

    private AstroData data;
    private InputStream inputStream;
    private CookieHttpClient httpClient;
    private XmlParser xmlParser;
    /**
     * Holds the open element names with the innermost on top; entries are raw Objects and are read
     * back with toString.
     */
    private Stack tagStack;
    private AstroPage listener;
    private int astroId;
    private boolean inRing;
}

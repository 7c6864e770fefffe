/*
 * Draws a marker registered with a Bucket. The bucket's getLow value picks a number, letter or
 * roman label, a filled circle, a ring, a square or nothing, and the marker's position in the
 * bucket sets its label.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;

public final class OrdinalLabel extends Widget{

    private static final Picture NULL = null;
    private static final String[] ROMAN_NUMERALS = {"i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix", "x"};
    private static final TextMetrics FONT = UiTheme.tileSlot0Mode8;
    private Bucket owner;
    private String label;
    
    /**
     * i is the count before adding, so the first marker has position 0. With getHigh 1, style 4
     * gives 1., 2. and so on, and style 6 gives i. and wraps back after x. Style 5 adds i to
     * getHigh as a char code.
     */
    public OrdinalLabel(Bucket bucket){
        super(0, 0, 0, 0, 0);
        owner = bucket;
        int i = Bucket.getItems(bucket).size();
        Bucket.getItems(bucket).add(this);
        if(Bucket.getLow(bucket) == 4)
            label = (new StringBuffer()).append(Integer.toString(Bucket.getHigh(bucket) + i)).append(".").toString();
        else
        if(Bucket.getLow(bucket) == 5)
            label = (new StringBuffer()).append("").append(new Character((char)(Bucket.getHigh(bucket) + i))).append(".").toString();
        else
        if(Bucket.getLow(bucket) == 6)
            label = (new StringBuffer()).append(ROMAN_NUMERALS[((Bucket.getHigh(bucket) + i) - 1) % ROMAN_NUMERALS.length]).append(".").toString();
        if(label != null)
            setSize(FONT.stringWidth(label), FONT.getWidth());
        else
        if(Bucket.getLow(bucket) == 0)
            setSize(0, 0);
        else
            setSize(6, 9);
    }
    
    protected final boolean onTick(){
        return false;
    }
    
    protected final void paintContent(GraphicsContext g){
        g.setColor(Bucket.getSize(owner));
        if(label != null){
            FONT.drawString2(g, label, 0, 0, 20);
            return;
        }
        // Shapes start 3 pixels down and are 3 pixels shorter than the widget; the colour comes
        // from Bucket.getSize.
        if(Bucket.getLow(owner) == 1)
            g.fillArc(0, 3, width, height - 3, 0, 360);
        else
        if(Bucket.getLow(owner) == 2)
            g.drawArc(0, 3, width, height - 3, 0, 360);
        else
        if(Bucket.getLow(owner) == 3)
            g.fillRect(0, 3, width, height - 3);
    }
}

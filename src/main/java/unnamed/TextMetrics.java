/*
 * Abstract base for font-like metrics: subclasses measure chars, strings and ranges and draw text
 * at an anchor. The constructor stores w and h in the fields and passes each one to an abstract
 * setter. Those overrides run before the subclass's own field initializers and constructor body.
 */
package unnamed;

// Implements text bounderies functions.
public abstract class TextMetrics {
  protected int width, height;

  protected TextMetrics( int w, int h ) {
    width = w;
    setWidth( w );
    height = h;
    setHeight( h );
  }
  protected abstract void setWidth( int w );
  protected abstract void setHeight( int h );
  public abstract int charWidth( char ch );
  public abstract int stringWidth( String str );
  public abstract int stringWidthRange( String str, int start, int length );
  public abstract int getWidth();
  public abstract void drawChar2( GraphicsContext g, char ch, int x, int y, int anchor );
  public abstract void drawString2( GraphicsContext g, String str, int x, int y, int anchor );
  public abstract void drawStringBox( GraphicsContext g, String str, int x, int y, int width, int height, int anchor );
}

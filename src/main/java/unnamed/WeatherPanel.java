/*
 * Draws one weather card. The city comes from the owning WeatherWidget's name list at its selected
 * index, followed by lines for location, condition and "current°C/max°C", with an icon near the
 * bottom-right corner. The static init fills the values, and a null location or condition is shown
 * as "--".
 */
package unnamed;

import com.pellanex.xbrowser.BrowserScreen;
import com.pellanex.xbrowser.UiTheme;

// WeatherPanel.
final class WeatherPanel extends Widget {

  // private member

  // references
  private Picture icon;
  private String condition;
  private String location;
  private int currentTemp;
  private int maxTemp;

  private final WeatherWidget widget;

  // Constructor.
  private WeatherPanel( WeatherWidget widget, int width ) {
    super( 1, 0, 0, 0, 0 );
    this.widget = widget;

    // The height adds the same getWidth values and gaps that paintContent uses to step down its
    // lines, so the stack of text fits.
    setSize( width, UiTheme.tileSlot0Mode16.getWidth() + 4 + ( UiTheme.tileSlot0Mode8.getWidth() << 1 ) + 2 + 2 + UiTheme.tileSlot0Mode0.getWidth() );
  }

  // paints content.
  protected final void paintContent( GraphicsContext g ) {
    // draw weather type icon.
    if( null != icon ) {
      // Anchored 38 pixels from the right edge and 60 pixels from the bottom edge, using anchor 3.
      icon.draw( g, width - 38, height - 60, 3 );
    }

    int xo;
    xo = 8;
    int yo = 0;
    StringBuffer buffer;

    // pick text color by state.
    if( WeatherWidget.getState( this.widget ) == 1 ) {
      g.setColor( BrowserScreen.backgroundColor );
    } else {
      g.setColor( BrowserScreen.shadeLow );
    }

    // city.
    xo += UiTheme.tileSlot0Mode16.stringWidth( (String)WeatherWidget.getCityNames( this.widget ).get( WeatherWidget.getSelectedCityIndex( this.widget ) ) );
    UiTheme.tileSlot0Mode16.drawString2( g, (String)WeatherWidget.getCityNames( this.widget ).get( WeatherWidget.getSelectedCityIndex( this.widget ) ), 8, yo, 20 );

    // select.
    if( WeatherWidget.getState( this.widget ) == 1 ) {
      BrowserScreen.adImage.draw( g, xo + 6, yo + UiTheme.tileSlot0Mode16.getWidth() / 2 + 2, 6 );
    }

    // first line text.
    yo += ( UiTheme.tileSlot0Mode16.getWidth() + 4 ); // adjust yo.

    // draw. region.
    UiTheme.tileSlot0Mode8.drawString2( g, null != this.location ? this.location : "--", 8, yo, 20 );

    // second line text.
    yo += ( UiTheme.tileSlot0Mode8.getWidth() + 2 ); // adjust yo.

    // draw. type.
    UiTheme.tileSlot0Mode8.drawString2( g, null != this.condition ? this.condition : "--", 8, yo, 20 );

    // third line text.
    yo += ( UiTheme.tileSlot0Mode8.getWidth() + 2 ); // adjust yo.

    // format temperature.
    buffer = new StringBuffer();
    buffer.append( this.currentTemp );
    buffer.append( '\u00b0' ); // 00B0
    buffer.append( 'C' );
    buffer.append( '/' );
    buffer.append( this.maxTemp );
    buffer.append( '\u00b0' ); // 00B0
    buffer.append( 'C' );

    // draw celsius range.
    UiTheme.tileSlot0Mode0.drawString2( g, buffer.toString(), 8, yo, 20 );
  }

  // Frame tick.
  protected final boolean onTick() {
    // Nothing animates here, so ticks never request a repaint.
    return false;
  }

  static void init( final WeatherPanel p, final Picture t, final String c, final int cT, final int mT, final String r ) {
    p.icon = t;
    p.condition = c;
    p.currentTemp = cT;
    p.maxTemp = mT;
    p.location = r;
  }

  /**
   * The marker argument only selects this overload and is not read.
   */
  WeatherPanel( WeatherWidget widget, int width, EmptyHolder2 marker ) {
    this( widget, width );
  }

}

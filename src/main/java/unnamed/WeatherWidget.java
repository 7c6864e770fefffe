/*
 * A 192 px weather panel. It loads the saved city from "X_WEATHER_CFG" and the cached forecast
 * from "X_WEATHER_DATA", showing the first day in titleLabel and later days in forecastList. Focus
 * moves up and down between the update label (0), the city picker (1) and the list (2). Action 8
 * on the update label starts a WeatherLoader thread for the selected city code. On the picker it
 * opens a MenuPanel built from city.dat, whose event 259 saves the choice and starts an update.
 * While animFrame is 0 or more, onTick steps an hourglass that paintContent draws; the shared
 * BrowserScreen.banner shows the last update.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserScreen;
import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;

public final class WeatherWidget
extends BaseWidget
implements WidgetListener
{
    private Picture headerImage;
    private Picture footerImage;
    /**
     * Holds one NewsItem for each forecast day after the first.
     */
    private CandidateList forecastList;
    /**
     * Built on first use by loadCityList and reused after that.
     */
    private MenuPanel cityPicker;
    private WeatherPanel titleLabel;
    /**
     * cityNames and cityCodes are parallel lists: the same index gives the name and the code of
     * one city.
     */
    private ObjectList cityNames;
    private ObjectList cityCodes;
    private int selectedCityIndex;
    private WeatherLoader updateTask;
    // 0 = update button, 1 = city picker, 2 = forecast list
    private int focusIndex;
    /**
     * -1 when no update is running, otherwise the current hourglass frame, 0 to 11.
     */
    private int animFrame;

    public WeatherWidget( int height )
    {
        super( 192 );
        this.setSize( BrowserScreen.frameImages[0].getWidth(), 192 );
        backgroundImage = Picture.loadImage( "/widget/icon/icon_weather.png" );
        // Two filled images of the same size that differ only in the last argument; they are read
        // through getHeaderImage and getFooterImage.
        headerImage = ImageOps.createFilled( width - 20, UiTheme.tileSlot0Mode8.getWidth() + 12, 0xffffff, 32 );
        footerImage = ImageOps.createFilled( width - 20, UiTheme.tileSlot0Mode8.getWidth() + 12, 0xffffff, 16 );
        titleLabel = new WeatherPanel( this, width - 20, null );
        titleLabel.posX = ( this.getWidth() - titleLabel.getWidth() ) / 2;
        titleLabel.posY = 34;
        // The list fills the space from 4 px below the title to 10 px above the bottom: a title 60
        // px tall at y 34 gives y 98 and a height of 192 - 34 - 60 - 4 - 10 = 84.
        forecastList = new CandidateList( 0, titleLabel.posY + titleLabel.getHeight() + 4, width, 192 - titleLabel.posY - titleLabel.getHeight() - 4 - 10, false, false, 1 );
        forecastList.setMargins( 6, 4, 0, 4, 0 );
        addChild( forecastList );
        addChild( titleLabel );
        // The banner is a shared static widget; it stays hidden until focus is on the update
        // label.
        BrowserScreen.banner.setVisible( false );
        addChild( BrowserScreen.banner );
        focusIndex = 1;
        animFrame = -1;
        cityNames = new ObjectList();
        cityCodes = new ObjectList();
        // Settings load first, so both lists hold an entry at selectedCityIndex 0 before any
        // update needs a city code.
        loadOrSaveSettings( true );
        loadWeatherData();
    }

    public final void startUpdate()
    {
        // Starting the hourglass here lets paintContent replace the update label at once while the
        // loader runs on its own thread.
        animFrame = 0;
        updateTask = new WeatherLoader( (String) cityCodes.get( selectedCityIndex ), this );
        Thread thread = new Thread( updateTask );
        thread.start();
    }

    public final void stopUpdate()
    {
        // The selected city is saved before the buffer owner and the loader callback are cleared.
        loadOrSaveSettings( false );
        if ( buffer != null )
        {
            buffer.setOwner( (KeyHandler) null );
        }
        if ( updateTask != null )
        {
            updateTask.clearCallback( null );
        }
    }

    public final void onUpdateFinished()
    {
        animFrame = -1;
        updateTask = null;
        releaseBuffer();
    }

    public final void cancelUpdate()
    {
        animFrame = -1;
        // Unlike onUpdateFinished, this redraws the list from the stored forecast record.
        this.loadWeatherData();
        updateTask = null;
    }

    public final boolean onKeyPress( int keyCode )
    {
        boolean handled = false;
        int action = Platform.getGameAction2( keyCode );
        if ( action == 1 || action == 6 )
        {
            // From 0, down goes to 1. From 1, up goes to 0 and down to 2. In 2 the list selection
            // moves, except that up at index 0, or up with an empty list, returns focus to 1.
            if ( focusIndex == 0 )
            {
                if ( action == 6 )
                {
                    focusIndex = 1;
                }
            }
            else if ( focusIndex == 1 )
            {
                focusIndex = action == 1 ? 0 : 2;
            }
            else if ( focusIndex == 2 )
            {
                if ( forecastList.getSelectedIndex() != 0 && forecastList.getChildCount() != 0 || action != 1 )
                {
                    forecastList.moveSelection( action == 6 );
                }
                else
                {
                    focusIndex = 1;
                }
            }
            // The banner is visible only while focus is on the update label.
            BrowserScreen.banner.setVisible( focusIndex == 0 );
            handled = true;
        }
        else if ( action == 8 )
        {
            if ( focusIndex == 0 )
            {
                try
                {
                    startUpdate();
                }
                catch ( Exception e )
                {
                    String msg = "ifocus == 1 error" + e.getMessage();
                    MessageBox.show( msg, 2000 );
                }
                handled = true;
            }
            else if ( focusIndex == 1 )
            {
                try
                {
                    // The picker opens when it has not been built yet or when it reports idle.
                    if ( cityPicker == null || cityPicker.isIdle() )
                    {
                        loadCityList();
                    }
                    handled = true;
                }
                catch ( Exception e )
                {
                    String msg = "iFocus == 2 error " + e.getMessage();
                    MessageBox.show( msg, 2000 );
                }
            }
        }
        else if ( keyCode == Platform.softKeyRight && animFrame >= 0 )
        {
            animFrame = -1;
            handled = true;
        }

        return handled;
    }

    public final boolean onKeyDown( int keyCode )
    {
        boolean handled = false;
        int action = Platform.getGameAction2( keyCode );
        if ( action == 1 || action == 6 )
        {
            // A held key repeats the press, only for up and down.
            handled = onKeyPress( keyCode );
        }
        return handled;
    }

    public final void onWidgetEvent( Widget source, int event, Object payload, int eventData )
    {
        if ( source == cityPicker )
        {
            if ( event == 259 )
            {
                // The picker's selected index doubles as the index into cityNames and cityCodes,
                // because both are filled in the same order.
                selectedCityIndex = cityPicker.getSelectedIndex();
                startUpdate();
            }
        }
    }

    protected final boolean onTick()
    {
        boolean hasChanged = false;
        if ( animFrame >= 0 )
        {
            // Cycles through 12 frames and reports a change only while an update runs.
            animFrame = ( animFrame + 1 ) % 12;
            hasChanged = true;
        }
        return hasChanged;
    }

    protected final void paintContent( GraphicsContext g )
    {
        WebUtils.drawThreePatch( g, 0, 0, height, BrowserScreen.frameImages, false );
        g.setColor( 0xffffff );
        backgroundImage.draw( g, 8, 13, 6 );
        UiTheme.tileSlot0Mode8.drawString2( g, "天气预报", 30, 13, 6 );
        int dw = UiTheme.tileSlot0Mode8.stringWidth( "更新" );
        if ( animFrame >= 0 )
        {
            Picture anim = UiTheme.hourglassTinted;
            // The hourglass strip has square frames as wide as the image is tall; frame n starts
            // at n * height, so at a height of 16 frame 3 starts at x 48.
            anim.drawRegion2( g, animFrame * anim.getHeight(), 0, anim.getHeight(), anim.getHeight(), 0, width - 16 - dw / 2, 13, 3 );
        }
        else
        {
            // The label colour shows whether the update label has focus.
            g.setColor( focusIndex == 0 ? BrowserScreen.backgroundColor : BrowserScreen.shadeLow );
            UiTheme.tileSlot0Mode8.drawString2( g, "更新", width - 16, 13, 10 );
        }
        paintChildren( g );
    }

    /**
     * The settings record holds two UTF strings, the selected name and then its code, so only one
     * city is stored. Loading adds that single pair, or a built-in default pair when no record
     * exists; errors are only printed.
     */
    private void loadOrSaveSettings( boolean isLoad )
    {
        try
        {
            if ( isLoad )
            {
                byte[] data = WebUtils.readRecord( "X_WEATHER_CFG", false );
                if ( data == null )
                {
                    cityNames.add( "\u5317\u4eac" );
                    cityCodes.add( "010" );
                }
                else
                {
                    DataInputStream dos = new DataInputStream( new ByteArrayInputStream( data ) );
                    cityNames.add( dos.readUTF() );
                    cityCodes.add( dos.readUTF() );
                }
                selectedCityIndex = 0;
            }
            else
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( bos );
                dos.writeUTF( (String) cityNames.get( selectedCityIndex ) );
                dos.writeUTF( (String) cityCodes.get( selectedCityIndex ) );
                WebUtils.writeRecord( "X_WEATHER_CFG", bos.toByteArray(), true );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    private void loadWeatherData()
    {
        if ( forecastList != null )
        {
            // Old rows are removed before the record is read again, and the banner falls back to
            // its not-updated text when no record exists.
            forecastList.removeAllChildren();
        }
        BrowserScreen.banner.setText( "\u6700\u540e\u66f4\u65b0\uff1a\u672a\u66f4\u65b0" );
        // Record layout: an int for the packed date, one UTF string that is skipped, an int count,
        // then for each day three ints (the two temperatures and an icon id) and a UTF status.
        byte[] data = WebUtils.readRecord( "X_WEATHER_DATA", false );
        if ( data != null )
        {
            try
            {
                DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
                // The date is packed as month in the high 16 bits and day in the low 16 bits, the
                // month one higher than the Calendar field; for example 0x0003000F is March 15.
                int d = dis.readInt();
                Calendar dt = Calendar.getInstance();
                // Calendar field 2 is MONTH, 5 is DAY_OF_MONTH, 7 is DAY_OF_WEEK and 1 is YEAR;
                // the year is not stored, so it stays the current one.
                dt.set( 2, ( d >>> 16 ) - 1 );
                dt.set( 5, d & 0xffff );
                int day = dt.get( 7 );
                // The day of the week from Calendar, 1 (Sunday) to 7, less one picks the character
                // from the weekday string.
                String date = "" + ( dt.get( 2 ) + 1 )
                    + "\u6708" + dt.get( 5 ) + "\u65e5\uff08\u5468"
                    + "\u65e5\u4e00\u4e8c\u4e09\u56db\u4e94\u516d".charAt( day - 1 ) + "\uff09";
                dis.readUTF();
                int count = dis.readInt();
                for ( int i = 0; i < count; i++ )
                {
                    int min = dis.readInt();
                    int max = dis.readInt();
                    if ( min < max )
                    {
                        int swp = min;
                        min = max;
                        max = swp;
                    }
                    int iconId = dis.readInt();
                    Picture holder;
                    // The file name uses the icon id plus one: id 0 loads weather-001.png and id
                    // 12 loads weather-0013.png.
                    Picture icon = holder = Picture.loadImage( "/widget/weather/weather-00" + ( iconId + 1 ) + ".png" );
                    String status = dis.readUTF();
                    if ( i == 0 )
                    {
                        // The first day fills the title panel with the full-size icon and the date
                        // text.
                        WeatherPanel.init( titleLabel, icon, status, min, max, date );
                    }
                    else
                    {
                        int newHeight = 30;
                        // Later icons are scaled to 30 px high, keeping their proportions: 60 by
                        // 40 becomes 45 by 30.
                        icon = holder.setSize( holder.getWidth() * newHeight / holder.getHeight(), newHeight ).setFlipMode( 2 ).applyTransforms();
                        NewsItem dayItem = new NewsItem( this, width - 20, icon, status, min, max, null );
                        // Weekday of row i counted from the stored date: with day 7 (Saturday) and
                        // i = 2, (6 + 2) % 7 = 1.
                        NewsItem.setTitle( dayItem,  "\u5468" + "\u65e5\u4e00\u4e8c\u4e09\u56db\u4e94\u516d".charAt( ( day - 1 + i ) % 7 ) );
                        forecastList.addChild( dayItem );
                    }
                    // The selection and banner text are set again on every pass, with the same
                    // values each time.
                    if ( forecastList.getChildCount() > 0 )
                    {
                        forecastList.setSelectedIndex( 0 );
                    }
                    String update = "";
                    update = update + "\u6700\u540e\u66f4\u65b0\uff1a" + dt.get( 1 ) + "\u5e74";
                    update = update + ( dt.get( 2 ) + 1 ) + "\u6708";
                    update = update + dt.get( 5 ) + "\u65e5";
                    BrowserScreen.banner.setText( update );
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        // The banner is placed after its text is set, so the width used to right-align it, 12 px
        // from the edge, matches the new text.
        BrowserScreen.banner.posX = width - 12 - BrowserScreen.banner.getWidth();
        BrowserScreen.banner.posY = 32;
        releaseBuffer();
    }

    private void loadCityList()
    {
        try
        {
            if ( cityPicker != null )
            {
                cityPicker.attachTo( buffer, false, false );
            }
            else
            {
                InputStream is = getClass().getResourceAsStream( "/widget/weather/city.dat" );
                if ( is != null )
                {
                    // The current selection is kept before the lists are cleared, so it can be
                    // found again among the cities from the file.
                    String savedName = (String) cityNames.get( selectedCityIndex );
                    String savedCode = (String) cityCodes.get( selectedCityIndex );
                    cityNames.clear();
                    cityCodes.clear();
                    // The picker is the width of a five-character string plus 34 px.
                    int len = UiTheme.tileSlot0Mode8.stringWidth( "\u4e00\u4e8c\u4e09\u56db\u4e94" );
                    try
                    {
                        byte[] buffer = new byte[is.available()];
                        // skip the UTF-8 byte order mark
                        is.skip( 3 );
                        is.read( buffer );
                        String data = new String( buffer, "utf-8" );
                        int k;
                        // Each line is a name, a tab and a code; the character just before each
                        // newline is dropped. Reading stops when no newline is left or one is
                        // found within the first three characters, and text after the last newline
                        // is not read. A line without a tab makes substring throw, which the catch
                        // reports.
                        for ( int i = data.indexOf( '\n' ); i != -1 && i > 2; i = data.indexOf( '\n' ) )
                        {
                            String line = data.substring( 0, i - 1 );
                            k = line.indexOf( '\t' );
                            String name = line.substring( 0, k );
                            String code = line.substring( k + 1 );
                            cityNames.add( name );
                            cityCodes.add( code );
                            data = data.substring( i + 1 );
                        }
                    }
                    catch ( Exception e )
                    {
                        MessageBox.show( "read date error = " + e.getMessage(), 2000 );
                    }
                    // A city matches only when both its name and its code are equal. If none
                    // matches, the saved pair is appended, so the selection survives a city list
                    // that lacks it.
                    selectedCityIndex = -1;
                    for ( int i = 0; i < cityCodes.size(); i++ )
                    {
                        if ( savedCode.equals( cityCodes.get( i ) ) && savedName.equals( cityNames.get( i ) ) )
                        {
                            selectedCityIndex = i;
                            break;
                        }
                    }
                    if ( selectedCityIndex < 0 )
                    {
                        cityNames.add( savedName );
                        cityCodes.add( savedCode );
                        selectedCityIndex = cityNames.size() - 1;
                    }
                    if ( cityNames.size() > 0 )
                    {
                        // The picker is two thirds of the widget's height, placed at y 52 and 20
                        // px in from the right edge.
                        cityPicker = new MenuPanel( len + 34, height * 2 / 3, UiTheme.tileSlot0Mode8 );
                        cityPicker.posX = width - 20 - cityPicker.getWidth();
                        cityPicker.posY = 52;
                        cityPicker.setListener( (WidgetListener) this );
                        for ( int i = 0, count = cityNames.size(); i < count; i++ )
                        {
                            String city = (String) cityNames.get( i );
                            cityPicker.addItem( city );
                        }
                        cityPicker.selectIndex( selectedCityIndex );
                        cityPicker.attachTo( buffer, false, false );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            MessageBox.show( "show city error : " + e.getMessage(), 2000 );
        }
    }

    /**
     * These static accessors give package code the private state of the widget passed in.
     */
    static int getState( WeatherWidget sele )
    {
        return sele.focusIndex;
    }

    static int getSelectedCityIndex( WeatherWidget sele )
    {
        return sele.selectedCityIndex;
    }

    static ObjectList getCityNames( WeatherWidget sele )
    {
        return sele.cityNames;
    }

    static Picture getHeaderImage( WeatherWidget sele )
    {
        return sele.headerImage;
    }

    static Picture getFooterImage( WeatherWidget sele )
    {
        return sele.footerImage;
    }

}

/*
 * A centred dialog with a wrapped title, a text input field (with optional extra labels and a
 * second field) and a row of choice buttons drawn in drawContent. Focus moves down through the
 * fields kept in buttons. Moving down past the last field sets expanded, where left and right
 * change the highlighted choice and action 8 calls onTransitionEnd. hasPendingTransition resets
 * selection and focus and hides the children, and onShown and onHideStart switch their visibility.
 * layoutText reports the chosen id.
 */
package unnamed;

public class ChoiceDialog 
extends AbstractWidget
{    
    /**
     * FieldHolder entries in focus order; entry 0 is the constructor's field with id 8193, and
     * addButton may append one with id 3.
     */
    private ObjectList buttons;
    /**
     * WidgetSlot entries for labels from addEditField; their ids are kept unique.
     */
    private ObjectList editFields;
    private String title;
    private ScrollingLabel header;
    private static final TextMetrics defaultFont = new TextFont( 64, 0, 8 );
    private TextMetrics labelFont;
    private TextMetrics itemFont;
    private int accentColor;
    private int buttonStyle;
    private int normalColor;
    private int highlightColor;
    private int itemHeight = 0;
    private int itemWidth = 60;
    /**
     * True once focus has moved below the last field onto the choice row; left and right act on
     * the choices only then, and the selected label is drawn in the complement colour.
     */
    protected boolean expanded;
    private ObjectList lines;
    /**
     * Ids of the choice buttons in drawing order; only the first count entries are used, and
     * getLabel turns each into text.
     */
    private int[] labelIds = new int[7];
    private int count;
    /**
     * selectedId is the choice to preselect; selectedIndex is its position in labelIds, rebuilt by
     * hasPendingTransition and changed by left and right.
     */
    private int selectedId;
    private int selectedIndex;

    private TextInputBox activeItem;
    private int activeIndex;

    public ChoiceDialog( int width, int height, String title, TextMetrics titleFont, String labelText, boolean isPassword, int buttonStyle, int accentColor )
    {
        super( 1, 0, 0, width, height );
        this.title = title;
        this.accentColor = accentColor;
        this.buttonStyle = buttonStyle;
        this.normalColor = 0;
        this.highlightColor = 0x808080;
        this.disableClipping( false );
        if ( defaultFont == null )
        {
            this.itemFont = defaultFont;
        }
        else
        {
            this.itemFont = defaultFont;
        }
        if ( defaultFont == null )
        {
            this.labelFont = defaultFont;
        }
        else
        {
            this.labelFont = defaultFont;
        }
        // The font's getWidth() value is used as the line height throughout, as in the header
        // height below, plus 6 px of padding.
        this.itemHeight = defaultFont.getWidth() + 6;

        // The title wraps to the dialog width less an 8 px margin on each side.
        this.lines = TextUtil.lineRanges( titleFont, this.title, this.width - 16, -1 );

        this.posX = ( DisplayManager.getWidth() - width ) / 2;
        this.posY = ( DisplayManager.getHeight() - height ) / 2;

        count = 0;
        // Two choices, ids 1 and 2, which getLabel shows as OK and Cancel; the first one is
        // preselected.
        this.labelIds[count++] = 1;
        this.labelIds[count++] = 2;
        this.selectedId = this.labelIds[0];

        this.buttons = new ObjectList();
        this.editFields = new ObjectList();

        // The header is (lines - 1) line heights tall: 3 wrapped lines at a line height of 12 give
        // 24 px.
        this.header = new ScrollingLabel( 0, 8, 8, width - 8 - 8, ( this.lines.size() - 1 ) * titleFont.getWidth(), false, null, null, this.lines, titleFont, 1, 0, 0, 0, 0 );
        this.header.setOffset( this.accentColor );
        addChild( this.header );
        // A password field is four lines tall and any other field one line: at a line height of 12
        // that is 54 px or 18 px.
        TextInputField editField = new TextInputField( 1, width - 8 - 8, isPassword ? ( defaultFont.getWidth() << 2 ) + 6 : defaultFont.getWidth() + 6, labelText, defaultFont, -1, 0, isPassword, 2 );
        editField.posX = 8;
        editField.posY = header.posY + header.getHeight() + 8;
        editField.setTextColor( this.accentColor );
        // Borders and buttons use the complement 0xffffff - accent: accent 0x0000ff gives
        // 0xffff00.
        editField.setBorderColors( 0xffffff - this.accentColor, this.accentColor );
        editField.setButtonColors( 0xffffff - this.accentColor, GraphicsUtil.blendColor( 0, 10, 0xffffff - this.accentColor ) );
        editField.setButtonTextColor( this.accentColor );
        addChild( (Widget) editField );
        this.buttons.add( new FieldHolder( this, 8193, editField, null ) );
    }

    /**
     * Throws if a label with this id already exists. Otherwise it adds a label at x 4 and the
     * given y, laid out with the given height and a ".." marker.
     */
    public final void addEditField( int id, int spare1, int y, int height, String labelText )
    {
        int index = -1;
        for ( int i = 0; i < this.editFields.size(); i++ )
        {
            if ( WidgetSlot.getIndex( (WidgetSlot) this.editFields.get( i ) ) == id )
            {
                index = i;
                break;
            }
        }
        if ( index != -1 )
        {
            throw Exceptions.illegalArg;
        }
        TextLabel label = new TextLabel( 0, labelText, this.itemFont, this.accentColor );
        label.posX = 4;
        label.posY = y;
        label.layoutText( height, 0, ".." );
        addChild( label );
        this.editFields.add( new WidgetSlot( this, id, label, null ) );
    }

    /**
     * Only one field with id 3 may exist. The new one is a four-line password-style field at x =
     * width, y 100, and wide enough to leave an 8 px right margin.
     */
    public final void addButton( int spare1, int width, int spare2, boolean spare3, String labelText )
    {
        if ( this.findIndexById( 3 ) >= 0 )
        {
            throw Exceptions.illegalArg;
        }

        TextInputField editField = new TextInputField( 1, this.width - 8 - width, ( defaultFont.getWidth() << 2 ) + 6, labelText, defaultFont, -1, 0, true, this.buttonStyle );
        editField.posX = width;
        editField.posY = 100;
        editField.setTextColor( this.accentColor );
        editField.setBorderColors( 0xffffff - this.accentColor, this.accentColor );
        editField.setButtonColors( 0xffffff - this.accentColor, GraphicsUtil.blendColor( 0, 10, 0xffffff - this.accentColor ) );
        editField.setButtonTextColor( this.accentColor );
        addChild( (Widget) editField );
        this.buttons.add( new FieldHolder( this, 3, editField, null ) );
    }

    public final TextInputField getButtonById( int id )
    {
        // The loop body runs at most once: it returns the first field with this id, or null when
        // findIndexById gives -1.
        for ( int index; (index = findIndexById( id )) != -1; )
        {
            return FieldHolder.getField( (FieldHolder) buttons.get( index ) );
        }
        return null;
    }

    /**
     * Returns the id of the highlighted choice: 2 when the second choice is selected.
     */
    public final int layoutText()
    {
        return this.labelIds[ this.selectedIndex ];
    }

    protected String getLabel( int labelId )
    {
        switch ( labelId )
        {
            case 2:
                return "Cancel";

            case 1:
                return "OK";
        }
        return null;
    }

    public final void setColor( int color )
    {
        super.setColor( color );
        this.normalColor = color;
        // Passes black as the blend colour when color exceeds 0x808080 (compared as a whole int)
        // and white otherwise, with 20 as the weight.
        this.highlightColor = GraphicsUtil.blendColor( color > 0x808080 ? 0 : 0xffffff, 20, color );
    }

    protected final boolean hasPendingTransition()
    {
        // Finds selectedId in labelIds, falling back to position 0 when no entry matches. It then
        // puts focus back on the first field, leaves expanded mode and hides the children; it
        // always returns false.
        this.selectedIndex = 0;
        for ( int i = 0; i < this.count; ++i )
        {
            if ( this.labelIds[i] == this.selectedId )
            {
                this.selectedIndex = i;
                break;
            }
        }
        activeItem = FieldHolder.getField( (FieldHolder) buttons.get( 0 ) );
        activeIndex = 0;
        expanded = false;
        setItemsFocus( false );
        return false;
    }

    protected final void onShown()
    {
        setItemsFocus( true );
    }

    protected final void onHideStart()
    {
        setItemsFocus( false );
    }

    protected final void onHidden()
    {
    }

    protected void drawContent( GraphicsContext g )
    {
        paintChildren( g );

        // Row width: with count 2, item width 60 and a 5 px gap, 2*60 + 5 = 125, centred across
        // the dialog and placed 8 px above its bottom.
        int totalWidth = this.count * this.itemWidth + ( this.count - 1 ) * 5;
        int itemX = ( this.width - totalWidth ) / 2;
        int itemY = ( this.height - 8 ) - this.itemHeight;
        for ( int i = 0; i < this.count; i++ )
        {
            if ( this.selectedIndex == i )
            {
                g.setColor( this.highlightColor );
            }
            else
            {
                 g.setColor( this.normalColor );
            }

            g.fillRect( itemX, itemY, this.itemWidth, this.itemHeight );
            g.setColor( this.accentColor );
            g.drawRect( itemX, itemY, this.itemWidth, this.itemHeight );
            // The clip is saved so that each label can be clipped to the button's inside, inset 3
            // px, and the clip restored afterwards.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            int l = 3;
            g.clipRect( itemX + 3, itemY + 3, this.itemWidth - 3 - l, this.itemHeight - 3 - l );
            if ( this.expanded && this.selectedIndex == i )
            {
                // Without this the label keeps the accent colour set for the border.
                g.setColor( 0xffffff - this.accentColor );
            }
            this.labelFont.drawString2( g, getLabel( this.labelIds[i] ), itemX + this.itemWidth / 2, itemY + this.itemHeight / 2, 3 );
            g.setClip( clipX, clipY, clipW, clipH );
            // Moves to the next button, the item width plus the 5 px gap further right.
            itemX += this.itemWidth + 5;
        }
    }

    public boolean onKeyPress( int keyCode )
    {
        boolean handled = false;
        // A field that is being edited gets the key first; only keys it leaves unhandled reach the
        // dialog.
        if ( this.activeItem != null && this.activeItem.isEditing() )
        {
            handled = activeItem.onKeyPress( keyCode );
            if ( handled )
            {
                return true;
            }
        }

        handled = super.onKeyPress( keyCode );
        if ( handled )
        {
            return true;
        }

        int action = Platform.mapKey( keyCode );
        if ( action == 1 || action == 6 )
        {
            // 6 moves focus down, 1 moves it up
            int dir = action == 6 ? 1 : 0;
            boolean focusChanged = false;
            if ( dir != 0 )
            {
                // Down moves to the next field; at the last field it enters expanded mode and
                // leaves focusChanged false.
                if ( this.activeIndex < this.buttons.size() - 1 )
                {
                    ++this.activeIndex;
                    focusChanged = true;
                }
                else
                {
                    this.expanded = true;
                }
            }
            else if ( this.expanded )
            {
                this.expanded = false;
                focusChanged = true;
            }
            else if ( this.activeIndex > 0 )
            {
                --this.activeIndex;
                focusChanged = true;
            }

            // The current field is always deactivated. Only when focus changed is a field
            // activated, so after entering expanded mode no field is active.
            activeItem.activate( false );
            if ( focusChanged )
            {
                activeItem = FieldHolder.getField( (FieldHolder) buttons.get( activeIndex ) );
                activeItem.activate( true );
            }
            handled = true;
        }
        else if ( action == 8 )
        {
            // Confirms only in expanded mode, but the key counts as handled either way.
            if ( this.expanded )
            {
                onTransitionEnd();
            }
            handled = true;
        }
        else if ( this.expanded )
        {
            // Left and right clamp selectedIndex to the range 0 to count - 1.
            if ( action == 2 )
            {
                --this.selectedIndex;
                if ( this.selectedIndex < 0 )
                {
                    this.selectedIndex = 0;
                }
                handled = true;
            }
            else if ( action == 5 )
            {
                ++this.selectedIndex;
                if ( this.selectedIndex >= this.count )
                {
                    this.selectedIndex = this.count - 1;
                }
                handled = true;
            }
        }
        return handled;
    }

    public boolean onKeyUp( int keyCode )
    {
        boolean handled = super.onKeyUp( keyCode );
        if ( handled )
        {
            return true;
        }
        // The mapped action is not used; only an editing field receives the key.
        Platform.mapKey( keyCode );
        if ( this.activeItem != null && this.activeItem.isEditing() )
        {
            handled = activeItem.onKeyUp( keyCode );
        }
        return handled;
    }

    public boolean onKeyDown( int keyCode )
    {
        boolean handled = super.onKeyDown( keyCode );
        if ( handled )
        {
            return true;
        }
        Platform.mapKey( keyCode );
        if ( this.activeItem != null && this.activeItem.isEditing() )
        {
            handled = activeItem.onKeyDown( keyCode );
        }
        return handled;
    }

    /**
     * Shows or hides the header, every label and every field; only the field at activeIndex is
     * activated, and only when active is true.
     */
    private void setItemsFocus( boolean active )
    {
        this.header.setVisible( active );
        for ( int i = 0; i < this.editFields.size(); i++ )
        {
            WidgetSlot.getWidget( (WidgetSlot) this.editFields.get( i ) ).setVisible( active );
        }
        for ( int i = 0; i < this.buttons.size(); i++ )
        {
            FieldHolder.getField( (FieldHolder) this.buttons.get( i ) ).setVisible( active );
            FieldHolder.getField( (FieldHolder) this.buttons.get( i ) ).activate( active && i == this.activeIndex );
        }
    }

    /**
     * Returns the position of the first entry in buttons with this id, or -1 when none has it.
     */
    private int findIndexById( int id )
    {
        int r = -1;
        for ( int i = 0; i < this.buttons.size(); i++ )
        {
            if ( FieldHolder.getIndex( (FieldHolder) this.buttons.get( i ) ) == id )
            {
                r = i;
                break;
            }
        }
        return r;
    }
}

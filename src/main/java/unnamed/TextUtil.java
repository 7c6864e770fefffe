/*
 * Text helpers measured through TextMetrics: repeating a char, cutting a string with an ellipsis
 * to fit a pixel width, and wrapping text into line Segments. splitLines measures chars whose high
 * byte is 0, 0xFF, 0x20 or 0x30 one by one, and counts every other char at the width of one fixed
 * CJK character. lineRanges turns those Segments into a list headed by the text.
 */
package unnamed;

// Util for text(string).
public final class TextUtil {
    public static String repeat(char c, int count) {
        StringBuffer buffer;
        int i;
        // A negative count makes the StringBuffer constructor throw NegativeArraySizeException; a
        // count of 0 gives "".
        buffer = new StringBuffer( count );
        i = 0;
        while (i < count) {
            buffer.append(c);
            i++;
        }
        return buffer.toString();
    }

    public static String ellipsize(TextMetrics textMetrics, String text, int width, String ellipsis) {
        int dotWidth;
        int lineWidth;
        int accumWidth;
        int i;
        // if textMetrics is null
        if (textMetrics == null)
            throw Exceptions.illegalArg;
        // if text is null
        if (text == null)
            throw Exceptions.illegalArg;
        dotWidth = 0;
        if (ellipsis != null)
            dotWidth = textMetrics.stringWidth(ellipsis);
        else
            ellipsis = "";
        // Chars are measured one by one only when the whole text is too wide.
        if ((lineWidth = textMetrics.stringWidth(text)) > width) {
            // If even the ellipsis does not fit, the ellipsis itself is cut down with no ellipsis
            // of its own.
            if (width < dotWidth)
                return ellipsize(textMetrics, ellipsis, width, null);
            accumWidth = 0;
            i = 0;
            while (i < text.length()) {
                accumWidth += textMetrics.charWidth(text.charAt(i));
                // The char at i pushed the width over, so only the chars before it are kept; for
                // example, with width 50, an ellipsis of 12 and 10-pixel chars, i=3 reaches
                // 40+12=52 and keeps three chars.
                if (accumWidth + dotWidth > width)
                    return new StringBuffer().append(text.substring(0, i)).append(ellipsis).toString();
                // An exact fit keeps char i as well.
                if (accumWidth + dotWidth == width)
                    return new StringBuffer().append(text.substring(0, i + 1)).append(ellipsis).toString();
                i++;
            }
            return new StringBuffer().append(text).append(ellipsis).toString();
        }
        return text;
    }

    public static ObjectList splitLines(TextMetrics textMetrics, String text, int width, int indent, int maxnoi, int returnOnFail) {
       int l, _cjkchw, spcw, wlw, j, k, _test, _twd;
       Segment _seg;
       boolean hasspc;
       ObjectList _lines;

       _lines = new ObjectList();

       _seg = null;
       _cjkchw = spcw = wlw = j = k = _test = _twd = 0;
       hasspc = false;

       if( (l = text.length()) <= 0 ) {
        return _lines;
       }

       _cjkchw = textMetrics.stringWidth( "啊" );
       spcw = textMetrics.charWidth( ' ' );
       // Only the first line is shortened by the indent; each later line uses the full width.
       wlw = width - indent;

       j = 0;

       // Line split
       if( maxnoi < 1 ) {
           // A maxnoi below 1 means no limit; otherwise up to maxnoi+1 Segments can be returned.
           maxnoi = Integer.MAX_VALUE;
       }

       for( ;j < l; ) {
           _seg = new Segment();
           _seg.start = j;
           _seg.width = 0;
           // Single line
           k = -1;
           // Scans only if the rest cannot fit as CJK-width chars; for example, wlw=100 and a CJK
           // width of 12 give 8, so with j=0 a 20-char text is scanned and a 5-char text becomes
           // one final line.
           if( wlw / _cjkchw + j < l ) {
               // Adds widths until the line is filled or the text ends; k remembers the last space
               // or tab seen.
               while( wlw > _seg.width && l > j ) {
                   if( text.charAt( j ) >> 8 == 0 || text.charAt( j ) >> 8 == 0xFF || text.charAt( j ) >> 8 == ' ' || text.charAt( j ) >> 8 == '0' ) {
                       if( text.charAt( j ) == '\t' || text.charAt( j ) == ' ' ) {
                           _twd = spcw;
                           k = j;
                       } else {
                           // CR and LF stop the scan without being consumed, so the branches below
                           // can end the line there.
                           if( text.charAt( j ) == '\r' || text.charAt( j ) == '\n' ) {
                               _twd = 0;
                               break;
                           }
                           _twd = textMetrics.charWidth( text.charAt( j ) );
                       }
                   } else {
                       _twd = _cjkchw;
                   }
                   j++;
                   _seg.width += _twd;
               }
               // The last char pushed past the width, so step back over it unless it is the only
               // char on the line; for narrow chars, break at the last tab or space if one was seen.
               if( wlw < _seg.width && j - 1 > _seg.start ) {
                   j--;
                   if( text.charAt( j ) <= '~' ) {
                       // The overflowing char is the space itself, so the line ends before it and
                       // the space is skipped.
                       if( k == j ) {
                           _seg.length = j - _seg.start;
                           j++;
                       } else if( k >= 0 ) {
                           _seg.length = k - _seg.start;
                           if( returnOnFail != 0 )
                               _twd = textMetrics.stringWidthRange( text, k, j - k + 1 );
                           j = k + 1;
                       } else {
                           _seg.length = j - _seg.start;
                       }
                   } else {
                       _seg.length = j - _seg.start;
                   }
               } else if( wlw == _seg.width && j < l ) {
                   if( text.charAt( j - 1 ) >= (char)0x7F || text.charAt( j ) >= (char)0x7F || k < 0 ) {
                       _seg.length = j - _seg.start;
                       _twd = 0;
                   } else {
                       _seg.length = k - _seg.start;
                       if( returnOnFail != 0 )
                           _twd = textMetrics.stringWidthRange( text, k, j - k );
                       j = k + 1;
                   }
               } else if( j < l ) {
                   // CR LF counts as one break.
                   if( text.charAt( j ) == '\r' ) {
                       _seg.length = j - _seg.start;
                       if( j + 1 < l && text.charAt( j + 1 ) == '\n' ) {
                           j += 2;
                       } else {
                           j++;
                       }
                   } else if( text.charAt( j ) == '\n' ) {
                       _seg.length = j - _seg.start;
                       j++;
                   } else {
                       // Reached when a single char is wider than the line, so that char becomes a
                       // line on its own.
                       _seg.length = j - _seg.start;
                       _twd = 0;
                   }
               } else {
                   _seg.length = j - _seg.start;
                   _twd = 0;
               }
               // line width without the trailing part
               _seg.width -= _twd;
               _lines.add( _seg );
               if( _lines.size() > maxnoi ) {
                   return _lines;
               }
           } else {
               _seg.length = l - _seg.start;
               // The last line's width is measured only when it does not start at 0 and
               // returnOnFail is nonzero; otherwise the width is set to returnOnFail itself.
               if( 0 != _seg.start && returnOnFail != 0 )
                   _seg.width = textMetrics.stringWidthRange( text, _seg.start, l - _seg.start );
               else
                   _seg.width = returnOnFail;
               _lines.add( _seg );
               break;
           }
           wlw = width;
       }
       return _lines;
   }

    public static synchronized ObjectList lineRanges( TextMetrics textMetrics, String text, int width, int maxnoi ) {
        ObjectList _ranges, _lines;
        Segment _seg;
        int k;

        // Uses no indent and returnOnFail 0; only start and length are kept from each Segment.
        _lines = splitLines( textMetrics, text, width, 0, maxnoi, 0 );
        _ranges = new ObjectList();
        // Element 0 is the text, and each following element is an int[]{start, length} for one
        // line.
        _ranges.add(text);

        k = _lines.size();
        for( int i = 0; i < k; i++ ) {
            _seg = (Segment)_lines.get(i);
            _ranges.add( new int[]{ _seg.start, _seg.length } );
        }

        return _ranges;
    }

}

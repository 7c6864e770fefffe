/*
 * Checks TextUtil.lineRanges on mixed Chinese and English text at width 100 with
 * UiTheme.tileSlot0Mode8. The result is a list of int[] {start, length} that must fit the width
 * and cover the whole string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pellanex.xbrowser.Emu;
import com.pellanex.xbrowser.UiTheme;

public class TextFontTest {
    @Test
    public void aLongStringIsSplitIntoLinesThatFitTheWidth() throws Exception {
        Emu.start();
        TextMetrics font = UiTheme.tileSlot0Mode8;
        String text = "欢迎使用浏览器，手提小屏幕胸怀大世界 the quick brown fox jumps over the lazy dog again";
        ObjectList lines = TextUtil.lineRanges(font, text, 100, -1);
        assertTrue("several lines", lines.size() > 3);
        int next = 0;
        // Entry 0 is not checked. Since next starts at 0, the first range checked must begin at 0
        // or just after a space there.
        for (int i = 1; i < lines.size(); i++) {
            int[] line = (int[]) lines.get(i);
            assertTrue("line " + i + " fits", font.stringWidthRange(text, line[0], line[1]) <= 100);
            // each line goes on where the last one stopped, skipping only the space it broke at
            assertTrue(line[0] == next || line[0] == next + 1 && text.charAt(next) == ' ');
            next = line[0] + line[1];
        }
        // The last range ends at the text's end, so no character is dropped.
        assertEquals(text.length(), next);
    }
}

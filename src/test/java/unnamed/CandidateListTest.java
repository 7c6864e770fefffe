/*
 * Builds a list 50 px tall holding four items 20 px tall, so the 80 px of items overflow the view.
 * It checks that selection movement stops at the ends when wrapping is off and wraps around when
 * it is on, and that ticking scrolls the selected item fully into the view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CandidateListTest {
    /**
     * The first flag picks the horizontal layout and the second turns wrapping on; every list gets
     * the same four items.
     */
    private static CandidateList list(boolean horizontal, boolean wrap) {
        CandidateList list = new CandidateList(0, 0, 50, 50, horizontal, wrap, 1);
        for (int i = 0; i < 4; i++) {
            // Only the item's 20 by 20 size matters here: it paints nothing and its tick reports
            // no change.
            list.addChild(new Widget(0, 0, 0, 20, 20) {
                protected boolean onTick() {
                    return false;
                }

                protected void paintContent(GraphicsContext g) {
                }
            });
        }
        return list;
    }

    @Test
    public void theSelectionMovesAndWrapsOrStopsAtTheEndsAsTheFlagSays() throws Exception {
        CandidateList stops = list(false, false);
        // The list starts with no selection, so the first forward move lands on index 0 rather
        // than 1.
        stops.moveSelection(true);
        assertEquals("the first move selects the first item", 0, stops.getSelectedIndex());
        stops.moveSelection(false);
        assertEquals(0, stops.getSelectedIndex());
        // Five forward moves from index 0 would pass the fourth item twice over; without wrapping
        // the selection stays on index 3.
        for (int i = 0; i < 5; i++) {
            stops.moveSelection(true);
        }
        assertEquals("stops at the last item", 3, stops.getSelectedIndex());
        // the selected item is scrolled into the 50 px view
        for (int i = 0; i < 5; i++) {
            // Scrolling to the selection is done over ticks, not at once, so a few ticks are
            // needed before the item's position is checked.
            stops.tick();
        }
        Widget last = stops.getChild(3);
        assertTrue(last.posY >= 0 && last.posY + last.getHeight() <= 50);

        CandidateList wraps = list(true, true);
        // This backward move from index 0 wraps to the last item, and the next forward move wraps
        // to the first.
        wraps.moveSelection(true);
        wraps.moveSelection(false);
        assertEquals("wraps back to the last item", 3, wraps.getSelectedIndex());
        wraps.moveSelection(true);
        assertEquals("wraps on to the first item", 0, wraps.getSelectedIndex());
    }
}

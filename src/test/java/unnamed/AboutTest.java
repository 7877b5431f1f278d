/*
 * Opens the fifth main-menu item, checks that its text contains the version string and that DOWN
 * scrolls no further than the last full page. It then draws a list exactly one page long and
 * returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the About text with the MIDlet's version, scrolling. */
public class AboutTest {

    @Test
    public void showsTheVersionAndScrolls() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Menu menu = Phone.menu;
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.toState(7);
        assertTrue(String.join("\n", menu.items).contains("1.2.3"));
        // Lines that fit on one page: the screen height less 40, divided by the small font height
        // plus 4.
        int page = (Layout.screenHeight - 40) / (MahjongGame.smallFont.height + 4);
        assertTrue("long enough to scroll", menu.items.length - 1 > page);
        for (int i = 0; i < menu.items.length; i++) {
            Phone.press(Phone.DOWN);
        }
        // After more DOWN presses than there are lines, selected stops at the top line of the last
        // page.
        assertEquals(menu.items.length - 1 - page, menu.selected);
        // Exactly a page of lines is drawn whole, without a scrollbar.
        menu.selected = 0;
        menu.items = new String[page + 1];
        java.util.Arrays.fill(menu.items, "x");
        menu.drawList(javax.microedition.lcdui.Image.createImage(Layout.screenWidth, Layout.screenHeight).getGraphics());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(0);
        // Returning puts the cursor back on item 4, the entry that opened the screen.
        assertEquals(4, menu.selected);
    }
}

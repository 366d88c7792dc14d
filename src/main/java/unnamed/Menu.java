/*
 * Keeps a vertical list of CheckBox rows built from the lines of menu.txt, tracks one highlighted
 * selection and a scroll window of visibleRows rows, and redraws only when dirty. buildMenu fills
 * the list through addItem and insertItem, which widen the menu and recompute contentHeight, and
 * then selects the first row. moveUp, moveDown, check, uncheck and toggle each change the
 * selection or the selected item and mark the menu dirty, so the next paint redraws the visible
 * rows. buildMenu reads labels by index, so they must stay loaded until release.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calravik.CalraVikMIDlet;

public class Menu {
    public int x;
    public int y;
    public int width;
    public int height;
    public CheckBox items[];
    public String labels[];
    public int selected;
    public boolean inGame;
    public boolean dirty;
    public int contentHeight;
    /**
     * Number of whole rows that fit in the height, each row being one font height plus one pixel
     * of spacing.
     */
    private int visibleRows;
    /**
     * Index of the first item shown; paint draws items scrollTop through scrollTop + visibleRows -
     * 1.
     */
    private int scrollTop;
    /**
     * Shared by all menus and created only by the first constructor call.
     */
    public static Font menuFont;

    public Menu(int _x, int _y, int _w, int _h, boolean _inGame) {
        this.x = _x;
        this.y = _y;
        this.width = _w;
        this.height = _h;
        this.inGame = _inGame;
        this.contentHeight = 0;
        this.selected = -1;
        this.scrollTop = 0;
        if (menuFont == null) {
            menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        // For example a height of 80 with a 12-pixel font gives 80 / 13 = 6 rows.
        this.visibleRows = _h / (menuFont.getHeight() + 1);
        this.labels = Assets.readLines("menu.txt");
        this.buildMenu(_inGame);
        this.dirty = true;
    }

    public void addItem(CheckBox item) {
        this.insertItem(item, this.items == null ? 0 : this.items.length);
        // 17 pixels are kept beside the text, and the menu only grows: a wider label widens it, a
        // narrower one leaves it unchanged.
        if (menuFont.stringWidth(item.text) + 17 > this.width) {
            this.width = menuFont.stringWidth(item.text) + 17;
        }
        this.dirty = true;
    }

    public void insertItem(CheckBox item, int pos) {
        CheckBox[] newItems;
        if (this.items != null) {
            // The highlight is dropped because inserting shifts indices, so the old selected index
            // could point at a different item.
            if (this.selected != -1) {
                this.items[this.selected].highlighted = false;
                this.selected = -1;
            }
            newItems = new CheckBox[this.items.length + 1];
            for (int i = 0; i < this.items.length; i++) {
                // Items before pos keep their index and items at or after pos move one slot down,
                // leaving pos free; for pos 1 in [A, B] the array becomes [A, null, B] before item
                // fills slot 1.
                newItems[i + (i >= pos ? 1 : 0)] = this.items[i];
            }
            this.items = null;
        } else {
            newItems = new CheckBox[1];
        }
        this.items = newItems;
        this.items[pos] = item;
        // Only the visible part counts: 8 items with 6 visible rows and a 12-pixel font give 6 *
        // 13 = 78.
        this.contentHeight = (this.items.length > this.visibleRows ? this.visibleRows : this.items.length) * (menuFont.getHeight() + 1);
        this.dirty = true;
    }

    public void buildMenu(boolean _inGame) {
        // Clearing items, selection and scroll first makes each call rebuild the list from scratch
        // instead of appending to it.
        this.items = null;
        this.selected = -1;
        this.scrollTop = 0;
        if (_inGame) {
            this.addItem(new CheckBox(this.labels[5], 0));
            this.addItem(new CheckBox(this.labels[9], 0));
            this.addItem(new CheckBox(this.labels[12], 0));
        } else {
            this.addItem(new CheckBox(this.labels[0], 0));
        }
        if (Assets.recordCount("SAVE") > 0) {
            this.addItem(new CheckBox(this.labels[10], 0));
        }
        if (MusicPlayer.soundEnabled) {
            CheckBox cb = new CheckBox(this.labels[2], 1);
            // Option rows copy their checked state from the game settings at build time; later
            // changes to those settings show only after the next rebuild.
            cb.checked = CalraVikMIDlet.instance.game.soundEffectsOn;
            this.addItem(cb);
        }
        if (Assets.musicEnabled) {
            CheckBox cb2 = new CheckBox(this.labels[1], 1);
            cb2.checked = CalraVikMIDlet.instance.game.musicOn;
            this.addItem(cb2);
        }
        if (Assets.vibrationEnabled) {
            CheckBox cb3 = new CheckBox(this.labels[3], 1);
            cb3.checked = CalraVikMIDlet.instance.game.vibrationOn;
            this.addItem(cb3);
        }
        if (!_inGame) {
            this.addItem(new CheckBox(this.labels[7], 0));
            this.addItem(new CheckBox(this.labels[6], 0));
            this.addItem(new CheckBox(this.labels[4], 0));
        } else {
            this.addItem(new CheckBox(this.labels[8], 0));
        }
        // Both branches above add at least one item, so index 0 exists here.
        this.select(0);
    }

    public void paint(Graphics g) {
        // Clearing the flag before drawing means later paints draw nothing until some call sets
        // dirty again.
        if (this.dirty) {
            this.dirty = false;
            for (int i = 0; i < this.items.length; i++) {
                if (i <= this.items.length - 1 && i >= this.scrollTop && i <= (this.scrollTop + this.visibleRows) - 1) {
                    this.items[i].paint(g, this.x, this.y + ((i - this.scrollTop) * (menuFont.getHeight() + 1)), this.width);
                }
            }
        }
    }

    /**
     * After this labels is null, so buildMenu must not be called again on this menu.
     */
    public void release() {
        for (int i = 0; i < this.labels.length; i++) {
            this.labels[i] = null;
        }
        this.labels = null;
        System.gc();
    }

    public CheckBox findItem(String item) {
        for (int i = 0; i < this.items.length; i++) {
            // Exact text match; the first matching item wins, and null is returned when none
            // matches.
            if (this.items[i].text.equals(item)) {
                return this.items[i];
            }
        }
        return null;
    }

    public void select(int pos) {
        // pos must be a valid index; the scroll window is not moved, so a selection outside it
        // stays off screen until scrolling reaches it.
        if (this.selected != -1) {
            this.items[this.selected].highlighted = false;
        }
        this.selected = pos;
        this.items[pos].highlighted = true;
        this.dirty = true;
    }

    public void moveDown() {
        if (this.selected != -1) {
            this.items[this.selected].highlighted = false;
        }
        if (this.selected < this.items.length - 1) {
            this.selected++;
            // Scrolls one row when the selection passes the last visible row: with 4 rows,
            // scrollTop 0 and the selection moving to 4, scrollTop becomes 1.
            if (this.selected > (this.scrollTop + this.visibleRows) - 1) {
                this.scrollTop++;
            }
        } else {
            // Past the last item the selection wraps to the top and the window resets.
            this.selected = 0;
            this.scrollTop = 0;
        }
        this.items[this.selected].highlighted = true;
        this.dirty = true;
    }

    public void check() {
        // Leaves the items alone when nothing is selected but still forces a redraw.
        if (this.selected != -1) {
            this.items[this.selected].check();
        }
        this.dirty = true;
    }

    public void moveUp() {
        if (this.selected != -1) {
            this.items[this.selected].highlighted = false;
        }
        if (this.selected > 0) {
            this.selected--;
            if (this.selected < this.scrollTop) {
                this.scrollTop--;
            }
        } else {
            // Wrapping to the last item puts it on the bottom visible row: with 5 items and 4
            // rows, selected is 4 and scrollTop is 4 - 4 + 1 = 1; with 3 items scrollTop stays 0.
            this.selected = this.items.length - 1;
            this.scrollTop = this.selected - this.visibleRows < 0 ? 0 : (this.selected - this.visibleRows) + 1;
        }
        this.items[this.selected].highlighted = true;
        this.dirty = true;
    }

    public void uncheck() {
        if (this.selected != -1) {
            this.items[this.selected].uncheck();
        }
        this.dirty = true;
    }

    public void toggle() {
        if (this.selected != -1) {
            this.items[this.selected].toggle();
        }
        this.dirty = true;
    }
}

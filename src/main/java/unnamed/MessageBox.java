/*
 * Shows a titled box whose text is word-wrapped once into lines at construction and drawn inside a
 * clipped area below the caption, shifted by a pixel scroll offset. wrapText breaks on spaces and
 * on '|', which also forces a new line; paint draws the background and caption, then the lines
 * through drawLines. scrollUp and scrollDown move the offset two pixels at a time, and
 * hasVisibleLines becomes false once a paint finds no line inside the text area.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBox {
    private GameScreen owner;
    public int x;
    public int y;
    public int width;
    public int height;
    public String caption;
    private int textX, textY;
    private int textAreaWidth;
    private int textAreaHeight;
    private int textColor;
    private int backColor;
    private int style;
    private final int padding = 10;
    private String[] lines;
    private int scrollOffset = 0;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean hasVisibleLines = true;

    public MessageBox(
        GameScreen parent,
        String title,
        String text,
        int x,
        int y,
        int width,
        int height,
        int background,
        int textColor,
        int style) {
        this.owner = parent;
        this.caption = title;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.backColor = background;
        this.textColor = textColor;
        this.style = style;

        // The text area is inset 4 pixels on each side and starts below the caption row.
        this.textX = x + 4;
        this.textY = y + this.font.getHeight() + 8;
        this.textAreaWidth = width - 8;
        // Height loses the caption row: a 100-pixel box with a 12-pixel font leaves 78.
        this.textAreaHeight = height - this.font.getHeight() - 10;

        wrapText(text);
    }

    private void wrapText(String text) {
        Vector lineList = new Vector();
        String currentLine = new String();
        char[] textChars = text.toCharArray();
        String currentWord = new String();

        for (int i = 0; i < textChars.length; i++) {
            // A space or '|' ends the current word, which is kept with one trailing space.
            if (textChars[i] == ' ' || textChars[i] == '|') {
                String wordWithSpace = currentWord + ' ';
                // A word joins the current line only if the result stays strictly below the text
                // width minus 4 pixels; otherwise the line is stored and the word starts a new
                // one.
                if (this.font.stringWidth(currentLine + wordWithSpace) < this.textAreaWidth - 4) {
                    currentLine += wordWithSpace;
                    currentWord = new String();
                } else {
                    lineList.addElement(currentLine);
                    currentLine = new String();
                    currentLine += wordWithSpace;
                    currentWord = new String();
                }
                // After '|' the line is stored even when short, so "Hi|there" yields "Hi " and
                // "there".
                if (textChars[i] == '|') {
                    lineList.addElement(currentLine);
                    currentLine = new String();
                }
            } else {
                currentWord += textChars[i];
            }
        }

        // The last word has no separator after it, so it is placed here; empty text ends as one
        // empty line.
        if (this.font.stringWidth(currentLine + currentWord) < this.textAreaWidth - 4) {
            lineList.addElement(currentLine + currentWord);
        } else {
            lineList.addElement(currentLine);
            lineList.addElement(currentWord);
        }

        this.lines = new String[lineList.size()];
        lineList.copyInto(this.lines);
    }

    public void paint(Graphics g) {
        // A background of -1 means no fill, leaving whatever is behind visible.
        if (this.backColor != -1) {
            g.setColor(this.backColor);
            g.fillRect(this.x, this.y, this.width, this.height);
        }

        g.setFont(this.font);
        if (this.style == 0) {
            // Style 0 draws a panel and the caption in colour 0 one pixel down and right, then the
            // caption again on top, giving a drop shadow; other styles draw a plain caption with a
            // line under it.
            drawPanel(g, this.x, this.y, this.width, this.height, 13303808);
            g.setColor(0);
            g.drawString(this.caption, this.x + 5, this.y + 5, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString(this.caption, this.x + 4, this.y + 4, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(16672000);
            g.drawString(this.caption, this.x + 4, this.y + 4, Graphics.TOP | Graphics.LEFT);
            g.setColor(16776960);
            g.drawLine(
                this.x,
                this.y + this.font.getHeight() + 6,
                this.x + this.font.stringWidth(this.caption) + 5,
                this.y + this.font.getHeight() + 6);
        }

        // The clip keeps scrolled lines inside the text area; it is reset afterwards to the
        // owner's full size so later drawing is not cut off.
        g.setClip(this.textX, this.textY, this.textAreaWidth, this.textAreaHeight);
        drawLines(g);
        g.setClip(0, 0, this.owner.getWidth(), this.owner.getHeight());
    }

    /**
     * Drawn in order: a shadow shifted 3 pixels, the filled body, an outer outline and an outline
     * inset 1 pixel, all with 10-pixel corner arcs.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(0);
        g.fillRoundRect(x + 3, y + 3, width, height, 10, 10);
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(16777215);
        g.drawRoundRect(x, y, width, height, 10, 10);
        g.setColor(0);
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
    }

    private void drawLines(Graphics g) {
        boolean visible = false;
        g.setFont(this.font);
        g.setColor(this.textColor);
        for (int i = 0; i < this.lines.length; i++) {
            // Line i sits i rows down, each row one font height plus one pixel, minus the scroll
            // offset.
            int lineY = (i * (this.font.getHeight() + 1)) - this.scrollOffset;
            // A line is drawn if any part of it falls in the area: with a 12-pixel font, lineY
            // from -11 up to textAreaHeight - 1.
            if (lineY > -this.font.getHeight() && lineY < this.textAreaHeight) {
                g.drawString(this.lines[i], this.textX, this.textY + lineY, Graphics.TOP | Graphics.LEFT);
                visible = true;
            }
        }
        if (!visible) {
            // Nothing sets it back to true, so once no line is visible the flag stays false.
            this.hasVisibleLines = false;
        }
    }

    /**
     * After release lines is null, so paint and scrollDown must not run again.
     */
    public void release() {
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = null;
        }
        this.lines = null;
        System.gc();
    }

    public void scrollUp() {
        // Steps of 2 end exactly at 0 while the offset stays even.
        if (this.scrollOffset > 0) this.scrollOffset -= 2;
    }

    public void scrollDown() {
        // Stops once the offset reaches total text height minus area height: 10 lines of 13 pixels
        // and a 100-pixel area stop at 30; text that fits never scrolls.
        if (this.scrollOffset < this.lines.length * (this.font.getHeight() + 1) - this.textAreaHeight) {
            this.scrollOffset += 2;
        }
    }
}

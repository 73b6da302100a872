/*
 * Holds text items and a selection index that wraps at both ends, and paints them as a centered
 * box over the canvas. Because the selection is an index into the vector, clearItems resets it,
 * removeItem moves it to 0 once it falls past the end, and selectedIndex returns the chosen text
 * rather than a number.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu box drawn over the screen; MainChess compares the selected item's text with the labels.
 */
public final class ListPopup
{
    private Vector  items           = new Vector();
    private int     selected        = 0;
    private int     width;
    private int     height;

    public ListPopup(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public final void clearItems()
    {
        items.removeAllElements();
        selected = 0;
    }

    public final void addItem(String item)
    {
        items.addElement(item);
    }

    public final void removeItem(String item)
    {
        items.removeElement(item);
        // Removing the last item while it is selected would leave the index past the end, so it
        // restarts at 0.
        if (selected >= items.size())
            selected = 0;
    }

    /** The text of the selected item, or "" when there is none. */
    public final String selectedIndex()
    {
        if (items.size() == 0)
            return "";
        return (String)items.elementAt(selected);
    }

    public final void moveUp()
    {
        if (selected > 0)
            selected--;
        else
            selected = items.size() - 1;
    }

    public final void moveDown()
    {
        if (selected < items.size() - 1)
            selected++;
        else
            selected = 0;
    }

    public final void draw(Graphics g)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int rowHeight = font.getHeight() + 4;
        // The box is two thirds of the width and centered: width 176 gives a 117-pixel box
        // starting at x 29.
        int boxWidth = width * 2 / 3;
        int boxHeight = rowHeight * items.size() + 4;
        int x = (width - boxWidth) / 2;
        int y = (height - boxHeight) / 2;
        g.setClip(0, 0, 176, 204);
        g.setFont(font);
        g.setColor(MenuCanvas.palette[6][1]);
        // Fills one pixel wider on each side first, so the inner fill leaves a one-pixel border in
        // the other colour.
        g.fillRect(x - 1, y - 1, boxWidth + 2, boxHeight + 2);
        g.setColor(MenuCanvas.palette[6][0]);
        g.fillRect(x, y, boxWidth, boxHeight);
        for (int i = 0; i < items.size(); i++)
        {
            int top = y + 2 + i * rowHeight;
            if (i == selected)
            {
                g.setColor(MenuCanvas.palette[2][1]);
                g.fillRect(x + 2, top, boxWidth - 4, rowHeight);
                g.setColor(255, 255, 255);
            }
            else
                g.setColor(0, 0, 0);
            g.drawString((String)items.elementAt(i), width / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}

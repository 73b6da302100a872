/*
 * Draws one of several menu layouts on a full-screen canvas in fixed pixel coordinates: 176 wide,
 * a content area 182 high and a 22-pixel command bar below it. screenMode picks the layout: 0 row
 * list, 1 scrolling text page, 2 drawn by MainChess, 3 item list, 5 wrapping text list, 6 two
 * buttons, 7 icon grid. The same value picks how keys are handled. Callers pick a mode with
 * setScreenMode, then fill items or text, and set the two soft-key slots through addCommand. Keys
 * act on release and hand selection changes, FIRE and the soft-key commands to MainChess.
 * saveState(true) and restoreState keep one saved screen so a temporary screen can be shown and
 * undone.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements Runnable {
    public byte[] buffer;
    /**
     * Height of the default font, set in the constructor. Every header height and the button boxes
     * are derived from it.
     */
    private static int fontHeight;
    /**
     * Body drawn in page mode 1, built up by appendText and wrapped at paint time.
     */
    private String text = new String();
    public String title              = new String();
    private String savedText;
    private String savedTitle;
    /**
     * -1 until setScreenMode is called. In that state paint draws only the command bar and popup,
     * and keys go to the fallback branch of keyReleased.
     */
    private int screenMode       = -1;
    private int savedScreenMode;
    /**
     * Rows of the row list. Also divides 182 to give row and item heights (182 / 7 = 26) and
     * bounds the item list's cell count.
     */
    private int visibleRows = 7;
    /**
     * textTop, listTop, contentTop and headerHeight all equal fontHeight * 4 / 3, the header
     * height of modes 1, 5, 6 and 7. rowHeight is the item list's header height.
     */
    private int textTop;
    private int rowHeight;
    private int listTop;
    private int contentTop;
    private int headerHeight;
    /**
     * Content y shown at the top of the text area in modes 1 and 5. setScreenMode sets it to the
     * mode's header height, which is also the lowest value UP scrolling goes back to.
     */
    private int scrollOffset        = 16;
    /**
     * Recomputed on every paint of a text mode, starting at the header height. The key handler
     * uses the last painted value as the scroll limit.
     */
    private int contentHeight        = 0;
    /**
     * Scroll step, set while painting a text mode. It is 0 until the first such paint, so scroll
     * keys before that leave scrollOffset unchanged.
     */
    private int lineHeight          = 0;
    /**
     * Pixels kept free on the right for the scroll bar. Lines wrap once they reach 176 - 15 = 161
     * pixels.
     */
    private int textMargin          = 15;
    /**
     * Content-y span of the selected item in text list mode 5, written while painting and used at
     * the end of the same paint to auto-scroll.
     */
    private int selectedTop         = 0;
    private int selectedBottom      = 0;
    /**
     * Each box holds x, y, width and height for one mode-6 button, filled in the constructor.
     */
    private int[] leftBox = {0, 0, 0, 0};
    private int[] rightBox = {0, 0, 0, 0};
    private MainChess       mainChess;
    /**
     * Index of the item drawn in the top row of row list mode 0.
     */
    private int      firstVisible      = 0;
    /**
     * When true, keyReleased ignores every key, soft keys included, after clearing pressedKey.
     */
    public boolean      inputLocked         = false;
    public boolean      savedInputLocked    = false;
    public boolean               isReady             = false;
    /**
     * In mode 0, puts labels at a small left indent instead of centring them. setScreenMode(0)
     * clears it.
     */
    public boolean               compactLayout       = false;
    /**
     * Holds Strings for every layout except mode 7, which needs Integer icon ids. A wrong element
     * type raises ClassCastException inside paint, which drops the rest of that frame.
     */
    private Vector items               = new Vector();
    /**
     * Copy of items taken by saveState(true) and emptied by restoreState.
     */
    private Vector savedTextItems               = new Vector();
    public int               selectedIndex             = 0;
    /**
     * Pairs of {fill, border}, one per row. The row list uses rows 0 to 6 and the item list cells
     * 1 to 6. palette[6][0] fills headers and the command bar.
     */
    public static final int[][] palette =  {
/* 0*/ { 0xFCCF32, 0xBD7415 }, // yellow
/* 1*/ { 0xFB915D, 0xB22019 }, // salmon
/* 2*/ { 0x29A9FB, 0x1943B2 }, // light blue
/* 3*/ { 0xA3EE51, 0x1D8707 }, // green
/* 4*/ { 0xD08AFC, 0xA62FAD }, // purple
/* 5*/ { 0xFB915D, 0xB22019 }, // salmon
/* 6*/ { 0xFCCF32, 0xBD7415 }, // yellow
/* 7*/ { 0x29A9FB, 0x1943B2 }, // light blue
    };
    /**
     * The constructor sets this to 182 / visibleRows, and paintRowList overwrites it with each
     * row's height, so after a paint it holds the last row's height.
     */
    private int itemHeight;
    /**
     * Key code of the last press on this canvas. Cleared when its release is handled, so each
     * press acts once.
     */
    private int pressedKey = 0;
    /**
     * One slot per soft key. BACK commands fill backCommand and any other type fills okCommand.
     */
    public Command backCommand;
    public Command okCommand;
    public Command savedBackCommand;
    public Command savedOkCommand;
    /**
     * Drawn over the layout while popupVisible is true. In page mode UP and DOWN move it instead
     * of the text.
     */
    public ListPopup popup;
    public ListPopup savedPopup;
    public boolean      popupVisible = false;
    /**
     * True only while paint runs. It is also reset when painting throws.
     */
    public boolean      painting    = false;
    
    /**
     * Replaces the label at id and repaints. id must already exist in items, or Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setItem(int id, String label)
    {
        items.setElementAt(label, id);
        repaint();
        return;
    }
    
    /**
     * Boxes a drawHead id for the icon grid of mode 7. It does not repaint.
     */
    public final void addIconItem(int drawId)
    {
        items.addElement(new Integer(drawId));
    }
    
    /**
     * Appends only the string. obj is not kept.
     */
    public final void addTextItem(String s, Object obj)
    {
        items.addElement(s);
    }
    
    /**
     * Any index outside the list falls back to 0. For example, 5 with three items gives 0, and any
     * value on an empty list gives 0.
     */
    public final void setSelectedIndex(int i)
    {
        selectedIndex = i;
        if(selectedIndex < 0 || selectedIndex >= items.size())
            selectedIndex = 0;
    }
    
    /**
     * Runnable body, so the canvas can be handed to a Thread to drive MainChess's loading
     * progress.
     */
    public final void run()
    {
        mainChess.runLoadingProgress();
    }
    
    /**
     * Overrides Canvas.addCommand without calling it, so the platform never shows the command. It
     * lives only in the two slots that paint draws in the bottom bar. A second command of the same
     * kind replaces the first.
     */
    public final void addCommand(Command command)
    {
        if(command.getCommandType() == Command.BACK)
            backCommand = command;
        else
            okCommand = command;
        repaint();
    }
    
    /**
     * Compares with equals. A command in neither slot changes nothing but still repaints.
     */
    public final void removeCommand(Command command)
    {
        if(command.equals(backCommand))
            backCommand = null;
        else if(command.equals(okCommand))
            okCommand = null;
        repaint();
    }
    
    public final void clearCommands()
    {
        backCommand = null;
        okCommand   = null;
        repaint();
    }
    
    /**
     * Fixes the layout from the default font. For example, fontHeight 16 gives headers of 64 / 3 =
     * 21, a left box at y 21 + 32 = 53 and 24 high, and a right box at y 53 + 24 + 16 = 93.
     * fontHeight is static, so each new canvas rewrites it.
     */
    public MenuCanvas(MainChess mainIn)
    {
        mainChess   = mainIn;
        itemHeight = 182 / visibleRows;
        this.setFullScreenMode(true);
        fontHeight = Font.getFont(0, 0, 0).getHeight();
        textTop = fontHeight * 4 / 3;
        rowHeight = 182/visibleRows;
        listTop = fontHeight * 4 / 3;
        contentTop = fontHeight * 4 / 3;
        headerHeight = fontHeight * 4 / 3;
        leftBox[0] = 29;
        leftBox[1] = (contentTop + fontHeight * 2);
        leftBox[2] = 117;
        leftBox[3] = (fontHeight * 3 / 2);
        rightBox[0] = 29;
        rightBox[1] = (leftBox[1] + leftBox[3] + fontHeight);
        rightBox[2] = 117;
        rightBox[3] = (fontHeight * 3 / 2);
    }
    
    /**
     * Only records the key. All actions wait for the matching release.
     */
    public final void keyPressed(int keyCode)
    {
        pressedKey = keyCode;
    }

    public final void keyReleased(int keyCode)
    {
        // Only the release of a key pressed on this canvas acts: a key that closed another screen
        // on its press hands its release here.
        if(keyCode != pressedKey)
            return;
        pressedKey = 0;
        // pressedKey is already cleared here, so a locked press is consumed rather than kept for
        // later.
        if(inputLocked)
            return;
        // Math.abs lets 21 and 22 match whichever sign the device reports for its soft keys.
        if(Math.abs(keyCode) == 21) // soft key bound to the back command
        {
            if(backCommand != null)
                mainChess.commandAction(backCommand, null);
            return;
        }
        if(Math.abs(keyCode) == 22) // soft key bound to the other command
        {
            if(okCommand != null)
                mainChess.commandAction(okCommand, null);
            return;
        }
        if(screenMode == 1) // page mode
        {
            switch(getGameAction(keyCode))
            {
            case Canvas.LEFT: // '\002'
            default:
                break;

            case Canvas.UP: // '\001'
                if(!popupVisible)
                {
                    // Moves up one line while above the top limit. Because the step is a whole
                    // line, the offset can end just below textTop rather than on it.
                    if(scrollOffset > textTop)
                        scrollOffset -= lineHeight;
                } else
                if(popup != null)
                    popup.moveUp();
                repaint();
                break;

            case Canvas.DOWN: // '\006'
                if(!popupVisible)
                {
                    // Lower limit is contentHeight - 182 + textTop. For example, contentHeight 300
                    // and textTop 21 give 139, so DOWN steps until the offset reaches 139 or more.
                    if(scrollOffset < contentHeight - 182 + textTop)
                        scrollOffset += lineHeight;
                } else
                if(popup != null)
                    popup.moveDown();
                repaint();
                break;

            case Canvas.FIRE: // '\b'
                // FIRE does something in page mode only when a popup is up. Plain text has nothing
                // to select.
                if(popupVisible)
                    mainChess.handleKeyEvent(keyCode);
                break;
            }
        } else
        if(screenMode == 7)
        {
            switch(getGameAction(keyCode))
            {
            default:
                break;

            // LEFT and RIGHT wrap across all icons. UP and DOWN jump by 4, one grid row, and do
            // nothing when already on the top or second row or when no icon stands 4 further on.
            case Canvas.LEFT: // '\002'
                if(selectedIndex > 0)
                    selectedIndex--;
                else
                    selectedIndex = items.size() - 1;
                repaint();
                break;

            case Canvas.UP: // '\001'
                if(selectedIndex > 3)
                    selectedIndex -= 4;
                repaint();
                break;

            case Canvas.DOWN: // '\006'
                if(selectedIndex < 4 && selectedIndex + 4 < items.size())
                    selectedIndex += 4;
                repaint();
                break;

            case Canvas.FIRE: // '\b'
                mainChess.handleKeyEvent(keyCode);
                break;

            case Canvas.RIGHT: // '\005'
                if(selectedIndex < items.size() - 1)
                    selectedIndex++;
                else
                    selectedIndex = 0;
                repaint();
                break;
            }
        } else
        if(screenMode == 5)
        {
            switch(getGameAction(keyCode))
            {
            case Canvas.LEFT: // '\002'
            default:
                break;

            case Canvas.UP: // '\001'
                if(selectedIndex > 0)
                    selectedIndex--;
                repaint();
                break;

            case Canvas.DOWN: // '\006'
                if(selectedIndex < items.size() - 1)
                    selectedIndex++;
                repaint();
                break;

            case Canvas.FIRE: // '\b'
                mainChess.handleKeyEvent(keyCode);
                break;
            }
        } else
        if(screenMode == 0)
        {
            switch(getGameAction(keyCode))
            {
            default:
                break;

            case Canvas.UP: // '\001'
                if(selectedIndex > 0)
                    selectedIndex--;
                else
                    selectedIndex = items.size() - 1;
                // For example, pressing UP on index 0 of ten items selects 9, and firstVisible
                // becomes 9 - 7 + 1 = 3, showing rows 3 to 9.
                if(selectedIndex < firstVisible)
                    firstVisible = selectedIndex;
                if(selectedIndex >= firstVisible + visibleRows)
                    firstVisible = (selectedIndex - visibleRows) + 1;
                // MainChess is called after selectedIndex has moved, so it sees the new selection.
                mainChess.routeKeyDown(keyCode);
                repaint();
                break;

            case Canvas.DOWN: // '\006'
                if(selectedIndex < items.size() - 1)
                    selectedIndex++;
                else
                    selectedIndex = 0;
                if(selectedIndex < firstVisible)
                    firstVisible = selectedIndex;
                if(selectedIndex >= firstVisible + visibleRows)
                    firstVisible = (selectedIndex - visibleRows) + 1;
                mainChess.routeKeyUp(keyCode);
                repaint();
                break;

            case Canvas.FIRE: // '\b'
                mainChess.handleKeyEvent(keyCode);
                break;

            case Canvas.RIGHT: // '\005'
                mainChess.routeKeyFire(keyCode);
                repaint();
                break;
            case Canvas.LEFT: // '\002'
                mainChess.routeKeyRepeat(keyCode);
                repaint();
                break;
            }
        } else
        {
            // Fallback for modes 2, 3, 6 and -1. It wraps without a window, so with the two items
            // of mode 6, UP and DOWN toggle between the buttons.
            switch(getGameAction(keyCode))
            {
            default:
                break;

            case Canvas.UP: // '\001'
                System.out.println("press up select=" + selectedIndex + "item size=" + items.size());
                if(selectedIndex > 0)
                    selectedIndex--;
                else
                    selectedIndex = items.size() - 1;
                mainChess.routeKeyDown(keyCode);
                repaint();
                break;

            case Canvas.DOWN: // '\006'
                System.out.println("press down select=" + selectedIndex + "item size=" + items.size());
                if(selectedIndex < items.size() - 1)
                    selectedIndex++;
                else
                    selectedIndex = 0;
                mainChess.routeKeyUp(keyCode);
                repaint();
                break;

            case Canvas.FIRE: // '\b'
                mainChess.handleKeyEvent(keyCode);
                break;

            case Canvas.RIGHT: // '\005'
                mainChess.routeKeyFire(keyCode);
                repaint();
                break;
            case Canvas.LEFT: // '\002'
                mainChess.routeKeyRepeat(keyCode);
                repaint();
                break;
            }
        }
    }

    public final void paint(Graphics g)
    {
        painting = true;
        try
        {
            // The layout is drawn first, then the command bar, then the popup, so the popup always
            // sits on top.
            if(screenMode == 1)
                paintTextPage(g);
            else if(screenMode == 3)
                paintItemList(g);
            else if(screenMode == 0)
                paintRowList(g);
            else if(screenMode == 5)
                paintTextList(g);
            else if(screenMode == 2)
            {
                // Mode 2 hands the whole frame to MainChess by its static screenState. Any other
                // state draws nothing here.
                switch(MainChess.screenState)
                {
                case 13: // '\r'
                    mainChess.paintLoading(g);
                    break;
                case 15: // '\017'
                   mainChess.paintDesk(g);
                    break;
                case 16: // '\020'
                    mainChess.paintGame(g);
                    break;
                default:
                    break;
                }
            }
            else if(screenMode == 6)
                paintTwoButtons(g);
            else if(screenMode == 7)
                paintIconGrid(g);
            // Bar across y 182 to 204: a white strip with two palette halves and one-pixel gaps.
            // The back label is anchored BOTTOM|LEFT (36) and the other BOTTOM|RIGHT (40).
            if(backCommand != null || okCommand != null)
            {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                int softWidth = 0;
                int cmdY = 182;
                int cmdH = 22;
                g.setClip(0, 0, 176, 204);
                g.setColor(255, 255, 255);
                g.fillRect(0, cmdY, 176, cmdH);
                g.setColor(palette[6][0]);
                g.fillRect(0, cmdY+1, 176 / 2 - 1, cmdH-1);
                g.fillRect(176 / 2, cmdY+1, 176 / 2 - 1, cmdH-1);
                if(backCommand != null)
                {
                    g.setColor(0, 0, 0);
                    g.drawString(backCommand.getLabel(), 4, 204, 36);
                }
                if(okCommand != null)
                {
                    g.setColor(0, 0, 0);
                    g.drawString(okCommand.getLabel(), 172, 204, 40);
                }
            } else
            if(screenMode == 1)
            {
                g.setClip(0, 0, 176, 204);
                g.setColor(palette[6][0]);
                g.fillRect(0, 182, 176, 22);
            }
            if(popupVisible && popup != null)
                popup.draw(g);
        }
        catch(Exception ex) { painting = false; return; }
        painting = false;
        return;
    }

    private void paintIconGrid(Graphics g)
    {
        g.setColor(palette[6][0]);
        g.fillRect(0, 0, 176, headerHeight);
        g.setColor(104, 149, 253);
        g.fillRect(0, headerHeight, 176, 182 - headerHeight);
        g.setColor(0, 0, 0);
        int titleW = 0;
        int titleH = 0;
        int titleX = 0;
        g.setFont(Font.getFont(0, 0, 0));
        if(title != null && title.length() != 0)
        {
            titleW = g.getFont().stringWidth(title);
            titleX = (176 - titleW) / 2;
            g.drawString(title, titleX, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Font.getFont(0, 0, 8));
        if(items.size() == 0)
            return;
        // Spreads four cells with equal gaps across 176 pixels. For example, headCellWidth 30
        // gives gaps of (176 - 120) / 5 = 11 and columns at x 11, 52, 93 and 134.
        int iconPaddingX = (176 - MainChess.headCellWidth * 4) / 5;
        int dstx = iconPaddingX;
        int iconPaddingY = 20;
        int dsty = headerHeight + iconPaddingY;
        g.setClip(0, headerHeight, 176, 182 - headerHeight);
        for(int i = 0; i < items.size(); i++)
        {
            // There is a single row break, at index 4, so indexes 0 to 3 form the top row and all
            // later icons share the second row.
            if(i == 4)
            {
                dsty = dsty + MainChess.headHeight + iconPaddingY;
                dstx = iconPaddingX;
            }
            MainChess.drawHead(g, dstx, dsty, ((Integer)items.elementAt(i)).intValue());
            if(i == selectedIndex)
            {
                g.setColor(255, 0, 0);
                g.drawRect(dstx - 1, dsty - 1, MainChess.headCellWidth + 1, MainChess.headHeight + 1);
            }
            dstx = dstx + iconPaddingX + MainChess.headCellWidth;
        }
    }

    private void paintTwoButtons(Graphics g)
    {
        g.setColor(palette[6][0]);
        g.fillRect(0, 0, 176, contentTop);
        g.setColor(104, 149, 253);
        g.fillRect(0, contentTop, 176, 182 - contentTop);
        g.setColor(0, 0, 0);
        // Measured with the font still set at this point, before the title font is chosen.
        lineHeight = g.getFont().getHeight() + 4;
        int titleW = 0;
        int titleH = 0;
        int titleX = 0;
        g.setFont(Font.getFont(0, 0, 0));
        if(title != null && title.length() != 0)
        {
            titleW = g.getFont().stringWidth(title);
            titleX = (176 - titleW) / 2;
            g.drawString(title, titleX, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Font.getFont(0, 0, 8));
        g.setClip(0, contentTop, 176, 182 - contentTop);
        g.setColor(255, 255, 255);
        // Selection 0 puts the white halo behind the left box, and any other value puts it behind
        // the right box.
        if(selectedIndex == 0)
        {
            g.fillRect(leftBox[0] - 3, leftBox[1] - 3, leftBox[2] + 6, leftBox[3] + 6);
        } else
        {
            g.fillRect(rightBox[0] - 3, rightBox[1] - 3, rightBox[2] + 6, rightBox[3] + 6);
        }
        g.setColor(255, 255, 255);
        g.drawRect(leftBox[0] + 2, leftBox[1] + 1, leftBox[2] - 3, leftBox[3] - 2);
        g.drawRect(rightBox[0] + 2, rightBox[1] + 1, rightBox[2] - 3, rightBox[3] - 2);
        g.setColor(168, 37, 27);
        g.drawRect(leftBox[0] + 1, leftBox[1], leftBox[2] - 2, leftBox[3] - 1);
        g.drawRect(rightBox[0] + 1, rightBox[1], rightBox[2] - 2, rightBox[3] - 1);
        g.setColor(0, 0, 0);
        g.drawRect(leftBox[0], leftBox[1], leftBox[2], leftBox[3]);
        g.drawRect(rightBox[0], rightBox[1], rightBox[2], rightBox[3]);
        g.setColor(251, 145, 93);
        g.fillRect(leftBox[0] + 3, leftBox[1] + 2, leftBox[2] - 4, leftBox[3] - 3);
        g.fillRect(rightBox[0] + 3, rightBox[1] + 2, rightBox[2] - 4, rightBox[3] - 3);
        // Without two labels the boxes are drawn empty.
        if(items.size() < 2)
            return;
        g.setColor(0, 0, 0);
        g.drawString((String)items.elementAt(0), leftBox[0] + 5, leftBox[1] + (leftBox[3] - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.drawString((String)items.elementAt(1), rightBox[0] + 5, rightBox[1] + (rightBox[3] - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Lays every item out as wrapped lines in content coordinates starting at listTop. Only lines
     * whose y lies between scrollOffset and one screen below it are drawn. The selected item is
     * drawn in white, and its span is recorded for scrolling.
     */
    private void paintTextList(Graphics g)
    {
        g.setColor(palette[6][0]);
        g.fillRect(0, 0, 176, this.listTop);
        g.setColor(104, 149, 253);
        g.fillRect(0, listTop, 176, 182 - listTop);
        g.setColor(0, 0, 0);
        int i = 0;
        int j = 0;
        int k = 0;
        g.setFont(Font.getFont(0, 0, 0));
        if(title != null && title.length() != 0)
        {
            j = g.getFont().stringWidth(title);
            i = (176 - j) / 2;
            g.drawString(title, i, 0, 20);
        }
        g.setFont(Font.getFont(0, 0, 8));
        lineHeight = g.getFont().getHeight()*4/3;
        contentHeight = listTop;
        int textHeight = 0;
        int textIndex = 0;
        g.setClip(0, listTop, 176, 182 - listTop);
        for(int itemIndex = 0; itemIndex < items.size(); itemIndex++)
        {
            if(itemIndex == selectedIndex)
            {
                selectedTop = contentHeight;
                g.setColor(255, 255, 255);
            } else
            {     
                g.setColor(0, 0, 0);
            }
            String s = (String)items.elementAt(itemIndex);
            int lineStart = 0;
            int letterCount = 0;
            // wrap the item into lines at newlines or at the available width
            while(s != null && s.length() != 0)
            {

                textIndex = s.indexOf("\n", lineStart);
                // A newline-ended piece is used whole when it is narrower than the limit.
                // Otherwise the scan stops at the first end index whose prefix reaches 161 pixels,
                // or at the end of the string.
                if(textIndex == -1 || g.getFont().stringWidth(s.substring(lineStart, textIndex)) >= 176 - textMargin )
                {                   
                    // Starting one past lineStart gives every line at least one character, so the loop
                    // always advances, even when a single glyph is wider than the line.
                    textIndex = lineStart + 1;
                    for(; textIndex < s.length() && g.getFont().stringWidth(s.substring(lineStart, textIndex)) < 176 - textMargin ; textIndex++);
                }
                
                if(contentHeight - scrollOffset >= 0 && contentHeight - scrollOffset <= 182 - listTop)
                {
                    g.drawString(s.substring(lineStart, textIndex), 0, (contentHeight - scrollOffset)+listTop, Graphics.TOP | Graphics.LEFT);                    
                    // Remembers the content y of the last line drawn, which sets the scroll bar
                    // position.
                    textHeight = contentHeight;
                }
                contentHeight += lineHeight;
                if(textIndex >= s.length())
                    break;
                // A newline is consumed. A width break starts the next line on the character where
                // it broke.
                if(s.charAt(textIndex) == '\n')
                    lineStart = textIndex + 1;
                else
                    lineStart = textIndex;
                if(lineStart >= s.length())
                    break;
            }
            if(itemIndex == selectedIndex)
                selectedBottom = contentHeight;
        }
        int scrollY = 0;
        // Shows a bar only when content is taller than the area. Thumb y scales the last drawn
        // line's position. For example, listTop 21, textHeight 161, contentHeight 301 and a
        // 20-pixel image give 21 + 140 * 141 / 280 = 91. The thumb is pinned to the ends at the
        // scroll limits.
        if(contentHeight > 182)
        {
            scrollY = listTop + ((textHeight - listTop) * (182 - listTop - MainChess.scrollBarImage.getHeight())) / (contentHeight - listTop);
            if(scrollOffset == listTop)
                scrollY = scrollOffset;
            else if(scrollOffset >= contentHeight - 182 + listTop)
                scrollY = 182 - MainChess.scrollBarImage.getHeight();
            g.drawImage(MainChess.scrollBarImage, 176 - MainChess.scrollBarImage.getWidth(), scrollY, Graphics.TOP | Graphics.LEFT);
        }
        // keep the selected item inside the visible area
        if(scrollOffset > listTop && selectedTop <= scrollOffset)
        {
            // Each paint moves one line and asks for another paint, so reaching a distant
            // selection takes several frames.
            scrollOffset -= lineHeight;
            repaint();
        }
        if(scrollOffset < contentHeight - 182 + listTop && selectedBottom > scrollOffset + 182 - listTop)
        {
            scrollOffset += lineHeight;
            repaint();
        }
        g.setClip(0, 0, 176, 204);
       
    }

    /**
     * A header row of rowHeight, then visibleRows - 1 cells sharing the remaining 182 - rowHeight
     * pixels. Only the first six items fit, and there is no scrolling.
     */
    private void paintItemList(Graphics g)
    {
        g.setColor(palette[6][0]);
        g.fillRect(0, 0, 176, rowHeight);
        g.setFont(Font.getFont(0, 0, 0));
        g.setColor(0, 0, 0);
        if(title != null && title.length() != 0)
        {
            int titleW = g.getFont().stringWidth(title);
            int i = (176 - titleW) / 2;
            g.drawString(title, i, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Font.getFont(0, 0, 8));
        int top = rowHeight;
        int i = 0;
        g.setColor(palette[0][1]);
        g.drawLine(0, top + 0, 176, top + 0);
        g.drawLine(0, top + 1, 176, top + 1);
        for(int j = 1; j < visibleRows; j++)
        {

            // Height is taken from cumulative boundaries, so rounding never adds up. For example,
            // rowHeight 26 gives boundaries 52, 78 and so on, and cells of 26.
            int cellHeight = (rowHeight + (182 - rowHeight)*j/(visibleRows-1) ) - top;
            g.setColor(palette[j][1]);
            g.drawRect(0, top + 1, 175, cellHeight-1);
            g.drawRect(1, top + 2, 173, cellHeight-3);
            g.setColor(palette[j][0]);
            g.fillRect(2, top + 1, 172, cellHeight-2);
            if(j - 1 < items.size())
            {
                g.setColor(0, 0, 0);
                String s = (String)items.elementAt(j - 1);
                int strWid = g.getFont().stringWidth(s);
                int strx = 4 + (168 - strWid) / 2;
                int stry = 3 + (cellHeight - 4 - g.getFont().getHeight()) / 2;
                g.drawString(s, strx, top+stry, Graphics.TOP | Graphics.LEFT);
                if(j - 1 == selectedIndex)
                {
                    // The selected item is marked by menuItemImage near the right edge, centred in
                    // its cell.
                    g.drawImage(MainChess.menuItemImage, 176 - (MainChess.menuItemImage.getWidth() * 4) / 3, top + (cellHeight - MainChess.menuItemImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            top += cellHeight;
        }
    }

    /**
     * Draws seven rows from y 0, each (i + 1) * 182 / 7 - col high, showing items from
     * firstVisible on.
     */
    private void paintRowList(Graphics g)
    {
        g.setFont(Font.getFont(0, 0, 8));
        int col = 0;
        g.setColor(palette[0][1]);
        g.drawLine(0, 0, 176, 0);
        g.drawLine(0, 1, 176, 1);
        for(int i=0; i<visibleRows; i++)
        {
            int left = col;
            int top = 0;
            int right = 176;
            int bottom = itemHeight = ((i+1)*182/visibleRows-col);
            g.setColor(palette[i][1]);
            g.drawRect(0, col+1, 175, itemHeight-1);
            g.drawRect(1, col+2, 173, itemHeight-3);
            g.setColor(palette[i][0]);
            g.fillRect(2, col+1, 172, itemHeight-2);
            int j = i + firstVisible;
            // True only when item i + firstVisible exists, so rows past the end stay blank.
            if(i < items.size() - firstVisible)
            {
                g.setColor(0, 0, 0);
                String s = (String)items.elementAt(j);
                int drawY = col + (itemHeight - g.getFont().getHeight()) / 2;
                int drawX = 0;
                if(compactLayout)
                {
                    // The indent is half the width of the one-character string.
                    drawX = g.getFont().stringWidth("\u7537") / 2;
                    g.drawString(s, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    drawX = (176 - g.getFont().stringWidth(s)) / 2;
                    g.drawString(s, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                if(j == selectedIndex)
                    g.drawImage(MainChess.menuItemImage, 176 - (MainChess.menuItemImage.getWidth() * 4) / 3, col + (itemHeight - MainChess.menuItemImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            col += itemHeight;
        }
    }
    
    /**
     * Same wrapping and scroll bar as paintTextList, applied to the single text body, with no
     * selection.
     */
    private void paintTextPage(Graphics g)
    {
        g.setColor(palette[6][0]);
        g.fillRect(0, 0, 176, fontHeight*7/6);
        g.setColor(104, 149, 253);
        g.fillRect(0, fontHeight*7/6, 176, 182 - textTop + 5);
        g.setColor(0, 0, 0);
        int textIndex = 0;
        int lineWidth = 176 - textMargin;
        int textHeight = 0;
        contentHeight = textTop;
        int scrollY = 0;
        int i = 0;
        int j = 0;
        int k = 0;
        g.setFont(Font.getFont(0, 0, 0));
        if(title != null && title.length() != 0)
        {
            j = g.getFont().stringWidth(title);
            i = (176 - j) / 2;
            g.drawString(title, i, 0, 20);
        }
        g.setFont(Font.getFont(0, 0, 8));
        lineHeight = g.getFont().getHeight()*4/3;
        g.setClip(0, textTop, 176, 182 - textTop);
        // The outer loop runs at most once. Its break skips layout when text is null or empty.
        do
        {
            if(text == null || text.length() == 0)
                break;
            int lineEnd = textIndex;
            int letterCount = 0;
            // wrap the text into lines at newlines or at the available width
            do
            {

                lineEnd = text.indexOf("\n", textIndex);
                if(lineEnd == -1 || g.getFont().stringWidth(text.substring(textIndex, lineEnd)) >= 176 - textMargin )
                {                   
                    lineEnd = textIndex + 1;
                    for(; lineEnd < text.length() && g.getFont().stringWidth(text.substring(textIndex, lineEnd)) < 176 - textMargin ; lineEnd++);
                }
                
                if(contentHeight - scrollOffset >= 0 && contentHeight - scrollOffset <= 182 - textTop)
                {
                    g.drawString(text.substring(textIndex, lineEnd), 0, (contentHeight - scrollOffset)+textTop, Graphics.TOP | Graphics.LEFT);                    
                    textHeight = contentHeight;
                }
                contentHeight += lineHeight;
                if(lineEnd >= text.length())
                    break;
                if(text.charAt(lineEnd) == '\n')
                    textIndex = lineEnd + 1;
                else
                    textIndex = lineEnd;
                if(textIndex >= text.length())
                    break;
            } while(true);
            break;
        } while(true);
        if(contentHeight > 182 )
        {
            scrollY = textTop + ((textHeight - textTop) * (182-textTop-MainChess.scrollBarImage.getHeight())) / (contentHeight - textTop);
            if(scrollOffset == textTop)
                scrollY = scrollOffset;
            else if(scrollOffset >= contentHeight - 182 + textTop)
                scrollY = 182 - MainChess.scrollBarImage.getHeight();
            g.drawImage(MainChess.scrollBarImage, 176 - MainChess.scrollBarImage.getWidth(), scrollY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 204);
    }

    /**
     * clearText and clearItems do not repaint.
     */
    public final void clearText()
    {
        text = new String();
    }
    
    public final void clearItems()
    {
        items.removeAllElements();
    }
    
    public final void appendText(String str)
    {
        // String.concat throws NullPointerException for a null str, and also if text was left null
        // by restoreState.
        text = text.concat(str);
    }

    /**
     * Clears content and commands but keeps screenMode and inputLocked. title and text become a
     * single space.
     */
    public final void reset()
    {
        selectedIndex       = 0;
        firstVisible       = 0;
        popupVisible        = false;
        scrollOffset        = 16;
        contentHeight        = 0;
        lineHeight          = 0;
        backCommand         = null;
        okCommand           = null;
        popup               = null;
        title = " ";
        items.removeAllElements();
        selectedIndex             = 0;
        text = " ";
    }

   /**
    * Resets selection and sets scrollOffset to the mode's header height, the top scroll limit.
    * Modes not listed, such as 2, keep the old offset. It does not repaint.
    */
   public final void setScreenMode(int mode)
    {
        screenMode = mode;
        selectedIndex = 0;
        firstVisible = 0;
        switch(mode)
        {
        default:
            break;

        case 1: // '\001'
            scrollOffset = textTop;
            break;

        case 0: // '\0'
            compactLayout = false;
            break;

        case 3: // '\003'
           scrollOffset = rowHeight;
            break;

        case 6: // '\006'
            scrollOffset = contentTop;
            break;

        case 7: // '\007'
            scrollOffset = headerHeight;
            break;

        case 5: // '\005'
            scrollOffset = listTop;
       
            break;
        }
    }

    /**
     * Always hides the popup and resets selection. Only with pop true does it move the screen,
     * title, text, commands, popup and items into the saved fields and blank them. There is one
     * level: a second call overwrites the first save.
     */
    public final void saveState(boolean pop)
    {
        popupVisible = false;
        selectedIndex = 0;
        firstVisible = 0;
        if(pop)
        {
            scrollOffset = 16;
            contentHeight = 0;
            lineHeight = 0;
            savedPopup = popup;
            popup = null;
            savedScreenMode = screenMode;
            savedTitle = title;
            title = " ";
            savedText = text;
            text = "";
            savedBackCommand = backCommand;
            savedOkCommand = okCommand;
            backCommand = null;
            okCommand = null;
            savedTextItems.removeAllElements();
            for(int i = 0; i < items.size(); i++)
                savedTextItems.addElement(items.elementAt(i));
            items.removeAllElements();
        }
    }

    /**
     * Brings back the screen kept by saveState(true). Without one, mode 0 comes back with null
     * title and text, which both paint routines skip.
     */
    public final void restoreState()
    {
        selectedIndex = 0;
        firstVisible = 0;
        if(screenMode == 0)
        {
            if(selectedIndex < firstVisible)
                firstVisible = selectedIndex;
            if(selectedIndex >= firstVisible + visibleRows)
                firstVisible = (selectedIndex - visibleRows) + 1;
        }
        popupVisible = false;
        scrollOffset = 16;
        contentHeight = 0;
        lineHeight = 0;
        popup = savedPopup;
        // Runs before the saved title and text are put back, and it sets scrollOffset to the
        // header height, replacing the 16 above.
        setScreenMode(savedScreenMode);
        title = savedTitle;
        text = savedText;
        // Repaints before the saved commands are written back. No further repaint follows in this
        // method.
        clearCommands();
        backCommand = savedBackCommand;
        okCommand = savedOkCommand;
        items.removeAllElements();
        for(int i = 0; i < savedTextItems.size(); i++)
            items.addElement(savedTextItems.elementAt(i));
        // Emptying the copy means a second restoreState without a new save leaves items empty.
        savedTextItems.removeAllElements();
    }
}

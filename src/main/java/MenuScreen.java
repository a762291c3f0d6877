/*
 * MenuScreen specialises Draw's menu painting, and the int field mode selects its behaviour
 * together with the inherited layout and style fields. paintItem draws the selection bar, hands
 * the text to paintItemText, and then adds a level-star frame in mode 30 and a choice or slider
 * for item types 5 and 4. Text is drawn either as one vertically centred line with a marquee clip,
 * or as wrapped rows limited to the current clip. The static sprites, labels and highlight fields
 * are shared by every instance. initIcons loads the star sheet that paintItem uses in mode 30.
 * handleKey briefly unlocks a locked selected item around the base handler and records a confirm
 * request in mode 36.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Draw
{
   private boolean enabled = true;
    /**
     * Set to true by handleKey in mode 36 when a confirm key arrives.
     */
    private boolean confirmRequested;
    
    /**
     * Five -1 entries, the same length as each of the three icon id tables below.
     */
    public static final int[] noIndices = { -1, -1, -1, -1, -1 };
    
    /**
     * Icon ids for the normal state. iconIdsSelected and iconIdsDisabled hold the ids for the
     * other states at the same index.
     */
    private static final int[] iconIdsNormal = { 135, 136, 137, 138, 139 };
    
    public static final int[] iconIdsSelected = { 147, 148, 149, 150, 151 };
    
    private static final int[] iconIdsDisabled = { 142, 143, 144, 145, 146 };
    
    /**
     * Chooses per-screen behaviour. The code here checks for modes 0, 7, 8, 16, 23, 30, 36, 37 and
     * 38.
     */
    protected int mode;
    
    private static final int[] delayTable = { 40000, 35000, 30000, 25000, 21000, 17000, 13000, 10000, 7500, 3000 };
    
    private static int PLAYER_STATE_HIDDEN = 0;
    private static int PLAYER_STATE_SHOWN = 1;
    private static int PLAYER_STATE_FOCUS = 2;
    private static int PLAYER_STATE_EDIT = 3;
    private static int PLAYER_STATE_COMMIT = 4;
    private static int PLAYER_STATE_CANCEL = 5;
    private static int PLAYER_STATE_ERROR = 6;
    private static int PLAYER_STATE_DONE = 7;
    
    /**
     * In mode 16, the right-aligned value text for each item, indexed by the shifted item index.
     */
    private static String[] valueLabels;
    
    /**
     * In mode 16, the item that shows GameScene.title and highlightLabel instead of its own text
     * and value.
     */
    private static int highlightIndex;
    private static String highlightLabel;
    
    /**
     * Filled by initIcons. Entry 0 holds the star frames drawn in mode 30.
     */
    private static SpriteAnimation[] iconSprites;
    private static SpriteAnimation statusSprite;
    public static SpriteAnimation menuBar;
    /**
     * Drawn by paintBackground and released by clearFooter, which sets it to null.
     */
    private static SpriteAnimation footerSprite;
    private static int footerY;
    private static int footerHeight;
    
    /**
     * Paints one row. In layout 0 the selected row first gets a selectionColor bar across the
     * content width. The text is shifted by the item's offset, and layout 1 drops that offset for
     * items with a positive text width.
     */
    protected void paintItem(Graphics g, int index, int offsetX, int offsetY, int width, int height, int left)
    {
        int itemWidth = this.itemTextWidths[index];
        int itemOffset = this.itemOffsetX[index];
        
        if ((this.layout == 1) && (itemWidth > 0)) {
            itemOffset = 0;
        }
        
        
        if ((index == this.selectedIndex) && (this.layout == 0)) {
            g.setColor(this.selectionColor);
            g.fillRect(left + this.contentLeft, offsetY, this.contentWidth, height);
        }
        
        paintItemText(g, index, offsetX + itemOffset, offsetY, itemWidth, height);
        
        // The clip is widened to the whole screen so the star is not cut by the row clip. The
        // frame is the star count minus 1, so a level with 3 stars shows frame 2, drawn 2px in
        // from the content's right edge at the row's vertical centre.
        if ((this.mode == 30) && (iconSprites[0] != null) && (GameScene.levelStars[index] > 0)) {
            g.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
            iconSprites[0].setFrame(GameScene.levelStars[index] - 1);
            iconSprites[0].draw(g, left + this.contentWidth - iconSprites[0].getFrameWidth() - 2, offsetY + (height / 2));
            
        }
        
        // Both checks run after the text, so a choice or slider value is painted over the same
        // row.
        if (this.itemTypes[index] == 5) {
            paintChoice(g, index, offsetX, offsetY, width, height);
        }
        if (this.itemTypes[index] == 4) {
            paintSlider(g, index, offsetX, offsetY, width, height);
        }
    }
    
    
    protected void paintSlider(Graphics g, int index, int offsetX, int offsetY, int width, int height) {
        int pad = 3;
        int barWidth = 4;
        // The bars sit right-aligned in the value area. With offsetX 0, width 200, value width 30
        // and space 5, startX is 165, and the first bar starts at 168 after the 3px pad.
        int startX = (offsetX + width) - this.itemValueWidths[index] - this.itemValueSpace[index];
        // With a maximum of 1 or less, barCount is 0 or negative and the loop body never runs, so
        // the division below is never reached with a zero divisor.
        int barCount = this.itemValueMax[index] - 1;
        int filled = this.itemCurrentValue[index];
        for (int i = 1; i <= barCount; i++) {
            int bx = startX + (i - 1) * (barWidth + 1) + pad;
            // Shift binds looser than plus, so this is (height + focusFontHeight) / 2. That puts the
            // bar bottoms just below the row's vertical centre.
            int by = offsetY + (height + this.focusFontHeight >> 1);
            // Bars rise in steps. With focusFontHeight 12 and 4 bars, the heights are 3, 6, 9 and
            // 12. Each bar is 4px wide with a 1px gap, so the pitch is 5px.
            int bh = this.focusFontHeight * i / barCount;
            // A black rectangle 1px larger on every side gives each bar its outline before the
            // fill.
            g.setColor(0);
            g.fillRect(bx - 1, by - bh - 1, barWidth + 2, bh + 2);
            
            // Bars 1 through the current value are drawn in the filled colour. With value 2 and 4
            // bars, the first two are filled.
            if (filled >= i) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFF00);
                g.setColor(0x76A3F6);
            }
            g.fillRect(bx, by - bh, barWidth, bh);
        }
    }
    
    /**
     * Index -2 paints the title lines instead of an item. Items use altFont in any layout other
     * than 0. In layout 0, focusFont is used for the selected item, or for every item in mode 8,
     * and normalFont for the rest. The method returns at once when there are no lines.
     */
    protected void paintItemText(Graphics g, int index, int offsetX, int offsetY, int width, int height)
    {
        String[] labels;
        if (index == -2) {
            labels = this.titleLines;
        } else {
            labels = this.itemWrappedLines[index];
        }
        if (labels == null) {
            return;
        }
        // 3px of left padding. The same 3px reappears on the right in each width - 3 - 3 below.
        int textX = offsetX + 3;
        ShadowedText font;
        int textHeight;
        if (index == -2) {
            textHeight = this.normalFontHeight;
            font = this.normalFont;
        } else if (this.layout != 0) {
            textHeight = this.altFontHeight;
            font = this.altFont;
        } else {
            textHeight = this.focusFontHeight;
            if ((index == this.selectedIndex) || (this.mode == 8)) {
                font = this.focusFont;
            } else {
                font = this.normalFont;
            }
        }
        // The title keeps normalFontHeight for vertical centring but is drawn with focusFont.
        if (index == -2) {
            font = this.focusFont;
        }
        int rowY;
        // The single-line path draws only labels[0], centred vertically. With height 20 and
        // textHeight 12, rowY is offsetY + 4.
        if ((index == -2) || (this.layout != 1)) {
            rowY = offsetY + (height - textHeight >> 1);
            int textWidth = font.textWidth(labels[0]);
            boolean fits = textWidth <= width - 3 - 3;
            
            
            
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // Text wider than the padded width is clipped to the overlap of the caller's clip and
            // the padded row, then moved left by the marquee offset. When there is no overlap, the
            // clamps below give a zero-size clip rather than a negative one.
            if (!fits) {
                int x0 = clipX + clipW;
                int y0 = clipY + clipH;
                int xMin = Math.max(clipX, textX);
                int yMin = Math.max(clipY, offsetY);
                int xMax = Math.min(x0, textX + (width - 3 - 3));
                int yMax = Math.min(y0, offsetY + height);
                xMax = xMax < xMin ? xMin : xMax;
                yMax = yMax < yMin ? yMin : yMax;
                g.setClip(xMin, yMin, xMax - xMin, yMax - yMin);
                if (index == -2) {
                    if (this.savedTitleOffset >= 0) {
                        // The shift is capped so the text end stops at the right padding. With
                        // textWidth 120 and titleTextWidth 100, the most it moves is 120 - 94 = 26px.
                        textX -= Math.min(textWidth - (this.titleTextWidth - 3 - 3), this.savedTitleOffset);
                    }
                } else if ((index == this.selectedIndex) && (this.selectedMarqueeOffset >= 0)) {
                    textX -= Math.min(textWidth - (this.itemTextWidths[index] - 3 - 3), this.selectedMarqueeOffset);
                }
            }
            
            font.drawText(g, labels[0], textX, rowY, 20);
            // The caller's clip is restored because setClip above replaced it.
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        } else {
            // The wrapped path spaces rows textHeight + 3 apart and draws only rows inside the
            // clip. With rowSpan 15, offsetY 0, clipY 40 and clipH 50, minRow is 2, the remaining
            // height is 90 - 30 = 60, rowCount is 4, and rows 2 to 5 are drawn.
            int rowSpan = textHeight + 3;
            rowY = offsetY;
            int andY = g.getClipY();
            int clipH = g.getClipHeight();
            int minRow = 0;
            if (rowY < andY) {
                minRow = (andY - rowY) / rowSpan;
            }
            clipH = andY + clipH;
            clipH -= rowY + minRow * rowSpan;
            // The explicit zero case matters because (0 - 1) / rowSpan + 1 would give 1 row, not
            // 0.
            int rowCount = clipH == 0 ? 0 : (clipH - 1) / rowSpan + 1;
            int maxRow = Math.min(minRow + rowCount, this.itemWrappedLines[index].length);
            
            int spanOffset = 0;
            int spanCount = 0;
            if (this.layout == 1) {
                spanOffset = this.itemOffsetX[index];
                spanCount = this.itemWrapCount[index];
            }
            for (int row = minRow; row < maxRow; row++) {
                String text = this.itemWrappedLines[index][row];
                int textX0 = textX;
                int rowY0 = rowY + row * rowSpan;
                int itemForReal = index;
                // in mode 16 the highlighted row shows the scene title and later rows shift down by one
                if (this.mode == 16) {
                    if (index == highlightIndex) {
                        text = GameScene.title;
                        // The bar is rowSpan tall, is offset against rowSpan + 3 and is measured
                        // from the item top. For example, (15 - 18) >> 1 is -2, so it starts 2px
                        // above offsetY.
                        int labelHeight = rowSpan + 3;
                        g.setColor(7643383);
                        g.fillRect(offsetX, offsetY + (rowSpan - labelHeight >> 1), this.contentWidth, rowSpan);
                    } else if (index > highlightIndex) {
                        itemForReal = index - 1;
                        text = this.itemWrappedLines[itemForReal][row];
                    }
                }
                // In layout 1, the first spanCount rows are indented by the item offset. Later
                // rows are centred only when bit 0 of options is set, because reversed is
                // false.
                if (row < spanCount) {
                    textX0 += spanOffset;
                } else {
                    boolean reversed = false;
                    if ((reversed && ((this.itemAlign[index] & 0x1) != 0))
                            || ((!reversed) && ((this.options & 0x1) != 0))) {
                        
                        // Adds half the spare width less the 3px pad. With width 100 and text
                        // width 40, the row moves 27px right.
                        textX0 += (width - font.textWidth(text) >> 1) - 3;
                    }
                }
                // The value is right-aligned against contentWidth. The highlighted row shows
                // highlightLabel, and every other row shows valueLabels at the shifted index.
                if (this.mode == 16) {
                    String value = highlightLabel;
                    if (index != highlightIndex) {
                        value = valueLabels[itemForReal];
                    }
                    font.drawText(g, value, this.contentWidth - font.textWidth(value), rowY0, 20);
                }
                
                font.drawText(g, text, textX0, rowY0, 20);
                
            }
            return;
        }
    }
    
    /**
     * The clip is reset to the full screen, the area is filled, and then a 1px line is drawn along
     * sy and a 2px line ending at headerHeight. That second line ignores sy.
     */
    protected void paintHeaderBackground(Graphics g, int sx, int sy, int sw, int sh)
    {
        // Style 5 draws no background.
        if (this.style != 5) {
            g.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
            g.setColor(13111570);
            g.fillRect(sx, sy, sw, sh);
            g.setColor(16777215);
            g.fillRect(sx, sy, sw, 1);
            g.setColor(16777215);
            g.fillRect(sx, this.headerHeight - 2, sw, 2);
        }
    }
    
    /**
     * Modes 7 and 8 draw no background. Style 5 draws only a framed box, with the clip widened to
     * cover the frame's 2px growth and outlines. Other styles fill a gradient, draw the footer
     * sprite, and in layout 1 outside modes 36 to 38 frame the visible list.
     */
    public void paintBackground(Graphics g, int offsetX, int offsetY, int width, int height)
    {
        if ((this.mode != 8) && (this.mode != 7)) {
            if (this.style == 5) {
                g.setClip(offsetX - 2, offsetY - 6, width + 2 + 2 + 2 + 2, height + 2 + 2 + 2 + 2 + 2 + 2);
                drawFrame(g, offsetX, offsetY, width, height);
            } else {
                g.setClip(offsetX, offsetY, width, height);
                
                Draw.fillGradient(g, offsetX, offsetY, width, height, 11582935, 0xFFFFFF, 3);
                
                if (footerSprite != null) {
                    // Sequence 2 is set first, so menuBar's frame height is the one that places
                    // the footer above the screen bottom.
                    menuBar.setSequence(2, 0, true);
                    int footerX = Device.getScreenWidth();
                    // The footer is drawn at x equal to the screen width, except in mode 23, where
                    // it is centred with its origin offset added.
                    if (this.mode == 23) {
                        footerX = (Device.getScreenWidth() - footerSprite.getFrameWidth()) / 2;
                        footerX += footerSprite.getOriginX();
                    }
                    footerSprite.draw(g, footerX, Device.getScreenHeight() - menuBar.getFrameHeight());
                }
                
                int height2;
                
                // The frame spans the visible height plus 2px margins. If it would pass the bottom
                // line, it moves down 2px and shrinks to leave 3px. With screen 320 and line
                // height 20, the bottom is 300. With contentTop 100 and visibleHeight 220, the
                // height 224 would end at 322, so the frame becomes 197 tall starting at 100.
                if ((this.layout == 1) && (this.mode != 38) && (this.mode != 37) && (this.mode != 36)) {
                    height = this.visibleHeight + 2 + 2;
                    height2 = this.contentTop - 2;
                    int bottom = Device.getScreenHeight() - Device.getLineHeight();
                    if (this.contentTop - 2 + height > bottom) {
                        height2 += 2;
                        height = bottom - height2 - 3;
                    }
                    drawFrame(g, this.contentLeft - 2, height2, this.contentWidth + 2 + 2, height);
                }
            }
        }
    }
    
    protected void paintTitleLines(Graphics g, int offsetX, int offsetY, int delta)
    {
        super.paintTitleLines(g, offsetX, offsetY, delta);
    }
    
    public static void setBusy(boolean b)
    {
    }
    
    /**
     * The footer is released only once footerY lies below the screen height minus 90% of
     * footerHeight. With screen 320 and footerHeight 40, footerY must exceed 284.
     */
    public static void clearFooter()
    {
        if ((footerY > Device.getScreenHeight() - (9 * footerHeight / 10)) && (footerSprite != null)) {
            footerSprite.release();
            footerSprite = null;
        }
    }
    
    
    public static void resetAnimation()
    {
    }
    
    public int[] update(int delta) {
        // In modes 0 and 23, the footer gets a chance to be released before each tick.
        if ((this.mode == 0) || (this.mode == 23)) {
            clearFooter();
        }
        return super.update(delta);
    }
    
    public void setMode(int i)
    {
        mode = i;
    }
    
    /**
     * Device.reset clears the bindings, then each set command slot is bound with setSoftKey using
     * position 0.
     */
    protected void refreshSoftKeys()
    {
        Device.reset();
        int soundIndex = -1;
        if ((this.itemTypes != null) && (this.selectedIndex < this.itemTypes.length) && (this.selectedIndex != -1)) {
            int selectedKind = this.itemTypes[this.selectedIndex];
        }
        // Each command slot is set on a soft key independently. -1 means unset.
        if (this.commandKeys[0] != -1) {
            Device.setSoftKey(this.commandKeys[0], 0);
        }
        if (this.commandKeys[1] != -1) {
            Device.setSoftKey(this.commandKeys[1], 0);
        }
        
        // Layout 1 lists return to the top on every refresh.
        if (this.layout == 1) {
            this.scrollOffset = 0;
            this.scrollCarry = 0;
        }
        
        // pendingScroll keeps selectedMarqueeTime across exactly one reset, then clears itself.
        if (this.pendingScroll) {
            this.pendingScroll = false;
        } else {
            this.selectedMarqueeTime = 0;
        }
    }
    
    /**
     * A locked selected item is unlocked only while the base handler runs, so the base class can
     * act on the key. The lock is then put back on the same index, even if the selection moved.
     */
    public void handleKey(int key, int state) {
        int itemIndex = -1;
        if ((this.selectedIndex != -1) && (this.itemLocked[this.selectedIndex] == 1)) {
            itemIndex = this.selectedIndex;
            this.itemLocked[itemIndex] = 0;
        }
        
        super.handleKey(key, state);
        
        if (itemIndex != -1) {
            this.itemLocked[itemIndex] = 1;
        }
        
        if (this.mode == 36) {
            // The raw key is mapped before it is compared with the digit code.
            int realKey = Device.mapKeyCode(key);
            // Key code 53 is Canvas.KEY_NUM5 in input state 0. In input state 3, a command key
            // registered with slot value 0 also confirms.
            boolean confirm = ((state == 0) && (realKey == 53))
                    || ((state == 3) && (Device.getSlotValue(key) == 0));
            
            if (confirm) {
                confirmRequested = true;
            }
        }
        if (this.mode == 38) {
        }
        if (this.mode == 37) {
        }
    }
    
    /**
     * The box grows 2px up and 2px down, is filled white, and then gets three nested outlines,
     * each 1px further in: black, grey and light grey. With y 50 and h 100, the fill covers 48 to
     * 152.
     */
    public static void drawFrame(Graphics s, int x, int y, int w, int h) {
        y -= 2;
        h += 4;
        s.setColor(0xFFFFFF);
        s.fillRect(x, y, w, h);
        s.setColor(0);
        s.drawRect(x, y, w, h);
        s.setColor(0x808080);
        s.drawRect(x + 1, y + 1, w - 2, h - 2);
        s.setColor(0xD0D0D0);
        s.drawRect(x + 2, y + 2, w - 2 - 2, h - 2 - 2);
    }
    
    /**
     * headerHeight comes from menuBar's sequence-0 frame, except in mode 0 or without a menu bar,
     * where it is the normal font height plus 6px. With font height 14 that gives 20. The title is
     * then measured to set titleTextWidth and titleShift.
     */
    protected void layoutTitle(boolean firstPass)
    {
        if (this.hasHeader) {
            int pad = 0;
            int itemY = 0;
            this.titleOffsetX = pad;
            if ((menuBar != null) && (this.mode != 0)) {
                menuBar.setSequence(0, 0, true);
                this.headerHeight = menuBar.getFrameHeight();
            } else {
                this.headerHeight = (Math.max(this.normalFontHeight, itemY) + 3 + 3);
            }
            
            int itemIdx = pad;
            // The span is the full screen width for an inline title, otherwise the view width.
            int item = this.titleInline ? this.screenWidth : this.viewWidth;
            boolean hasTitle = false;
            if (this.title != null) {
                // A pending title becomes the single title line. On a pass other than the first,
                // title is cleared afterwards, so later passes reuse titleLines.
                this.titleLines = new String[] { this.title };
            }
            int width = 0;
            if (this.titleLines != null) {
                for (int j = 0; j < this.titleLines.length; j++) {
                    String text = this.titleLines[j];
                    width = Math.max(width, this.normalFont.textWidth(text));
                }
                hasTitle = true;
                if (!firstPass) {
                    this.title = null;
                }
            }
            if (hasTitle) {
                // The title width is capped at the span minus padding. titleTextWidth includes the
                // 6px of padding.
                width = Math.min(width, item - itemIdx - 3 - 3);
                this.titleTextWidth = (width + 3 + 3);
                itemIdx += this.titleTextWidth;
            } else {
                this.titleTextWidth = 0;
            }
            this.titleShift = 0;
            // Bit 0 of titleAlign centres the content. With span 200 and titleTextWidth 80,
            // titleShift is 60.
            if ((this.titleAlign & 0x1) != 0) {
                this.titleShift = item - itemIdx >> 1;
            }
        } else {
            // Without a header, headerHeight is 0 and the title fields are left as they were.
            this.headerHeight = 0;
        }
    }
    
    
    public void initIcons()
    {
        iconSprites = new SpriteAnimation[1];
        // One sheet holds all level frames. paintItem picks the frame as level minus 1.
        iconSprites[0] = new SpriteAnimation(ImageLoader.loadFrames(65592, true), false);
    }
    
    /**
     * Arrows are drawn only when there is no popup or this menu is the popup. The up arrow shows
     * when the list is scrolled from the top, and the down arrow when content lies below. With
     * scrollOffset 0, visibleHeight 100 and contentHeight 150, only the down arrow shows.
     */
    protected void paintArrows(Graphics g, int itemX, int itemY, int iconX1, int iconY1, int iconX2, int iconY2)
    {
        if ((GameScene.popup == null) || (GameScene.popup == this)) {
            boolean showLeft = this.scrollOffset > 0;
            boolean showRight = this.scrollOffset + this.visibleHeight < this.contentHeight;
            
            // An arrow also shows while its sprite plays sequence 1.
            showLeft |= Draw.upArrow.getSequenceIndex() == 1;
            showRight |= Draw.downArrow.getSequenceIndex() == 1;
            int iX;
            int iY;
            if (showLeft) {
                iX = itemX + this.arrowCenterX;
                iY = itemY + this.upArrowY;
                // Half the frame size is subtracted to centre the sprite on the arrow position,
                // and the origin is added back because draw places the sprite by its origin.
                iX -= Draw.upArrow.getFrameWidth() >> 1;
                iY -= Draw.upArrow.getFrameHeight() >> 1;
                g.setClip(iconX1, iconY1, iconX2, iconY2);
                
                Draw.upArrow.draw(g, iX + Draw.upArrow.getOriginX(), iY + Draw.upArrow.getOriginY());
            }
            if (showRight) {
                iX = itemX + this.arrowCenterX;
                iY = itemY + this.downArrowY;
                iX -= Draw.downArrow.getFrameWidth() >> 1;
                iY -= Draw.downArrow.getFrameHeight() >> 1;
                g.setClip(iconX1, iconY1, iconX2, iconY2);
                
                Draw.downArrow.draw(g, iX + Draw.downArrow.getOriginX(), iY + Draw.downArrow.getOriginY());
            }
        }
    }
}

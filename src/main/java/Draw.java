/*
 * Runs a scrollable menu or text panel with a title header, scroll arrows, sliders, choice values
 * and scrolling marquee labels. Call setFonts and setArrows first, because the per-instance setup
 * and the layout read those static fonts and arrow sizes. init allocates the per-item
 * arrays, addItem, setChoiceItem and setSliderItem fill them, and layoutContent (through
 * layoutTitle, layoutItems and measureItems) turns them into itemBounds. paint paints from
 * those bounds. handleKey turns key events into a single pending action, and update advances
 * scrolling, marquees and arrow animations on each tick and hands that action back once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Draw implements UiListener {
    /**
     * Arrow sprites are static, so every instance draws the same arrows and shares their animation
     * state.
     */
    protected static SpriteAnimation upArrow;
    protected static SpriteAnimation downArrow;
    /**
     * Tallest frame over all sequences plus 2 pixels, set by setArrows. layoutItems reserves this
     * much above the content once arrows are needed.
     */
    protected static int upArrowHeight;
    protected static int downArrowHeight;
    /**
     * 0 means not scrolling, 1 means scrollOffset grows, 2 means it shrinks. Only layout 1 sets it
     * from keys.
     */
    protected int scrollDirection;
    protected int scrollOffset;
    protected int scrollCarry;
    /**
     * Time left over from earlier ticks that has not yet added up to a whole pixel of scroll.
     */
    protected int scrollTimer;
    /**
     * Bottom of the last item in itemBounds, in pixels from the top of the content area.
     */
    protected int contentHeight;
    protected int arrowCenterX;
    protected int upArrowY;
    protected int downArrowY;
    /**
     * Press and release handshake for scrolling. A key press sets 0, a tick moves it to 1, and a
     * release that comes before any tick sets 2, so a short tap still scrolls for exactly one
     * tick.
     */
    protected int scrollPhase;
    /**
     * Working registers for stepMarquee. The title and selected-item marquees copy their saved
     * values in here before each step and copy them back out after.
     */
    protected int marqueeOffset;
    protected int marqueeDirection;
    protected int marqueeTime;
    protected static ShadowedText baseFont;
    public static ShadowedText headerFont;
    protected static ShadowedText labelFont;
    protected ShadowedText normalFont;
    protected int normalFontHeight;
    protected ShadowedText altFont;
    protected int altFontHeight;
    protected ShadowedText focusFont;
    protected int focusFontHeight;
    /**
     * Font used by wrapLines when useActiveFont is false. wrapLines sets it back to null when it
     * finishes.
     */
    protected static Font measureFont;
    /**
     * Font wrapLines measures with. Set it just before the call; wrapLines resets it to null.
     */
    protected static ShadowedText activeFont;
    protected int style;
    protected boolean drawBackground;
    protected boolean disabled;
    protected boolean titleInline;
    protected boolean hasSubtitle;
    protected int gradientStart;
    protected int gradientEnd;
    protected int headerGradientStart;
    protected int headerGradientEnd;
    protected int selectionColor;
    /**
     * Set by focusItem so that the next refreshSoftKeys call returns before it resets
     * selectedMarqueeTime.
     */
    protected boolean pendingScroll;
    /**
     * When true, a final layout switches to the arrow layout even if the content fits, provided at
     * least three rows fit between the arrows.
     */
    protected boolean resizable;
    protected int indent;
    protected int horizontalMargin;
    protected int verticalPadding;
    protected int titleX;
    protected int titleY;
    protected int screenWidth;
    protected int screenHeight;
    protected int bottomInset;
    /**
     * 0 is a row menu with a highlighted selection; 1 is wrapped text that scrolls by pixels.
     */
    protected int layout;
    protected int anchorX;
    protected int anchorY;
    protected int viewWidth;
    protected int viewHeight;
    protected int itemCount;
    /**
     * Only one action can be pending. handleKey ignores events until update hands this one
     * out and clears the flag.
     */
    protected boolean actionPending;
    /**
     * [0] holds the action type (0 for a command key, 1 for an item action); [1] holds the item's
     * result value or the key. The same array is returned on every call.
     */
    protected final int[] actionResult = new int[2];
    /**
     * layoutContent sets these to Integer.MAX_VALUE; paint and setBounds store the last origin
     * used.
     */
    protected int lastDrawX;
    protected int lastDrawY;
    /**
     * Two command-key slots, each -1 when unset. Slot 0 activates the selected item and slot 1
     * only reports itself.
     */
    protected final int[] commandKeys = new int[2];
    protected boolean hasHeader;
    protected int titleAlign;
    /**
     * Title marquee state kept between ticks, because the marquee registers are shared with the
     * selected item.
     */
    protected int savedTitleOffset;
    protected int savedTitleDirection;
    protected int savedTitleTime;
    protected String title;
    protected String[] titleLines;
    /**
     * Horizontal shift that centres the title when titleAlign has bit 1 set.
     */
    protected int titleShift;
    protected int headerHeight;
    protected int titleTextWidth;
    protected int titleOffsetX;
    protected int contentLeft;
    protected int contentTop;
    protected int contentWidth;
    protected int visibleHeight;
    /**
     * Bit 1 centres items horizontally; bit 2 centres the content vertically when it is shorter
     * than the visible area.
     */
    protected int options;
    /**
     * -1 marks an empty slot. Types 0, 3, 4, 5 and 7 can be selected, 4 is drawn as a slider and 5
     * as a choice.
     */
    protected int[] itemTypes;
    // Four ints per item: x, y, width, height
    protected int[] itemBounds;
    /**
     * Number of leading wrapped lines drawn with itemOffsetX instead of being centred. Layout 1
     * sets it to 0.
     */
    protected int[] itemWrapCount;
    protected int[] itemTextWidths;
    protected int[] itemOffsetX;
    protected String[] itemLabels;
    protected String[][] itemWrappedLines;
    protected int[] itemAlign;
    protected int selectedIndex;
    /**
     * A value of 1 blocks value changes and activation of that item.
     */
    protected int[] itemLocked;
    /**
     * Value reported in actionResult[1] when this item is activated.
     */
    protected int[] itemResults;
    /**
     * Number of whole rows that fit in visibleHeight in layout 0; focusItem uses it to centre the
     * selection.
     */
    protected int pageItemCount;
    protected int rowHeight;
    protected int selectedMarqueeOffset;
    protected int selectedMarqueeDirection;
    protected int selectedMarqueeTime;
    /**
     * Slider and choice data. itemValueMax holds the number of states, so valid values run from 0
     * to itemValueMax - 1.
     */
    protected int[] itemValueWidths;
    protected int[] itemValueSpace;
    protected int[] itemCurrentValue;
    protected int[] itemValueMax;
    protected String[][] itemValueLabels;

    /**
     * These defaults only reach an instance when init passes them to applyFonts, so set
     * them before that call.
     */
    public static void setFonts(ShadowedText base, ShadowedText header, ShadowedText label) {
        Draw.baseFont = base;
        headerFont = header;
        labelFont = label;
    }

    /**
     * Switches each sprite through every sequence to find its tallest frame, leaving both sprites
     * on their last sequence. For example, frames 7 and 9 pixels high give a reserved height of
     * 11. The sprites must not be null.
     */
    public static void setArrows(SpriteAnimation up, SpriteAnimation down) {
        upArrow = up;
        downArrow = down;
        int maxH = 0;
        for (int sequence = 0; sequence < up.getSequenceCount(); sequence++) {
            up.setSequence(sequence, -1, true);
            maxH = Math.max(maxH, up.getFrameHeight() + 2);
        }
        upArrowHeight = maxH;
        maxH = 0;
        for (int sequence = 0; sequence < down.getSequenceCount(); sequence++) {
            down.setSequence(sequence, -1, true);
            maxH = Math.max(maxH, down.getFrameHeight() + 2);
        }
        downArrowHeight = maxH;
    }

    /**
     * Resets the instance for a new screen. layoutType picks the layout, count is the item count
     * and flags supplies both the options bits and the title alignment. Every item type starts
     * at -1 and the selection at -1, so layoutContent later chooses the first selectable item. The
     * value arrays are not reset here; adding a choice or slider item creates them again when they
     * are missing or shorter than itemCount.
     */
    public void init(int layoutType, int count, int flags) {
        layout = layoutType;
        selectedIndex = -1;
        scrollOffset = 0;
        scrollDirection = 0;
        options = flags;
        scrollTimer = 0;
        titleAlign = flags;
        itemTypes = new int[count];
        for (int i = 0; i < count; i++) {
            itemTypes[i] = -1;
        }
        itemLabels = new String[count];
        itemWrappedLines = new String[count][];
        itemResults = new int[count];
        itemLocked = new int[count];
        itemCount = count;
        savedTitleDirection = 1;
        hasHeader = false;
        selectedMarqueeDirection = 1;
        commandKeys[0] = -1;
        commandKeys[1] = -1;
        applyFonts(baseFont, headerFont, labelFont);
        setStyle(3);
        screenWidth = Device.getScreenWidth();
        screenHeight = Device.getScreenHeight();
        bottomInset = Device.getLineHeight();
    }

    /**
     * slot must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void setCommandKey(int key, int slot) {
        commandKeys[slot] = key;
    }

    /**
     * Style values other than 1 to 5 leave the earlier colour and flag settings in place but still
     * reset the margins and store the number.
     */
    public void setStyle(int style) {
        switch (style) {
            case 1:
                drawBackground = true;
                gradientStart = 16777215;
                gradientEnd = 16777215;
                titleInline = false;
                hasSubtitle = false;
                indent = 0;
                selectionColor = 9486550;
                disabled = false;
                resizable = true;
                break;
            case 2:
                drawBackground = false;
                titleInline = true;
                indent = 0;
                selectionColor = 797025;
                disabled = false;
                resizable = true;
                break;
            case 3:
                drawBackground = true;
                gradientStart = 16777215;
                gradientEnd = 4558847;
                titleInline = false;
                hasSubtitle = true;
                headerGradientStart = 13421823;
                headerGradientEnd = 10066431;
                indent = 0;
                selectionColor = 797025;
                disabled = false;
                resizable = true;
                break;
            case 4:
                drawBackground = true;
                gradientStart = 16777215;
                gradientEnd = 4558847;
                titleInline = true;
                hasSubtitle = true;
                headerGradientStart = 13421823;
                headerGradientEnd = 10066431;
                indent = 0;
                selectionColor = 797025;
                disabled = true;
                resizable = false;
                break;
            case 5:
                drawBackground = true;
                gradientStart = 16777215;
                gradientEnd = 4558847;
                titleInline = false;
                hasSubtitle = true;
                indent = 0;
                selectionColor = 797025;
                disabled = true;
                resizable = false;
                break;
        }
        horizontalMargin = 4;
        verticalPadding = 6;
        this.style = style;
    }

    public int getStyle() {
        return style;
    }

    /**
     * A header is shown when either a name or an image is given, but only the name is stored. Bit
     * 1 of align centres the title.
     */
    public void setTitle(String name, Image image, int align) {
        hasHeader = (name != null) || (image != null);
        title = name;
        titleAlign = align;
    }

    public void setTitle(String name, SpriteAnimation image, int align) {
        setTitle(name, (Image) null, align);
    }

    /**
     * If the slot is already in use, removeItem runs first, which can move the selection away
     * from it.
     */
    public void addItem(int pageIdx, int type, String text, Image[] images, int result) {
        if (itemTypes[pageIdx] != -1) {
            removeItem(pageIdx);
        }
        itemTypes[pageIdx] = type;
        itemResults[pageIdx] = result;
        itemLabels[pageIdx] = text;
    }

    public void setItem(int pageIdx, int type, String text, SpriteAnimation sprite, int result) {
        addItem(pageIdx, type, text, (Image[]) null, result);
    }

    public void setItem(int pageIdx, int type, String text, String secondText, Image[] images, int extra, int value) {
    }

    /**
     * The value arrays are created with itemCount entries when missing or shorter. The choice starts
     * at index 0 and its number of states equals the number of labels, or 1 when there are none.
     */
    public void setChoiceItem(int pageIdx, String text, Image[] images, String[] valueLabels, Image[] valueImages, int result) {
        addItem(pageIdx, 5, text, images, result);
        if (itemCurrentValue == null || itemCurrentValue.length < itemCount) {
            itemCurrentValue = new int[itemCount];
            itemValueMax = new int[itemCount];
        }
        itemCurrentValue[pageIdx] = 0;
        itemValueMax[pageIdx] = (valueLabels != null) ? valueLabels.length : 1;
        if (itemValueLabels == null || itemValueLabels.length < itemCount) {
            itemValueLabels = new String[itemCount][];
        }
        itemValueLabels[pageIdx] = valueLabels;
    }

    /**
     * Stores maxValue + 1 states so values run from 0 to maxValue inclusive. For example, maxValue
     * 4 gives five states, drawn as four bars.
     */
    public void setSliderItem(int pageIdx, String text, Image[] images, int value, int maxValue, int result) {
        addItem(pageIdx, 4, text, images, result);
        if (itemCurrentValue == null || itemCurrentValue.length < itemCount) {
            itemCurrentValue = new int[itemCount];
            itemValueMax = new int[itemCount];
        }
        itemCurrentValue[pageIdx] = value;
        itemValueMax[pageIdx] = maxValue + 1;
    }

    /**
     * Removing the selected item moves the selection to the next selectable item. If that search
     * wrapped round to a lower index, the previous selectable item is taken instead. With items 0
     * to 3 all selectable and 3 removed, the next search gives 0, so the selection becomes 2.
     */
    public void removeItem(int pageIdx) {
        if (itemTypes[pageIdx] != -1 && selectedIndex == pageIdx) {
            selectedIndex = nextSelectable(pageIdx);
            if (selectedIndex < pageIdx) {
                selectedIndex = previousSelectable(pageIdx);
            }
        }
        itemLabels[pageIdx] = null;
        itemWrappedLines[pageIdx] = null;
        itemTypes[pageIdx] = -1;
        if (itemValueLabels != null) {
            itemValueLabels[pageIdx] = null;
        }
    }

    /**
     * A null argument keeps the font already set, together with its cached line height.
     */
    public void applyFonts(ShadowedText normal, ShadowedText alt, ShadowedText focus) {
        // Fields: normalFont, altFont, focusFont
        if (normal != null) {
            normalFont = normal;
            normalFontHeight = normal.lineHeight();
        }
        if (alt != null) {
            altFont = alt;
            altFontHeight = alt.lineHeight();
        }
        if (focus != null) {
            focusFont = focus;
            focusFontHeight = focus.lineHeight();
        }
    }

    /**
     * Runs a measuring layout with unlimited height. It returns the larger of the header title's
     * width plus offset (used only when the title is not inline) and viewWidth minus the gap
     * between contentWidth and the widest item. With maxWidth 176, a margin of 4 and a widest item
     * of 120, contentWidth is 168 and the result is 176 - 48 = 128.
     */
    public int getPreferredWidth(int maxWidth) {
        layoutContent(maxWidth, Integer.MAX_VALUE, true);
        int titleWidth = 0;
        if (titleInline == false) {
            titleWidth = Math.max(titleWidth, titleTextWidth + titleOffsetX);
        }
        int maxItemWidth = 0;
        for (int index = 0; index < itemCount; index++) {
            maxItemWidth = Math.max(maxItemWidth, itemBounds[index << 2 | 2]);
        }
        return Math.max(titleWidth, viewWidth - (contentWidth - maxItemWidth));
    }

    /**
     * Returns a height: the content height, capped at visibleHeight and rounded down to whole
     * rows, plus the space outside the visible area. With rows of 20 and visibleHeight 100,
     * content of 70 rounds to 60 and the result is viewHeight - 40.
     */
    public int getPreferredHeight(int maxWidth, int maxHeight) {
        layoutContent(maxWidth, maxHeight, true);
        int totalHeight = Math.min(visibleHeight, contentHeight);
        if (layout == 1) {
            int rowHeight = altFontHeight + 3;
            totalHeight = totalHeight / rowHeight * rowHeight;
        } else if (layout == 0) {
            int rowHeight = this.rowHeight;
            totalHeight = totalHeight / rowHeight * rowHeight;
        }
        return viewHeight - (visibleHeight - totalHeight);
    }

    public void setSize(int maxWidth, int maxHeight) {
        layoutContent(maxWidth, maxHeight, false);
    }

    /**
     * Title layout comes before item layout because layoutItems places items below headerHeight. A
     * measuring pass stops before selection and scroll are touched.
     */
    protected void layoutContent(int maxWidth, int maxHeight, boolean measureOnly) {
        viewWidth = maxWidth;
        viewHeight = maxHeight;
        contentLeft = horizontalMargin;
        contentWidth = maxWidth - (horizontalMargin << 1);
        layoutTitle(measureOnly);
        layoutItems(measureOnly);
        if (measureOnly) {
            return;
        }
        // Only layout 0 uses pageItemCount, so rowHeight is only divided by here.
        if (layout == 0) {
            pageItemCount = visibleHeight / rowHeight;
        }
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        // A search from the item before leaves a selectable current item where it is. Otherwise it
        // settles on the next selectable one. It gives -1 when nothing can be selected.
        selectedIndex = nextSelectable(selectedIndex - 1);
        // Scroll is reset before focusItem so the page calculation starts from the top.
        scrollOffset = 0;
        scrollCarry = 0;
        if (selectedIndex != -1) {
            focusItem(selectedIndex);
        }
        lastDrawX = Integer.MAX_VALUE;
        lastDrawY = Integer.MAX_VALUE;
    }

    public void setBounds(int x, int y, int width, int height) {
        setSize(width, height);
        anchorX = x;
        anchorY = y;
        lastDrawX = x;
        lastDrawY = y;
    }

    /**
     * Reapplies the soft keys, stops any scroll in progress, restarts the title marquee timer and
     * puts both arrows back on sequence 0.
     */
    public void refresh() {
        refreshSoftKeys();
        scrollDirection = 0;
        savedTitleTime = 0;
        upArrow.setSequence(0, -1, true);
        downArrow.setSequence(0, -1, true);
    }

    /**
     * Per-tick update, where delta is the time since the last tick. It returns the pending action
     * once and null on every other tick.
     */
    public int[] update(int delta) {
        if (scrollDirection != 0 && contentHeight > visibleHeight) {
            scrollTimer += delta;
            // Scrolls one row of altFontHeight + 3 pixels per 300 time units and keeps the unused
            // remainder. With rows of 15 and an accumulated 50, it moves 50 * 15 / 300 = 2 pixels
            // and leaves 50 - 40 = 10 for the next tick.
            int availableStep = scrollTimer * (altFontHeight + 3) / 300;
            scrollTimer -= availableStep * 300 / (altFontHeight + 3);
            if (scrollDirection == 2) {
                scrollOffset -= availableStep;
            } else if (scrollDirection == 1) {
                scrollOffset += availableStep;
            }
            // A release already seen (phase 2) ends the scroll after this single step; otherwise
            // the phase is marked as having had a tick.
            if (scrollPhase == 2) {
                scrollDirection = 0;
            } else {
                scrollPhase = 1;
            }
            // The upper clamp comes last. It cannot go negative because this block only runs while
            // contentHeight exceeds visibleHeight.
            scrollOffset = Math.max(scrollOffset, 0);
            scrollOffset = Math.min(scrollOffset, contentHeight - visibleHeight);
        }
        if (hasHeader) {
            updateTitleMarquee(delta);
        }
        for (int index = 0; index < itemCount; index++) {
            updateSelectedMarquee(index, delta);
        }
        upArrow.advance(delta);
        downArrow.advance(delta);
        // In layout 1 each arrow shows sequence 2 while scrolling runs in its direction and
        // sequence 0 otherwise. In layout 0 the one-shot press animation started by handleKey goes
        // back to sequence 0 once it finishes.
        if (layout == 1) {
            int newOffset = (scrollDirection == 2) ? 2 : 0;
            if (newOffset != upArrow.getSequenceIndex()) {
                upArrow.setSequence(newOffset, -1, true);
            }
            newOffset = (scrollDirection == 1) ? 2 : 0;
            if (newOffset != downArrow.getSequenceIndex()) {
                downArrow.setSequence(newOffset, -1, true);
            }
        } else {
            if (upArrow.isFinished()) {
                upArrow.setSequence(0, -1, true);
            }
            if (downArrow.isFinished()) {
                downArrow.setSequence(0, -1, true);
            }
        }
        if (actionPending) {
            actionPending = false;
            return actionResult;
        }
        return null;
    }

    /**
     * Paints at origin dx, dy in this order: background gradient, header gradient, title, items,
     * then arrows. It saves the caller's clip first and restores it at the end. An inline title is
     * drawn at titleX, titleY across the full screen width; otherwise the header sits at the top
     * of the view.
     */
    public void paint(javax.microedition.lcdui.Graphics graphics, int dx, int dy) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int headerX = 0;
        int headerY = 0;
        int headerWidth = 0;
        int headerHeightLocal = 0;
        int fillStartX = dx;
        int adjustedY = dy;
        int rowWidth = viewWidth;
        int rowHeight = viewHeight;
        if (hasHeader) {
            if (titleInline) {
                headerX = titleX;
                headerY = titleY;
                headerWidth = screenWidth;
            } else {
                headerX = dx;
                headerY = dy;
                headerWidth = viewWidth;
            }
            headerHeightLocal = headerHeight;
        }
        if (drawBackground) {
            graphics.setClip(fillStartX, adjustedY, rowWidth, rowHeight);
            paintBackground(graphics, fillStartX, adjustedY, rowWidth, rowHeight);
        }
        if (hasHeader && hasSubtitle) {
            graphics.setClip(headerX, headerY, headerWidth, headerHeightLocal);
            paintHeaderBackground(graphics, headerX, headerY, headerWidth, headerHeightLocal);
            int titleTop = adjustedY + headerHeightLocal;
            int titleHeight = rowHeight - headerHeightLocal;
        }
        int itemsTop = dy;
        if (hasHeader) {
            int titleX = headerX + titleShift;
            int titleWidth = headerWidth;
            graphics.setClip(titleX, headerY, titleWidth, headerHeight);
            paintTitleLines(graphics, titleX, headerY, headerHeightLocal);
            itemsTop += headerHeight;
        }
        // Items are clipped to the area below the header. Options bit 2 pushes content down by
        // half of the unused height to centre it.
        graphics.setClip(dx, itemsTop, viewWidth, viewHeight - headerHeight);
        if ((options & 2) != 0 && contentHeight < visibleHeight) {
            dy += visibleHeight - contentHeight >> 1;
        }
        // In layout 0 an item is painted only when it lies wholly inside the visible band, once
        // scrollOffset is taken off. The first coordinate computed is the item's screen x and the
        // second is its y inside the band.
        if (layout == 0) {
            for (int index = 0; index < itemCount; index++) {
                int itemX = dx + contentLeft + itemBounds[index << 2 | 0];
                int bandY = itemBounds[index << 2 | 1] - scrollOffset;
                int itemWidth = itemBounds[index << 2 | 2];
                int itemHeight = itemBounds[index << 2 | 3];
                if (bandY >= 0 && bandY + itemHeight <= visibleHeight) {
                    int itemY = bandY + (dy + contentTop);
                    graphics.setClip(dx + contentLeft, dy + contentTop, contentWidth, visibleHeight);
                    paintItem(graphics, index, itemX, itemY, itemWidth, itemHeight, dx);
                }
            }
        } else if (layout == 1) {
            // In layout 1 any item that overlaps the visible band is painted, and paintItemText
            // then skips wrapped lines that fall outside the clip.
            for (int index = 0; index < itemCount; index++) {
                int textX = contentLeft + itemBounds[index << 2 | 0];
                int itemY = contentTop + itemBounds[index << 2 | 1] - scrollOffset;
                int itemWidth = itemBounds[index << 2 | 2];
                int itemHeight = itemBounds[index << 2 | 3];
                if (itemY + itemHeight >= contentTop && itemY < contentTop + visibleHeight) {
                    graphics.setClip(dx + contentLeft, dy + contentTop, contentWidth, visibleHeight);
                    paintItem(graphics, index, dx + textX, dy + itemY, itemWidth, itemHeight, dx);
                }
            }
        }
        paintArrows(graphics, dx, dy, clipX, clipY, clipWidth, clipHeight);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        lastDrawX = dx;
        lastDrawY = dy;
    }

    /**
     * Each arrow shows while there is more content in its direction, or while its press animation
     * (sequence 1) is running. Arrows are drawn under the caller's clip, so they can appear
     * outside the content clip, centred on arrowCenterX at upArrowY or downArrowY from the origin.
     */
    protected void paintArrows(javax.microedition.lcdui.Graphics graphics, int dx, int dy, int clipX, int clipY, int clipWidth, int clipHeight) {
        boolean showUpArrow = scrollOffset > 0 | (upArrow.getSequenceIndex() == 1);
        boolean showDownArrow = scrollOffset + visibleHeight < contentHeight | (downArrow.getSequenceIndex() == 1);
        if (showUpArrow) {
            int centerX = dx + arrowCenterX;
            int centerY = dy + upArrowY;
            int frameLeft = centerX - (upArrow.getFrameWidth() >> 1);
            int frameTop = centerY - (upArrow.getFrameHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.draw(graphics, frameLeft + upArrow.getOriginX(), frameTop + upArrow.getOriginY());
        }
        if (showDownArrow) {
            int centerX = dx + arrowCenterX;
            int centerY = dy + downArrowY;
            int frameLeft = centerX - (downArrow.getFrameWidth() >> 1);
            int frameTop = centerY - (downArrow.getFrameHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.draw(graphics, frameLeft + downArrow.getOriginX(), frameTop + downArrow.getOriginY());
        }
    }

    public void paint(javax.microedition.lcdui.Graphics graphics) {
        paint(graphics, anchorX, anchorY);
    }

    /**
     * Handles key events, with event values 0, 1 and 3 handled here. While an action is pending
     * every event is ignored, because the stored action would otherwise be overwritten before
     * update hands it out.
     */
    public void handleKey(int key, int event) {
        int actionType = -1;
        if (!actionPending) {
            switch (event) {
                case 0:
                    int translatedKey = Device.mapKeyCode(key);
                    // On a layout-0 slider or choice that is not locked, translated keys 52 and 54
                    // step the value down or up. A slider is clamped to its range, while a choice
                    // wraps: with three labels, stepping down from 0 gives (-1 + 3) % 3 = 2. Any
                    // change reports an item action.
                    if (layout == 0 && selectedIndex != -1 && (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5) && itemLocked[selectedIndex] != 1) {
                        int previousValue = itemCurrentValue[selectedIndex];
                        if (translatedKey == 52) {
                            itemCurrentValue[selectedIndex]--;
                        } else if (translatedKey == 54) {
                            itemCurrentValue[selectedIndex]++;
                        }
                        if (itemTypes[selectedIndex] == 4) {
                            itemCurrentValue[selectedIndex] = Math.max(Math.min(itemCurrentValue[selectedIndex], itemValueMax[selectedIndex] - 1), 0);
                        } else {
                            itemCurrentValue[selectedIndex] = (itemCurrentValue[selectedIndex] + itemValueMax[selectedIndex]) % itemValueMax[selectedIndex];
                        }
                        if (itemCurrentValue[selectedIndex] != previousValue) {
                            actionType = 1;
                        }
                    }
                    // Key 53 activates a type-0 item, or moves a slider or choice forward,
                    // wrapping to 0 after the last state. In layout 1 it reports the slot-0
                    // command key instead.
                    if (translatedKey == 53) {
                        if (layout == 0) {
                            if (selectedIndex != -1 && itemLocked[selectedIndex] != 1) {
                                if (itemTypes[selectedIndex] == 0) {
                                    actionType = 1;
                                } else if (itemTypes[selectedIndex] == 5 || itemTypes[selectedIndex] == 4) {
                                    itemCurrentValue[selectedIndex] = (itemCurrentValue[selectedIndex] + 1) % itemValueMax[selectedIndex];
                                    actionType = 1;
                                }
                            }
                        } else {
                            actionType = 0;
                            key = commandKeys[0];
                        }
                    } else if (translatedKey == 50) {
                        if (layout == 0) {
                            int nextIndex = previousSelectable(selectedIndex);
                            if (nextIndex != -1) {
                                focusItem(nextIndex);
                                if (scrollOffset > 0) {
                                    upArrow.setSequence(1, 1, true);
                                }
                                refreshSoftKeys();
                            }
                        } else if (layout == 1) {
                            scrollDirection = 2;
                            scrollPhase = 0;
                        }
                    } else if (translatedKey == 56) {
                        if (layout == 0) {
                            int nextIndex = nextSelectable(selectedIndex);
                            if (nextIndex != -1) {
                                focusItem(nextIndex);
                                if (scrollOffset + visibleHeight < contentHeight) {
                                    downArrow.setSequence(1, 1, true);
                                }
                                refreshSoftKeys();
                            }
                        } else if (layout == 1) {
                            scrollDirection = 1;
                            scrollPhase = 0;
                        }
                    }
                    break;
                // If a tick has already scrolled, scrolling stops now; otherwise phase 2 lets the
                // next tick make one step before it stops.
                case 1:
                    if (scrollPhase == 1) {
                        scrollDirection = 0;
                    } else {
                        scrollPhase = 2;
                    }
                    break;
                // The slot-1 key reports itself. The slot-0 key activates the selected unlocked
                // item and, for a slider or choice, first steps its value with wrap-around. When
                // both slots hold the same key, the item action wins.
                case 3:
                    if (layout == 0) {
                        if (key == commandKeys[1]) {
                            actionType = 0;
                        }
                        if (selectedIndex != -1 && itemLocked[selectedIndex] != 1 && key == commandKeys[0]) {
                            if (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5) {
                                itemCurrentValue[selectedIndex] = (itemCurrentValue[selectedIndex] + 1) % itemValueMax[selectedIndex];
                            }
                            actionType = 1;
                        }
                    } else {
                        actionType = 0;
                    }
                    break;
            }
        }
        // An item action reports that item's result value; other actions report the key, which for
        // key 53 in layout 1 has already been replaced by the slot-0 command key.
        if (actionType != -1) {
            actionPending = true;
            actionResult[0] = actionType;
            if (actionType == 1) {
                actionResult[1] = itemResults[selectedIndex];
            } else {
                actionResult[1] = key;
            }
        }
    }

    public void focusItem(int pageIdx) {
        // Fields: selectedIndex, scrollOffset, selectedMarqueeTime, selectedMarqueeDirection, pageItemCount, rowHeight, itemBounds, contentHeight, visibleHeight
        selectedIndex = nextSelectable(pageIdx - 1);
        if (selectedIndex == -1) {
            return;
        }
        pendingScroll = true;
        selectedMarqueeOffset = 0;
        selectedMarqueeDirection = 0;
        selectedMarqueeTime = 0;
        // The scroll moves by whole rows. The current top row is held within the range that puts
        // the item in the middle of pageItemCount rows, then limited to the first and last pages.
        // With rows of 20, ten items and five rows showing, item 7 gives max(7 - 2, ...) = 5,
        // capped at 10 - 5 = 5, so the offset is 100. Item 1 gives -1, raised to 0.
        if (contentHeight > visibleHeight) {
            int currentPage = scrollOffset / rowHeight;
            int totalPages = contentHeight / rowHeight;
            int start = itemBounds[pageIdx << 2 | 1] / rowHeight;
            int foundPage = Math.min(Math.max(Math.min(Math.max(currentPage, start - (pageItemCount >> 1)), start - (pageItemCount - 1 >> 1)), 0), totalPages - pageItemCount);
            scrollOffset = foundPage * rowHeight;
        } else {
            scrollOffset = 0;
        }
        selectedMarqueeOffset = 0;
        selectedMarqueeDirection = 0;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The value arrays exist only after a choice or slider item has been added.
     */
    public void setItemValue(int pageIdx, int value) {
        itemCurrentValue[pageIdx] = value;
    }

    public int getItemValue(int pageIdx) {
        return itemCurrentValue[pageIdx];
    }

    /**
     * Fills a rectangle at dx, dy that is width wide and height high. The colour moves from
     * startColor to endColor in bands bandHeight rows high, with each band coloured by its first
     * row out of height - 1. The last band is shortened to fit: a height of 10 with bands of 3
     * draws rows 0, 3, 6 and a single-row band at 9. Equal colours give one solid fill.
     */
    public static void fillGradient(Graphics graphics, int dx, int dy, int width, int height, int startColor, int endColor, int bandHeight) {
        if (startColor != endColor) {
            int startRed = (startColor & 0xFF0000) >> 16;
            int startGreen = (startColor & 0xFF00) >> 8;
            int startBlue = startColor & 0xFF;
            int deltaRed = ((endColor & 0xFF0000) >> 16) - startRed;
            int deltaGreen = ((endColor & 0xFF00) >> 8) - startGreen;
            int deltaBlue = (endColor & 0xFF) - startBlue;
            for (int row = 0; row < height; row += bandHeight) {
                if (row + bandHeight > height) {
                    bandHeight = height - row;
                }
                graphics.setColor(startRed + row * deltaRed / (height - 1), startGreen + row * deltaGreen / (height - 1), startBlue + row * deltaBlue / (height - 1));
                graphics.fillRect(dx, dy + row, width, bandHeight);
            }
        } else {
            graphics.setColor(startColor);
            graphics.fillRect(dx, dy, width, height);
        }
    }

    /**
     * Wraps text with the given font, with no indented lines.
     */
    public static String[] wrapText(String text, ShadowedText font, int maxWidth) {
        Draw.activeFont = font;
        return wrapLines(text, maxWidth, 0, 0, true);
    }

    /**
     * The header is the normal font height plus 6. A title string becomes a one-line titleLines
     * array. A final layout then sets title to null, so later layouts keep using the stored lines.
     */
    protected void layoutTitle(boolean measureOnly) {
        if (hasHeader) {
            int startX = 0;
            int iconHeight = 0;
            titleOffsetX = 0;
            headerHeight = Math.max(normalFontHeight, iconHeight) + 6;
            int lineWidth = startX + titleOffsetX;
            int targetWidth = titleInline ? screenWidth : viewWidth;
            int maxWidth = targetWidth - 6 - titleOffsetX;
            if (title != null) {
                titleLines = new String[]{title};
            }
            int maxTextWidth = 0;
            boolean usesLines = false;
            if (titleLines != null) {
                for (int index = 0; index < titleLines.length; index++) {
                    String line = titleLines[index];
                    maxTextWidth = Math.max(maxTextWidth, normalFont.textWidth(line));
                }
                usesLines = true;
                if (!measureOnly) {
                    title = null;
                }
            }
            // The title width is capped to the space left and then padded by 6. With centring on,
            // a target width of 176 and text 100 wide give a width of 106 and a shift of (176 -
            // 106) / 2 = 35.
            if (usesLines) {
                titleTextWidth = Math.min(maxTextWidth, targetWidth - lineWidth - 6);
                titleTextWidth += 6;
                lineWidth += titleTextWidth;
            } else {
                titleTextWidth = 0;
            }
            titleShift = 0;
            if ((titleAlign & 1) != 0) {
                titleShift = targetWidth - lineWidth >> 1;
            }
        } else {
            headerHeight = 0;
        }
    }

    /**
     * Places items from top to bottom and sets contentTop and visibleHeight. The visible height is
     * the smaller of the space left in the view and the space left on screen above bottomInset.
     */
    protected void layoutItems(boolean measureOnly) {
        int contentStartY;
        if (hasHeader) {
            contentStartY = headerHeight;
            if (titleInline) {
                contentStartY += verticalPadding;
            }
        } else {
            contentStartY = verticalPadding;
        }
        contentTop = contentStartY;
        int displayTop = titleY;
        int usableBottom = displayTop + screenHeight - bottomInset;
        int heightInView = anchorY + viewHeight - contentStartY - verticalPadding;
        int availableHeight = Math.min(heightInView, usableBottom - contentStartY);
        // Visible height used once arrows are shown: both arrow heights are taken away as well as
        // the padding.
        int visibleHeightWithArrows = Math.min(anchorY + viewHeight - verticalPadding - downArrowHeight, usableBottom - downArrowHeight) - contentStartY - upArrowHeight;
        int pagingWidth = 0;
        int itemRowHeight = 0;
        int maxWidth = 0;
        boolean needsValueSpace = false;
        boolean allowsExtraPadding = false;
        // Value-space arrays are allocated only when a layout-0 list holds a slider or choice.
        if (layout == 0) {
            for (int index = 0; index < itemCount; index++) {
                needsValueSpace |= itemTypes[index] == 4 || itemTypes[index] == 5;
            }
        }
        itemBounds = new int[itemCount << 2];
        itemOffsetX = new int[itemCount];
        itemTextWidths = new int[itemCount];
        if (layout == 1) {
            itemWrapCount = new int[itemCount];
        }
        if (needsValueSpace) {
            itemValueSpace = new int[itemCount];
            itemValueWidths = new int[itemCount];
        }
        if (layout == 0) {
            rowHeight = Math.max(itemRowHeight, focusFontHeight + 6);
        }
        measureItems(pagingWidth, itemRowHeight, measureOnly);
        for (int index = 0; index < itemCount; index++) {
            // With options bit 1 set, each item's x is set so the item is centred across
            // contentWidth.
            int centre = (allowsExtraPadding && (itemAlign[index] & 1) != 0) || (!allowsExtraPadding && (options & 1) != 0) ? 1 : 0;
            if (centre != 0) {
                itemBounds[index << 2 | 0] = contentWidth - itemBounds[index << 2 | 2] >> 1;
            }
        }
        // The first pass lays out without arrows. If the content is too tall, or a resizable final
        // layout could fit at least three rows between arrows, a second pass reserves arrow space,
        // places the arrows and stops.
        boolean trimmed = false;
        do {
            if (trimmed) {
                contentTop = contentStartY + upArrowHeight;
                visibleHeight = visibleHeightWithArrows;
                arrowCenterX = viewWidth >> 1;
                upArrowY = contentTop - upArrowHeight + (upArrowHeight >> 1);
                downArrowY = contentTop + visibleHeight + (downArrowHeight >> 1);
            } else {
                visibleHeight = availableHeight;
            }
            // Layout 1 keeps 3 pixels clear at top and bottom. A final pass also trims the height
            // to whole text rows and splits the remainder: 94 pixels with rows of 15 becomes 90,
            // and contentTop moves down by 2.
            if (layout == 1) {
                contentTop += 3;
                visibleHeight -= 6;
                if (!measureOnly) {
                    int altStep = altFontHeight + 3;
                    contentTop += visibleHeight % altStep >> 1;
                    visibleHeight = visibleHeight / altStep * altStep;
                }
            }
            int currentY = 0;
            for (int index = 0; index < itemCount; index++) {
                itemBounds[(index << 2) + 1] = currentY;
                currentY += itemBounds[(index << 2) + 3];
                // In layout 1 each item starts on a row boundary. Heights of 30 and 16 with rows
                // of 15 put item 1 at 30, and the running total of 46 rounds up to 60.
                if (layout == 1 && currentY != 0) {
                    currentY = ((currentY - 1) / (altFontHeight + 3) + 1) * (altFontHeight + 3);
                }
            }
            if (itemCount > 0) {
                contentHeight = itemBounds[(itemCount - 1 << 2) + 1] + itemBounds[(itemCount - 1 << 2) + 3];
            }
            if (trimmed) {
                trimmed = false;
            } else if (contentHeight > visibleHeight) {
                trimmed = true;
            } else if (!measureOnly && resizable) {
                if (layout == 0 && visibleHeightWithArrows / rowHeight >= 3) {
                    trimmed = true;
                } else if (layout == 1 && visibleHeightWithArrows / (altFontHeight + 3) >= 3) {
                    trimmed = true;
                }
            }
        } while (trimmed);
    }

    /**
     * Works out each item's width and height. In layout 0, leftPadding becomes the text offset and
     * rightPadding the minimum height. A final pass clears itemLabels after storing the lines, so
     * later passes reuse itemWrappedLines rather than wrapping the text again.
     */
    protected void measureItems(int leftPadding, int rightPadding, boolean measureOnly) {
        for (int index = 0; index < itemCount; index++) {
            int pad = 3;
            int reservedRight = 0;
            int widthUsed = 0;
            if (layout == 0) {
                widthUsed = leftPadding;
                reservedRight = rightPadding;
            }
            itemOffsetX[index] = widthUsed;
            int totalWidth = 0;
            int textWidth = reservedRight;
            // A choice reserves the width of its widest label in the focus font plus 3 pixels on
            // each side.
            if (itemTypes[index] == 5) {
                itemValueSpace[index] = 0;
                int labelWidth = 0;
                if (itemValueLabels[index] != null) {
                    for (int labelIndex = 0; labelIndex < itemValueLabels[index].length; labelIndex++) {
                        String choiceLabel = itemValueLabels[index][labelIndex];
                        if (choiceLabel != null) {
                            labelWidth = Math.max(labelWidth, focusFont.textWidth(choiceLabel));
                        }
                    }
                    labelWidth += pad << 1;
                }
                itemValueWidths[index] = labelWidth;
                totalWidth += labelWidth;
            }
            // A slider reserves 4 pixels, plus 5 for every state beyond two, plus 6 of padding.
            // Five states give 4 + 15 + 6 = 25 pixels.
            if (itemTypes[index] == 4) {
                int sliderWidth = 4;
                int valueCount = itemValueMax[index] - 2;
                sliderWidth += valueCount * 5;
                sliderWidth += pad << 1;
                itemValueSpace[index] = sliderWidth;
                itemValueWidths[index] = 0;
                totalWidth += sliderWidth;
            }
            if (layout == 1) {
                itemWrapCount[index] = 0;
            }
            if (layout == 0) {
                totalWidth += widthUsed;
            }
            String[] linesToMeasure = itemWrappedLines[index];
            String text = itemLabels[index];
            // Layout 1 wraps the label to whatever width the value area leaves; layout 0 keeps it
            // as a single line.
            if (text != null && layout != 0) {
                int availableWidth = contentWidth - (pad << 1) - totalWidth;
                activeFont = (layout == 0) ? focusFont : altFont;
                linesToMeasure = wrapLines(text, availableWidth, 0, 0, true);
            } else if (text != null) {
                linesToMeasure = new String[]{text};
            }
            int rowHeight = 0;
            if (linesToMeasure != null) {
                int widestLine = 0;
                for (int lineIndex = 0; lineIndex < linesToMeasure.length; lineIndex++) {
                    String lineText = linesToMeasure[lineIndex];
                    int lineWidth = 0;
                    if (layout != 0) {
                        lineWidth = altFont.textWidth(lineText);
                    } else {
                        lineWidth = focusFont.textWidth(lineText);
                    }
                    widestLine = Math.max(widestLine, lineWidth);
                }
                // The text width is capped to the space left and then padded by 3 on each side. In
                // layout 1 the height is one alt-font row plus 3 per line, and in layout 0 it is
                // the focus font height plus 6.
                widestLine = Math.min(widestLine, contentWidth - totalWidth - (pad << 1));
                itemTextWidths[index] = widestLine + (pad << 1);
                totalWidth += itemTextWidths[index];
                rowHeight = (layout != 0) ? (altFontHeight * linesToMeasure.length + 3 * linesToMeasure.length) : (focusFontHeight + 6);
                rowHeight = Math.max(textWidth, rowHeight);
                if (!measureOnly) {
                    itemLabels[index] = null;
                }
                itemWrappedLines[index] = linesToMeasure;
            }
            if (layout == 1 && linesToMeasure == null) {
                totalWidth += widthUsed;
            }
            // In a final layout a slider or choice takes the full content width, so its value is
            // drawn against the right edge.
            if (measureOnly == false && (itemTypes[index] == 5 || itemTypes[index] == 4)) {
                totalWidth = contentWidth;
            }
            // In layout 0 every item that has text gets the shared row height; an item with no
            // text keeps a height of 0.
            if (layout == 0 && rowHeight > 0) {
                rowHeight = this.rowHeight;
            }
            itemBounds[(index << 2) + 2] = totalWidth;
            itemBounds[(index << 2) + 3] = rowHeight;
        }
    }

    /**
     * Only the first title line scrolls, across the title width minus 6 pixels of padding.
     */
    protected void updateTitleMarquee(int delta) {
        // Fields: titleLines, normalFont, titleTextWidth
        String[] lines = null;
        if (titleLines != null) {
            lines = titleLines;
        }
        if (lines != null) {
            marqueeTime = savedTitleTime;
            String[] lines2 = lines;
            marqueeOffset = savedTitleOffset;
            marqueeDirection = savedTitleDirection;
            stepMarquee(delta, normalFont.textWidth(lines2[0]), titleTextWidth - 6);
            savedTitleOffset = marqueeOffset;
            savedTitleDirection = marqueeDirection;
            savedTitleTime = marqueeTime;
        }
    }

    /**
     * Only the selected item's first line scrolls. Its state sits in the selectedMarquee fields,
     * so moving the focus with focusItem restarts it.
     */
    protected void updateSelectedMarquee(int pageIdx, int delta) {
        if (pageIdx == selectedIndex && itemWrappedLines[pageIdx] != null) {
            marqueeTime = selectedMarqueeTime;
            String[] lines = itemWrappedLines[pageIdx];
            if (lines != null) {
                marqueeOffset = selectedMarqueeOffset;
                marqueeDirection = selectedMarqueeDirection;
                stepMarquee(delta, focusFont.textWidth(lines[0]), itemTextWidths[pageIdx] - (3 << 1));
                selectedMarqueeOffset = marqueeOffset;
                selectedMarqueeDirection = marqueeDirection;
            }
            selectedMarqueeTime = marqueeTime;
        }
    }

    /**
     * Moves the marquee one pixel every 40 time units, bouncing between -25 and the overflow + 25.
     * Painting keeps the shift between 0 and the overflow, so the text stays still for about 25
     * steps at each end. With 30 pixels of overflow the offset runs from -25 to 55. Text that fits
     * keeps offset 0.
     */
    protected void stepMarquee(int delta, int width, int idx) {
        int totalWidth = width - idx;
        if (totalWidth <= 0) {
            marqueeOffset = 0;
        } else {
            int speedBias = 25;
            int startBias = -speedBias;
            totalWidth += speedBias;
            marqueeTime -= delta;
            while (marqueeTime < 0) {
                if (marqueeDirection == 1) {
                    marqueeOffset++;
                } else {
                    marqueeOffset--;
                }
                if (marqueeOffset > totalWidth) {
                    marqueeOffset = totalWidth;
                    marqueeDirection = 0;
                } else if (marqueeOffset < startBias) {
                    marqueeOffset = startBias;
                    marqueeDirection = 1;
                }
                marqueeTime += 40;
            }
        }
    }

    /**
     * The header gradient is drawn in 2-pixel bands and the main background in 3-pixel bands.
     */
    protected void paintHeaderBackground(Graphics graphics, int dx, int dy, int width, int height) {
        fillGradient(graphics, dx, dy, width, height, headerGradientStart, headerGradientEnd, 2);
    }

    protected void paintBackground(Graphics graphics, int dx, int dy, int width, int height) {
        fillGradient(graphics, dx, dy, width, height, gradientStart, gradientEnd, 3);
    }

    /**
     * Index -2 tells paintItemText to draw the title lines with the normal font.
     */
    protected void paintTitleLines(Graphics graphics, int dx, int dy, int end) {
        // Fields: titleTextWidth, titleOffsetX
        int fillWidth = titleTextWidth;
        paintItemText(graphics, -2, dx + titleOffsetX, dy, fillWidth, end);
    }

    /**
     * Parameters are the item's x, y, width, height and the view's origin x. The layout-0
     * selection bar covers the whole content width. In layout 1 an item with text ignores its x
     * offset. Choice and slider values are drawn against the item's right edge after the label.
     */
    protected void paintItem(Graphics graphics, int pageIdx, int x, int y, int width, int height, int centerX) {
        // Fields: itemTextWidths, itemOffsetX, layout, selectedIndex, selectionColor, contentLeft, contentWidth, itemTypes
        int fillWidth = 3;
        int start = itemTextWidths[pageIdx];
        int end = itemOffsetX[pageIdx];
        if (layout == 1 && start > 0) {
            end = 0;
        }
        if (pageIdx == selectedIndex && layout == 0) {
            graphics.setColor(selectionColor);
            graphics.fillRect(centerX + contentLeft, y, contentWidth, height);
        }
        paintItemText(graphics, pageIdx, x + end, y, start, height);
        if (itemTypes[pageIdx] == 5) {
            paintChoice(graphics, pageIdx, x, y, width, height);
        }
        if (itemTypes[pageIdx] == 4) {
            paintSlider(graphics, pageIdx, x, y, width, height);
        }
    }

    /**
     * Draws either the title (index -2) or an item's text. Layout 1 items draw several wrapped
     * lines; everything else draws a single line, centred vertically. Anchor 20 is Graphics.TOP
     * combined with Graphics.LEFT.
     */
    protected void paintItemText(Graphics graphics, int pageIdx, int x, int y, int width, int height) {
        // Fields: titleLines, itemWrappedLines, layout, itemOffsetX, itemWrapCount, itemAlign, normalFontHeight, normalFont, altFontHeight, altFont, focusFontHeight, focusFont, titleTextWidth, savedTitleOffset, selectedIndex, selectedMarqueeOffset, itemTextWidths
        int fillWidth = 3;
        String[] lines = pageIdx == -2 ? titleLines : itemWrappedLines[pageIdx];
        if (lines != null) {
            int textLeft = x + fillWidth;
            ShadowedText font;
            int fontHeight;
            if (pageIdx == -2) {
                fontHeight = normalFontHeight;
                font = normalFont;
            } else if (layout != 0) {
                fontHeight = altFontHeight;
                font = altFont;
            } else {
                fontHeight = focusFontHeight;
                font = focusFont;
            }
            if (pageIdx != -2 && layout == 1) {
                int rowHeight = fontHeight + 3;
                int startY = y;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                int firstVisible = 0;
                if (startY < clipY) {
                    firstVisible = (clipY - startY) / rowHeight;
                }
                int remainingHeight = clipY + clipHeight - (startY + firstVisible * rowHeight);
                int finalVisible = Math.min(firstVisible + (remainingHeight == 0 ? 0 : (remainingHeight - 1) / rowHeight + 1), itemWrappedLines[pageIdx].length);
                int firstLineIndent = 0;
                int wrappedLineIndent = 0;
                if (layout == 1) {
                    firstLineIndent = itemOffsetX[pageIdx];
                    wrappedLineIndent = itemWrapCount[pageIdx];
                }
                int lineIndex = firstVisible;
                while (lineIndex < finalVisible) {
                    String lineText = itemWrappedLines[pageIdx][lineIndex];
                    int drawX = textLeft;
                    int drawY = startY + rowHeight * lineIndex;
                    if (lineIndex >= wrappedLineIndent) {
                        boolean perItemAlign = false;
                        boolean shouldCenter = (perItemAlign && (itemAlign[pageIdx] & 1) != 0)
                                || (!perItemAlign && (options & 1) != 0);
                        if (shouldCenter) {
                            drawX += (width - font.textWidth(lineText) >> 1) - fillWidth;
                        }
                    } else {
                        drawX += firstLineIndent;
                    }
                    font.drawText(graphics, lineText, drawX, drawY, 20);
                    lineIndex++;
                }
            } else {
                // A line wider than its box is clipped to the box and shifted left by its marquee
                // offset, limited to the overflow. A negative offset leaves the text unshifted,
                // which gives the pause at the start.
                int baseY = y + (height - fontHeight >> 1);
                int textWidth = font.textWidth(lines[0]);
                boolean fits = textWidth <= width - fillWidth * 2;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if (!fits) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int clippedLeft = Math.max(clipX, textLeft);
                    int clippedTop = Math.max(clipY, y);
                    graphics.setClip(clippedLeft, clippedTop, Math.max(clippedLeft, Math.min(clipRight, textLeft + (width - fillWidth * 2))) - clippedLeft, Math.max(clippedTop, Math.min(clipBottom, y + height)) - clippedTop);
                    if (pageIdx == -2) {
                        if (savedTitleOffset >= 0) {
                            textLeft -= Math.min(textWidth - (titleTextWidth - (fillWidth << 1)), savedTitleOffset);
                        }
                    } else if (pageIdx == selectedIndex && selectedMarqueeOffset >= 0) {
                        textLeft -= Math.min(textWidth - (itemTextWidths[pageIdx] - (fillWidth << 1)), selectedMarqueeOffset);
                    }
                }
                font.drawText(graphics, lines[0], textLeft, baseY, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Draws itemValueMax - 1 bars, 4 pixels wide and 5 apart, with heights rising in proportion
     * and bottoms aligned. With four bars and a 12-pixel font the heights are 3, 6, 9 and 12. Bars
     * up to the current value use the first colour.
     */
    protected void paintSlider(Graphics graphics, int pageIdx, int x, int y, int width, int height) {
        // Fields: itemValueWidths, itemValueSpace, itemValueMax, focusFontHeight, itemCurrentValue
        int fillWidth = 3;
        int sliderLeft = x + width - itemValueWidths[pageIdx] - itemValueSpace[pageIdx];
        int count = itemValueMax[pageIdx] - 1;
        int currentValue = itemCurrentValue[pageIdx];
        for (int barIndex = 1; barIndex <= count; barIndex++) {
            int barLeft = sliderLeft + (barIndex - 1) * 5 + fillWidth;
            int barBottom = y + (height + focusFontHeight >> 1);
            int barHeight = focusFontHeight * barIndex / count;
            if (currentValue >= barIndex) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16776960);
                graphics.setColor(7775222);
            }
            graphics.fillRect(barLeft, barBottom - barHeight, 4, barHeight);
        }
    }

    /**
     * The label for the current value is drawn just after the value space, in the focus font when
     * the item is selected. The current value is used as an array index, so it must lie within the
     * label array.
     */
    protected void paintChoice(Graphics graphics, int pageIdx, int x, int y, int width, int height) {
        // Fields: itemValueWidths, itemValueSpace, itemCurrentValue, itemValueLabels, selectedIndex, focusFontHeight, normalFont, focusFont
        int fillWidth = 3;
        int valueLeft = itemValueWidths[pageIdx];
        int viewportLeft = itemValueSpace[pageIdx];
        valueLeft = x + width - valueLeft - viewportLeft;
        int currentValue = itemCurrentValue[pageIdx];
        if (itemValueLabels[pageIdx] != null) {
            String choiceLabel = itemValueLabels[pageIdx][currentValue];
            if (choiceLabel != null) {
                valueLeft += viewportLeft + fillWidth;
                int drawY = y + (height - focusFontHeight >> 1);
                if (pageIdx == selectedIndex) {
                    focusFont.drawText(graphics, choiceLabel, valueLeft, drawY, 20);
                } else {
                    normalFont.drawText(graphics, choiceLabel, valueLeft, drawY, 20);
                }
            }
        }
    }

    /**
     * Resets the device soft keys and registers the slot keys again, leaving out slot 0 while the
     * selected item is locked. When focusItem has just run, it returns before resetting the
     * marquee timer, because focusItem already reset it.
     */
    protected void refreshSoftKeys() {
        Device.reset();
        int itemType = (itemTypes != null && selectedIndex < itemTypes.length && selectedIndex != -1)
                ? itemTypes[selectedIndex] : -1;
        int locked = (itemLocked != null && selectedIndex < itemLocked.length && selectedIndex != -1)
                ? itemLocked[selectedIndex] : 0;
        if (commandKeys[0] != -1 && locked != 1) {
            Device.setSoftKey(commandKeys[0], 0);
        }
        if (commandKeys[1] != -1) {
            Device.setSoftKey(commandKeys[1], 0);
        }
        if (layout == 1) {
            scrollOffset = 0;
            scrollCarry = 0;
        }
        if (pendingScroll) {
            pendingScroll = false;
            return;
        }
        selectedMarqueeTime = 0;
    }

    /**
     * Searches forward from the entry after pageIdx, wrapping round and checking pageIdx itself
     * last. From 3 with four items it checks 0, 1, 2, then 3. An input of -1 starts at 0.
     */
    protected int nextSelectable(int pageIdx) {
        if (itemCount == 0) {
            return -1;
        }
        int searchIndex = pageIdx;
        for (int remaining = itemCount; remaining > 0; remaining--) {
            searchIndex = (searchIndex + 1) % itemCount;
            if (isSelectable(searchIndex)) {
                return searchIndex;
            }
        }
        return -1;
    }

    /**
     * An input of -1 is treated as 0, so the search starts from the last item.
     */
    protected int previousSelectable(int pageIdx) {
        if (itemCount == 0) {
            return -1;
        }
        if (pageIdx == -1) {
            pageIdx = 0;
        }
        int searchIndex = pageIdx;
        for (int remaining = itemCount; remaining > 0; remaining--) {
            searchIndex = (searchIndex + itemCount - 1) % itemCount;
            if (isSelectable(searchIndex)) {
                return searchIndex;
            }
        }
        return -1;
    }

    protected boolean isSelectable(int pageIdx) {
        return itemTypes[pageIdx] == 0 || itemTypes[pageIdx] == 3 || itemTypes[pageIdx] == 4 || itemTypes[pageIdx] == 5 || itemTypes[pageIdx] == 7;
    }

    /**
     * Greedy wrapping using per-character widths, with the shadow width taken off the limit. A
     * line that overflows breaks at its last space, which is dropped; failing that, just after a
     * '.' or '/'; failing that, before the character that overflowed. indentWidth narrows the
     * first indentLines lines. An empty string gives one empty line.
     */
    protected static String[] wrapLines(String text, int maxWidth, int indentWidth, int indentLines, boolean useActiveFont) {
        char[] separators = new char[]{'.', '/'};
        if (useActiveFont) {
            maxWidth -= Draw.activeFont.shadowWidth();
        }
        int lineStart = 0;
        int segmentEnd = 0;
        int length = text.length();
        Vector lines = new Vector();
        int lineCount = 0;
        if (text.length() == 0) {
            lines.addElement(text);
        }

        while (segmentEnd < length) {
            // Segments are split at the literal two-character sequence backslash and 'n'
            segmentEnd = text.indexOf("\\n", lineStart);
            if (segmentEnd == -1) {
                segmentEnd = length;
            }

            boolean segmentDone = false;
            while (!segmentDone) {
                int i = lineStart;
                int lineWidth = 0;
                int lastSpacePos = -1;
                int effectiveMaxWidth = maxWidth;

                if (lineCount < indentLines) {
                    effectiveMaxWidth -= indentWidth;
                }

                // With 6-pixel characters and a limit of 40, "hello world" stops after 'w' at 42
                // pixels. It breaks before the space at index 5, giving "hello", and the next line
                // starts at 'w'.
                while (lineWidth <= effectiveMaxWidth && i < segmentEnd) {
                    char currentChar = text.charAt(i);
                    int charWidth;

                    if (useActiveFont) {
                        charWidth = Draw.activeFont.charWidth(currentChar);
                    } else {
                        charWidth = Draw.measureFont.charWidth(currentChar);
                    }

                    lineWidth += charWidth;
                    ++i;

                    if (currentChar == ' ') {
                        lastSpacePos = i;
                    }
                }

                if (i == segmentEnd && lineWidth <= effectiveMaxWidth) {
                    segmentDone = true;
                } else if (lastSpacePos != -1) {
                    i = lastSpacePos - 1;
                } else {
                    i = i - 1;
                    boolean foundSeparator = false;

                    for (int scanPos = i; scanPos > lineStart && !foundSeparator; --scanPos) {
                        char scanChar = text.charAt(scanPos);
                        int separatorIndex = separators.length;

                        while (--separatorIndex >= 0 && !foundSeparator) {
                            if (scanChar == separators[separatorIndex]) {
                                i = scanPos + 1;
                                foundSeparator = true;
                            }
                        }
                    }
                }

                lines.addElement(text.substring(lineStart, i));
                ++lineCount;

                // After a finished segment, i skips the two characters of the line-break sequence;
                // after a space break, it skips the space.
                if (segmentDone && i < length) {
                    i += 2;
                } else if (lastSpacePos != -1) {
                    ++i;
                }
                lineStart = i;
            }
        }

        String[] result = new String[lines.size()];

        for (int index = 0; index < result.length; ++index) {
            result[index] = (String) lines.elementAt(index);
        }

        // The font is cleared so every caller has to set it again before the next call.
        if (useActiveFont) {
            Draw.activeFont = null;
        } else {
            measureFont = null;
        }

        return result;
    }

    /**
     * Clears the items one by one through removeItem, so the selection may move as each is
     * removed.
     */
    public void clearItems() {
        // Field: itemTypes
        if (itemTypes == null) {
            return;
        }
        for (int index = 0; index < itemCount; index++) {
            removeItem(index);
        }
    }
}

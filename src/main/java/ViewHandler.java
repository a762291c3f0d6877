import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cell drawing and layout callbacks. Most methods take the cell index as their first argument, and
 * several draw into a Draw rather than a raw Graphics.
 */
public interface ViewHandler {
    
    
    public void drawCellBox(int i, Draw g, int cx, int cy);
    
    public void drawCell(int i, Graphics g);
    
    
    public void drawStatusCell(int i, Draw g, int cx, String cy, SpriteAnimation index, Image[] cellState, int statusSprite, int barCount, int flags);
    
    
    public void drawCellAt(int i, Draw g, int flags);
    
    
    public void drawTwoLineCell(int i, Draw g, int cx, int cy, String line1, String line2, SpriteAnimation index, Image[] cellState, int statusSprite, int flags);
    
    
    public void drawDetailedCell(int i, Draw g, int cx, String cy, SpriteAnimation line1, Image[] line2, String[] line3, SpriteAnimation index, Image[] cellState, int statusSprite);
    
    
    public void drawLabeledIcon(int i, Draw g, String line1, Image line2, int line3);
    
    
    public void drawSpriteAt(int i, Draw g, int line1, int line2, int line3);
    
    
    public void setCellState(int i, int index, int stringMetrics2);
    
    public void setEnabled(int i, boolean flag);
    
    public void resetCells();
    
    public void moveCell(int dx, int dy);
    
    public void resizeCell(int newWidth, int newHeight);
    
    
    /**
     * Ties a cell to the menu screen that lays it out.
     */
    public void attachCell(int dx, MenuScreen dy, int newWidth);
    
    
    public boolean isCellActive(int cellIndex);
    
    
    public boolean isCellLocked(int cellGroup);
    
    
    public String getCellText(int index, int cellGroup, int index2);
    
    
    public int getCellWidth(int i);
    
    
    public int getCellHeight(int i);
    
    
    public void focusCell(int dx, int dy);
    
    
    public void scrollCell(int dx, int dy);
    
    
    public void refreshCells();
    
    
    public int getCellIndex(int index, int cellGroup);
    
    
    public boolean isCellHit(int index, int cellGroup);
    
    
    public int getCellX(int i);
    
    
    /**
     * Draws cell i with the given Graphics, taking layout from the given menu screen.
     */
    public void drawCellWith(int i, Graphics g, MenuScreen cellState);
    
    
    public void selectCell(int i, int cellState);
    
    
    public boolean isVisible(int cellIndex);
    
    
    public void layoutCell(int index, int cellGroup, MenuScreen index2);
    
    
    public void drawCaption(int i, Draw g, int cx, int cy, String line1, SpriteAnimation line2, Image[] cellState, int statusSprite);
    
    public void drawEmptyCell(int i, Draw g);
    
    public void drawCellLayer(Graphics g, int i);

}//end interface

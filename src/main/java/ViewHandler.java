import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen callbacks that GameHost calls. Most methods take a screen id as their first argument, and
 * several set up that screen's menu, a Draw.
 */
public interface ViewHandler {
    
    
    public void drawCellBox(int screenId, Draw menu, int cx, int cy);
    
    public void paintScreen(int screenId, Graphics g);
    
    
    public void addSlider(int screenId, Draw menu, int item, String label, SpriteAnimation icon, Image[] images, int value, int maxValue, int action);
    
    
    public void setMenuStyle(int screenId, Draw menu, int style);
    
    
    public void addTwoLineItem(int screenId, Draw menu, int item, int kind, String label, String line2, SpriteAnimation icon, Image[] images, int extra, int action);
    
    
    public void addChoice(int screenId, Draw menu, int item, String label, SpriteAnimation icon, Image[] images, String[] valueLabels, SpriteAnimation valueIcon, Image[] valueImages, int action);
    
    
    public void setMenuTitle(int screenId, Draw menu, String title, Image image, int align);
    
    
    public void drawSpriteAt(int screenId, Draw menu, int x, int y, int anchor);
    
    
    public void handleKey(int screenId, int keyCode, int kind);
    
    public void setEnabled(int i, boolean flag);
    
    public void pause();
    
    public void loadResource(int kind, int index);
    
    public void prepareScreen(int screenId, int unused);
    
    
    /**
     * Sets up the menu of screen screenId: stage 1 comes before its items are added, stage 2 after.
     */
    public void prepareMenu(int screenId, MenuScreen menu, int stage);
    
    
    public boolean isCellActive(int cellIndex);
    
    
    public boolean isCellLocked(int screenId);
    
    
    public String getItemLabel(int item, int textId, int screenId);
    
    
    public int getCellWidth(int kind);
    
    
    public int getCellHeight(int screenId);
    
    
    public void freeResource(int kind, int index);
    
    
    public void scrollCell(int dx, int dy);
    
    
    public void refreshCells();
    
    
    public int updateScreen(int screenId, int timeDelta);
    
    
    public boolean isCellHit(int index, int cellGroup);
    
    
    public int getCellX(int i);
    
    
    /**
     * Paints screen screenId with the given Graphics, drawing the given menu screen.
     */
    public void paintMenu(int screenId, Graphics g, MenuScreen menu);
    
    
    public void runAction(int screenId, int action);
    
    
    public boolean isVisible(int condition);
    
    
    public void enterScreen(int prevScreenId, int screenId, MenuScreen menu);
    
    
    public void addItem(int screenId, Draw menu, int item, int kind, String label, SpriteAnimation icon, Image[] images, int action);
    
    public void setMenuBounds(int screenId, Draw menu);
    
    public void paintLoading(Graphics g, int progress);

}//end interface

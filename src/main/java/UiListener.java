import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parameters are unnamed, so the class implementing this interface defines what each callback's
 * values mean.
 */
public interface UiListener
{
    void setPlayerState(final int p0, final int p1, final int p2);
    
    void moveCursor(final int p0, final int p1);
    
    void refresh();
    
    void selectItem(final int p0, final int p1);
    
    void showDialog(final String p0, final Image p1, final int p2);
    
    void showMenu(final int p0, final int p1, final String p2, final Image[] p3, final int p4);
    
    void drawLabel(final Graphics p0, final int p1, final int p2);
    
    int[] getColumnData(final int p0);
    
    void setCell(final int p0, final int p1);
}

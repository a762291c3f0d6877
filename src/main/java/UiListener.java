import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or text page as its callers build, lay out, tick, paint and feed keys to it (Draw).
 */
public interface UiListener
{
    void init(final int layout, final int itemCount, final int options);
    
    void setSize(final int maxWidth, final int maxHeight);
    
    void refresh();
    
    void setCommandKey(final int key, final int slot);
    
    void setTitle(final String title, final Image image, final int align);
    
    void addItem(final int index, final int type, final String text, final Image[] images, final int result);
    
    void paint(final Graphics graphics, final int x, final int y);
    
    int[] update(final int delta);
    
    void handleKey(final int key, final int event);
}

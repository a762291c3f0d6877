import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text with an optional one-pixel outline.
 */
public class ShadowedText
{
	/** Font used for text rendering. */
	private Font font;

	/** RGB color of the text fill. */
	private int textColor;

	/** RGB color of the outline, or -1 if no outline. */
	private int shadowColor;

	/** Whether the outline is enabled. */
	private boolean shadowed;

	public ShadowedText(Image image, DataInputStream reader, Font font, int textColor, int shadowColor)
	{
		this.font = font;
		this.textColor = textColor;
		this.shadowColor = shadowColor;
		shadowed = (shadowColor != -1);
	}

	/**
	 * The outline adds one pixel on each side, so two are added to the width; lineHeight does the
	 * same vertically.
	 */
	public final int textWidth(String text)
	{
		return font.stringWidth(text) + (shadowed ? 2 : 0);
	}

	public int charWidth(char c)
	{
		return font.charWidth(c);
	}

	public int shadowWidth()
	{
		return (shadowed) ? 2 : 0;
	}

	public final int lineHeight()
	{
		return font.getHeight() + (shadowed ? 2 : 0);
	}

	public void drawText(Graphics g, String str, int x, int y, int anchor)
	{
		g.setFont(font);

		int currentColor = g.getColor();

		if (shadowed)
		{
			// keep the outline inside the anchored box
			if ((anchor & Graphics.LEFT) != 0) x++;
			else if ((anchor & Graphics.RIGHT) != 0) x--;

			if ((anchor & Graphics.TOP) != 0) y++;
			else if ((anchor & Graphics.BOTTOM) != 0) y--;

			g.setColor(shadowColor);

			// Four copies offset by one pixel up, left, right and down form the outline; the fill
			// drawn afterwards covers their centre.
			g.drawString(str, x, y - 1, anchor);
			g.drawString(str, x - 1, y, anchor);
			g.drawString(str, x + 1, y, anchor);
			g.drawString(str, x, y + 1, anchor);
		}

		g.setColor(textColor);
		g.drawString(str, x, y, anchor);

		// Restores the caller's color; the font set above stays in place.
		g.setColor(currentColor);
	}
}

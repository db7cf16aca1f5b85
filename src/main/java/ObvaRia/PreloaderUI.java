/*
 * Paints a black full-screen loading card with "Loading..." in white, its baseline centred on the
 * screen; the canvas keeps no state, so every repaint draws the same.
 */
package ObvaRia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Ecranul de incarcare, afisat cat se incarca cursa sau meniul
public class PreloaderUI extends Canvas {
	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.drawString("Loading...", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}
}

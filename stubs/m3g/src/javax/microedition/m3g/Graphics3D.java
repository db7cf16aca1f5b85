// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

// Render clears the viewport and draws the World's Background image; the meshes are not drawn.
public class Graphics3D {
	private static Graphics3D instance;
	private Graphics target;
	private int x, y, width, height;

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	// As on the phone, a target stays bound until releaseTarget: binding again throws.
	public void bindTarget(Object target) {
		if (this.target != null)
			throw new IllegalStateException("a target is already bound");
		this.target = (Graphics) target;
	}

	public void setViewport(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void render(World world) {
		target.setColor(0);
		target.fillRect(x, y, width, height);
		if (world.background != null && world.background.image != null)
			target.drawImage(world.background.image.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void releaseTarget() {
		target = null;
	}
}

// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

public class Background extends Object3D {
	Image2D image;

	public void setImage(Image2D image) {
		this.image = image;
	}
}

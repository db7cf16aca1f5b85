// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	int blending;

	public void setBlending(int mode) {
		blending = mode;
	}
}

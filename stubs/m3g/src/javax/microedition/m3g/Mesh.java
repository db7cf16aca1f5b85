// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

// The loaded placeholder meshes have no vertices, only their one Appearance.
public class Mesh extends Node {
	Appearance appearance = new Appearance();

	Mesh() {
	}

	public Appearance getAppearance(int index) {
		return appearance;
	}

	public void setAppearance(int index, Appearance appearance) {
		this.appearance = appearance;
	}
}

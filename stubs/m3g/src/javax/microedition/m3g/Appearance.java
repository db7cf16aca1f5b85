// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

public class Appearance extends Object3D {
	CompositingMode compositingMode;
	PolygonMode polygonMode;

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}
}

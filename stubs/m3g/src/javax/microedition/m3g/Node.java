// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	Node parent;
	boolean renderingEnable = true;

	public void setRenderingEnable(boolean enable) {
		renderingEnable = enable;
	}

	protected Object clone() throws CloneNotSupportedException {
		Node copy = (Node) super.clone();
		copy.parent = null;
		return copy;
	}
}

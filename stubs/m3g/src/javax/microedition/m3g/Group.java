// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	Vector children = new Vector();

	public void addChild(Node child) {
		children.addElement(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		if (children.removeElement(child))
			child.parent = null;
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < children.size(); i++)
			found = ((Node) children.elementAt(i)).find(userID);
		return found;
	}

	// The placeholder scenes hold no geometry, so a ray never hits anything.
	public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
		return false;
	}

	protected Object clone() throws CloneNotSupportedException {
		Group copy = (Group) super.clone();
		copy.children = new Vector();
		for (int i = 0; i < children.size(); i++)
			copy.addChild((Node) ((Node) children.elementAt(i)).duplicate());
		return copy;
	}
}

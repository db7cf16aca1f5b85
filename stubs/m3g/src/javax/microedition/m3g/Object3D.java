// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
	int userID;

	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	public Object3D duplicate() {
		try {
			return (Object3D) clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e.toString());
		}
	}

	// Nothing is animated: the placeholder scenes hold no animation tracks.
	public int animate(int time) {
		return Integer.MAX_VALUE;
	}
}

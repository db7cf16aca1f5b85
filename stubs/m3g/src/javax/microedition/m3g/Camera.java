// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

public class Camera extends Node {
	public static final int GENERIC = 48;
	public static final int PERSPECTIVE = 50;
	int projection = GENERIC;
	float[] params = new float[4];

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		projection = PERSPECTIVE;
		params = new float[] {fovy, aspectRatio, near, far};
	}

	public int getProjection(float[] params) {
		if (projection != GENERIC)
			System.arraycopy(this.params, 0, params, 0, 4);
		return projection;
	}
}

// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	float[] translation = new float[3];
	// Orientation as a unit quaternion: x, y, z, w.
	float[] orientation = {0, 0, 0, 1};

	public void translate(float tx, float ty, float tz) {
		translation[0] += tx;
		translation[1] += ty;
		translation[2] += tz;
	}

	public void setTranslation(float tx, float ty, float tz) {
		translation = new float[] {tx, ty, tz};
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		orientation = quaternion(angle, ax, ay, az);
	}

	// Multiplies the orientation from the right by the given rotation.
	public void preRotate(float angle, float ax, float ay, float az) {
		float[] q = orientation, r = quaternion(angle, ax, ay, az);
		orientation = new float[] {
			q[3] * r[0] + q[0] * r[3] + q[1] * r[2] - q[2] * r[1],
			q[3] * r[1] - q[0] * r[2] + q[1] * r[3] + q[2] * r[0],
			q[3] * r[2] + q[0] * r[1] - q[1] * r[0] + q[2] * r[3],
			q[3] * r[3] - q[0] * r[0] - q[1] * r[1] - q[2] * r[2]};
	}

	private static float[] quaternion(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0)
			return new float[] {0, 0, 0, 1};
		double half = Math.toRadians(angle) / 2;
		float s = (float) Math.sin(half) / len;
		return new float[] {ax * s, ay * s, az * s, (float) Math.cos(half)};
	}

	protected Object clone() throws CloneNotSupportedException {
		Transformable copy = (Transformable) super.clone();
		copy.translation = (float[]) translation.clone();
		copy.orientation = (float[]) orientation.clone();
		return copy;
	}
}

// Stand-in for the phone's M3G API (JSR 184), which no registry serves: a plain scene graph that
// lets the game run in MicroEmulator. It draws no 3D; see README.md.
package javax.microedition.m3g;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

// Reads the blank placeholder scenes in stubs/m3g/scenes, not the M3G file format: one node a line,
// "type userID parentUserID", with "-" as the parent of a root. The first Camera under a World
// becomes its active camera. Lines starting with # are comments.
public class Loader {
	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
		Hashtable byID = new Hashtable();
		Vector roots = new Vector();
		World world = null;
		for (String line; (line = reader.readLine()) != null;) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 3 || f[0].startsWith("#"))
				continue;
			Node node;
			if (f[0].equals("World"))
				node = new World();
			else if (f[0].equals("Group"))
				node = new Group();
			else if (f[0].equals("Mesh"))
				node = new Mesh();
			else if (f[0].equals("Camera"))
				node = new Camera();
			else
				throw new IOException(name + ": unknown node type " + f[0]);
			node.userID = Integer.parseInt(f[1]);
			byID.put(f[1], node);
			if (f[2].equals("-"))
				roots.addElement(node);
			else if (byID.get(f[2]) instanceof Group)
				((Group) byID.get(f[2])).addChild(node);
			else
				throw new IOException(name + ": no parent group " + f[2]);
			if (world == null && node instanceof World)
				world = (World) node;
			if (world != null && world.activeCamera == null && node instanceof Camera)
				world.activeCamera = (Camera) node;
		}
		reader.close();
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}
}

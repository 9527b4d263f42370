/*
 * Computes the six corners of a regular hexagon with unit radius once, in a static block, and
 * creates one shared model that holds a texture array id and no raw model.
 */
package hexagon.model;

import org.joml.Vector2f;

public class HexagonModel extends TexturedModel {

	public static final Vector2f points[] = new Vector2f[6];
	public static final float x60;
	public static final float y60;

	public static float[] vertices;
	public static float[] texCoords;
	public static int[] indices;

	public static HexagonModel theModel;

	static {
		vertices = new float[18];
		texCoords = new float[12];
		indices = new int[12];
		// corners of a regular hexagon with unit radius
		for (int i = 0; i < points.length; i++) {
			// Corner i lies at i times 60 degrees, so corner 1 gives x60 of about 0.5 and y60 of
			// about 0.866.
			points[i] = new Vector2f((float) Math.cos(Math.PI * (i / 3.0)), (float) Math.sin(Math.PI * (i / 3.0)));
		}
		x60 = points[1].x;
		y60 = points[1].y;
	}

	public static void init() {
		// Needs a current OpenGL context, and the blocks image is split into 32-pixel square
		// layers.
		theModel = new HexagonModel(Loader.theLoader.loadTextureArray("blocks", 32));
	}

	public HexagonModel(int texID) {
		super(null, texID);
	}
}

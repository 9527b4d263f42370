/*
 * Keeps a GUI texture's id, position and scale, and builds its transformation matrix from those
 * two vectors once, in the constructor.
 */
package hexagon.gui;

import hexagon.util.MathUtil;

import org.joml.Matrix4f;
import org.joml.Vector2f;

public class GuiTexture {

	private int texID;
	private Vector2f position;
	private Vector2f scale;

	public Matrix4f transfMatrix;

	public GuiTexture(int texID, Vector2f position, Vector2f scale) {
		this.texID = texID;
		this.position = position;
		this.scale = scale;
		this.transfMatrix = new Matrix4f();
		// The matrix is built only here, so changing the vectors returned by getPosition or
		// getScale does not update transfMatrix.
		MathUtil.transformationMatrix(position, scale, transfMatrix);
	}

	public int getTexID() {
		return texID;
	}

	public Vector2f getPosition() {
		return position;
	}

	public Vector2f getScale() {
		return scale;
	}
}

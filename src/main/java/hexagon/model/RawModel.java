/*
 * Holds an int named as a vertex array object ID and a vertex count, both fixed when constructed.
 */
package hexagon.model;

public class RawModel {
	private final int vaoID;
	private final int vertexCount;

	public RawModel(int vaoID, int vertexCount) {
		this.vaoID = vaoID;
		this.vertexCount = vertexCount;
	}

	public int getVaoID() {
		return vaoID;
	}

	public int getVertexCount() {
		return vertexCount;
	}
}

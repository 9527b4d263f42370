/*
 * Pairs a RawModel with a texture ID, both fixed when constructed; only the texture ID has a
 * getter.
 */
package hexagon.model;

public class TexturedModel {
	private final RawModel rawModel;
	private final int textureID;

	public TexturedModel(RawModel rawModel, int textureID) {
		this.rawModel = rawModel;
		this.textureID = textureID;
	}

	public int getTextureID() {
		return textureID;
	}
}

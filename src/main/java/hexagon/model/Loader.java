/*
 * Uploads vertex data and texture images to OpenGL and keeps the ids it creates so they can be
 * freed or reloaded later. Each loadToVAO call creates and binds a vertex array, fills one buffer
 * per attribute, adds an index buffer when indices are given, and then unbinds the array. Every
 * buffer id is recorded under its vertex array, so cleanUp can delete both. Texture arrays are
 * cached by file name together with their tile size, which reloadTextures reuses when it deletes
 * and re-reads each one.
 */
package hexagon.model;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class Loader {
	public static Loader theLoader = new Loader();
	/**
	 * Maps each vertex array id to the buffer ids created for it. createVAO must add the entry
	 * before storeData or loadIBO look it up.
	 */
	public HashMap<Integer, ArrayList<Integer>> vaoToVbo;
	private HashMap<String, Integer> texIDs;
	// value is array: [texID, texSize]
	private HashMap<String, int[]> texArrayIDs;

	private Loader() {
		vaoToVbo = new HashMap<Integer, ArrayList<Integer>>();
		texIDs = new HashMap<String, Integer>();
		texArrayIDs = new HashMap<String, int[]>();
		if (theLoader != null) {
			theLoader = this;
		}
	}

	/**
	 * The index buffer is bound while the vertex array is bound, so the array records it.
	 * Attribute 0 gets 3 floats per vertex, attribute 1 gets 2, and the returned count is the
	 * number of indices.
	 */
	public RawModel loadToVAO(float[] positions, float[] texCoords, int[] indices) {
		int vaoID = createVAO();
		loadIBO(vaoID, indices);
		storeData(vaoID, 0, 3, positions);
		storeData(vaoID, 1, 2, texCoords);
		unbindVAO();
		return new RawModel(vaoID, indices.length);
	}

	/**
	 * Uses attribute 0 with 2 floats per vertex and no index buffer, so 8 floats give a count of 4
	 * vertices.
	 */
	public RawModel loadToVAO(float[] positions) {
		int vaoID = createVAO();
		storeData(vaoID, 0, 2, positions);
		unbindVAO();
		return new RawModel(vaoID, positions.length / 2);
	}


	private int createVAO() {
		int vaoID = GL30.glGenVertexArrays();
		vaoToVbo.put(vaoID, new ArrayList<Integer>());
		GL30.glBindVertexArray(vaoID);
		return vaoID;
	}

	// texSize is length of side of texture in px
	public int loadTextureArray(String name, int texSize) {
		// On a cache hit the stored id is returned, whatever texSize is passed this time.
		int[] id = texArrayIDs.get(name);
		if (id != null) {
			return id[0];
		}
		return loadTextureArrayNoLookup(name, true, texSize);
	}

	/**
	 * Returns -1 if the file cannot be read. addInLists is false on reload, where reloadTextures
	 * updates the cache entry itself.
	 */
	private int loadTextureArrayNoLookup(String name, boolean addInLists, int texSize) {
		// read .png from disk
		BufferedImage image = null;
		// The path is relative to the working directory. A read failure is printed, returns -1 and
		// caches nothing.
		try (FileInputStream inStream = new FileInputStream("res/" + name + ".png")) {
			image = ImageIO.read(inStream);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		// getRGB packs each pixel as ARGB in one int, row by row across the whole image.
		int[] pix = image.getRGB(0, 0, width, height, null, 0, width);

		// reverse order in order to get bytes correctly for RGBA in OpenGL:
		ByteBuffer buf = BufferUtils.createByteBuffer(pix.length * 4);
		// Copies tile by tile so that each texSize square becomes one contiguous layer, taking
		// tiles left to right and then top to bottom, and writes each pixel's bytes as R, G, B, A
		// to match GL_RGBA with unsigned bytes. For a 64x32 image with texSize 32, pixel (32, 1)
		// has idx 32 + 64 = 96 and goes to layer 1. Pixels beyond a whole multiple of texSize are
		// skipped.
		for (int y = 0; y < height / texSize; y++) {
			for (int x = 0; x < width / texSize; x++) {
				for (int j = 0; j < texSize; j++) {
					for (int i = 0; i < texSize; i++) {
						int idx = x * texSize + i + (y * texSize + j) * width;
						buf.put((byte) ((pix[idx] >> 16) & 0xFF)); // Red component
						buf.put((byte) ((pix[idx] >> 8) & 0xFF)); // Green component
						buf.put((byte) (pix[idx] & 0xFF)); // Blue component
						buf.put((byte) ((pix[idx] >> 24) & 0xFF)); // Alpha component. Only for RGBA
					}
				}
			}
		}
		// Sets the limit to the bytes actually written, so the upload reads only whole tiles.
		buf.flip();
		// end RGBA

		// then upload to OpenGL
		int texID = GL11.glGenTextures();
		GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, texID);
		// The layer count is evaluated left to right as (width / texSize * height) / texSize, so
		// 64 / 32 * 32 / 32 gives 2.
		GL12.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL11.GL_RGBA, texSize, texSize,
				width / texSize * height / texSize, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);

		// Anisotropic filtering
		if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
			// Capped at 16 or the driver's maximum, whichever is lower.
			float amt = Math.min(16f,
					GL11.glGetFloat(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT));
			GL11.glTexParameterf(GL30.GL_TEXTURE_2D_ARRAY, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT,
					amt);
		} else {
			System.out.println("Anisotropic filtering is not supported :(");
		}

		// This minifying filter samples mipmap levels, which are generated below. Clamping stops
		// sampling from wrapping to the opposite edge of a tile.
		GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_LINEAR);
		GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		// Must come after glTexImage3D so the levels are built from the uploaded layers. The array
		// stays bound after this method returns.
		GL30.glGenerateMipmap(GL30.GL_TEXTURE_2D_ARRAY);

		if (addInLists) {
			// texSize is stored so that reloadTextures can split the image the same way.
			texArrayIDs.put(name, new int[] { texID, texSize });
		}
		return texID;
	}

	private int loadTextureNoLookup(String name, boolean addInLists) {
		throw new RuntimeException("Loader::loadTextureNoLookup not implemented yet!");
	}

	private void storeData(int vao, int attrNumber, int coordinateSize, float[] data) {
		int vboID = GL15.glGenBuffers();
		vaoToVbo.get(vao).add(vboID);

		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboID);

		// write data in FloatBuffer
		FloatBuffer buffer = storeInFloatBuffer(data);

		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);
		// Stride and offset 0 mean the floats are tightly packed. The pointer captures the bound
		// buffer, so unbinding GL_ARRAY_BUFFER next does not detach it from the vertex array.
		GL20.glVertexAttribPointer(attrNumber, coordinateSize, GL11.GL_FLOAT, false, 0, 0L);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		GL20.glEnableVertexAttribArray(attrNumber);
	}

	private void unbindVAO() {
		GL30.glBindVertexArray(0);
	}

	private void loadIBO(int vao, int[] indices) {
		int vbo = GL15.glGenBuffers();
		vaoToVbo.get(vao).add(vbo);
		// The element buffer binding is part of the vertex array's state, so this buffer stays
		// bound here. Unbinding it before unbindVAO would remove it from the array.
		GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, vbo);
		// write data in IntBuffer
		GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, storeInIntBuffer(indices), GL15.GL_STATIC_DRAW);
	}

	private IntBuffer storeInIntBuffer(int[] data) {
		IntBuffer buffer = BufferUtils.createIntBuffer(data.length);
		buffer.put(data);
		buffer.flip();
		return buffer;
	}

	private FloatBuffer storeInFloatBuffer(float[] data) {
		FloatBuffer buffer = BufferUtils.createFloatBuffer(data.length);
		buffer.put(data);
		buffer.flip();
		return buffer;
	}


	/**
	 * Deletes every vertex array together with its recorded buffers, then empties the map.
	 * Textures are not deleted here.
	 */
	public void cleanUp() {
		for (int vao : vaoToVbo.keySet()) {
			GL30.glDeleteVertexArrays(vao);
			for (int vbo : vaoToVbo.get(vao)) {
				GL15.glDeleteBuffers(vbo);
			}
		}
		vaoToVbo.clear();
	}

	/**
	 * Each texture is deleted and then read again. If GL hands back a different id, that is logged
	 * and a texture array's cache entry takes the new id.
	 */
	public void reloadTextures() {
		for (String s : texIDs.keySet()) {
			int id = texIDs.get(s);
			// GL may give the freed id back to the next glGenTextures call, and in that case no
			// mismatch is printed.
			GL11.glDeleteTextures(id);
			int newId = loadTextureNoLookup(s, false);
			if (newId != id)
				System.out.println("ID-mismatch for texture. prev: " + id + ", new: " + newId);
		}
		for (String s : texArrayIDs.keySet()) {
			int[] entry = texArrayIDs.get(s);
			int id = entry[0];
			GL11.glDeleteTextures(id);
			int newId = loadTextureArrayNoLookup(s, false, entry[1]);
			if (newId != id)
				System.out.println("ID-mismatch for texture. prev: " + id + ", new: " + newId);
			// The cache entry takes the new id even when the reload fails and returns -1.
			entry[0] = newId;
		}
	}

}

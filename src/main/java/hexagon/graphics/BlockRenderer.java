/*
 * Batches instanced block geometry into one streamed OpenGL buffer. The first part holds one
 * shape's vertices (position, texture coordinate, normal) and the rest holds per-instance records.
 * Callers call begin, write the shared shape with submitPerVertexData, then submit instances.
 * flush uploads the filled bytes (end), draws them (render) and resets the write position (begin).
 * The two static renderers cover hexagon caps (6 vertices) and rectangular side faces (4
 * vertices).
 */
package hexagon.graphics;

import hexagon.model.HexagonModel;
import hexagon.model.Loader;
import hexagon.world.Block;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.function.BiConsumer;

import org.lwjgl.BufferUtils;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_INT;
import static org.lwjgl.opengl.GL11.GL_TRIANGLE_STRIP;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glBufferSubData;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.GL_TEXTURE_2D_ARRAY;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;
import static org.lwjgl.opengl.GL30.glVertexAttribIPointer;
import static org.lwjgl.opengl.GL31.glDrawArraysInstanced;
import static org.lwjgl.opengl.GL33.glVertexAttribDivisor;

public class BlockRenderer<T> {

	//Static block renderer
	public static final BlockRenderer<Block> block = new BlockRenderer<Block>(32, 6, 16, 1500, (value, renderer) -> {
		renderer.buffer.putInt(value.blockType.texCoords);
		System.out.println("Deprecated (submitFunc)");
	}, (side, renderer) -> {
		// hexagon corners in triangle strip order
		int[] order = {1, 2, 0, 3, 5, 4};
		for (int i = 0 ; i < 6 ; i++) {
			// Side 0 walks the corner order forwards and other sides walk it backwards, which
			// reverses the strip's winding. Side 0 sits at y=1 with normal y=+1, and side 1 sits
			// at y=0 with normal y=-1.
			double angle = order[side == 0 ? i : 5 - i] *Math.PI / 3;
			float x = (float) cos(angle), z = (float) sin(angle);
			// position, texture coordinates, normal
			renderer.buffer.putFloat(x).putFloat(1 - side).putFloat(z);
			// Maps x and z from [-1,1] to texture space [0,1], so the corner at angle 0 (x=1, z=0)
			// gets (1, 0.5).
			renderer.buffer.putFloat((1 + x) / 2).putFloat((1 + z) / 2);
			renderer.buffer.putFloat(0).putFloat(1 - 2 * side).putFloat(0);
		}
	});

	public static final BlockRenderer<Block> side = new BlockRenderer<Block>(32, 4, 16, 1500, (value, renderer) -> {
		renderer.buffer.putInt(value.blockType.texCoords);
		System.out.println("Deprecated (submitFunc)");
	}, (side, renderer) -> {
		// The normal points halfway between the face's two corners. For side 1 that is -0.5*π/3,
		// i.e. -30 degrees.
		double nAngle = (((side - 1) % 6 - 0.5) * Math.PI / 3);
		float nx = (float) cos(nAngle), nz = (float) -sin(nAngle);
		for (int i = 0 ; i < 4 ; i++) {
			// Even i uses corner side-1 and odd i uses corner side-2, while i/2 picks the top row
			// (y=1) and then the bottom row. For side 2 the corners are at 60 and 0 degrees.
			double angle = ((side - 1 - (i % 2)) % 6) * Math.PI / 3;
			float x = (float) cos(angle), z = (float) sin(angle);
			renderer.buffer.putFloat(x).putFloat(1 - (i / 2)).putFloat(z);
			renderer.buffer.putFloat(1 - (i % 2)).putFloat(i / 2);
			renderer.buffer.putFloat(nx).putFloat(0).putFloat(nz);
		}
	});


	private final int vertexSizeInBytes;
	private final int objectSizeInBytes;
	private final int verticesPerObject;
	public final int numberOfInstances;
	public final int instanceSize;
	private final int bufferSize;

	private final int vaoID, vboID;

	public final BiConsumer<T, BlockRenderer<T>> submitFunc;
	private final BiConsumer<Integer, BlockRenderer<T>> submitPerVertexFunc;

	private ByteBuffer buffer;

	private int instancesToDraw = 0;

	public BlockRenderer(int vertexSizeInBytes, int verticesPerObject, int instanceSize, int numberOfInstances, BiConsumer<T, BlockRenderer<T>> submitFunc, BiConsumer<Integer, BlockRenderer<T>> submitPerVertexFunc) {
		this.vertexSizeInBytes = vertexSizeInBytes;
		this.verticesPerObject = verticesPerObject;
		this.objectSizeInBytes = verticesPerObject * vertexSizeInBytes;
		this.numberOfInstances = numberOfInstances;
		this.instanceSize = instanceSize;
		// For the static renderers this is 32*6 or 32*4 vertex bytes plus 1500*16 instance bytes,
		// e.g. 192+24000=24192.
		this.bufferSize = objectSizeInBytes + this.numberOfInstances *this.instanceSize;
		this.submitFunc = submitFunc;
		this.submitPerVertexFunc = submitPerVertexFunc;

		this.vaoID = glGenVertexArrays();
		this.vboID = glGenBuffers();
		ArrayList<Integer> vboArrayList = new ArrayList<>();
		vboArrayList.add(vboID);
		// Records the VBO under its VAO in the loader's map.
		Loader.theLoader.vaoToVbo.put(vaoID, vboArrayList);
		
		glBindVertexArray(vaoID);

		this.buffer = BufferUtils.createByteBuffer(bufferSize);

		glBindBuffer(GL_ARRAY_BUFFER, vboID);
		glBufferData(GL_ARRAY_BUFFER, bufferSize, GL_STREAM_DRAW);

		glEnableVertexAttribArray(0);
		glEnableVertexAttribArray(1);
		glEnableVertexAttribArray(2);
		glEnableVertexAttribArray(3);
		glEnableVertexAttribArray(4);
		// Offsets 0, 12 and 20 follow 3 floats, 2 floats and 3 floats, which fill the 32-byte
		// vertex.
		attribPointerFloat(0, 3, vertexSizeInBytes, 0);
		attribPointerFloat(1, 2, vertexSizeInBytes, 12);
		attribPointerFloat(2, 3, vertexSizeInBytes, 20);
		// Instance attributes start after the shape's bytes, and divisor 1 advances them once per
		// instance rather than per vertex. Attribute 4 follows the three ints at offset +12.
		attribPointerInt(3, 3, instanceSize, objectSizeInBytes);
		glVertexAttribDivisor(3, 1);
		attribPointerInt(4, 1, instanceSize, objectSizeInBytes + 12);
		glVertexAttribDivisor(4, 1);
	}

	private void attribPointerInt(int index, int dims, int stride, int offset) {
		glVertexAttribIPointer(index, dims, GL_INT, stride, offset);
	}
	
	private void attribPointerFloat(int index, int dims, int stride, int offset) {
		glVertexAttribPointer(index, dims, GL_FLOAT, false, stride, offset);
	}

	public void submit(T t) {
		// Draws and resets first when less than one full instance record fits.
		if (buffer.remaining() < instanceSize) {
			flush();
		}
		submitFunc.accept(t, this);
	}

	public void submit(ByteBuffer data) {
		// The source's position marks how many bytes are filled, and they are read from its
		// backing array starting at index 0. Each chunk that fits is copied and then flushed, so
		// every chunk triggers a draw.
		int limit = data.position();
		for (int pos = 0 ; pos < limit ;) {
			int write = Math.min(limit - pos, buffer.remaining());
			buffer.put(data.array(), pos, write);
			pos += write;
			flush();
		}
	}

	public void submitPerVertexData(int side) {
		// The shape is written at the buffer start, then the position returns to the instance
		// region. Any instances written since begin are overwritten afterwards, so call this
		// before submitting.
		buffer.position(0);
		submitPerVertexFunc.accept(side, this);
		buffer.position(objectSizeInBytes);
	}

	public void flush() {
		end();
		render();
		begin();
	}

	public void begin() {
		// clear only resets position and limit, so shape vertices written earlier stay in place
		// for later batches.
		buffer.clear();
		buffer.position(objectSizeInBytes);
	}

	public void end() {
		// Counts whole records after the shape area, e.g. position 240 with 192 shape bytes and
		// 16-byte records gives 3. The flip then limits the upload to the filled bytes.
		instancesToDraw = (buffer.position() - objectSizeInBytes) / instanceSize;
		buffer.flip();
		glBindBuffer(GL_ARRAY_BUFFER, vboID);
		glBufferData(GL_ARRAY_BUFFER, buffer.limit(), GL_STREAM_DRAW);	
		glBufferSubData(GL_ARRAY_BUFFER, 0, buffer);
	}

	public void render() {
		glBindVertexArray(vaoID);

		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D_ARRAY, HexagonModel.theModel.getTextureID());

		// With zero instances nothing is drawn.
		glDrawArraysInstanced(GL_TRIANGLE_STRIP, 0, verticesPerObject, instancesToDraw);
	}
}

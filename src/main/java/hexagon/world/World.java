/*
 * Keeps the loaded voxel world in a map of clusters, each holding chunks that hold blocks, and
 * addresses all three levels with packed long keys: a block key is its chunk key shifted left 12
 * bits plus a 12-bit in-chunk index, and a chunk key is its cluster key shifted the same way plus
 * a 12-bit in-cluster index. Each tick handles clicks on the pointed-at block, drains the queue of
 * blocks whose visible faces must be recomputed, and turns the sun. updateLoadedChunks grows and
 * shrinks the loaded region around the camera through a second queue, this one of chunks. Visible
 * faces live in eight per-side render lists that render draws after a sky quad. The z axis wraps:
 * block z modulo 4096, chunk z modulo 256, cluster z modulo 16.
 */
package hexagon.world;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import hexagon.Camera;
import hexagon.Main;
import hexagon.graphics.BlockRenderer;
import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.model.Loader;
import hexagon.model.RawModel;
import hexagon.util.MathUtil;
import hexagon.world.block.BlockType;
import hexagon.world.gen.ChunkGen;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Random;
import java.util.function.Consumer;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class World
{

	/**
	 * Compared against the scaled distances computed in updateLoadedChunks: chunks load within
	 * viewDistance and unload beyond viewDistance + 1.
	 */
	public static float viewDistance = 12;
	public static float reachDistance = 8;

	public static final double angleHalfHexagon = 2 * Math.PI / 8192;
	/**
	 * With z wrapping every 4096 blocks, each 2 * y60 long, the circumference is 8192 * y60;
	 * radius is that length over 2π, which equals y60 divided by angleHalfHexagon.
	 */
	public static final double radius = HexagonModel.y60 / angleHalfHexagon;
	/**
	 * Length of one block step along z in real coordinates; updateLoadedChunks divides z distances
	 * by it.
	 */
	public static final float blockToCoordRatio = 2 * HexagonModel.y60;

	// x, y, z offsets of the six neighbouring chunks
	private static final int[] chunkOffsets = new int[18];

	/**
	 * Drawn once in the constructor and used to seed the landscape generator.
	 */
	public final long seed;
	protected ChunkGen landscapeGen;

	/**
	 * Counts tick calls and drives the sun's slow drift.
	 */
	private int ticks = 0;

	/**
	 * Keyed by encodeClusterCoords; for a chunk key, key >>> 12 is the key into this map.
	 */
	private TLongObjectHashMap<Cluster> clusters = new TLongObjectHashMap<>();
	/**
	 * Each queue is a pair: producers append to the ToUpdate list while the Updating list is
	 * drained, and the two are swapped before each pass, so work queued during a pass waits for
	 * the next one.
	 */
	private TLongArrayList blocksToUpdate = new TLongArrayList(), blocksUpdating = new TLongArrayList(),
			chunksToUpdate = new TLongArrayList(), chunksUpdating = new TLongArrayList();

	/**
	 * Packed block key of the block under the cursor, meaningful only while hoverBlockExists is
	 * true.
	 */
	private long hoverBlock;
	private boolean hoverBlockExists;
	private ByteBuffer hoverBlockRenderBuffer;

	/**
	 * Ticks left before a held button repeats its action; a fresh press acts at once regardless.
	 */
	private int rightClickCountdown = 0, leftClickCountdown = 0;
	private boolean leftDownPrev, rightDownPrev;

	/**
	 * Per-side render lists indexed 0 to 7 by face bit, lists 0 and 1 using the block renderer and
	 * 2 to 7 the side renderer. Each buffer packs one instance per entry at its stride with the
	 * position marking the end of used data, while the map and array translate between block keys
	 * and instance indices.
	 */
	private int[] blockRenderStrides = new int[8];
	private ByteBuffer[] blockRenderBuffers = new ByteBuffer[8];
	private TLongIntHashMap[] blockToIndexMaps = new TLongIntHashMap[8];

	private long[][] indexToBlockLists = new long[8][];

	/**
	 * Four clip-space corners drawn as a triangle strip to cover the screen with sky.
	 */
	private RawModel skyModel = Loader.theLoader
			.loadToVAO(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });

	private Vector3f sunDir = new Vector3f();

	protected File saveFolder;

	protected ByteBuffer saveBuffer = ByteBuffer.allocate(1024), readBuffer = ByteBuffer.allocate(1024);

	/**
	 * Flips first so the write covers exactly the bytes put since the last clear, then clears for
	 * more data.
	 */
	protected Consumer<FileChannel> saveBufferFull = fc ->
	{
		try
		{
			saveBuffer.flip();
			fc.write(saveBuffer);
			saveBuffer.clear();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	};

	/**
	 * Fills chunkOffsets with unit steps: i = 0, 1, 2 give (-1,0,0), (0,-1,0), (0,0,-1) and i = 3,
	 * 4, 5 the positive steps; for example i = 4 sets y to 6 / 3 * 2 - 3 = 1.
	 */
	static
	{
		int idx = 0;
		for (int i = 0; i < 6; i++)
		{
			chunkOffsets[idx++] = i % 3 == 0 ? (i / 3) * 2 - 1 : 0;
			chunkOffsets[idx++] = (i + 2) % 3 == 0 ? (i + 2) / 3 * 2 - 3 : 0;
			chunkOffsets[idx++] = (i + 1) % 3 == 0 ? (i + 1) / 3 * 2 - 3 : 0;
		}
	}

	public World()
	{
		this.seed = new Random().nextLong();
		this.landscapeGen = new ChunkGen(this, new Random(seed));

		for (int i = 0; i < 8; i++)
		{
			BlockRenderer<Block> renderer = i < 2 ? BlockRenderer.block : BlockRenderer.side;
			this.blockRenderStrides[i] = renderer.instanceSize;
			this.blockRenderBuffers[i] = ByteBuffer.allocate(renderer.numberOfInstances * blockRenderStrides[i])
					.order(ByteOrder.nativeOrder());
			// Arguments are capacity, load factor, no-entry key 0 and no-entry value -1;
			// removeFromRenderList relies on the -1.
			this.blockToIndexMaps[i] = new TLongIntHashMap(10, 0.5f, 0, -1);
			this.indexToBlockLists[i] = new long[renderer.numberOfInstances];
		}

		// Big enough for one instance of either renderer, since the hovered block is drawn one
		// face at a time.
		this.hoverBlockRenderBuffer = ByteBuffer
				.allocate(Math.max(BlockRenderer.block.instanceSize, BlockRenderer.side.instanceSize))
				.order(ByteOrder.nativeOrder());
	}

	public void tick(Camera camera)
	{
		updateHoverBlock();
		updateBlocks();
		{
			// One full turn per 4096 units of camera z, so z = 1024 gives π/2, plus a drift of
			// 0.00001 radians per tick.
			double angle = (camera.position.z * 2 * Math.PI) / 4096.0;
			sunDir.set(0.5f, (float) Math.cos(ticks * 0.00001f - angle), (float) Math.sin(ticks * 0.00001f - angle));
		}
		this.ticks++;
	}

	public void updateLoadedChunks(Camera camera)
	{
		Vector3f cVec = new Vector3f();
		Vector3f rVec = new Vector3f();
		float camX, camY, camZ;
		// Dividing by 16 matches the scale chunkCoordsToReal returns; z is wrapped into one period
		// of 512 * y60, which is 4096 blocks of 2 * y60 divided by 16.
		rVec.x = camX = camera.position.x / 16;
		rVec.y = camY = camera.position.y / 16;
		rVec.z = camZ = MathUtil.superMod(camera.position.z / 16, 512f * HexagonModel.y60);

		MathUtil.realCoordsToChunk(rVec, cVec);

		// If the chunk just below the camera is not loaded, it is created as a seed and its
		// neighbours spread from it on later calls.
		if (getChunk((int) Math.floor(cVec.x), (int) Math.floor(cVec.y) - 1, (int) Math.floor(cVec.z)) != null)
		{

			TLongArrayList tempList = chunksUpdating;
			chunksUpdating = chunksToUpdate;
			chunksToUpdate = tempList;

			TLongIterator it = chunksUpdating.iterator();

			while (it.hasNext())
			{
				long key = it.next();
				Cluster cluster = clusters.get(key >>> 12);

				if (cluster == null)
					continue;

				Chunk c = cluster.getChunk((int) (key & 0xFFF));

				if (c == null)
					continue;

				int cx = c.x(), cy = c.y(), cz = c.z(), ix, iy, iz;
				long iCoords;
				float xx, yy, zz, distSq;

				// Distance is measured from the chunk's centre.
				cVec.x = cx + 0.5f;
				cVec.y = cy + 0.5f;
				cVec.z = cz + 0.5f;

				MathUtil.chunkCoordsToReal(cVec, rVec);

				xx = rVec.x - camX;
				yy = rVec.y - camY;
				zz = Math.abs(rVec.z - camZ);
				// Takes the shorter way around the wrap; with a period of 100, a raw gap of 90
				// counts as 10.
				zz = Math.min(zz, 512f * HexagonModel.y60 - zz);

				// Rescales x and z so the three axes are compared in the units viewDistance uses.
				xx /= 1.5f;
				zz /= blockToCoordRatio;

				distSq = (xx * xx + yy * yy + zz * zz);
				
				// Unloading uses viewDistance + 1 while loading uses viewDistance, so an edge
				// chunk is not loaded and dropped on alternate calls; with 12, chunks load within
				// 12 and unload beyond 13.
				if (distSq > (viewDistance + 1) * (viewDistance + 1))
				{
					// After removal, each neighbour still loaded is queued so it rechecks its own
					// distance and missing neighbours on the next call.
					cluster.removeChunk(cx, cy, cz);

					Chunk ch = null;

					int idx = 0;

					for (int i = 0; i < 6; i++)
					{
						ix = cx + chunkOffsets[idx++];
						iy = cy + chunkOffsets[idx++];
						iz = cz + chunkOffsets[idx++];
						// Chunk z wraps at 256, so neighbours across the seam are found.
						iz = MathUtil.superMod(iz, 256);

						iCoords = encodeClusterCoords(ix >> 4, iy >> 4, iz >> 4);

						// Skips a map lookup when the neighbour lies in the same cluster.
						Cluster theCluster = iCoords == cluster.coords ? cluster : clusters.get(iCoords);

						if (theCluster != null)
							if ((ch = theCluster.getChunk(ix, iy, iz)) != null)
								chunksToUpdate.add(ch.worldCoords());
					}
				} else
				{
					boolean stillNeedsUpdate = false;
					int idx = 0;

					for (int i = 0; i < 6; i++)
					{
						ix = cx + chunkOffsets[idx++];
						iy = cy + chunkOffsets[idx++];
						iz = cz + chunkOffsets[idx++];
						iz = MathUtil.superMod(iz, 256);

						iCoords = encodeClusterCoords(ix >> 4, iy >> 4, iz >> 4);

						Cluster theCluster = iCoords == cluster.coords ? cluster : clusters.get(iCoords);

						if (theCluster == null || theCluster.getChunk(ix, iy, iz) == null)
						{
							cVec.x = ix + 0.5f;
							cVec.y = iy + 0.5f;
							cVec.z = iz + 0.5f;

							MathUtil.chunkCoordsToReal(cVec, rVec);

							xx = rVec.x - camX;
							yy = rVec.y - camY;
							zz = Math.abs(rVec.z - camZ);
							zz = Math.min(zz, 512f * HexagonModel.y60 - zz);

							xx /= 1.5f;
							zz /= blockToCoordRatio;

							distSq = (xx * xx + yy * yy + zz * zz);

							// In range, the neighbour is created and queued by setNewChunk, so the
							// region spreads one chunk per call; out of range, this chunk is
							// requeued to retry as the camera moves.
							if (distSq <= viewDistance * viewDistance)
								setNewChunk(ix, iy, iz);
							else
								stillNeedsUpdate = true;
						}
					}

					if (stillNeedsUpdate)
						chunksToUpdate.add(key);
				}

				// Clusters left with no chunks are dropped from the map.
				if (cluster.size() <= 0)
					clusters.remove(cluster.coords);
			}

			// Empties the drained list so it can take entries after the next swap.
			chunksUpdating.reset();

		} else
		{

			setNewChunk((int) Math.floor(cVec.x), (int) Math.floor(cVec.y) - 1, (int) Math.floor(cVec.z));
		}
	}

	private void updateHoverBlock()
	{

		Main.mousePicker.updateBlockPointedAt(this);
		this.hoverBlock = Main.mousePicker.getHoverBlock();
		this.hoverBlockExists = Main.mousePicker.hoverBlockExists();

		if (this.hoverBlockExists)
		{
			boolean left = GLFW.glfwGetMouseButton(Main.main.window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
			boolean right = GLFW.glfwGetMouseButton(Main.main.window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
			Chunk chunk = getChunk(this.hoverBlock >>> 12);
			short bCoords = (short) (this.hoverBlock & 0xFFF);
			int hx = chunk.bx(bCoords), hy = chunk.by(bCoords), hz = chunk.bz(bCoords);

			if (left)
			{
				// Needs the right button up and fires on a fresh press, or while held once the
				// countdown reaches 0, which repeats every 12 ticks.
				if (!right && (leftClickCountdown == 0 || !leftDownPrev))
				{
					removeBlock(hx, hy, hz);
					// Cleared at once so render does not look up the removed block.
					this.hoverBlock = 0;
					this.hoverBlockExists = false;
					leftClickCountdown = 12;
				}
			} else if (right)
			{
				if (rightClickCountdown == 0 || !rightDownPrev)
				{
					int side = Main.mousePicker.getHoverSide();

					if (side != -1)
					{

						// The new block goes in the neighbouring cell across the face under the
						// cursor, with z wrapped at 4096.
						int xx = hx + Block.neighbourOffsets[side][0];
						int yy = hy + Block.neighbourOffsets[side][1];
						int zz = hz + Block.neighbourOffsets[side][2];
						zz = MathUtil.superMod(zz, 4096);
						BlockType block = getBlock(xx, yy, zz);
						Vector3f bc = Main.main.camera.blockCoords;

						// Skipped when that cell is occupied or is the camera's own block cell.
						if (block == null && (bc.x != xx || bc.y != yy || bc.z != zz))
							setBlock(xx, yy, zz, Main.main.currentType);
					}

					// The countdown restarts even when nothing was placed.
					rightClickCountdown = 12;
				}
			}

			// Button states are recorded only while something is hovered.
			this.leftDownPrev = left;
			this.rightDownPrev = right;
		}

		if (leftClickCountdown > 0)
			leftClickCountdown--;
		if (rightClickCountdown > 0)
			rightClickCountdown--;
	}

	public void render(Camera camera)
	{
		Shader.sky.enable();
		Shader.sky.setUniformMat4("invProjMatr", camera.invProjMatr);
		Shader.sky.setUniformMat4("invViewMatr", camera.invViewMatr);
		Shader.sky.setUniform3f("sun", sunDir.x, sunDir.y, sunDir.z);

		GL30.glBindVertexArray(skyModel.getVaoID());
		// Depth testing is off for the sky quad so it neither tests nor writes depth, then
		// restored for blocks.
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, skyModel.getVertexCount());
		GL11.glEnable(GL11.GL_DEPTH_TEST);

		Shader.block.enable();
		Shader.block.setUniform3f("sunDirection", sunDir.x, sunDir.y, sunDir.z);

		for (int i = 0; i < 8; i++)
		{
			// Main.sides is a bitmask of which of the eight face directions are drawn.
			if ((Main.sides & (1 << i)) != 0)
			{
				Shader.block.setUniform1i("side", i);

				BlockRenderer<Block> blockRenderer = i < 2 ? BlockRenderer.block : BlockRenderer.side;

				blockRenderer.begin();
				blockRenderer.submitPerVertexData(i);
				blockRenderer.submit(blockRenderBuffers[i]);
			}
		}

		// The hovered block is drawn again with glow 1.5, only for faces both enabled and visible
		// on that block, then glow is reset to 1.
		if (hoverBlockExists)
		{
			Chunk chunk = getChunk(hoverBlock >>> 12);
			int bCoords = (int) (hoverBlock & 0xFFF);

			// Cleared each frame so submitBlock writes the single instance from offset 0.
			hoverBlockRenderBuffer.clear();
			submitBlock(hoverBlock, hoverBlockRenderBuffer);
			Shader.block.setUniform1f("glow", 1.5f);

			for (int i = 0; i < 8; i++)
			{
				Shader.block.setUniform1i("side", i);

				if ((Main.sides & (1 << i)) != 0 && (chunk.sidesToRender[bCoords] & (1 << i)) != 0)
				{

					BlockRenderer<Block> blockRenderer = i < 2 ? BlockRenderer.block : BlockRenderer.side;

					blockRenderer.begin();
					blockRenderer.submitPerVertexData(i);
					blockRenderer.submit(hoverBlockRenderBuffer);
					blockRenderer.end();
					blockRenderer.render();
				}
			}
			Shader.block.setUniform1f("glow", 1f);
		}

		if (Main.main.moveWithMouse)
		{
			// Program 0 unbinds the block shader before the crosshair lines are drawn.
			GL20.glUseProgram(0);
			GL30.glBindVertexArray(Main.main.camera.crosshair.getVaoID());
			GL11.glDrawArrays(GL11.GL_LINES, 0, Main.main.camera.crosshair.getVertexCount());
		}
	}

	/**
	 * Writes a 16-byte instance: block x, y, z and the type's texture coordinates as ints. When
	 * the chunk or block is missing, the position still advances 16 bytes, so the buffer position
	 * stays in step with the entry count.
	 */
	public void submitBlock(long b, ByteBuffer buffer)
	{
		Chunk c = getChunk(b >>> 12);
		short bCoords = (short) (b & 0xFFF);
		BlockType type = c == null ? null : c.getBlock(bCoords);

		if (type == null)
		{
			buffer.position(buffer.position() + 16);
			return;
		}

		buffer.putInt(c.bx(bCoords)).putInt(c.by(bCoords)).putInt(c.bz(bCoords));
		buffer.putInt(type.texCoords);
	}

	/**
	 * Appends at index N, the current entry count, keeping indices dense from 0 to N-1; a block
	 * already listed is logged and ignored.
	 */
	protected void addToRenderList(int list, long block)
	{
		int N = blockToIndexMaps[list].size();

		if (blockToIndexMaps[list].containsKey(block))
		{
			System.out.println("Oh!\t" + Long.toHexString(block));
			return;
		}

		blockToIndexMaps[list].put(block, N);

		// When full, the index array grows by half and the instance bytes move to a buffer of
		// matching size with the same position; 1000 entries grow to 1500.
		if (N == indexToBlockLists[list].length)
		{
			long[] newArr = new long[N * 3 / 2];

			System.arraycopy(indexToBlockLists[list], 0, newArr, 0, N);
			indexToBlockLists[list] = newArr;

			ByteBuffer newBuffer = ByteBuffer
					.allocate(indexToBlockLists[list].length * this.blockRenderStrides[list])
					.order(ByteOrder.nativeOrder());

			System.arraycopy(blockRenderBuffers[list].array(), 0, newBuffer.array(), 0, blockRenderBuffers[list].capacity());
			newBuffer.position(blockRenderBuffers[list].position());

			blockRenderBuffers[list] = newBuffer;
		}

		indexToBlockLists[list][N] = block;
		submitBlock(block, blockRenderBuffers[list]);
	}

	/**
	 * Removes in constant time by moving the last entry into the freed slot; an index of -1 means
	 * the block was not listed.
	 */
	protected void removeFromRenderList(int list, long block)
	{

		int index = blockToIndexMaps[list].remove(block);

		if (index == -1)
			return;

		// After removal, the map size is the last entry's index; removing index 2 from 5 entries
		// moves entry 4 into slot 2, in both the array and the bytes.
		int Nm1 = blockToIndexMaps[list].size();
		long last = indexToBlockLists[list][Nm1];
		int stride = this.blockRenderStrides[list];

		if (index != Nm1)
		{
			indexToBlockLists[list][index] = last;
			blockToIndexMaps[list].put(last, index);

			byte[] arr = blockRenderBuffers[list].array();

			try
			{
				System.arraycopy(arr, Nm1 * stride, arr, index * stride, stride);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Dropping one stride from the position discards the now-duplicated last instance.
		blockRenderBuffers[list].position(blockRenderBuffers[list].position() - stride);
	}

	/**
	 * The willUpdate flags stay set through the whole pass, so a block already in this batch is
	 * not queued again meanwhile; they are cleared afterwards only where the chunk and block still
	 * exist.
	 */
	private void updateBlocks()
	{
		TLongArrayList tempList = blocksUpdating;
		blocksUpdating = blocksToUpdate;
		blocksToUpdate = tempList;

		TLongIterator it = blocksUpdating.iterator();

		while (it.hasNext())
			updateBlock(it.next());

		it = blocksUpdating.iterator();

		while (it.hasNext())
		{
			long b = it.next();
			Chunk chunk = getChunk(b >>> 12);

			if (chunk != null)
			{
				BlockType block = chunk.getBlock((short) (b & 0xFFF));

				if (block != null)
				{
					chunk.willUpdate.clear((short) (b & 0xFFF));
				}
			}
		}

		blocksUpdating.reset();
	}

	public void updateBlock(int x, int y, int z)
	{
		updateBlock(encodeBlockCoords(x, y, z));
	}

	/**
	 * Compares the block's face bitmask before and after onUpdateBlock and touches only lists
	 * whose bit changed: 0b0101 to 0b0110 gives diff 0b0011, so list 0 loses the block and list 1
	 * gains it. Nothing happens if the chunk is not loaded.
	 */
	public void updateBlock(long coords)
	{
		Chunk chunk = getChunk(coords >>> 12);

		if (chunk == null)
			return;

		short bCoords = (short) (coords & 0xFFF);
		byte diff = chunk.sidesToRender[bCoords];

		chunk.onUpdateBlock(bCoords);

		byte after = chunk.sidesToRender[bCoords];
		diff ^= after;

		if (diff != 0)
			for (int i = 0; i < 8; i++)
				if ((diff & (1 << i)) != 0)
					if ((after & (1 << i)) != 0)
						addToRenderList(i, coords);
					else
						removeFromRenderList(i, coords);

	}

	public int getTerrainHeight(int x, int z)
	{
		// One above the generator's height for that column.
		return landscapeGen.getHeight(x, z) + 1;
	}

	public BlockType getBlock(long block)
	{
		Chunk c = getChunk(block >>> 12);
		return c == null ? null : c.getBlock((short) (block & 0xFFF));
	}

	public BlockType getBlock(int x, int y, int z)
	{
		// Wraps z into 0 to 4095 first; x >> 4 floors for negatives, so x = -1 falls in chunk -1.
		z = MathUtil.superMod(z, 4096);
		Chunk chunk = getChunk(x >> 4, y >> 4, z >> 4);
		return chunk == null ? null : chunk.getBlock(x, y, z);
	}

	public void setBlock(long coords, BlockType block)
	{
		// Creates the cluster and chunk if absent, so a placement outside the loaded area still
		// lands.
		getChunkForSure(coords >>> 12).setBlock((short) (coords & 0xFFF), block);
	}

	public void setBlock(int x, int y, int z, BlockType block)
	{
		z = MathUtil.superMod(z, 4096);
		setBlock(encodeBlockCoords(x, y, z), block);
	}

	public void removeBlock(int x, int y, int z)
	{
		z = MathUtil.superMod(z, 4096);
		// floorDiv matches >> 4 for negative x and y; z is non-negative after wrapping, so plain
		// division suffices.
		int cx = Math.floorDiv(x, 16);
		int cy = Math.floorDiv(y, 16);
		int cz = z / 16;
		Chunk chunk = getChunk(cx, cy, cz);
		if (chunk != null)
			chunk.removeBlock(x, y, z);
	}

	public Chunk getChunk(long chunk)
	{
		Cluster cluster = clusters.get(chunk >>> 12);
		return cluster != null ? cluster.getChunk((int) (chunk & 0xFFF)) : null;
	}

	/**
	 * Takes chunk coordinates; the cluster spans 16 chunks per axis.
	 */
	public Chunk getChunk(int x, int y, int z)
	{
		Cluster cluster = clusters.get(encodeClusterCoords(x >> 4, y >> 4, z >> 4));
		return cluster != null ? cluster.getChunk(Chunk.encodeCoords(x, y, z)) : null;
	}

	public Chunk getChunkForSure(long chunkCoordsIn)
	{
		long coords = chunkCoordsIn >>> 12;
		short chunkCoords = (short) (chunkCoordsIn & 0xFFF);

		Cluster cluster = clusters.get(coords);
		Chunk chunk = null;

		// A fresh cluster has no chunks, so the chunk lookup is skipped; a newly made chunk is
		// queued so updateLoadedChunks checks its neighbours.
		if (cluster == null)
		{
			cluster = new Cluster(coords, this);
			clusters.put(coords, cluster);
		} else
			chunk = cluster.getChunk(chunkCoords);

		if (chunk == null)
		{
			chunk = new Chunk(chunkCoords, cluster);
			cluster.setChunk(chunk);
			chunksToUpdate.add(chunk.worldCoords());
		}

		return chunk;
	}

	public Chunk getChunkForSure(int x, int y, int z)
	{
		// Takes chunk coordinates and builds the chunk key from the cluster key shifted left 12
		// bits plus the in-cluster index.
		z = MathUtil.fitChunkZ(z);
		int cx = x >> 4;
		int cy = y >> 4;
		int cz = z >> 4;

		long coords = (encodeClusterCoords(cx, cy, cz) << 12) | Cluster.encodeCoords(x, y, z);

		return getChunkForSure(coords);
	}

	public Chunk setNewChunk(int x, int y, int z)
	{
		return setNewChunk(x, y, z, false);
	}

	/**
	 * Always constructs a new Chunk at these chunk coordinates and stores it in its cluster,
	 * creating the cluster if absent, then queues it for neighbour checks.
	 */
	public Chunk setNewChunk(int x, int y, int z, boolean genNew)
	{
		z = MathUtil.fitChunkZ(z);
		int cx = x >> 4;
		int cy = y >> 4;
		int cz = z >> 4;

		long coords = encodeClusterCoords(cx, cy, cz);

		Cluster cluster = clusters.get(coords);

		if (cluster == null)
		{
			cluster = new Cluster(cx, cy, cz, this);
			clusters.put(coords, cluster);
		}

		Chunk chunk = new Chunk(x, y, z, cluster, genNew);
		cluster.setChunk(chunk);
		chunksToUpdate.add(chunk.worldCoords());
		return chunk;
	}

	public static long encodeClusterCoords(int x, int y, int z)
	{
		// Packs x into bits 24 to 39, y into bits 16 to 23 and z modulo 16 into the low bits; 16
		// cluster z values of 256 blocks match the 4096-block wrap.
		return ((x & 0xFFFFL) << 24) | ((y & 0xFFL) << 16) | (MathUtil.superMod(z, 16) & 0xFFFFL);
	}

	public static long encodeBlockCoords(int x, int y, int z, short chunk, short block)
	{
		// With the chunk index in bits 12 to 23 and the block index below, key >>> 12 is the chunk
		// key and key >>> 24 the cluster key.
		return (encodeClusterCoords(x, y, z) << 24) | (chunk << 12) | block;
	}

	public static long encodeBlockCoords(long cluster, short chunk, short block)
	{
		return (cluster << 24) | (chunk << 12) | block;
	}

	public static long encodeBlockCoords(int x, int y, int z)
	{
		// From block coordinates, >> 8 gives the cluster (256 blocks), >> 4 the chunk for the
		// in-cluster index, and the full values the in-chunk index; callers wrap z first.
		return encodeBlockCoords(x >> 8, y >> 8, z >> 8, Cluster.encodeCoords(x >> 4, y >> 4, z >> 4),
				Chunk.encodeCoords(x, y, z));
	}

	public void addBlockToUpdateList(Chunk c, short bCoords)
	{
		// The chunk's willUpdate bit keeps a block from being queued twice before updateBlocks
		// clears it.
		if (c == null)
			return;
		else if (c.willUpdate != null && c.willUpdate.get(bCoords))
			return;
		else
		{
			blocksToUpdate.add((c.worldCoords() << 12) | bCoords);
			c.willUpdate.set(bCoords);
		}
	}

	public void addBlockToUpdateList(long coords)
	{
		addBlockToUpdateList(getChunk(coords >>> 12), (short) (coords & 0xFFF));
	}

	public void setSaveFolder(File folder)
	{
		// Creates only the last directory level when it is absent.
		if (!folder.exists())
			// noinspection ResultOfMethodCallIgnored
			folder.mkdir();

		this.saveFolder = folder;
	}

	public void saveWorld()
	{
		// Does nothing until a save folder is set; returning true keeps forEachValue visiting
		// every cluster.
		if (this.saveFolder != null)
		{
			TObjectProcedure<Cluster> saveCluster = c ->
			{
				c.saveChunks();
				return true;
			};

			clusters.forEachValue(saveCluster);
		}
	}

	public void unloadWorld()
	{
		// Pending block updates are applied first, then each cluster gets onRemove(true), after
		// which the cluster map and pending list are released.
		updateBlocks();
		TObjectProcedure<Cluster> deleteAll = c ->
		{
			c.onRemove(true);
			return true;
		};

		clusters.forEachValue(deleteAll);

		blocksToUpdate.clear();
		blocksToUpdate = null;
		clusters = null;
	}

}

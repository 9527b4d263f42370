/*
 * Holds one block as a 12-bit position inside its chunk plus its type, and writes that pair as a
 * 4-byte save record; neighbourOffsets lists the eight x,y,z steps in the same order as Chunk's
 * side bits.
 */
package hexagon.world;

import hexagon.world.block.BlockType;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Block {
	//Immutable
	public final BlockType blockType;
	public final short coords;
	
	protected Chunk chunk;
	protected byte sidesToRender;
	protected boolean willUpdate = false;
	
	/** How the coordinates of surrounding blocks are calculated. */
	public static final byte[][] neighbourOffsets = {
		{0,1,0},
		{0,-1,0},
		{1,0,0},
		{0,0,1},
		{-1,0,1},
		{-1,0,0},
		{0,0,-1},
		{1,0,-1},
	};
	
	public Block(int x, int y, int z, BlockType blockType, Chunk chunk){
		this(Chunk.encodeCoords(x,y,z),blockType,chunk);
	}
	
	public Block(short coordsInChunk, BlockType blockType, Chunk chunk){
		this.coords = coordsInChunk;
		this.blockType = blockType;
		this.chunk = chunk;
		sidesToRender = 0;
	}
	
	protected void saveBlock(ByteBuffer to, FileChannel fc){
		// Each record takes four bytes, so a nearly full buffer goes to saveBufferFull before
		// writing.
		if(to.remaining() < 4)
			chunk.cluster.world.saveBufferFull.accept(fc);
		to.putShort(coords);
		to.putShort(blockType.id);
	}
	
}

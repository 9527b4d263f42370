/*
 * Stores a 16x16x16 grid of block type ids for one chunk, addressed by 12-bit codes with four bits
 * per axis, plus a per-block mask of visible sides. Construction either loads the chunk's save
 * file or has the landscape generator fill it. Setting, removing and updating blocks feed the
 * world's update and render lists: onUpdateBlock recomputes one block's mask from its eight
 * neighbours, and onRemoveBlock withdraws a block's faces and queues its neighbours. saveChunk and
 * loadFromFile share one file format and the world's buffers.
 */
package hexagon.world;

import hexagon.world.block.BlockType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.BitSet;

public class Chunk {
	//Immutable
	public final short coords;
	/** Should not be null! */
	protected Cluster cluster;
	
	public static final int clusterCircumference = 16;
	/**
	 * ringSize is 256 and totalSize 4096, exactly the range of a 12-bit encoded position.
	 */
	public static final int ringSize = clusterCircumference<<4;
	public static final int totalSize = clusterCircumference * ringSize;
	
	/** The block type id of each block position within this chunk, 0 if empty. */
	protected short[] blocks;
	/** A bit mask recording which sides of each block should be rendered.
	 *
	 * Bit order:
	 * 0: +Y
	 * 1: -Y
	 * 2: +X
	 * 3: +Z
	 * 4: -X+Z
	 * 5: -X
	 * 6: -Z
	 * 7: +X-Z
	 */
	protected byte[] sidesToRender;
	
	protected BitSet willUpdate;
	
	public Chunk(int x, int y, int z, Cluster cluster){
		this(encodeCoords(x,y,z),cluster,false);
	}
	
	public Chunk(int x, int y, int z, Cluster cluster, boolean genNew){
		this(encodeCoords(x,y,z),cluster,genNew);
	}
	
	public Chunk(short coords, Cluster cluster){
		this(coords,cluster,false);
	}
	
	/**
	 * cluster must already hold its world, since both loading and generation reach through it.
	 */
	public Chunk(short coords, Cluster cluster, boolean genNew){
		this.coords = coords;
		this.cluster = cluster;
		blocks = new short[totalSize];
		sidesToRender = new byte[totalSize];
		willUpdate = new BitSet(totalSize);
		// A saved chunk is read back unless genNew asks for a fresh one.
		if(genNew || !loadFromFile())
			cluster.world.landscapeGen.genChunk(this);
	}
	
	public int localX(){
		return (coords >> 8) & 0xF;
	}
	public int localY(){
		return (coords >> 4) & 0xF;
	}
	public int localZ(){
		return coords & 0xF;
	}
	
	/**
	 * The cluster coordinate is shifted left by four with the local nibble below it, so cluster x
	 * 2 and local x 3 give 2<<4|3 = 35.
	 */
	public int x(){
		return (cluster.x() << 4) |
				((coords >> 8) & 0xF);
	}
	public int y(){
		return (cluster.y() << 4) |
				((coords >> 4) & 0xF);
	}
	public int z(){
		return (cluster.z() << 4) |
				(coords & 0xF);
	}
	
	/**
	 * Applies the same shift once more, so a block's world x is chunk x times 16 plus its local x.
	 */
	public int bx(short coords){
		return (x() << 4) | ((coords >> 8) & 0xF);
	}
	public int by(short coords){
		return (y() << 4) |
				((coords >> 4) & 0xF);
	}
	public int bz(short coords){
		return (z() << 4) |
				(coords & 0xF);
	}
	
	public int bLocalX(short coords){
		return (coords >> 8) & 0xF;
	}
	public int bLocalY(short coords){
		return (coords >> 4) & 0xF;
	}
	public int bLocalZ(short coords){
		return coords & 0xF;
	}
	
	public long worldCoords(){
		return (cluster.coords << 12) | coords;
	}
	
	public BlockType getBlock(short bCoords){
		return blocks != null ? BlockType.blockTypes.get(blocks[bCoords]) : null;
	}
	
	public BlockType getBlock(int x, int y, int z){
		return blocks != null ? BlockType.blockTypes.get(blocks[encodeCoords(x,y,z)]) : null;
	}
	
	/**
	 * Returns the previous type id; block must not be null because its id is read.
	 */
	public short setBlock(short bCoords, BlockType block){
		short b = blocks[bCoords];
		blocks[bCoords] = block.id;
		cluster.world.addBlockToUpdateList(this,bCoords);
		return b;
	}
	
	public short setBlock(int x, int y, int z, BlockType block){
		return setBlock(encodeCoords(x,y,z),block);
	}
	
	/**
	 * Unlike setBlock, clearing to 0 goes through onRemoveBlock, which withdraws the old faces
	 * before the neighbours are queued.
	 */
	public short removeBlock(int x, int y, int z){
		short coords = encodeCoords(x,y,z);
		short b = blocks[coords];
		blocks[coords] = 0;
		onRemoveBlock(coords,false);
		return b;
	}
	
	/**
	 * Saving comes first because it reads blocks and cluster, both cleared below; with noUpdate
	 * set, the per-block pass does nothing.
	 */
	public void onRemove(boolean noUpdate){
		saveChunk();
		if(this.blocks != null){
			for(short coords = 0;coords < blocks.length;coords++){
				if(blocks[coords] != 0)
					onRemoveBlock(coords,noUpdate);
			}
			blocks = null;
		}
		cluster = null;
	}
	
	private void onRemoveBlock(short bCoords, boolean noUpdate){
		if(!noUpdate){
			long wCoords = World.encodeBlockCoords(cluster.coords,coords,bCoords);
			// Each set bit i names a side placed in render list i, so only those entries are
			// withdrawn.
			if(sidesToRender[bCoords] != 0)
				for(int i = 0;i < 8;i++){
					if((sidesToRender[bCoords] & (1 << i)) != 0)	// This bit says the side should be rendered
						cluster.world.removeFromRenderList(i,wCoords);
			}
			sidesToRender[bCoords] = 0;
			// Existing neighbours now border an empty cell, so they are queued to recompute their
			// own masks.
			for(int i = 0;i < 8;i++){
				long coords = World.encodeBlockCoords(bx(bCoords) + Block.neighbourOffsets[i][0],
						by(bCoords) + Block.neighbourOffsets[i][1],
						bz(bCoords) + Block.neighbourOffsets[i][2]);
				BlockType b = cluster.world.getBlock(coords);
				if(b != null)
					cluster.world.addBlockToUpdateList(coords);
			}
		}
	}
	
	/**
	 * A side is marked visible when the neighbouring chunk is not loaded or the lookup gives no
	 * block type.
	 */
	public void onUpdateBlock(short inCoords){
		byte sides = 0;
		short bCoords = 0;
		for(int i = 0;i < 8;i++){
			long coords = World.encodeBlockCoords(bx(inCoords) + Block.neighbourOffsets[i][0],
					by(inCoords) + Block.neighbourOffsets[i][1],
					bz(inCoords) + Block.neighbourOffsets[i][2]);
			Chunk neighbour = cluster.world.getChunk(coords >>> 12);
			BlockType b = neighbour == null ? null : neighbour.getBlock(bCoords = (short) (coords & 0xFFF));
			if(b == null)
				sides |= 1 << i;
			else if((neighbour.sidesToRender[bCoords] & (1 << ((i < 2) ? (1-i) : ((i-2 + 3)%6 + 2)))) != 0){
				// Checks the neighbour's side that faces back towards this block (the opposite direction of side i).
				cluster.world.addBlockToUpdateList(neighbour,bCoords);
			}
		}
		sidesToRender[inCoords] = sides;
	}
	
	/**
	 * Keeps the low four bits of each axis, so x=3, y=5, z=7 gives 0x357 = 855, and values outside
	 * 0..15 wrap.
	 */
	public static short encodeCoords(int x, int y, int z){
		return (short) ((x & 0xf) << 8 | (y & 0xf) << 4 | (z & 0xf));
	}
	
	/**
	 * Writes the file that loadFromFile reads: 'H', 'X', version 0x0001, then a record for every
	 * non-empty block. Nothing is written without a save folder.
	 */
	protected void saveChunk(){
		World world = cluster.world;
		if(world.saveFolder == null)
			return;
		File file = new File(world.saveFolder,"chunks/" + x() + "." + y() + "." + z() + ".dat");
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)){
			FileChannel fc = out.getChannel();
			world.saveBuffer.clear();
			world.saveBuffer.put((byte) 'H').put((byte) 'X').putShort((short) 0x0001);
			for(short bCoords = 0;bCoords < blocks.length;bCoords++){
				if(blocks[bCoords] != 0)
					new Block(bCoords,getBlock(bCoords),this).saveBlock(world.saveBuffer,fc);
			}
			world.saveBufferFull.accept(fc);
		} catch(IOException e){
			e.printStackTrace();
		}
	}
	
	private boolean loadFromFile(){
		if(cluster.world.saveFolder != null){
			cluster.world.readBuffer.clear();
			File file = new File(cluster.world.saveFolder,"chunks/" + x() + "." + y() + "." + z() + ".dat");
			if(!file.exists())
				return false;
			// Closing the file closes its channel too, on every path.
			try(RandomAccessFile rFile = new RandomAccessFile(file,"r")){
				FileChannel fc = rFile.getChannel();
				// The header is read into the buffer's last four bytes and re-read from there;
				// clearing afterwards lets block records start at position zero.
				cluster.world.readBuffer.position(cluster.world.readBuffer.limit() - 4);
				fc.read(cluster.world.readBuffer);
				cluster.world.readBuffer.position(cluster.world.readBuffer.limit() - 4);
				//TODO handle the possible versions
				if(cluster.world.readBuffer.get() == 'H' && cluster.world.readBuffer.get() == 'X'){
					short version = cluster.world.readBuffer.getShort();
					cluster.world.readBuffer.clear();
					// Bits 8-11 hold the major number and bits 0-3 the minor, so 0x0001 is major
					// 0, minor 1.
					switch(version >> 8 & 0xF){
						case 0x00:	//Major version 0
							switch(version & 0xF){
								case 0x01:
									// Each filled buffer is flipped and consumed as 4-byte
									// records, position then type id, then cleared for the next
									// read.
									while(fc.read(cluster.world.readBuffer) > 0){
										cluster.world.readBuffer.flip();
										while(cluster.world.readBuffer.remaining() >= 4){
											short coords = cluster.world.readBuffer.getShort();
											if(coords < 0)
												System.out.println("Nooo!");
											short blockType = cluster.world.readBuffer.getShort();
											// Loading goes through setBlock, so every restored
											// block is also queued for update.
											setBlock(coords,BlockType.blockTypes.get(blockType));
										}
										cluster.world.readBuffer.clear();
									}
								break;
								default:
									System.err.println("Chunkfile has an unsupported minor version: " + (version & 0xF) + ".\n\tFilepath: " + file.getAbsolutePath());
								break;
							}
						break;
						default:
							System.err.println("Chunkfile has an unsupported major version: " + (version >>> 8) + ".\n\tFilepath: " + file.getAbsolutePath());
						break;
					}
				} else
					System.err.println("Chunkfile is not a valid chunkfile.\n\tFilepath: " + file.getAbsolutePath());
			} catch(IOException e){
				e.printStackTrace();
			}
			// True is returned whenever the file exists, even if its header is rejected or reading
			// throws, so the constructor then skips generation.
			return true;
		} else
			return false;
	}
}

/*
 * Keeps up to 4096 chunks of one cluster in a lazily created array indexed by each chunk's 12-bit
 * position, counts occupied slots, and decodes the cluster's packed long coordinates. Replacing or
 * removing a chunk calls that chunk's onRemove, which saves it first.
 */
package hexagon.world;

import java.util.Arrays;

public class Cluster {
	//Immutable
	public final long coords;
	/** Should not be null! */
	protected World world;
	
	/** LxWxH:16x16x16 */
	protected Chunk[] chunks;
	private int chunkCount = 0;
	
	public Cluster(long coords, World world){
		this.coords = coords;
		this.world = world;
	}
	
	public Cluster(int x, int y, int z, World world){
		this(World.encodeClusterCoords(x,y,z),world);
	}
	
	/**
	 * x sits in bits 24-39 and y in bits 16-23; shifting left then right restores negatives, e.g.
	 * a y segment of 0xFF gives -1.
	 */
	public int x(){
		// Sign-extends the 16-bit x segment
		return (int) ((coords >> 24) & 0xFFFF) << 16 >> 16;
	}
	public int y(){
		// Sign-extends the 8-bit y segment
		return (int) ((coords >> 16) & 0xFF) << 24 >> 24;
	}
	/**
	 * z is the low 16 bits without sign extension, so it ranges 0..65535.
	 */
	public int z(){
		return (int) (coords & 0xFFFF);
	}
	
	public int size(){
		return chunkCount;
	}
	
	public Chunk getChunk(int chunk){
		return chunks != null ? chunks[chunk & 0xFFF] : null;
	}
	
	public Chunk getChunk(int x, int y, int z){
		return chunks != null ? chunks[encodeCoords(x,y,z)] : null;
	}
	
	/**
	 * The chunk's own coords pick the slot; chunkCount rises only when that slot was empty.
	 */
	public Chunk setChunk(Chunk chunk){
		int coords = chunk.coords;
		if(chunks == null)
			chunks = new Chunk[Chunk.totalSize];
		Chunk c = chunks[coords];
		chunks[coords] = chunk;
		if(c != null)
			c.onRemove(false);
		else
			chunkCount++;
		return chunk;
	}
	
	public Chunk removeChunk(int x, int y, int z){
		if(chunks == null)
			return null;
		int coords = encodeCoords(x,y,z);
		Chunk c = chunks[coords];
		chunks[coords] = null;
		if(c != null){
			c.onRemove(false);
			chunkCount--;
		}
		return c;
	}
	
	public void onRemove(boolean noUpdate){
		if(this.chunks != null){
			for(Chunk chunk:chunks)
				if(chunk != null)
					chunk.onRemove(noUpdate);
			Arrays.fill(this.chunks,null);
		}
		world = null;
	}
	
	public static short encodeCoords(int x, int y, int z){
		return (short) ((x & 0xf) << 8 | (y & 0xf) << 4 | (z & 0xf));
	}
	
	protected void saveChunks(){
		if(chunks == null)
			return;
		for(Chunk chunk:chunks)
			if(chunk != null)
				chunk.saveChunk();
	}
}

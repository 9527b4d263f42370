/*
 * Fills chunks with terrain: octave noise gives each column a world surface height, which is
 * shifted into the chunk's local y, and up to eight blocks below it are placed, mostly grass.
 */
package hexagon.world.gen;

import hexagon.world.Chunk;
import hexagon.world.World;
import hexagon.world.block.BlockType;

import java.util.Random;

public class ChunkGen {
    private NoiseGenOctaves gen;
    private World world;

    public ChunkGen(World world, Random rand) {
        this.world = world;
        this.gen = new NoiseGenOctaves(rand, 7); // 7 octaves
    }

    public void genChunk(Chunk chunk) {
        int cx = chunk.x() * 16;
        int cy = chunk.y() * 16;
        int cz = chunk.z() * 16;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                int height = getHeight(cx + i, cz + j) - cy;
                if (height > 24)
                    continue;
                // Fills local y from height-8 up to height, clipped to 0..16; e.g. height 20 gives
                // y 12 to 15 and height 3 gives y 0 to 2.
                for (int h = Math.max(height - 8, 0), hLim = height < 16 ? height : 16; h < hLim; h++) {
                    chunk.setBlock(i, h, j, Math.random() < .8 ? BlockType.grass : BlockType.sand);
                }
            }
        }
    }

    public int getHeight(int x, int z) {
        double xx = x;
        // Mapping z+x/2 onto a circle makes the height repeat every 256 blocks along z for a fixed
        // x.
        double zTemp = z + xx / 2.0;
        double yy = Math.sin(2 * Math.PI * zTemp / 256.0) * 256.0 / 4.0; // Maps zTemp onto a circle
        double zz = Math.cos(2 * Math.PI * zTemp / 256.0) * 256.0 / 4.0;
        double scale = 0.002d; // Changes Block scale for noise gen
        double amplitude = 100; // Block Height
        return (int) Math.floor(gen.genNoiseOctaves(xx * scale, yy * scale, zz * scale) * amplitude);
    }
}

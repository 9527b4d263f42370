/*
 * Defines grass and sand block kinds on the model's texture and a short-id registry that each
 * constructor call fills, a repeated id replacing the earlier entry.
 */
package hexagon.world.block;

import gnu.trove.map.hash.TShortObjectHashMap;

import hexagon.model.HexagonModel;

public class BlockType {
    public static final BlockType grass;
    public static final BlockType sand;

    /**
     * Must stay above the static block, since static initializers run in text order and
     * registration would otherwise hit a null map.
     */
    public static TShortObjectHashMap<BlockType> blockTypes = new TShortObjectHashMap<BlockType>();

    static {
        int texID = HexagonModel.theModel.getTextureID();
        grass = new BlockType(1, texID, 0);
        sand = new BlockType(2, texID, 65536);
    }

    public short id;
    public int texID;
    public int texCoords;

    public BlockType(int id, int texID, int texCoords) {
        this.id = (short) id;
        this.texID = texID;
        this.texCoords = texCoords;
        blockTypes.put(this.id, this);
    }
}

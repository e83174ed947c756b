/**
 * Tile ids TileMap.draw treats specially, by layer type (0-2): blockedIds it hides, animatedIds it
 * animates.
 */
public final class GameLogic {
	public static final int[][] blockedIds = { {}, {}, {} };
	/**
	 * Only tile id 4 on layer type 0 animates. No ids are hidden.
	 */
	public static final int[][] animatedIds = { { 4 }, {}, {} };
}

/**
 * Tile ids of every stage, [world][stage][row * 11 + col] on the 11x11 board: 0 nothing, TileSet's
 * mapped ids are floor, its ladder ids are ladders.
 */
public final class StageLayouts {
    // one floor across row 8
    private static final byte[] flat = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    // an upper floor on row 4 whose ladder (16, then 6) leads down to the floor on row 8, and one
    // tile over column 6 of the lower floor
    private static final byte[] ladder = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 16, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 6, 1, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    /**
     * Indexed [world - 1][stage - 1]: BoardsTest edits boards[14][0] to change world 15, stage 1.
     * Only worlds 15 and 16 use the ladder board. Stages share array objects, so writing into one
     * changes every stage that holds it; copy it first, as that test does.
     */
    public static final byte[][][] boards = {
        {flat, flat, flat}, {flat, flat, flat}, {flat, flat, flat}, {flat, flat, flat},
        {flat, flat, flat}, {flat, flat, flat}, {flat, flat, flat}, {flat, flat, flat},
        {flat, flat, flat}, {flat, flat, flat}, {flat, flat, flat}, {flat, flat, flat},
        {flat, flat, flat}, {flat, flat, flat}, {ladder, ladder, ladder}, {ladder, ladder, ladder}
    };
}

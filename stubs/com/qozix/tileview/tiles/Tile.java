// Stand-in for com.qozix.tileview.tiles.Tile: TileView is served by no registry here (and the app uses
// members of a variant of it). Written from the app's callers, as part of a small working tile map.
package com.qozix.tileview.tiles;

/**
 * One cell of a detail level's grid, with the data the detail level was added with.
 */
public class Tile {
    private final int column;
    private final int row;
    private final Object data;

    public Tile(int column, int row, Object data) {
        this.column = column;
        this.row = row;
        this.data = data;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public Object getData() {
        return data;
    }
}

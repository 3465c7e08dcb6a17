package utils;

/**
 * Where a row of an ordered list may move. The first row keeps its place; a row can go lower
 * (or to the end) while another row that can move is below it.
 */
public class ListPositions {
    public static boolean canMoveDown(int position, int count) {
        return position > 0 && position < count - 1;
    }

    public static boolean canMoveToEnd(int position, int count) {
        return canMoveDown(position, count);
    }
}

/**
 * Holds fixed layout numbers; the two Y positions are computed once, when the class is first
 * loaded, from the height of image 19, so that image must be loaded by `ImageManager` before first
 * use or class initialisation throws.
 */
public final class LayoutConstants {
    public static final int titleY = 104 - ImageManager.images[19].getHeight() / 4 - 26 + 25;
    public static final int bottomY = 104 - ImageManager.images[19].getHeight() - 3;
    public static final int[] offsets = new int[]{7, 85};
    public static final int[] spacings = new int[]{17, 7, 4, 5, 6, 4, 4};
    public static final int[][] regions = new int[][]{null, null, {19, 0, 19, 0}, {14, 0, 14, 0}, {15, 11, 19, 11}, {18, 0, 18, 0}, {19, 0, 19, 0}, {19, 0, 19, 0}, {12, 0, 10, 0}};
}

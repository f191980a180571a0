/*
 * Loads PNG resources by fixed index with reference counts. Callers `retain` an index, then
 * `loadImages` or `unloadAndReload` creates each retained image that is not loaded yet. `release`
 * lowers a count, so the next `unloadAndReload` frees the image once its count is 0. A failed load
 * sets the count to -1, which `retain` and `release` then leave unchanged, so that image is never
 * retried. The class also draws parts of images through a clip.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageManager {
    private static final String[] imagePaths = new String[]{
        "/logoIP4U_loading.png",
        "/logo_loading_en.png",
        "/logo_loading_fr.png",
        "/logo_loading_es.png",
        "/logo_loading_it.png",
        "/logo_loading_po.png",
        "/logo_loading_de.png",
        "/loading_en.png",
        "/loading_fr.png",
        "/loading_es.png",
        "/loading_it.png",
        "/loading_po.png",
        "/loading_de.png",
        "/background1.png",
        "/background2.png",
        "/background3.png",
        "/tileset1.png",
        "/tileset2.png",
        "/tileset3.png",
        "/barremenu.png",
        "/curseurs.png",
        "/window.png",
        "/logo_icefever.png",
        "/lose_win.png",
        "/isles.png",
        "/flags.png",
        "/flag.png",
        "/flag_a.png",
        "/inukleft.png",
        "/inukright.png",
        "/penguin_alien.png",
        "/penguin_basic.png",
        "/penguin_bigger.png",
        "/penguin_bridger.png",
        "/penguin_clown.png",
        "/penguin_king.png",
        "/penguin_worker.png",
        "/penguins_brothers.png",
        "/worker_fx.png",
        "/penguin_alien_a.png",
        "/penguin_basic_a.png",
        "/penguin_bridger_a.png",
        "/penguin_clown_a.png",
        "/penguin_king_a.png",
        "/end.png",
        "/font_medium.png",
        "/cinematic/ice26.png",
        "/star.png"
    };
    /**
     * Uses the same indices as `imagePaths`; for example, entry 45 is the font image.
     */
    public static Image[] images = new Image[imagePaths.length];
    /**
     * -1 means the load failed, 0 means unused, and any positive value means retained.
     */
    private static int[] refCounts = new int[imagePaths.length];
    public static boolean clipping = false;

    public static void retain(int index) {
        if (refCounts[index] != -1) {
            refCounts[index]++;
        }
    }

    public static void release(int index) {
        if (refCounts[index] > 0) {
            refCounts[index]--;
        }
    }

    public static void loadImages() {
        for (int i = 0; i < images.length; i++) {
            if (refCounts[i] > 0 && images[i] == null) {
                try {
                    images[i] = Image.createImage(imagePaths[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    refCounts[i] = -1;
                }
            }
        }
    }

    /**
     * Drops every unreferenced image and runs a garbage collection before creating new ones, so
     * the memory can be reclaimed before the new images are allocated.
     */
    public static void unloadAndReload() {
        for (int i = 0; i < images.length; i++) {
            if (refCounts[i] == 0 && images[i] != null) {
                images[i] = null;
            }
        }

        System.gc();

        for (int i = 0; i < images.length; i++) {
            if (refCounts[i] > 0 && images[i] == null) {
                try {
                    images[i] = Image.createImage(imagePaths[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    refCounts[i] = -1;
                }
            }
        }
    }

    /**
     * Keeps the counts, so a later `loadImages` reloads whatever is still retained.
     */
    public static void unloadAll() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }

        System.gc();
    }

    /**
     * Draws the whole image shifted so that the source point lands at (x, y), and the clip shows
     * only a clipW by clipH area. For example, with srcX 32 and x 10 the image is drawn at -22.
     * The clip is left set afterwards, and `clipping` keeps `resetClip` from undoing it during the
     * draw.
     */
    public static void drawImageClipped(Graphics g, Image img, int srcX, int srcY, int clipW, int clipH, int x, int y, int anchor) {
        clipping = true;
        g.setClip(x, y, clipW, clipH);
        g.drawImage(img, x - srcX, y - srcY, anchor);
        clipping = false;
    }

    /**
     * Restores the full 176 by 208 clip unless a clipped draw is in progress.
     */
    public static void resetClip(Graphics g) {
        if (!clipping) {
            g.setClip(0, 0, 176, 208);
        }
    }
}

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Images by id, read from /<id>.png and kept until unloaded or cleared, sprites built from them,
 * and the other resources by id (/<id>).
 */
public final class Resources {

    private static final Hashtable images = new Hashtable();
    private static final Hashtable sprites = new Hashtable();
    /**
     * Image ids of each registered sprite, for getSprite to build it on first use.
     */
    private static final Hashtable spriteImages = new Hashtable();

    private Resources() {
    }

    /**
     * Loads the image on first use; null when there is no such image.
     */
    public static Image getImage(int id) {
        Image image = (Image) images.get(new Integer(id));
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
                images.put(new Integer(id), image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Ids already held are skipped; a null array loads nothing. The flag is not used.
     */
    public static void loadImages(int[] ids, boolean flag) {
        for (int i = 0; ids != null && i < ids.length; i++) {
            getImage(ids[i]);
        }
    }

    public static void unloadImages(int[] ids) {
        for (int i = 0; ids != null && i < ids.length; i++) {
            images.remove(new Integer(ids[i]));
        }
    }

    /**
     * Loads ids[i] recoloured through image maskIds[i]: each pixel's colour channels are scaled by
     * the mask pixel at the same place (the mask repeats), alpha kept. A mask id of -1 loads the
     * image as it is. An image already held is kept as it is.
     */
    public static void loadImageGroup(int[] ids, int[] maskIds, boolean flag) {
        for (int i = 0; i < ids.length; i++) {
            if (images.get(new Integer(ids[i])) != null || maskIds[i] < 0) {
                getImage(ids[i]);
                continue;
            }
            Image plain = getImage(ids[i]);
            Image mask = getImage(maskIds[i]);
            images.remove(new Integer(ids[i]));
            if (plain != null && mask != null) {
                images.put(new Integer(ids[i]), recolour(plain, mask));
            }
        }
    }

    private static Image recolour(Image image, Image mask) {
        int width = image.getWidth();
        int height = image.getHeight();
        int maskWidth = mask.getWidth();
        int maskHeight = mask.getHeight();
        int[] pixels = new int[width * height];
        int[] maskPixels = new int[maskWidth * maskHeight];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        mask.getRGB(maskPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int m = maskPixels[(y % maskHeight) * maskWidth + x % maskWidth];
                int r = ((p >> 16) & 0xFF) * ((m >> 16) & 0xFF) / 255;
                int g = ((p >> 8) & 0xFF) * ((m >> 8) & 0xFF) / 255;
                int b = (p & 0xFF) * (m & 0xFF) / 255;
                pixels[y * width + x] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Builds sprite id from image imageIds[0] (through masks[0] when masks is given) with n frames
     * side by side; n = 0 takes square frames as wide as the image is high.
     */
    public static void loadSprite(int id, int[] imageIds, int[] masks, int n, boolean flag) {
        if (masks != null) {
            loadImageGroup(imageIds, masks, flag);
        }
        Image image = getImage(imageIds[0]);
        int frameWidth = n > 0 ? image.getWidth() / n : image.getHeight();
        if (image.getWidth() % frameWidth != 0) {
            frameWidth = image.getWidth();
        }
        sprites.put(new Integer(id), new Sprite(image, frameWidth, image.getHeight()));
    }

    public static void registerSprite(int id, int[] imageIds) {
        spriteImages.put(new Integer(id), imageIds);
    }

    /**
     * Loads on a thread of its own, then hands over with listener.onLoaded(kind) unless the
     * listener's screen has been left meanwhile.
     */
    public static void loadSpriteAsync(final int id, final int[] imageIds, final int[] masks, final int n, final boolean flag,
            final BaseScreen listener, final int kind) {
        new Thread() {
            public void run() {
                loadSprite(id, imageIds, masks, n, flag);
                if (listener.active) {
                    listener.onLoaded(kind);
                }
            }
        }.start();
    }

    public static Sprite getSprite(int id) {
        Sprite sprite = (Sprite) sprites.get(new Integer(id));
        int[] imageIds = (int[]) spriteImages.get(new Integer(id));
        if (sprite == null && imageIds != null) {
            loadSprite(id, imageIds, null, 0, false);
            sprite = (Sprite) sprites.get(new Integer(id));
        }
        return sprite;
    }

    public static void unload(int id) {
        sprites.remove(new Integer(id));
    }

    public static InputStream openResource(int id) {
        return Resources.class.getResourceAsStream("/" + id);
    }

    public static void clear() {
        images.clear();
        sprites.clear();
    }
}

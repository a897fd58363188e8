import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data holder. Wraps an Image and provides width/height
 * caching plus bit-field metadata in the upper 8 bits of packedSize.
 */
public final class Sprite
{
    public Image image;

    /**
     * Packed storage: bits 0-11 = width, 12-23 = height,
     * bit 24+ = metadata flags.
     */
    int packedSize;

    /** Returns the image width (low 12 bits). */
    public final int getWidth()
    {
        // Width and height each take 12 bits, so they must stay under 4096.
        return packedSize & 0xFFF;
    }

    /** Returns the image height (bits 12-23). */
    public final int getHeight()
    {
        return (packedSize & 0xFFF000) >>> 12;
    }

    /**
     * Pack image dimensions into packedSize.
     * Bits 0-11 = width, bits 12-23 = height.
     */
    private void packSize(int w, int h)
    {
        // Not masked: a width of 4096 or more spills into the height bits. Any flags set before
        // are overwritten.
        this.packedSize = w | h << 12;
    }

    /** Sets metadata bit at position flag+24. */
    private void setFlag(int flag)
    {
        // Flag 0 sets 0x01000000. Only flags 0 to 7 fall inside the 0xFF000000 mask read by
        // hasFlag.
        this.packedSize |= 1 << flag + 24;
    }

    /** Returns true if any metadata bits are set. */
    public final boolean hasFlag()
    {
        return (this.packedSize & 0xFF000000) != 0;
    }

    /** Empty constructor for deferred initialization. */
    protected Sprite() { }

    /** Constructor from raw image data. */
    protected Sprite(byte[] data)
    {
        this.loadImage(data, 0);
    }

    /** Constructor to extract a sub-region from another sprite. */
    protected Sprite(
        Sprite source,
        int srcX,
        int srcY,
        int w,
        int h)
    {
        // Must come before getRGB, which takes its scan length from getWidth.
        packSize(w, h);
        setFlag(0);
        int[] pixels = new int[w * h];
        source.image.getRGB(pixels, 0, getWidth(), srcX, srcY, w, h);
        // The true argument keeps the alpha of the copied pixels.
        this.image = Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * Load image from data if not already loaded. Sets the metadata
     * flag at position flag+24.
     */
    public final void loadImage(byte[] data, int flags)
    {
        // Decodes only once; later calls just add another flag bit.
        if (this.image == null)
        {
            this.image = Image.createImage(data, 0, data.length);
            packSize(image.getWidth(), image.getHeight());
        }
        setFlag(flags);
    }

    /** Draw image at (x,y) with default anchor TL. */
    public final void draw(Graphics g, int x, int y)
    {
        // 20 is Graphics.TOP | LEFT.
        drawFrame(g, x, y, 20, 0);
    }

    /** Draw image at (x,y) with specified anchor and transform. */
    public final void drawFrame(
        Graphics g,
        int x,
        int y,
        int anchor,
        int transform)
    {
        // Transform 0 draws the image as is; any other value draws the whole image through
        // drawRegion.
        if (transform != 0)
        {
            g.drawRegion(
                this.image,
                0, 0,
                getWidth(),
                getHeight(),
                transform,
                x,
                y,
                anchor);
            return;
        }
        g.drawImage(this.image, x, y, anchor);
    }

    /** Draw a horizontal sub-region of the image. */
    public final void drawPart(
        Graphics g,
        int srcX,
        int width,
        int height,
        int x,
        int y)
    {
        // Copies from row 0 without transform, anchored top-left.
        g.drawRegion(
            this.image,
            srcX,
            0,
            width,
            height,
            0,
            x,
            y,
            20);
    }
}

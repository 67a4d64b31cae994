/*
 * Wraps a MIDP Image, or a fixed-size cell of a shared Image, and draws it. Whole images are
 * loaded from a resource name or from raw bytes. splitGrid and splitByColumns cut one image into
 * equal cells that share the parent Image and differ only in regionX and regionY. drawFrame draws
 * an RGB buffer if there is one, otherwise the whole image or a single region.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
    public Image image;

    public short width;

    public short height;

    private int[] pixels;

    private int[] sourcePixels;

    private int sampleCount;

    private int rowCount;

    private int frame = 0;

    /**
     * Pixel offset of this cell inside image. The value -1 marks a whole image.
     */
    public int regionX;

    public int regionY;

    public ImageSet(String name) {
        regionX = -1;
        regionY = -1;
        // Names with these three prefixes are read byte by byte through the host class's resource
        // stream. All other names go through Board.loadResource. A failure leaves image null and
        // width and height at 0.
        if (!name.startsWith("ch") && !name.startsWith("mb") && !name.startsWith("sp")) {

            // On an S700 device, this one file name is replaced by an alternate file.
            if (Config.isS700 && name.equals("cl.png")) {
                name = "cl2.png";
            }

            loadImage(Board.loadResource(name));
            return;
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();
            InputStream inputStream = Board.host.getClass().getResourceAsStream(name);


            int i = 0;

            while ((i = inputStream.read()) != -1) {
                byteArrayOutputStream.write(i);
            }

            inputStream.close();
            byte[] bytes = byteArrayOutputStream.toByteArray();

            loadImage(bytes);
        } catch (Exception exception) {
        }
    }

    public ImageSet(byte[] bytes, String ignored) {
        regionX = -1;
        regionY = -1;

        loadImage(bytes);
    }

    public ImageSet(byte[] bytes) {
        regionX = -1;
        regionY = -1;
        loadImageRegion(bytes, 0, bytes.length);
    }

    private void loadImage(byte[] bytes) {
        try {
            image = Image.createImage(bytes, 0, bytes.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();

            return;
        } catch (Exception exception) {
        }
    }

    private void loadImageRegion(byte[] bytes, int offset, int length) {
        try {

            image = Image.createImage(bytes, offset, length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception exception) {
        }
    }

    /**
     * Creates cell (col, row), cellWidth pixels wide and cellHeight high, sharing the image of
     * parent. The offset is the cell index times the cell size, so cell (2, 1) of a 16 by 16 grid
     * starts at (32, 16).
     */
    public ImageSet(ImageSet parent, int col, int row, int cellWidth,
                    int cellHeight) {
        regionX = -1;
        regionY = -1;
        width = (short) cellWidth;
        height = (short) cellHeight;
        image = parent.image;
        regionX = col * width;
        regionY = row * height;
    }

    public final ImageSet[] splitByColumns(int count) {

        // Cuts the image into count frames of equal width, each spanning the full height.
        return splitGrid(width / count, height);
    }

    /**
     * Cuts into cells cellWidth wide and cellHeight high, filling the result row by row. Leftover
     * pixels that do not fill a whole cell are dropped. Example: a 64 by 32 image with 16 by 16
     * cells gives 4 columns by 2 rows, with cells 0 to 3 on the top row.
     */
    public final ImageSet[] splitGrid(int cellWidth, int cellHeight) {
        int cols = width / cellWidth;
        int rows = height / cellHeight;
        ImageSet[] imagesets = new ImageSet[cols * rows];

        int index = 0;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                imagesets[index++] = new ImageSet(this, col, row, cellWidth, cellHeight);
            }

        }

        return imagesets;
    }

    public final void draw(Graphics g, int x, int y) {

        drawFrame(g, x, y, frame);
    }

    public final void drawFrame(Graphics g, int x, int y, int frameIndex) {
        if (pixels != null) {
            g.drawRGB(pixels, 0, width, x, y, width, height, true);
            return;
        }

        if (regionX == -1 && frameIndex == 0) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(image, x, y, 20);
            return;
        }

        // frameIndex is passed as the transform argument of drawRegion. Math.max turns the -1
        // offset of a whole image into 0.
        g.drawRegion(image, Math.max(0, regionX), Math.max(0, regionY),
                width, height, frameIndex, x, y, 20);
    }

    public final void drawWarped(int x, int y, int angle, int divisor) {
        warpPixels(pixels, sourcePixels, angle,  divisor, x, y);
    }

    // perspective-projects rows of the source image into the destination buffer (8.8 fixed point)
    private void warpPixels(int dest[], int src[], int angle,  int divisor, int ox, int oy) {
        int samples = sampleCount;
        int cols = samples >> 1;
        int rows = rowCount;
        int cosA = Util.cos(angle);
        int sinA = Util.sin(angle);
        int fixedU = Util.fixMul(12800L, 51200L);

        int destIndex = 0;
        for (int row = 0; row < rows; row++) {
            // distance shrinks as row grows, so later rows sample nearer points with a smaller
            // step. row + divisor must never be 0.
            int distance = fixedU / (row + divisor);
            int fyStep = Util.fixDiv(distance, 51200L);
            int dux = Util.fixMul(-sinA, fyStep);
            int duy = Util.fixMul(cosA, fyStep);
            // The row starts cols steps back against the step, so the sweep is centred on the
            // projected point. With 8 samples it begins 4 steps to one side.
            int ux = ox + Util.fixMul(distance, cosA) - cols * dux;
            int uy = oy + Util.fixMul(distance, sinA) - cols * duy;
            // Rows are written bottom-up: row 0 fills the last output row.
            destIndex = (rows - row - 1) * samples;
            for (int col = 0; col < samples; col++) {
                // Shifting right by 8 drops the fraction bits. The modulo wraps coordinates across
                // the image, and abs keeps them non-negative.
                int x = Math.abs((ux >> 8) % width);
                int y = Math.abs((uy >> 8) % height);
                dest[destIndex++] = src[x + y * width];
                ux += dux;
                uy += duy;
            }
        }
    }
}

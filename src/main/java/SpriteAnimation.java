/*
 * Cuts a sprite sheet into equal frames and draws one chosen frame at a set position, picking it
 * either directly by index or through a copied frame order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

    private Image[] frames;
    private int frameIndex;
    private int posX;
    private int posY;
    private int[] frameOrder;

    public SpriteAnimation(Image source, int frameX, int frameY) {
        splitFrames(source, frameX, frameY);
    }

    public final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public final void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public final void draw(Graphics g) {
        // The +1 matches how splitFrames stores frames; with order {2, 0} and index 0, slot 3, the
        // third cell, is drawn.
        int frame = frameOrder == null ? frameIndex + 1 : frameOrder[frameIndex] + 1;
        g.drawImage(frames[frame], posX, posY, Graphics.TOP | Graphics.LEFT);
    }

    public final void setFrameOrder(int[] values) {
        frameOrder = new int[values.length];
        // The array is copied, so later changes to the caller's array don't alter the order.
        System.arraycopy(values, 0, frameOrder, 0, values.length);
        frameIndex = 0;
    }

    // frames are stored starting at index 1
    private void splitFrames(Image source, int frameX, int frameY) {
        // Integer division drops partial cells; for example, a 64x32 sheet with 16x16 frames gives
        // 4 by 2 cells in slots 1 to 8 of a 12-slot array.
        int xNum = source.getWidth() / frameX;
        int yNum = source.getHeight() / frameY;
        frames = new Image[(yNum + 1) * xNum];
        for (int y = 0; y < yNum; y++) {
            for (int x = 0; x < xNum; x++) {
                frames[y * xNum + x + 1] = Image.createImage(source, x * frameX, y * frameY, frameX, frameY, 0);
            }
        }
    }
}

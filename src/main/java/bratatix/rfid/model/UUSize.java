package bratatix.rfid.model;

/**
 * Width and height in pixels of what a region draws on the tag.
 */
public class UUSize {

    private int width;

    private int height;

    public UUSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}

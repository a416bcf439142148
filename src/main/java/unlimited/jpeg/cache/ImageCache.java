package unlimited.jpeg.cache;

/**
 * Image cache; only the type of a field that the applet declares.
 */
public class ImageCache {
}

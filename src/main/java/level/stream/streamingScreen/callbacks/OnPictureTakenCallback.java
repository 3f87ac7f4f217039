/*
 * Hands the raw bytes of a captured picture to a listener.
 */
package level.stream.streamingScreen.callbacks;

public interface OnPictureTakenCallback {
    public void onPictureTaken(byte[] data);
}

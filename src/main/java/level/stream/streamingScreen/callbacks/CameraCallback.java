/*
 * Lets a listener learn when the camera can be used.
 */
package level.stream.streamingScreen.callbacks;

public interface CameraCallback {
    public void onCameraReady();
}

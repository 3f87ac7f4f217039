/*
 * Callback the auto-loader calls on the main thread each time its timer fires.
 */
package level.stream.mainScreen.util.timer;

public interface OnLoadCallback {
    public void onLoaderInvoked();
}

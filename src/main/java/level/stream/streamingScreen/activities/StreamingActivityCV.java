package level.stream.streamingScreen.activities;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.model.Stream;
import level.stream.model.StatusResponse;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.streamingScreen.callbacks.CameraCallback;
import level.stream.streamingScreen.callbacks.OnPictureTakenCallback;
import level.stream.streamingScreen.fragments.CreateStreamFragment;
import level.stream.streamingScreen.fragments.StreamingFragment;
import level.stream.util.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The broadcaster's screen. It shows the camera preview behind CreateStreamFragment and then
 * StreamingFragment, and publishes the preview frames to the media server with FFmpeg.
 */
public class StreamingActivityCV extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The system property that gives the media server's address (host:port), and its default.
     */
    private static final String MEDIA_SERVER_PROPERTY = "media.server";
    private static final String MEDIA_SERVER = "stream.example:1935";

    /**
     * The stream being broadcast, set by CreateStreamFragment once the backend has created it;
     * null again once stopRecording has closed it.
     */
    public Stream streamData;

    private Camera camera;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera.Size previewSize;
    private SurfaceHolder surfaceHolder;

    private FFmpegFrameRecorder recorder;
    private Frame frame;
    private long recordingStartTime;

    private CameraCallback cameraCallback;
    private OnPictureTakenCallback pictureTakenCallback;
    /**
     * A picture taken before anyone listens for it, handed over on registration.
     */
    private byte[] pendingPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_streaming_cv);

        SurfaceView preview = (SurfaceView) findViewById(R.id.streaming_camera_preview);
        preview.getHolder().addCallback(this);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.streaming_fragment_container, new CreateStreamFragment())
                    .commit();
        }
        openCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecording();
    }

    /**
     * Tells the callback when the camera is open, at once when it already is.
     */
    public void setOnCameraReadyCallback(CameraCallback callback) {
        cameraCallback = callback;
        if (camera != null && cameraCallback != null) {
            cameraCallback.onCameraReady();
        }
    }

    /**
     * Hands the callback the stream's thumbnail, at once when it was taken already.
     */
    public void setOnPictureTakenCallback(OnPictureTakenCallback callback) {
        pictureTakenCallback = callback;
        if (pendingPicture != null && pictureTakenCallback != null) {
            byte[] picture = pendingPicture;
            pendingPicture = null;
            pictureTakenCallback.onPictureTaken(picture);
        }
    }

    /**
     * Takes a JPEG picture for the stream's thumbnail.
     */
    public void takeStreamThumb() {
        if (camera == null) {
            Logger.log("Stream thumb: no camera");
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                // Taking a picture stops the preview, which feeds the recorder.
                startPreview();
                if (pictureTakenCallback != null) {
                    pictureTakenCallback.onPictureTaken(data);
                } else {
                    pendingPicture = data;
                }
            }
        });
    }

    /**
     * Replaces the create form with the streaming overlay of the given stream.
     */
    public void moveToStreamingFragment(int streamId) {
        StreamingFragment fragment = new StreamingFragment();
        Bundle args = new Bundle();
        args.putInt("stream_id", streamId);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.streaming_fragment_container, fragment)
                .commit();
    }

    /**
     * Starts publishing the camera's preview frames as the given stream. A failing start is
     * logged and nothing is published.
     */
    public void startStreaming(Stream stream) {
        if (stream == null || camera == null || recorder != null)
            return;

        String url = "rtmp://" + System.getProperty(MEDIA_SERVER_PROPERTY, MEDIA_SERVER) + "/live/" + stream.hash + "-" + stream.id;
        recorder = new FFmpegFrameRecorder(url, previewSize.width, previewSize.height, 0);
        recorder.setFormat("flv");
        try {
            recorder.start();
            recordingStartTime = System.currentTimeMillis();
            Logger.log("Streaming to " + url);
        } catch (FrameRecorder.Exception e) {
            Logger.log("Streaming start failed: " + e.getMessage());
            releaseRecorder();
        }
    }

    /**
     * Ends the broadcast: stops and releases the recorder, releases the camera and closes the
     * stream at the backend, which then lists it as recent.
     */
    public void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (FrameRecorder.Exception e) {
                Logger.log("Streaming stop failed: " + e.getMessage());
            }
            releaseRecorder();
        }
        releaseCamera();
        if (streamData != null) {
            closeStream(streamData.id);
            streamData = null;
        }
    }

    /**
     * Switches between the front and the back camera.
     */
    public void changeCamera() {
        int otherFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (findCamera(otherFacing) < 0)
            return;

        releaseCamera();
        cameraFacing = otherFacing;
        openCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (recorder == null || data == null)
            return;

        // The frame follows the preview size, which may change with the camera. The recorder
        // scales it to the stream's size.
        if (frame == null || frame.imageWidth != previewSize.width || frame.imageHeight != previewSize.height) {
            frame = new Frame(previewSize.width, previewSize.height, Frame.DEPTH_UBYTE, 2);
        }
        ((ByteBuffer) frame.image[0].position(0)).put(data);
        try {
            long timestamp = 1000 * (System.currentTimeMillis() - recordingStartTime);
            if (timestamp > recorder.getTimestamp()) {
                recorder.setTimestamp(timestamp);
            }
            recorder.record(frame);
        } catch (FrameRecorder.Exception e) {
            Logger.log("Streaming frame failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void openCamera() {
        int cameraId = findCamera(cameraFacing);
        if (cameraId < 0) {
            Logger.log("No camera facing " + cameraFacing);
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.log("Camera open failed: " + e.getMessage());
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        startPreview();
        if (cameraCallback != null) {
            cameraCallback.onCameraReady();
        }
    }

    private int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return -1;
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null)
            return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.log("Camera preview failed: " + e.getMessage());
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void closeStream(int streamId) {
        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        client.closeStream(AppUser.getInstance(this).accessToken, streamId, new Callback<StatusResponse>() {
            @Override
            public void success(StatusResponse statusResponse, Response response) {
                Logger.log("Stream closed: " + statusResponse.status);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.log("Stream close failed: " + error.getMessage());
            }
        });
    }

    private void releaseRecorder() {
        try {
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            Logger.log("Streaming release failed: " + e.getMessage());
        }
        recorder = null;
    }
}

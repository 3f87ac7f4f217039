/*
 * Sends a stream's JPEG thumbnail to an S3-compatible bucket from a new thread, so the caller
 * returns at once and learns of the outcome only through the log.
 */
package level.stream.util;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;

import level.stream.mainScreen.model.Stream;

/**
 * Uploads stream thumbnails to the image bucket, where Stream.getThumb() finds them.
 */
public class AmazonImageUploader {
    private static final String ENDPOINT = "http://stream-images.example";
    private static final String BUCKET = "stream-images";

    /**
     * Puts the JPEG under "<user id>-<stream id>-screenshot.jpg" on a background thread; a
     * failure is only logged.
     */
    public static void uploadStreamThumb(Context context, final Stream stream, final byte[] pictureData) {
        // For example, user id 12 and stream id 345 give the key "12-345-screenshot.jpg".
        final String key = stream.user.id + "-" + stream.id + "-screenshot.jpg";
        // putObject is a blocking network call, which Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AmazonS3Client s3 = new AmazonS3Client(
                            new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY", "YOUR_AWS_SECRET_KEY"));
                    s3.setEndpoint(ENDPOINT);
                    // Path-style access puts the bucket in the URL path, so the endpoint host is
                    // used as given.
                    s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));

                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("image/jpeg");
                    // Declaring the length up front lets the SDK send the stream without buffering
                    // it to measure it.
                    metadata.setContentLength(pictureData.length);
                    s3.putObject(new PutObjectRequest(BUCKET, key, new ByteArrayInputStream(pictureData), metadata));
                    Logger.log("Thumbnail uploaded: " + key);
                } catch (AmazonClientException e) {
                    Logger.log("Thumbnail upload failed: " + e.getMessage());
                }
            }
        }).start();
    }
}

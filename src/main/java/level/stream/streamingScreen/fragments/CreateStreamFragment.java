/*
 * Shows the form for starting a new stream and sends the create request to the backend. Once the
 * activity exists, it wires the close button, title field and create button. It also registers for
 * StreamingActivityCV's camera-ready signal and starts a location lookup that fills in the city.
 * Typed text is only recorded after the camera is ready. Location is sent only when city,
 * coordinates and a non-empty title are all present. On success, the activity switches to
 * streaming and takes a thumbnail. On failure, the form is unlocked.
 */
package level.stream.streamingScreen.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import level.stream.R;
import level.stream.loginScreen.model.AppUser;
import level.stream.mainScreen.model.Stream;
import level.stream.mainScreen.model.StreamData;
import level.stream.net.BackendClient;
import level.stream.net.ServiceGenerator;
import level.stream.streamingScreen.activities.StreamingActivityCV;
import level.stream.streamingScreen.callbacks.CameraCallback;
import level.stream.util.ErrorHandler;
import level.stream.util.LocationHelper;
import level.stream.util.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateStreamFragment extends Fragment implements CameraCallback, Callback<StreamData> {
    /**
     * Set only by onCameraReady. Until then, onTextChanged ignores typing.
     */
    private boolean isCameraReady;
    private Button createButton;
    /**
     * Stays null if all typing happened before the camera became ready. In that case, createStream
     * sends the request without location, passing this null title.
     */
    private String streamTitle;
    /**
     * Filled together with currentLocation by the location callback. If either is still null,
     * createStream picks the request without location.
     */
    private String locationTitle;
    private Location currentLocation;
    /**
     * Kept as a field so that submitting, and failure handling, can lock and unlock it again.
     */
    private EditText titleEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_stream, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every step below looks up views or uses the activity. If either is missing, nothing is
        // wired, and the form has no working buttons.
        if (getView() == null || getActivity() == null)
            return;

        // Must be assigned before the text watcher and click setup, which both check it for null.
        createButton = (Button) getView().findViewById(R.id.create_stream_btn);
        printCity();
        initOnCloseClickListener();
        initCameraCallback();
        initStreamTitleTextWatcher();
        initOnCreateClickListener();
    }

    private void initOnCreateClickListener() {
        if (createButton != null) {
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        createStream();
                        // Locks the title while the request runs. failure turns it back on.
                        if (titleEditText != null) {
                            titleEditText.setFocusable(false);
                            titleEditText.setEnabled(false);
                            titleEditText.clearFocus();
                        }
                    }
                }
            });
        }
    }

    private void initStreamTitleTextWatcher() {
        if (getActivity() == null || getView() == null)
            return;

        titleEditText = (EditText) getView().findViewById(R.id.create_stream_title);
        titleEditText.requestFocus();
        // Shows the go string on the keyboard's action key. The editor listener below treats that
        // key as a submit.
        titleEditText.setImeActionLabel(getResources().getString(R.string.go), EditorInfo.IME_ACTION_DONE);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed before the camera is ready is dropped until the next edit. For
                // example, typing "Hi" before ready and then pressing Go leaves streamTitle null.
                if (isCameraReady) {
                    if (createButton != null) {
                        streamTitle = s.toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits. handled stays false for other actions, or when the
                // activity is gone, so the system can process the key itself.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getActivity() != null) {
                        createStream();
                        if (titleEditText != null) {
                            titleEditText.setFocusable(false);
                            titleEditText.setEnabled(false);
                            titleEditText.clearFocus();
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        });
    }

    private void initCameraCallback() {
        if (getActivity() != null) {
            // Only StreamingActivityCV reports camera readiness. Under any other host,
            // isCameraReady stays false and the title is never recorded.
            if (!(getActivity() instanceof StreamingActivityCV))
                return;

            ((StreamingActivityCV) getActivity()).setOnCameraReadyCallback(this);
        }
    }

    private void initOnCloseClickListener() {
        if (getView() != null) {
            ImageButton closeButton = (ImageButton) getView().findViewById(R.id.btn_create_stream_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    private void printCity() {
        LocationHelper.fetchLocation(getActivity(), new LocationHelper.FetchLocalityCallback() {
            @Override
            public void onCityFetched(String locality, Location location) {
                // The lookup finishes asynchronously and may return after the fragment has left
                // its activity, so views are touched only while both still exist.
                if (getActivity() == null || getView() == null)
                    return;

                TextView locationText = (TextView) getView().findViewById(R.id.create_stream_city);
                locationText.setText(locality);
                locationTitle = locality;
                currentLocation = location;
            }
        });
    }

    @Override
    public void onCameraReady() {
        isCameraReady = true;
        Logger.log("Create stream: Camera ready");
    }

    /**
     * Reached from both the create button and the keyboard's Done key. It shows the spinner and
     * disables the button before sending.
     */
    private void createStream() {
        if (getView() != null) {
            ProgressBar pgBar = (ProgressBar) getView().findViewById(R.id.create_stream_progress_bar);
            pgBar.setVisibility(View.VISIBLE);
        }

        if (createButton != null) {
            createButton.setEnabled(false);
        }

        BackendClient client = ServiceGenerator.createService(BackendClient.class);
        // Example: with city and coordinates known and title "Live", the location variant is sent.
        // With an empty title or a lookup still pending, the plain variant is sent with whatever
        // title is stored.
        if (locationTitle != null && currentLocation != null && streamTitle != null && streamTitle.length() != 0) {
            Logger.log("Creating Stream with location");
            // This fragment is the Retrofit callback, so the result returns through success or
            // failure.
            client.createStreamWithLocation(AppUser.getInstance(getActivity()).getEncodedToken(),
                    streamTitle, currentLocation.getLatitude(), currentLocation.getLongitude(), locationTitle, this);
        } else {
            Logger.log("Creating Stream without location");
            client.createStream(AppUser.getInstance(getActivity()).getEncodedToken(), streamTitle, this);
        }
    }

    @Override
    public void success(StreamData streamData, Response response) {
        // When the activity exists and checkAndHandleError returns true, processing stops here
        // without opening the stream.
        if (getActivity() != null && ErrorHandler.checkAndHandleError(getActivity(), response)) {
            return;
        }

        Stream createdStream = streamData.data;

        // The activity switches to the streaming fragment with the new id first. Only afterwards
        // does it receive the stream data and take the thumbnail.
        showStreamingFragment(createdStream);

        if (getActivity() != null) {
            StreamingActivityCV streamingActivity = (StreamingActivityCV) getActivity();
            // The stream is stored on the activity before takeStreamThumb runs on it.
            streamingActivity.streamData = streamData.data;
            streamingActivity.takeStreamThumb();
        }
    }

    private void showStreamingFragment(Stream stream) {
        StreamingActivityCV streamingActivity = (StreamingActivityCV) getActivity();
        if (streamingActivity != null) {
            streamingActivity.moveToStreamingFragment(stream.id);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // The user is told, and the form is unlocked again for another try.
        ErrorHandler.checkAndHandleError(getActivity(), error.getResponse());
        if (getView() != null) {
            getView().findViewById(R.id.create_stream_progress_bar).setVisibility(View.GONE);
        }
        if (createButton != null) {
            createButton.setEnabled(true);
        }
        if (titleEditText != null) {
            // setFocusableInTouchMode(true) also makes the view focusable again, undoing the
            // setFocusable(false) applied on submit.
            titleEditText.setFocusableInTouchMode(true);
            titleEditText.setEnabled(true);
        }
    }
}

/*
 * Runs a dialog that records audio through a recognition client and passes the first matched
 * artist and title to the host activity. Each resume checks the audio permission on Android M and
 * later, rebuilds the client and checks the toggle, whose listener starts recognition; unchecking
 * the toggle cancels it. The client reports volume and a JSON result back through listener
 * callbacks. A result with both artist and title goes to the host and closes the dialog; otherwise
 * the toggle shows the error icon. Because setProgressActive drives the toggle, UI updates can
 * re-enter start or cancel, which share mProcessing, initState and mClient.
 */
package az.lyrics.lyricsaz;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.acrcloud.rec.sdk.ACRCloudClient;
import com.acrcloud.rec.sdk.ACRCloudConfig;
import com.acrcloud.rec.sdk.IACRCloudListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSearchFragment extends DialogFragment implements IACRCloudListener {

    public static final String TAG_FRAGMENT = RecordSearchFragment.class.getCanonicalName();

    /**
     * Implemented by the host context, which onAttach requires, to receive the recognized artist
     * and title.
     */
    interface OnFragmentInteractionListener {
        void onFragmentInteraction(String artist, String title);
    }

    private ProgressBar mProgressBar;
    private TextView mTitleTV;
    private TextView mArtistTV;
    private ToggleButton mButtonStartRec;
    private OnFragmentInteractionListener mListener;
    /**
     * True from a successful startRecognize until cancel or onResult clears it. start will not
     * begin a second recognition while it is set, and cancel only calls the client's cancel when
     * it is set.
     */
    private boolean mProcessing = false;
    /**
     * Result of the last initWithConfig. start shows an init error while it is false, and
     * onDestroyView resets it.
     */
    private boolean initState = false;
    
    /**
     * Directory under external storage that is passed to the client as its database path; it is
     * rebuilt on each initACRCloud.
     */
    private String path = "";

    private long startTime = 0;
    private long stopTime = 0;

    private ACRCloudConfig mConfig = null;
    private ACRCloudClient mClient = null;

    // Argument key counting how often the audio permission was requested
    private static final String PERMISSION_REC = "Rec";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_search, container, false);
        getDialog().setTitle("Listen to music!");
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleTV = view.findViewById(R.id.tv_title);
        mArtistTV = view.findViewById(R.id.tv_artist);
        mProgressBar = view.findViewById(R.id.pb_volume_progress);
        mButtonStartRec = view.findViewById(R.id.bt_start_record);
        // Also fires when code calls setChecked with a changed state, as setProgressActive and
        // initACRCloud do. Checking the toggle in code therefore starts recognition, and
        // unchecking it cancels.
        mButtonStartRec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showAlertActionRec();
                    start();
                } else {
                    showAlertErrRec();
                    cancel();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to the foreground repeats the permission check and
        // rebuilds the client.
        initACRCloud();
    }

    /**
     * Needs non-null fragment arguments on Android M and later, and a MainActivity host. It
     * returns early without building a client while the permission is missing.
     */
    private void initACRCloud(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Counts resumes that found the permission missing. Starting from 0, three such
            // resumes store 1, 2 and 3; the fourth resume reads 3, shows the error, resets the
            // count to 0 and dismisses.
            int iteration = getArguments().getInt(PERMISSION_REC, 0);
            if (iteration > 2) {
                Toast.makeText(getContext(), "Permission error!", Toast.LENGTH_SHORT).show();
                getArguments().putInt(PERMISSION_REC, 0);
                dismiss();
                return;
            }
            if (!((MainActivity) getActivity()).isTakeAudioPermissionGranted()) {
                getArguments().putInt(PERMISSION_REC, ++iteration);
                return;
            }
            // A granted permission clears the count, so later denials count again from zero.
            getArguments().putInt(PERMISSION_REC, 0);
        }
        path =  Environment.getExternalStorageDirectory() + "/acrcloud/model";
        File fileDir = new File(path);

        if(!fileDir.exists()){
            fileDir.mkdirs();
        }
        mConfig = new ACRCloudConfig();
        // The client calls back onResult and onVolumeChanged on this fragment.
        mConfig.acrcloudListener = this;

        mConfig.context =  getContext();
        mConfig.host = "identify-eu-west-1.acrcloud.com";
        mConfig.dbPath = path;
        mConfig.accessKey = "YOUR_ACCESS_KEY";
        mConfig.accessSecret = "YOUR_ACCESS_SECRET";
        mConfig.protocol = ACRCloudConfig.ACRCloudNetworkProtocol.PROTOCOL_HTTP;
        mConfig.reqMode = ACRCloudConfig.ACRCloudRecMode.REC_MODE_REMOTE;

        // A client from an earlier resume is stopped and released before the new one is made.
        if (mClient != null) {
            cancel();
            mClient.release();
        }
        mClient = new ACRCloudClient();
        initState = mClient.initWithConfig(mConfig);
        if (initState) {
            // Checking the toggle fires its listener, which starts recognition at once; if the
            // toggle is already checked, nothing fires.
            mButtonStartRec.setChecked(true);
        }
    }


    private void start() {
        setProgressActive(true);
        if (!initState) {
            // Hiding the progress bar also unchecks the toggle, which runs cancel before the toast
            // appears.
            setProgressActive(false);
            Toast.makeText(getContext(), "init Error", Toast.LENGTH_SHORT).show();
            return;
        }
        // A repeated start while a recognition runs does nothing, so the client is never started
        // twice.
        if (!mProcessing) {
            mProcessing = true;
            mProgressBar.setProgress(0);
            if (mClient == null || !mClient.startRecognize()) {
                // The flag is cleared before setProgressActive(false). That call unchecks the
                // toggle and re-enters cancel(), which then skips mClient.cancel() for a
                // recognition that never started.
                mProcessing = false;
                setProgressActive(false);
                Toast.makeText(getContext(), "Start Error", Toast.LENGTH_SHORT).show();
            }

            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Only the first call after a successful start cancels the client; later calls just reset the
     * view. setProgressActive(false) unchecks the toggle, whose listener calls cancel again, and
     * that second call only reaches setProgressActive with no further change.
     */
    private void cancel() {
        if (mProcessing && mClient != null) {
            mProcessing = false;
            mClient.cancel();
        }
        setProgressActive(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed stops delivering results after detach.
        mListener = null;
    }

    @Override
    public void onResult(String result) {
        // Stops recording once a result arrives and clears mProcessing, so the cancel that follows
        // does not cancel the client again.
        if (mClient != null) {
            mClient.cancel();
            mProcessing = false;
        }

        String resultText = "\n";
        // artist and title stay empty unless a music entry is read. A non-zero status code or a
        // parse failure therefore ends in the error icon in onButtonPressed.
        String artist = "";
        String title = "";
        try {
            JSONObject json = new JSONObject(result);
            // For a result like
            // {"status":{"code":0},"metadata":{"music":[{"title":"T","artists":[{"name":"A"}]}]}},
            // title becomes T and artist becomes A. Metadata is read only when the code is 0.
            JSONObject status = json.getJSONObject("status");
            int code = status.getInt("code");
            if(code == 0){
                JSONObject metadata = json.getJSONObject("metadata");
                if (metadata.has("humming")) {
                    JSONArray hms = metadata.getJSONArray("humming");
                    for(int i=0; i<hms.length(); i++){
                        JSONObject hm = (JSONObject) hms.get(i);
                        String title1 = hm.getString("title");
                        // getString and getJSONArray throw when a field is absent, so each humming
                        // entry needs a title and an artists array with a named first artist;
                        // otherwise the remaining sections go unread.
                        JSONArray artistArr = hm.getJSONArray("artists");
                        JSONObject art = (JSONObject) artistArr.get(0);
                        art.getString("name");
                        resultText = resultText + (i + 1) + ".  " + title1 + "\n";
                    }
                }
                if (metadata.has("music")) {
                    JSONArray musics = metadata.getJSONArray("music");
                    // only the first match is used
                    for(int i=0; i<musics.length(); i++){
                        JSONObject tt = (JSONObject) musics.get(i);
                        String title1 = tt.getString("title");
                        JSONArray artistArr = tt.getJSONArray("artists");
                        // The first listed artist is taken as the artist.
                        JSONObject art = (JSONObject) artistArr.get(0);
                        String artist1 = art.getString("name");
                        resultText = resultText + (i + 1) + ".  Title: " + title1 + "    Artist: "+artist1+"\n";
                        title = title1;
                        artist = artist1;
                        break;
                    }
                }
                if (metadata.has("streams")) {
                    JSONArray streams = metadata.getJSONArray("streams");
                    for(int i=0; i<streams.length(); i++){
                        JSONObject tt = (JSONObject) streams.get(i);
                        String title1 = tt.getString("title");
                        String cid = tt.getString("channel_id");
                        resultText = resultText + (i + 1) + ".  Title: " + title1 + "    Channel Id: "+cid+"\n";
                    }
                }
                if (metadata.has("custom_files")) {
                    JSONArray customFiles = metadata.getJSONArray("custom_files");
                    for(int i=0; i<customFiles.length(); i++){
                        JSONObject tt = (JSONObject) customFiles.get(i);
                        String title1 = tt.getString("title");
                        resultText = resultText + (i + 1) + ".  Title: " + title1 +"\n";
                    }
                }
                resultText = resultText + "\n\n" + result;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Hides the progress bar and unchecks the toggle, whose listener shows the error icon and
        // runs cancel. A full match then closes the dialog through onButtonPressed.
        setProgressActive(false);
        mArtistTV.setText("Artist: " + artist);
        mTitleTV.setText("Title: " + title);
        onButtonPressed(artist, title);
    }

    /**
     * Hands a result to the host only when both artist and title are non-empty, then closes the
     * dialog. An empty value keeps the dialog open with the error icon. With no listener attached,
     * a full result is dropped and the dialog stays open.
     */
    public void onButtonPressed(String artist, String title) {
        if (artist == null || artist.length() == 0 || title == null || title.length() == 0) {
            showAlertErrRec();
            return;
        }
        if (mListener != null) {
            mListener.onFragmentInteraction(artist, title);
            dismiss();
        }
    }

    /**
     * Sets the toggle's top icon to the active microphone; showAlertErrRec sets the off icon the
     * same way.
     */
    private void showAlertActionRec() {
        Drawable top = ContextCompat.getDrawable(getActivity(), R.drawable.microphone_outline);
        mButtonStartRec.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
    }

    private void showAlertErrRec(){
        Drawable top = ContextCompat.getDrawable(getActivity(), R.drawable.microphone_off);
        mButtonStartRec.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
    }

    @Override
    public void onVolumeChanged(double volume) {
        // Scales the client's volume to a percentage and truncates it, so 0.427 becomes 42.
        int progress = (int) (100 * volume);
        mProgressBar.setProgress(progress);
    }

    /**
     * Switches between the recording view, with the progress bar shown and the texts hidden, and
     * the result view. setChecked fires the toggle listener when the state changes, so this can
     * also run start or cancel.
     */
    private void setProgressActive(boolean active){
        mProgressBar.setVisibility(active ? View.VISIBLE: View.INVISIBLE);
        mArtistTV.setVisibility(active ? View.INVISIBLE: View.VISIBLE);
        mTitleTV.setVisibility(active ? View.INVISIBLE: View.VISIBLE);
        mButtonStartRec.setChecked(active);
    }

    @Override
    public void onDestroyView() {
        // Releases the client along with the view. Nulling it and clearing initState make the next
        // initACRCloud build a fresh client without releasing this one again.
        if (mClient != null) {
            mClient.release();
            initState = false;
            mClient = null;
        }
        super.onDestroyView();
    }
}

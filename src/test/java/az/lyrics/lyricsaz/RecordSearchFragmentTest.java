package az.lyrics.lyricsaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordSearchFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecordSearchFragment fragment;

    @Before
    public void setUp() {
        // The controller is kept, not only the activity, so tests can drive pause and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void openDialog() {
        activity.findViewById(R.id.bt_listen).performClick();
        // show() only schedules the transaction; running it now makes the fragment findable by its
        // tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        fragment = (RecordSearchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RecordSearchFragment.TAG_FRAGMENT);
    }

    @Test
    public void threeRefusalsOfTheMicrophoneCloseTheDialog() {
        openDialog();
        // Without a granted permission, opening the dialog must request RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is never granted, so each pause and resume is expected to count as one
        // refusal; after the third the dialog must be gone and the error toast shown.
        for (int refusal = 1; refusal <= 3; refusal++) {
            assertNotNull(fragment.getDialog());
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Permission error!", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(RecordSearchFragment.TAG_FRAGMENT));
    }

    @Test
    public void recognisedSongOpensItsLyricsSearch() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "acrcloud/model");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "result.json"))) {
            out.write(("{\"status\":{\"msg\":\"Success\",\"code\":0},\"metadata\":{\"music\":[{\"title\":"
                    + "\"Yesterday\",\"artists\":[{\"name\":\"The Beatles\"}]}]}}").getBytes("UTF-8"));
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 16384);
                return size;
            }
        });
        // Granting before opening lets recognition start at once instead of asking for the
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openDialog();
        final ProgressBar volume = fragment.getView().findViewById(R.id.pb_volume_progress);
        final WebView web = activity.findViewById(R.id.web_view);
        MainActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The search URL is loaded only after the result reaches onFragmentInteraction, so
                // its appearance marks the end of recognition.
                return web.getUrl().contains("search");
            }
        });
        assertEquals(activity.getString(R.string.url_search, "The%20Beatles%20Yesterday"), web.getUrl());
        assertEquals(50, volume.getProgress());
        // The dialog must be dismissed, or at least on its way out, once the search is started.
        assertTrue(fragment.isRemoving() || !fragment.isAdded());
    }

    @Test
    public void silenceShowsMicrophoneOff() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openDialog();
        final TextView button = fragment.getView().findViewById(R.id.bt_start_record);
        MainActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Compares the resource id the top compound drawable was created from, since the
                // drawables themselves cannot be compared directly.
                return shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.microphone_off;
            }
        });
        // With no result, the artist label keeps its bare prefix and the dialog stays open.
        assertEquals("Artist: ", ((TextView) fragment.getView().findViewById(R.id.tv_artist)).getText().toString());
        assertTrue(fragment.isAdded());
    }
}

/*
 * Robolectric tests of VideoRecommendActivity, each opened with one lesson entry taken from a
 * served DB. The first test drives the embedded YouTube player by hand: it fires the network
 * callbacks, finds the player's WebView, and reports the page ready through its JavaScript bridge.
 * It then checks the loaded video id, the cached transcript, the favourite bookmark, and the
 * hand-over to the offline screen. The second test checks that a lesson entry starred on this
 * screen is saved as a favourite lesson.
 */
package com.jalnotia.englishlistening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnotia.englishlistening.awabeapp.AdmodJalnotiaAppActivity;
import com.jalnotia.englishlistening.awabeapp.RatingJalnotiaAppActivity;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VideoRecommendActivityTest extends AppTest {

    /**
     * Depth-first search that returns the first WebView found under the view, or null when there
     * is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void shortVideoLoadsItsIdShowsTranscriptFavouritesAndGoesOffline() throws Exception {
        // A vertical short as its list row's video button opens it.
        GeneralEntry entry = ServedLists.db(17, "shorts_v0.db").getVideoLessons().get(0);
        // Only the single entry travels in the intent; this screen gets no list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRecommendActivity.class);
        intent.putExtra("EXTRA_LESSON_ENTRY", entry);
        VideoRecommendActivity activity = Robolectric.buildActivity(VideoRecommendActivity.class, intent).setup().get();

        View player = activity.findViewById(R.id.youtube_player_view);
        // For the short, the player is sized to half the display height: a display 800 px tall
        // gives 400.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels / 2, player.getLayoutParams().height);

        // The player is a WebView page that plays nothing here. It is set up once the device reports
        // its network; once the page reports ready, the entry's video is loaded into it.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Each registered callback is invoked with the active network, which lets the activity set
        // the player up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(connectivity.getActiveNetwork());
        // Idling runs the player setup that the callbacks posted, so the WebView exists when it is
        // searched for.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = webView(player);
        assertNotNull(web);
        ((YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge")).sendReady();
        shadowOf(Looper.getMainLooper()).idle();
        // The last loaded URL is passed as the failure message, so a wrong id shows the actual
        // call.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("loadVideo('v1701'"));

        TextView transcript = activity.findViewById(R.id.tv_transcript);
        waitFor("transcript of v1701", () -> transcript.getText().toString().startsWith("One word a day: grateful"));
        // The transcript text is also expected as a cached file named after the video id.
        assertNotNull(ServedLists.file("transcript", "v1701.txt"));

        activity.findViewById(R.id.img_favorite_video).performClick();
        assertEquals("v1701", new BookMarkDB(activity).getFavoriteVideos().get(0).getVideoId());

        // Going offline may first show other screens, so up to one extra started activity is
        // skipped before the offline one.
        activity.findViewById(R.id.img_listen_offline).performClick();
        // The interstitial's random fallback may open the other-app promotion or the rating screen after it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(RatingJalnotiaAppActivity.class.getName())
                || next.getComponent().getClassName().equals(AdmodJalnotiaAppActivity.class.getName()))
            next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineRecommendActivity.class.getName(), next.getComponent().getClassName());
        // The same entry, with its video id, is passed on to OfflineRecommendActivity, and this
        // screen finishes.
        assertEquals("v1701", ((GeneralEntry) next.getSerializableExtra("EXTRA_LESSON_ENTRY")).getVideoId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLessonStarredOnItsVideoScreenIsAFavouriteLesson() throws Exception {
        // An entry from the type-7 DB is used here, and the same favourite button is expected to
        // save it among the favourite lessons, not the favourite videos.
        GeneralEntry entry = ServedLists.db(7, "interesting_v2.db").getVideoLessons().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRecommendActivity.class);
        intent.putExtra("EXTRA_LESSON_ENTRY", entry);
        VideoRecommendActivity activity = Robolectric.buildActivity(VideoRecommendActivity.class, intent).setup().get();
        activity.findViewById(R.id.img_favorite_video).performClick();
        // The match is on the entry id, because a lesson bookmark is read back through
        // getFavoriteLessons.
        assertEquals(entry.getId(), new BookMarkDB(activity).getFavoriteLessons().get(0).getId());
    }
}

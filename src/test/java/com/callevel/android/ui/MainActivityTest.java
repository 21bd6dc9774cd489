/*
 * Drives MainActivity under Robolectric against StandInServer to check the story feed, story
 * pages, the discover web tab and the UDP VPN connection flow. Each test sets up a fresh activity
 * in start() and then polls with waitFor, which sleeps and idles the main looper so background
 * work and queued callbacks can finish. The row, text and logged helpers read results from adapter
 * views and ShadowLog. The VPN tests answer the consent request, then feed every started-service
 * intent to one UdpVpnService through runService. They check the status text and the lines
 * StandInServer logs.
 */
package com.callevel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.callevel.android.UdpVpnService;
import com.callevel.stubs.ShadowVpnServiceBuilder;
import com.callevel.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reset before each test; the VPN tests replace it to check that a recreated activity picks up
     * the service state.
     */
    private MainActivity activity;
    private ListView list;
    /**
     * Created lazily by runService and kept for the rest of the test, so later intents reach the
     * same running service.
     */
    private UdpVpnService service;

    @Before
    public void start() throws Exception {
        // Started before the activity is set up, so requests made during setup can reach the
        // server.
        StandInServer.start();
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.listview);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
     * posted results are delivered. It then asserts the condition, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits until the adapter holds more than i items, then builds a new view for position i with
     * no recycled view.
     */
    private View row(int i) throws Exception {
        waitFor(() -> list.getAdapter().getCount() > i);
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * True if any message logged under the tag contains the text, not only the latest one.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void startShowsFirstStories() throws Exception {
        for (int i = 0; i < 5; i++) {
            View row = row(i);
            System.out.println("story: " + text(row, R.id.title) + ", " + text(row, R.id.ago));
        }
        assertEquals("Harbour festival opens", text(row(0), R.id.title));
    }

    @Test
    public void feedRowsFollowThumbnailsCacheThemAndScrollingLoadsNextPage() throws Exception {
        assertTrue(row(0) instanceof FeedLayout1p && row(2) instanceof FeedLayout3p);
        assertEquals(LinearLayout.class, row(1).getClass());
        waitFor(new File(activity.getExternalCacheDir(), "blue")::isFile);
        // Scrolling to position 4 nears the end of the first page, which must load more rows
        // before row 6 exists.
        list.setSelection(4);
        assertEquals("Bridge reopens", text(row(6), R.id.title));
        var tasks = new ArrayList<Runnable>();
        // Later async tasks are queued instead of run, so the loads started for row 0 are held
        // back.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        row(0);
        activity.getFragmentManager().beginTransaction().remove(activity.getFragmentManager().findFragmentByTag("contents")).commitNow();
        // The held tasks run only after the contents fragment has been removed; the test fails if
        // finishing against a detached fragment throws.
        tasks.forEach(Runnable::run);
    }

    @Test
    public void tappingAStoryOpensItsPageAndSendsTheEvent() throws Exception {
        list.performItemClick(row(1), 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(logged("Tracker", "click-story"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("New rail timetable", page.getTitle());
        WebView web = (WebView) shadowOf(page).getContentView();
        assertEquals("http://127.0.0.1:8089/page/rail", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void timeAgoHasThreeRanges() {
        // timeAgo takes seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("moments ago", ContentsFragment.timeAgo(now - 3600));
        // 24 hours minus 60 seconds is 86340 seconds, about 23.98 hours, and is shown as 23 hrs,
        // so whole hours are truncated.
        assertEquals("23 hrs ago", ContentsFragment.timeAgo(now - 24 * 3600 + 60));
        assertEquals("2 days ago", ContentsFragment.timeAgo(now - 2 * 24 * 3600));
    }

    @Test
    public void imageIdOutsideTheCacheIsRefused() throws Exception {
        // Created one level above the cache directory, where the thumbnail id '../outside' points.
        new File(activity.getExternalCacheDir().getParentFile(), "outside").createNewFile();
        var contents = (ContentsFragment) activity.getFragmentManager().findFragmentByTag("contents");
        contents.feeds.add(new JSONObject("{headline: 'x', timeCreated: 0, thumbnails: ['../outside']}"));
        row(contents.feeds.size() - 1);
        waitFor(() -> logged("callevel", "load image erorr"));
    }

    @Test
    public void discoverTabRunsItsPage() throws Exception {
        activity.findViewById(R.id.tab_discover).performClick();
        WebView web = activity.findViewById(R.id.webview);
        var page = shadowOf(web);
        assertTrue(web.isShown() && web.getSettings().getJavaScriptEnabled());
        assertEquals("http://discover.example/page", page.getLastLoadedUrl());
        ((DiscoverFragment.WebAppInterface) page.getJavascriptInterface("Android")).showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // A download start must open the URL with an ACTION_VIEW intent.
        page.getDownloadListener().onDownloadStart("http://discover.example/a.pdf", "", "", "", 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://discover.example/a.pdf", view.getAction() + " " + view.getData());
        // With history available, the back press goes to the web view instead of closing the
        // activity.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
    }

    private String runService() {
        Intent intent;
        // Drains every pending start intent, since connect, consent and disconnect can each queue
        // one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.setupService(UdpVpnService.class);
            }
            service.onStartCommand(intent, 0, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the status from the decor view, so it works with whatever activity is current.
        return text(activity.getWindow().getDecorView(), R.id.status);
    }

    private String connectTo(int country) throws Exception {
        Spinner countries = activity.findViewById(R.id.countries);
        // Three countries must be loaded before a selection by index is meaningful.
        waitFor(() -> countries.getCount() == 3);
        countries.setSelection(country);
        activity.findViewById(R.id.connect).performClick();
        var consent = shadowOf(activity).getNextStartedActivityForResult();
        // Accepts the VPN consent screen as if the user agreed.
        shadowOf(activity).receiveResult(consent.intent, MainActivity.RESULT_OK, null);
        return runService();
    }

    private static String lastSession() {
        // Takes the latest AUTH line and drops the five-character prefix, leaving the session.
        // get() fails the test if none was logged.
        return StandInServer.log.stream().filter(line -> line.startsWith("AUTH ")).reduce((a, b) -> b).get().substring(5);
    }

    @Test
    public void connectSavesIpReportsUpAndTunnelsPackets() throws Exception {
        assertEquals("Connected, IP 127.0.0.1", connectTo(0));
        // A recreated activity must show the state of the service that is still running.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Connected, IP 127.0.0.1", runService());
        String session = lastSession();
        try (FileOutputStream tun = new FileOutputStream(ShadowVpnServiceBuilder.tun)) {
            // Twenty bytes written to the tunnel must reach the server as a DATA line for this
            // session with length 20.
            tun.write(new byte[20]);
        }
        waitFor(() -> StandInServer.log.contains("DATA " + session + " 20"));
        // Clicking connect again disconnects, so the service is stopped before the next test.
        activity.findViewById(R.id.connect).performClick();
        runService();
    }

    @Test
    public void connectFailsWhereNoServerAnswers() throws Exception {
        assertEquals("Connection failed", connectTo(2));
    }

    @Test
    public void disconnectSaysByeToTheServer() throws Exception {
        connectTo(1);
        String session = lastSession();
        activity.findViewById(R.id.connect).performClick();
        assertEquals("Disconnected", runService());
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Disconnected", runService());
        // The BYE line carries the session and an address starting with 10.8.0.
        waitFor(() -> StandInServer.log.stream().anyMatch(line -> line.startsWith("BYE " + session + " 10.8.0.")));
    }
}

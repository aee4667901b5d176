/*
 * Exercises the feed, PDF and share pages against a local MockWebServer that is started on a free
 * loopback port before each test and shut down after it. launch() starts the app and points its
 * first feed at the server before any page opens; open() also clicks a menu tab and waits with
 * Start.awaitCalls, so every open() call launches a fresh activity. Responses are queued in the
 * order the requests will be made. One test drives FeedFetcher directly with a listener that turns
 * every callback into a string; the share tests read the intent inside each chooser and the
 * analytics events the application records.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.feed.FeedFetcher;
import app.feeddata.FeedItem;
import app.feeddata.LoadListener;
import app.ui.ColorFilterHelper;
import app.ui.ShareHelper;
import app.ui2.MessageDialogFragment;
import app.ui2.PdfFragment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

// The feed, PDF and share pages as the launcher's menu opens them
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

    // MockWebServer logs each request through java.util.logging: keep "mvn -q test" quiet
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        // The logger is kept in a static field because java.util.logging holds loggers only
        // weakly; a logger that was collected and made again would start at its default level.
        SERVER_LOG.setLevel(Level.WARNING);
    }

    /**
     * Two items: the first has a publication date, the second has an escaped bold tag in its
     * description, which the page must show as real markup.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
            + "<item><title>Plans are here</title><link>https://reader.example.org/plans</link>"
            + "<description>Read John in a week.</description><pubDate>Mon, 07 Dec 2026 09:00:00 GMT</pubDate></item>"
            + "<item><title>New quiz</title><link>https://reader.example.org/quiz</link>"
            + "<description>Try the &lt;b&gt;Cana quiz&lt;/b&gt;.</description></item></channel></rss>";

    /**
     * JUnit makes a new instance for each test, so each test gets its own server and its own
     * response queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        MediaFileManagerTest.forgetFileProviderFolders();
        // Port 0 lets the system pick a free port; server.url() then builds addresses that include
        // it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    // Launches the app with its feed at the test server
    private MainActivity launch() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        ((AppHost) activity.getApplication()).getAppComponent().getFeeds().get(0).setUrl(server.url("/feed.xml").toString());
        // The URL is changed after launch but before any page opens, so the feed page's request
        // goes to this server.
        return activity;
    }

    // Launches the app and opens the page of the menu with the tab id
    private Fragment open(int tab) throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(tab);
        // Start.awaitCalls is relied on so that the page's asynchronous fetch and its result are
        // handled before the fragment is returned.
        Start.awaitCalls();
        return activity.getSupportFragmentManager().findFragmentById(ViewIds.pageContainer);
    }

    private static String message(Fragment page) {
        // Assumes a dialog is shown: with none, the lookup is null and the test fails with an
        // exception.
        MessageDialogFragment dialog = (MessageDialogFragment) page.getParentFragmentManager().findFragmentByTag("message");
        return MainActivityTest.html(MainActivityTest.webView(dialog.getDialog().getWindow().getDecorView()));
    }

    @Test
    public void feedPageShowsTheEntriesAndOpensALinkOutsideTheApp() throws Exception {
        server.enqueue(new MockResponse().setBody(FEED));
        Fragment page = open(9);
        // takeRequest waits up to five seconds and returns null on timeout, which fails here; the
        // path shows the page requested the URL set in launch().
        assertEquals("/feed.xml", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The activity's title comes from the channel's title element.
        assertEquals("News", page.requireActivity().getTitle().toString());
        WebView view = MainActivityTest.webView(page.getView());
        String html = MainActivityTest.html(view);
        assertTrue(html, html.contains("<a class=\"title\" href=\"https://reader.example.org/plans\">Plans are here</a>"));
        // The escaped tags of the description come out as real markup.
        assertTrue(html, html.contains("Try the <b>Cana quiz</b>."));

        ((AppWebView) view).handleUrl("https://reader.example.org/quiz");
        Intent opened = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://reader.example.org/quiz", opened.getDataString());
    }

    @Test
    public void feedIsFetchedAgainWithItsEtagAndA304LeavesIt() throws Exception {
        server.enqueue(new MockResponse().setBody(FEED).setHeader("ETag", "\"v1\""));
        server.enqueue(new MockResponse().setBody(FEED.replace("New quiz", "Newer quiz")).setHeader("ETag", "\"v2\""));
        // Three fetches take these three responses in order: two bodies with distinct ETags, the
        // second with a changed second title, then a 304 without a body.
        server.enqueue(new MockResponse().setResponseCode(304));
        // A FeedItem of its own, so the fetcher is tested without any page or the app's feed list.
        FeedItem feed = new FeedItem("news");
        feed.setUrl(server.url("/feed.xml").toString());
        List<String> heard = new ArrayList<>();
        LoadListener listener = new LoadListener() {
            @Override
            public void onLoaded(FeedItem loaded) {
                // The second entry's title differs between the two bodies, so each load in heard
                // can be told apart.
                heard.add("loaded " + loaded.getEntries().get(1).title);
            }

            @Override
            public void onFailure(String reason) {
                heard.add(reason);
            }

            @Override
            public void log(String message) {
                heard.add(message);
            }
        };
        FeedFetcher fetcher = new FeedFetcher();
        for (int i = 0; i < 3; i++) {
            fetcher.fetch(feed, listener);
            // Each fetch is awaited before the next, so the ETag of one response is stored before
            // the following request is built.
            Start.awaitCalls();
        }
        assertNull(server.takeRequest().getHeader("If-None-Match"));
        assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"));
        // The first request has no validator; each later one sends the ETag of the response before
        // it.
        assertEquals("\"v2\"", server.takeRequest().getHeader("If-None-Match"));
        // The 304 adds only the not-changed message, so the listener hears no third load.
        assertEquals(List.of("loaded New quiz", "loaded Newer quiz", "Feed has not changed since the last fetch."), heard);

        // another feed is fetched without the first one's validators
        server.enqueue(new MockResponse().setBody(FEED));
        FeedItem other = new FeedItem("other");
        other.setUrl(server.url("/other.xml").toString());
        fetcher.fetch(other, listener);
        Start.awaitCalls();
        // Were one stored ETag shared between feeds, this request would carry the last one.
        assertNull(server.takeRequest().getHeader("If-None-Match"));
    }

    // An RSS 0.91 feed names the DTD of its version, which is not read: the entries are shown
    @Test
    public void feedThatNamesItsDtdIsShown() throws Exception {
        // A DOCTYPE with an external identifier is placed just before the root element; the rest
        // of the feed is unchanged.
        server.enqueue(new MockResponse().setBody(FEED.replace("<rss", "<!DOCTYPE rss PUBLIC \"-//Netscape Communications//DTD RSS 0.91//EN\" "
                + "\"http://my.netscape.com/publish/formats/rss-0.91.dtd\"><rss")));
        String html = MainActivityTest.html(MainActivityTest.webView(open(9).getView()));
        assertTrue(html, html.contains(">Plans are here</a>"));
    }

    // The page is left before its feed comes: the feed is dropped, with no message of a failure
    @Test
    public void feedThatComesAfterThePageIsLeftIsDropped() throws Exception {
        // The headers are held back 500 ms so the response comes after the second tab is clicked.
        server.enqueue(new MockResponse().setBody(FEED).setHeadersDelay(500, TimeUnit.MILLISECONDS));
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(9);
        // Idling only, without awaiting calls, leaves the fetch in flight when the page is left.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(8);
        // Awaiting now lets the delayed response arrive and be handled after the feed page is
        // gone.
        Start.awaitCalls();
        // Only the one request was made: leaving the page and the late answer started no second
        // fetch.
        assertEquals(1, server.getRequestCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.pageContainer) instanceof PdfFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("message"));
    }

    @Test
    public void feedThatFailsOrIsBrokenShowsWhyInThePagesMessage() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        String html = message(open(9));
        // An HTTP error shows its status code in the message.
        assertTrue(html, html.contains("Failed to fetch RSS feed: HTTP 500"));

        // A body that is no feed gives a read failure rather than a fetch failure; open() launches
        // a new activity for this second case.
        server.enqueue(new MockResponse().setBody("<html><body>Not a feed</body></html>"));
        html = message(open(9));
        assertTrue(html, html.contains("Failed to read RSS feed"));
    }

    @Test
    public void pdfPageLoadsTheViewerWithTheSamplePdf() throws Exception {
        Fragment page = open(8);
        String url = shadowOf(MainActivityTest.webView(page.getView())).getLastLoadedUrl();
        // The PDF path is relative to the viewer: from pdfjs/web/viewer.html, ../../pdf/guide.pdf
        // climbs two folders to the asset root and resolves to pdf/guide.pdf, the asset checked
        // below.
        assertEquals("file:///android_asset/pdfjs/web/viewer.html?file=../../pdf/guide.pdf", url);
        // the viewer, the pdf.js it loads (brought in by the build) and the PDF are in the assets
        for (String asset : new String[] {"pdfjs/web/viewer.html", "pdfjs/build/pdf.min.js", "pdfjs/build/pdf.worker.min.js"}) {
            // open throws when an asset is missing; the stream is closed at once because only its
            // presence is checked.
            page.requireContext().getAssets().open(asset).close();
        }
        try (InputStream pdf = page.requireContext().getAssets().open("pdf/guide.pdf")) {
            // The first four bytes must be the PDF header.
            assertEquals("%PDF", new String(pdf.readNBytes(4), "US-ASCII"));
        }
    }

    private static Button button(Fragment page, int index) {
        // Children of actionColumns are taken by position: index 0 is the logo image, so the
        // buttons start at 1.
        return (Button) ((LinearLayout) page.requireView().findViewById(ViewIds.actionColumns)).getChildAt(index);
    }

    // The intent that the share button's chooser offers
    private static Intent share(Fragment page, int index) {
        button(page, index).performClick();
        // getNextStartedActivity takes the intent off the shadow's list, so each call sees the one
        // its own click started.
        Intent chooser = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT; that inner intent is what the tests
        // check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharePageButtonsShareTheAppsLinksAndFileAndAreTracked() throws Exception {
        // Tab 4 opens the share page.
        Fragment page = open(4);
        // the logo's hue turned from the default bar colour's (208°) to the app definition's #6B2D4E (328°)
        ImageView logo = (ImageView) ((LinearLayout) page.requireView().findViewById(ViewIds.actionColumns)).getChildAt(0);
        ColorMatrix tint = new ColorMatrix();
        ColorMatrix expected = new ColorMatrix();
        ((ColorMatrixColorFilter) logo.getColorFilter()).getColorMatrix(tint);
        ((ColorMatrixColorFilter) ColorFilterHelper.createFilter(0, 0, 0, 120)).getColorMatrix(expected);
        // The expected filter is built by the same helper, so this checks the arguments the page
        // passes, not the helper's arithmetic.
        assertEquals(expected, tint);
        assertEquals("Share app link", button(page, 1).getText().toString());

        // Checked with contains, as the shared text may carry words around the link.
        assertTrue(share(page, 1).getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=app.reader"));
        assertTrue(share(page, 2).getStringExtra(Intent.EXTRA_TEXT).contains("https://reader.example.org/download"));

        File apk = new File(page.requireContext().getApplicationInfo().publicSourceDir);
        Intent file = share(page, 3);
        assertEquals("application/vnd.android.package-archive", file.getType());
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered under the provider's cache path, with the space in its name encoded
        // as %20.
        assertEquals("content://app.reader.file.provider/cache/Sample%20Reader.apk", uri.toString());
        try (InputStream shared = page.requireContext().getContentResolver().openInputStream(uri)) {
            // Only the lengths are compared: the provider's file has as many bytes as the
            // installed package file.
            assertEquals(apk.length(), shared.readAllBytes().length);
        }

        List<String> tracked = new ArrayList<>();
        ((AppHost) page.requireActivity().getApplication()).getAnalytics().getEvents()
                .forEach(event -> tracked.add(event.getAttributes().get("shareType")));
        // One event per click, in click order, each carrying a shareType attribute.
        assertEquals(List.of("share-link", "share-download-link", "share-file"), tracked);
    }

    // Shared from the application's context (no activity): the chooser is started in a task of its own
    @Test
    public void shareFromTheApplicationStartsTheChooserInANewTask() {
        AppHost host = (AppHost) RuntimeEnvironment.getApplication();
        new ShareHelper(host, host.getAppComponent()).shareText("Share via", "John 3:16");
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void shareFileAsksForStoragePermissionBeforeScopedStorage() throws Exception {
        Fragment page = open(4);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 9 for the click only and restored in finally, so later
        // tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            button(page, 3).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(page.requireActivity()).getLastRequestedPermission();
        assertEquals(203, request.requestCode);
        // Exactly one permission is requested: write access to external storage.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        // the system's permission dialog, not the share chooser
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(page.requireActivity()).getNextStartedActivity().getAction());
    }
}

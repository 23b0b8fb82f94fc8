/*
 * Robolectric tests of the consultation list screen, launched through Launch as the launcher
 * intent starts it, against a GatewayServer that is started before each test and stopped after it.
 * Each test works the real views (the tab bars, pull to refresh, scrolling to the end, search and
 * the title bar's buttons) and then checks adapter contents, row texts, title colours, toasts and
 * started intents. Every step that makes the app fetch runs inside Launch.fetching, which waits
 * for the app's worker threads and drains the main looper, so the assertions after it see the
 * finished rows.
 */
package com.norridex.NorriDexDoctor.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norridex.NorriDexDoctor.R;
import com.norridex.NorriDexDoctor.activity.WebActivity;
import com.norridex.NorriDexDoctor.module.consult.ConsultInfo;
import com.sun.net.httpserver.HttpServer;

import gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The consultation list, started as the manifest starts it, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorConsultActivityTest {
    private HttpServer gateway;
    private DoctorConsultActivity activity;

    @Before
    public void open() throws Exception {
        // Set before the launch, so the activity's first layout and every later gesture use real
        // draw traversals and view animations.
        ShadowView.setUseRealDrawTraversals(true);
        ShadowView.setUseRealViewAnimations(true);
        // The gateway has to answer before the launch, because launcher returns only after the
        // first page has been fetched.
        gateway = GatewayServer.start();
        activity = (DoctorConsultActivity) Launch.launcher();
    }

    @After
    public void close() {
        // The tunnel outlives this server, and the next start points it at that test's new port.
        gateway.stop(0);
    }

    @Test
    public void firstLoadShowsPageOneInTheFirstTab() {
        assertEquals(10, activity.rv1.getAdapter().getItemCount());
        // Row 0 is laid out after the launch; a row that is not laid out gives a null holder here.
        View row = activity.rv1.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("张伟", text(row, R.id.tv_name));
        assertEquals("内科", text(row, R.id.tv_right));
        assertEquals("咳嗽三天，夜间加重", text(row, R.id.tv_desc));
        assertEquals("¥30", text(row, R.id.tv_price));
        assertEquals("2026-12-01 09:12", text(row, R.id.tv_time));
        assertEquals(Arrays.asList("未回答", "已回答", "全部"),
                Arrays.asList(activity.tv1.getText().toString(), activity.tv2.getText().toString(),
                        activity.tv3.getText().toString()));
        assertFront(activity.ll1);
    }

    @Test
    public void tabsColourTheirTitleAndShowTheBottomBarInTabsOneAndThree() throws Exception {
        assertEquals(View.VISIBLE, bottomOfFirstRow(activity.rv1));
        activity.rl2.performClick();
        // Only the chosen tab's title takes colorPrimary, and the other two go back to black.
        assertTitles(R.color.black, R.color.colorPrimary, R.color.black);
        assertFront(activity.ll2);
        // Tab two is pulled before its rows are counted, so its ten rows come from that refresh's
        // fetch.
        pull(activity.erl2);
        assertEquals(10, activity.rv2.getAdapter().getItemCount());
        // The row's bottom bar shows in tabs one and three and is gone in tab two.
        assertEquals(View.GONE, bottomOfFirstRow(activity.rv2));
        activity.rl3.performClick();
        assertTitles(R.color.black, R.color.black, R.color.colorPrimary);
        assertFront(activity.ll3);
        pull(activity.erl3);
        assertEquals(View.VISIBLE, bottomOfFirstRow(activity.rv3));
        activity.rl1.performClick();
        assertTitles(R.color.colorPrimary, R.color.black, R.color.black);
        assertFront(activity.ll1);
    }

    @Test
    public void loadMoreAppendsTheNextPageThenSaysAllIsLoaded() throws Exception {
        scrollToEnd(activity.rv1);
        // With twelve matching rows the gateway answers totalPage (12 + 9) / 10 = 2, and page 2
        // holds rows 10 and 11, so one load more takes the list from 10 to 12.
        assertEquals(12, activity.rv1.getAdapter().getItemCount());
        assertEquals("吴婷", names().get(11));
        // A second scroll to the end asks past the last page, and the test expects only a toast,
        // with no rows added.
        scrollToEnd(activity.rv1);
        assertEquals("已加载全部", ShadowToast.getTextOfLatestToast());
        assertEquals(12, activity.rv1.getAdapter().getItemCount());
    }

    @Test
    public void refreshReplacesTheTabsRowsWithPageOne() throws Exception {
        // A pull with page one showing must give the same ten names again, not add to them.
        List<String> pageOne = names();
        pull(activity.erl1);
        assertEquals(pageOne, names());
        scrollToEnd(activity.rv1);
        assertEquals(12, names().size());
        // SwipeRefreshLayout starts a pull only when its list can't scroll up, so the list goes
        // back to the top first; scrollBy stops at the top.
        activity.rv1.scrollBy(0, -100000);
        pull(activity.erl1);
        // The two rows of page 2 are dropped, not kept below page one.
        assertEquals(pageOne, names());
    }

    @Test
    public void searchShowsThePatientsOfThatNameAndAnEmptyNameOnlyWarns() throws Exception {
        // The gateway keeps rows whose patientName contains the text, so "张" matches these three
        // names.
        activity.etInput.setText("张");
        click(activity.btnSearch);
        assertEquals(Arrays.asList("张伟", "张敏", "张丽"), names());
        // The test treats a name of one space as empty: it expects the warning toast and the
        // previous results left in place.
        activity.etInput.setText(" ");
        click(activity.btnSearch);
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("张伟", "张敏", "张丽"), names());
    }

    @Test
    public void topRightOpensTheConsultationPageAndClosesTheList() {
        activity.tvRight.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("consultation.html", started.getStringExtra("url"));
        assertTrue(activity.isFinishing());
        // Building the started intent runs WebActivity's onCreate, which loads the extra under the
        // gateway's base address.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        // WebActivity's content view is the WebView itself, so it is the only child of the content
        // frame.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://gateway.example/consultation.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void backArrowClosesTheScreen() {
        activity.imgBack.performClick();
        assertTrue(activity.isFinishing());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads only the first tab's adapter, so the search and paging checks all apply to tab
        // one.
        for (Object item : activity.myAdapter1.getData()) {
            names.add(((ConsultInfo.Consult) item).patientName);
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int bottomOfFirstRow(RecyclerView list) {
        // Needs row 0 laid out: findViewHolderForAdapterPosition gives null for a row that is not,
        // and this line then throws.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_bottom).getVisibility();
    }

    private static void assertFront(View page) {
        ViewGroup frame = (ViewGroup) page.getParent();
        // A frame draws its children in index order, so the page in front is the last one, e.g.
        // index 2 of three children.
        assertEquals(frame.getChildCount() - 1, frame.indexOfChild(page));
    }

    private void assertTitles(int colour1, int colour2, int colour3) {
        assertEquals(Arrays.asList(color(colour1), color(colour2), color(colour3)),
                Arrays.asList(activity.tv1.getCurrentTextColor(), activity.tv2.getCurrentTextColor(),
                        activity.tv3.getCurrentTextColor()));
    }

    private int color(int id) {
        // Resolves the colour resource to the int that getCurrentTextColor returns, so the two can
        // be compared.
        return activity.getResources().getColor(id);
    }

    private static void click(final View view) throws Exception {
        // A search click starts a fetch, so the click runs inside fetching and returns once the
        // rows are in.
        Launch.fetching(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.performClick();
            }
        });
    }

    private static void scrollToEnd(final RecyclerView list) throws Exception {
        Launch.fetching(new Callable<Void>() {
            @Override
            public Void call() {
                // 100000 px is past the end of any of these lists. scrollBy stops at the end, and
                // EasyRefreshLayout calls onLoadMore when a downward scroll can go no further.
                list.scrollBy(0, 100000);
                return null;
            }
        });
    }

    /** Pulls the list down as a finger does, lets the spinner settle, and waits for the fetch that follows. */
    private static void pull(final View layout) throws Exception {
        Launch.fetching(new Callable<Void>() {
            @Override
            public Void call() {
                // All events share one timestamp. The finger goes from y 10 to 900 in thirty steps
                // of 30 px, a pull well past SwipeRefreshLayout's trigger distance.
                long now = SystemClock.uptimeMillis();
                layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
                for (int y = 30; y <= 900; y += 30) {
                    layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
                }
                layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 900, 0));
                // SwipeRefreshLayout calls onRefresh when its spinner's move to the refreshing
                // spot ends. Idling a second of clock here runs that animation, so the fetch
                // starts inside the callable and fetching can wait for it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return null;
            }
        });
    }
}

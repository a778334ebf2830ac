package fr.lanmeno.programmetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import guideserver.GuideServer;

/** The start, the day choice and the tab navigation, on MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private List<SampleGuide.Programme> guide;
    private GuideServer server;
    private MainActivity activity;
    private BottomNavigationView nav;
    private ViewPager pager;

    @Before
    public void launch() throws IOException {
        File xmltv = folder.newFile("xmltv.xml");
        guide = SampleGuide.write(xmltv);
        server = GuideRun.serve(xmltv, 0);
        activity = GuideRun.launch();
        nav = activity.findViewById(R.id.nav_view);
        pager = activity.findViewById(R.id.viewPager);
    }

    @After
    public void stop() {
        server.stop();
    }

    static List<String> titles(List<Chaines> rows) {
        return rows.stream().map(Chaines::getID).collect(Collectors.toList());
    }

    @Test
    public void startDownloadsTheGuideAndListsWhatIsOnAirNow() {
        long now = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        List<String> onAir = guide.stream().filter(p -> p.start() <= now && now < p.stop())
                .map(SampleGuide.Programme::title).collect(Collectors.toList());
        ListView list = GuideRun.page(activity, Fragment_now.class).listView;
        List<Chaines> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((Chaines) list.getAdapter().getItem(i));
        }
        assertEquals(2, onAir.size());
        assertEquals(onAir, titles(rows));
        assertEquals("Quelques instants...", Fragment_now.tvLoad.getText().toString());
        assertEquals(View.GONE, Fragment_now.tvLoad.getVisibility());
        assertEquals(7, MainActivity.spinner.getCount());
        assertEquals("Demain", MainActivity.spinner.getItemAtPosition(1));
    }

    @Test
    public void anotherDayReloadsTheEveningTabsAndTodayBringsNowBack() throws Exception {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrow = " du " + new SimpleDateFormat("dd").format(date.getTime());
        MenuItem nowTab = nav.getMenu().findItem(R.id.prog_now);

        MainActivity.spinner.setSelection(1);
        GuideRun.waitUntil(() -> titles(Fragment_soir.ListChaines).equals(List.of("Le film" + tomorrow, "La série" + tomorrow))
                && titles(Fragment_2soir.ListChaines).equals(List.of("La nuit" + tomorrow, "Le documentaire" + tomorrow)));
        assertFalse(nowTab.isVisible());
        assertEquals(1, pager.getCurrentItem());
        // Tonight's pull to refresh keeps the chosen day.
        GuideRun.swipe(GuideRun.page(activity, Fragment_soir.class).getView().findViewById(R.id.swipeLayout));
        assertEquals(List.of("Le film" + tomorrow, "La série" + tomorrow), titles(Fragment_soir.ListChaines));

        MainActivity.spinner.setSelection(0);
        GuideRun.waitUntil(nowTab::isVisible);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        nav.findViewById(R.id.prog_2soir).performClick();
        GuideRun.waitUntil(() -> true);
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(3);
        GuideRun.waitUntil(() -> true);
        assertEquals(R.id.prog_chaines, nav.getSelectedItemId());

        MainActivity.spinner.setSelection(2);
        GuideRun.waitUntil(() -> !nav.getMenu().findItem(R.id.prog_now).isVisible());
        pager.setCurrentItem(0);
        GuideRun.waitUntil(() -> MainActivity.spinner.getSelectedItemPosition() == 0);
        assertTrue(nav.getMenu().findItem(R.id.prog_now).isVisible());
        assertEquals(R.id.prog_now, nav.getSelectedItemId());
    }
}

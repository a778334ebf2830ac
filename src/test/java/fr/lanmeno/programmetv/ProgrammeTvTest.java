/*
 * Drives the app under Robolectric as a user would. Before each test, a four-day sample guide is
 * written to a temporary folder and served on a free local port through the JVM proxy.
 * MainActivity is then launched, and the test waits until every tab has loaded; the server is
 * stopped afterwards. Most tests read the tabs' rows, a channel's day or the details screen, and
 * compare them with values worked out from the same clock, so the expected rows depend on the hour
 * of the run. The last two tests build InfoProg and ChainesAdapter directly from hand-made values.
 */
package fr.lanmeno.programmetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import guideserver.GuideServer;

/**
 * Every job on the app as a user runs it: the guide served by the stand-in server, storage
 * permission granted, MainActivity launched; then the rules that the details and rows rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeTvTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Zipped again for each download, so a test that rewrites it changes what the next launch
     * receives.
     */
    private File xmltv;
    private List<SampleGuide.Programme> guide;
    private GuideServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BottomNavigationView nav;
    private ViewPager pager;
    /** " du " and today's day of the month, as the sample guide ends its titles. */
    private final String today = " du " + new SimpleDateFormat("dd").format(new Date());

    @Before
    public void launch() throws IOException {
        xmltv = folder.newFile("xmltv.xml");
        guide = SampleGuide.write(xmltv);
        server = GuideRun.serve(xmltv, 0);
        // Returns only when every tab, the channel grid included, has its data, so tests can read
        // the lists at once.
        controller = GuideRun.launch();
        activity = controller.get();
        nav = activity.findViewById(R.id.nav_view);
        pager = activity.findViewById(R.id.viewPager);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * getID gives the programme title, which is what the guide titles are compared with below.
     */
    private static List<String> titles(List<Chaines> rows) {
        return rows.stream().map(Chaines::getID).collect(Collectors.toList());
    }

    @Test
    public void startDownloadsTheGuideAndListsWhatIsOnAirNow() {
        // As a yyyyMMddHHmmss number, a time sorts like the clock, so it compares directly with
        // Programme start and stop; on air means start <= now < stop, with the stop excluded.
        long now = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        List<String> onAir = guide.stream().filter(p -> p.start() <= now && now < p.stop())
                .map(SampleGuide.Programme::title).collect(Collectors.toList());
        // Each channel's day has no gap, its last show reaching the next day's first, and the
        // guide spans yesterday to the day after tomorrow, so exactly one programme per channel is
        // on air at any hour.
        assertEquals(2, onAir.size());
        assertEquals(onAir, titles(GuideRun.items(list(Fragment_now.class))));
        assertEquals("Quelques instants...", Fragment_now.tvLoad.getText().toString());
        assertEquals(View.GONE, Fragment_now.tvLoad.getVisibility());
        // Seven days to choose from; position 1 is the next day, and position 0 brings the now tab
        // back in a later test.
        assertEquals(7, MainActivity.spinner.getCount());
        assertEquals("Demain", MainActivity.spinner.getItemAtPosition(1));
    }

    @Test
    public void startAsksForStorageAndRestartsOnceItIsGranted() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.denyPermissions(storage);
        // A screen that waited for the answer would hold the test, so it comes anyway after 10 s.
        Thread late = new Thread(() -> {
            try {
                Thread.sleep(10_000);
                application.grantPermissions(storage);
            } catch (InterruptedException e) {
                // answered in time
            }
        });
        late.start();
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        late.interrupt();
        // Both permissions are asked for together, in this order, and the screen stays open while
        // it waits.
        assertEquals(List.of(storage), List.of(shadowOf(asking).getLastRequestedPermission().requestedPermissions));
        assertFalse(asking.isFinishing());

        application.grantPermissions(storage);
        asking.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_STORAGE, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The grant closes this screen and starts a new MainActivity, which runs the launch again
        // with permission.
        assertTrue(asking.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(asking).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWhileTheGuideDownloadsCrashesNoThread() throws IOException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any thread without a handler of its own reports its uncaught exception here, so a crash
        // becomes a failed assertion rather than a lost log line.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A server that never answers holds the download until the screen is gone; then the
            // download fails and the tabs' loads go on with the archive already on disk.
            try (ServerSocket silent = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
                // A second activity, beside the one from launch, torn down right after setup while
                // its download still waits; start resets the app's statics first.
                GuideRun.start().pause().stop().destroy();
            }
            GuideRun.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void aRecreatedScreenListsWhatIsOnAirOnce() {
        controller.recreate();
        activity = controller.get();
        GuideRun.settle();
        // Two rows, one per channel, so the recreated screen's load did not add to the rows
        // already there.
        assertEquals(2, list(Fragment_now.class).getAdapter().getCount());
    }

    @Test
    public void anotherDayReloadsTheEveningTabsAndTodayBringsNowBack() throws Exception {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrow = " du " + new SimpleDateFormat("dd").format(date.getTime());
        MenuItem nowTab = nav.getMenu().findItem(R.id.prog_now);

        // Choosing the next day reloads the tonight and late tabs from that day's programmes.
        MainActivity.spinner.setSelection(1);
        // The reload runs off the main thread, so the looper is idled until both static lists hold
        // tomorrow's titles, in the order the tabs show them.
        GuideRun.waitUntil(() -> titles(Fragment_soir.ListChaines).equals(List.of("Le film" + tomorrow, "La série" + tomorrow))
                && titles(Fragment_2soir.ListChaines).equals(List.of("La nuit" + tomorrow, "Le documentaire" + tomorrow)));
        assertFalse(nowTab.isVisible());
        assertEquals(1, pager.getCurrentItem());
        // Tonight's pull to refresh keeps the chosen day.
        GuideRun.swipe(GuideRun.page(activity, Fragment_soir.class).getView().findViewById(R.id.swipeLayout));
        // Read right after the refresh ends: the reload has to take the chosen day again, not
        // today.
        assertEquals(List.of("Le film" + tomorrow, "La série" + tomorrow), titles(Fragment_soir.ListChaines));

        MainActivity.spinner.setSelection(0);
        GuideRun.waitUntil(nowTab::isVisible);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        nav.findViewById(R.id.prog_2soir).performClick();
        // A condition that is already true makes waitUntil idle the main looper exactly once,
        // which is enough for the posted page change.
        GuideRun.waitUntil(() -> true);
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(3);
        GuideRun.waitUntil(() -> true);
        assertEquals(R.id.prog_chaines, nav.getSelectedItemId());

        MainActivity.spinner.setSelection(2);
        GuideRun.waitUntil(() -> !nav.getMenu().findItem(R.id.prog_now).isVisible());
        pager.setCurrentItem(0);
        // Turning to page 0 sets the day back to today, which brings back the now tab and selects
        // it.
        GuideRun.waitUntil(() -> MainActivity.spinner.getSelectedItemPosition() == 0);
        assertTrue(nav.getMenu().findItem(R.id.prog_now).isVisible());
        assertEquals(R.id.prog_now, nav.getSelectedItemId());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(GuideRun.row(list, i));
        }
        return rows;
    }

    private ListView list(Class<? extends androidx.fragment.app.Fragment> page) {
        return GuideRun.page(activity, page).getView().findViewById(R.id.lvMain);
    }

    @Test
    public void nowTabShowsTimesAndCategoryAndRefreshesWithoutDuplicates() throws Exception {
        long now = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        List<String> expected = new ArrayList<>();
        for (SampleGuide.Programme p : guide) {
            if (p.start() <= now && now < p.stop()) {
                String start = String.valueOf(p.start()), stop = String.valueOf(p.stop());
                // Digits 8-9 and 10-11 of yyyyMMddHHmmss are the hour and the minute, so a start
                // ending in 003000 gives "00:30". The category gets a capital first letter, so
                // "magazine" becomes " - Magazine", and an empty category adds nothing.
                expected.add(p.title() + " | " + start.substring(8, 10) + ":" + start.substring(10, 12) + " - "
                        + stop.substring(8, 10) + ":" + stop.substring(10, 12)
                        + (p.category().isEmpty() ? "" : " - " + p.category().substring(0, 1).toUpperCase() + p.category().substring(1)));
            }
        }
        ListView list = list(Fragment_now.class);
        assertEquals(expected, rows(list));

        // A refresh has to bring back the same rows, not twice as many.
        GuideRun.swipe(GuideRun.page(activity, Fragment_now.class).refreshLayout);
        assertEquals(expected, rows(list));
    }

    @Test
    public void tonightTabShowsWhatIsOnAtNineOrWhatFollowsWhenItEndsByHalfPast() {
        // At 21:00 the first channel airs Le jeu, 20:50 to 21:25, which ends by 21:30, so the film
        // after it is listed instead. On the second channel, La série runs from 20:30 to 22:40,
        // past 21:30, so it stays.
        assertEquals(List.of("Le film" + today + " | 21:25 - 23:15 - Film", "La série" + today + " | 20:30 - 22:40 - Série"),
                rows(list(Fragment_soir.class)));
    }

    @Test
    public void tonightKeepsTheProgrammeWhenNothingOnItsChannelFollowsIt() throws IOException {
        // Both end by 21:30 and are their channel's last: A's is followed by B's, B's ends the guide.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Two channels with no icons, and programmes with no category, description or zone offset;
        // the server zips this file on the next request, so the new launch gets it.
        Files.writeString(xmltv.toPath(), "<tv><channel id=\"A\"><display-name>A</display-name></channel>"
                + "<channel id=\"B\"><display-name>B</display-name></channel>"
                + "<programme start=\"" + day + "200000\" stop=\"" + day + "211500\" channel=\"A\"><title>Le journal</title></programme>"
                + "<programme start=\"" + day + "203000\" stop=\"" + day + "212000\" channel=\"B\"><title>Le jeu</title></programme></tv>");
        activity = GuideRun.launch().get();
        assertEquals(List.of("Le journal | 20:00 - 21:15", "Le jeu | 20:30 - 21:20"), rows(list(Fragment_soir.class)));
    }

    @Test
    public void lateTabShowsTheFirstProgrammeFromTenOn() throws Exception {
        // Each channel's first programme from 22:00 on: 23:15 on the first channel, since its film
        // starts at 21:25, and 22:40 on the second. Stops after midnight show as 00:30 and 01:00,
        // and the documentary has no category.
        List<String> late = List.of("La nuit" + today + " | 23:15 - 00:30 - Magazine", "Le documentaire" + today + " | 22:40 - 01:00");
        assertEquals(late, rows(list(Fragment_2soir.class)));
        GuideRun.swipe(GuideRun.page(activity, Fragment_2soir.class).getView().findViewById(R.id.swipeLayout));
        assertEquals(late, rows(list(Fragment_2soir.class)));
    }

    @Test
    public void aChannelCellOpensThatChannelsDay() throws Exception {
        GridView grid = activity.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        GuideRun.tap(grid, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ScrollingActivity day = Robolectric.buildActivity(ScrollingActivity.class, intent).setup().get();
        assertEquals("Aujourd'hui sur TF1", day.getSupportActionBar().getTitle());

        ListView list = day.findViewById(R.id.lvMainChaine);
        GuideRun.waitUntil(() -> list.getAdapter().getCount() == 6);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Six rows. Yesterday's late show runs until 00:30 today and opens the list. Today's five
        // follow, the last one running into tomorrow. Tomorrow's morning show, starting at 00:30,
        // is left out.
        List<String> rows = List.of("La nuit du " + new SimpleDateFormat("dd").format(yesterday.getTime()) + " | 23:15 - 00:30 - Magazine",
                "Le matin" + today + " | 00:30 - 12:00 - Magazine",
                "L'après-midi" + today + " | 12:00 - 20:50 - Divertissement",
                "Le jeu" + today + " | 20:50 - 21:25 - Jeu",
                "Le film" + today + " | 21:25 - 23:15 - Film",
                "La nuit" + today + " | 23:15 - 00:30 - Magazine");
        assertEquals(rows, rows(list));
        GuideRun.swipe(day.findViewById(R.id.ScrollSwipe));
        assertEquals(rows, rows(list));

        GuideRun.tap(list, 4);
        Intent details = shadowOf(day).getNextStartedActivity();
        assertEquals(InfoProg.class.getName(), details.getComponent().getClassName());
        assertEquals("Le film" + today, details.getStringExtra("ProgNom"));
    }

    @Test
    public void aRowOpensTheProgrammesDetails() {
        ListView list = list(Fragment_soir.class);
        // Taken from the row's own bar before the tap, since its value depends on the hour the
        // test runs.
        int progress = ((ProgressBar) list.getAdapter().getView(0, null, list).findViewById(R.id.progress)).getProgress();
        GuideRun.tap(list, 0);
        InfoProg info = Robolectric.buildActivity(InfoProg.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        assertEquals("Le film" + today, text(info, R.id.InfoProgNom));
        // The category with a capital, then the year taken from the description, then the length:
        // 21:25 to 23:15 is 1h50.
        assertEquals("Film - 1999 - 1h50", text(info, R.id.InfoProgCategorie));
        assertEquals("Le 2ème film de la soirée.", text(info, R.id.InfoProgDesc));
        assertEquals(View.VISIBLE, info.findViewById(R.id.tvTitreResume).getVisibility());
        ProgressBar bar = info.findViewById(R.id.InfoProgBar);
        assertEquals(progress == 100 ? View.GONE : View.VISIBLE, bar.getVisibility());
    }

    private static String text(InfoProg info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private static InfoProg details(String desc, String category, String start, String stop, String episode, String progress) {
        Intent intent = new Intent().putExtra("ProgDesc", desc).putExtra("ProgUrl", "").putExtra("ProgNom", "Titre")
                .putExtra("ChaineUrl", "").putExtra("ProgCategorie", category).putExtra("TempsStart", start)
                .putExtra("TempsFin", stop).putExtra("Episode", episode).putExtra("ProgBar", progress);
        return Robolectric.buildActivity(InfoProg.class, intent).setup().get();
    }

    @Test
    public void detailsRules() {
        // An xmltv_ns episode number counts from 0; the description loses its "Saison 2 Episode 5".
        InfoProg episode = details("Saison 2 Episode 5 Le héros revient.", "série", "20:30", "22:40", "1.4.", "40");
        // Season 2 episode 5 goes after the category and the length of 2h10 (20:30 to 22:40); no
        // year is given, so none shows.
        assertEquals("Série - 2h10 - Saison 2 épisode 5", text(episode, R.id.InfoProgCategorie));
        assertEquals("Le héros revient.", text(episode, R.id.InfoProgDesc));
        assertEquals(40, ((ProgressBar) episode.findViewById(R.id.InfoProgBar)).getProgress());

        // Across midnight; a summary with nothing in it is hidden with its heading; a bar at 100 too.
        InfoProg night = details("Au sommaire :", "", "23:15", "00:30", "", "100");
        // 45 minutes before midnight plus 30 after make 1h15; with no category or episode, the
        // line holds only the length.
        assertEquals("1h15", text(night, R.id.InfoProgCategorie));
        assertEquals(View.GONE, night.findViewById(R.id.InfoProgDesc).getVisibility());
        assertEquals(View.GONE, night.findViewById(R.id.tvTitreResume).getVisibility());
        assertEquals(View.GONE, night.findViewById(R.id.InfoProgBar).getVisibility());

        // A description too short to hold the episode's label stays whole.
        assertEquals("Inédit.", text(details("Inédit.", "série", "20:30", "22:40", "1.4.", "40"), R.id.InfoProgDesc));
    }

    @Test
    public void rowRules() {
        // Began 23 hours ago and ends in 30 minutes, so it spans midnight: 1380 of 1410 minutes.
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        ArrayList<Chaines> rows = new ArrayList<>(List.of(new Chaines("TF1", "La nuit", "", hour.format(new Date(now + 3_600_000)),
                hour.format(new Date(now + 1_800_000)), "", "", "", "")));
        View row = new ChainesAdapter(activity, rows).getView(0, null, null);
        ProgressBar bar = row.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 1380 / 1410 is 97.9 percent, which the bar shows as 98.
        assertEquals(98, bar.getProgress());

        // A row without a channel logo, used again for a channel with one, shows that logo.
        rows.add(new Chaines("France 2", "Les infos", "http://xmltv.ch/logos/France2.fr.png", "01:00", "13:00", "", "", "", ""));
        ChainesAdapter adapter = new ChainesAdapter(activity, rows);
        // Row 0's view, built with an empty logo URL, is handed back as the view to reuse for row
        // 1, as a list does while scrolling.
        View logo = adapter.getView(1, adapter.getView(0, null, null), null).findViewById(R.id.logoView);
        assertEquals(View.VISIBLE, logo.getVisibility());
    }
}

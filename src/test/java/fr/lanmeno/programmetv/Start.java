package fr.lanmeno.programmetv;

import android.view.Menu;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import guideserver.GuideServer;

/**
 * The start command (README): launches MainActivity under Robolectric, its host here, with the
 * guide served by the stand-in server on -Dhttp.proxyPort, waits until the guide has loaded and
 * prints what each tab lists. It serves -Dguide.file, or else a SampleGuide. Not a test: its name
 * keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Runs the class through JUnitCore so that RobolectricTestRunner hosts the app. Failures
        // exit with 1.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String given = System.getProperty("guide.file", "");
        // Without -Dguide.file, a sample guide is written to a temporary file.
        File xmltv = given.isEmpty() ? File.createTempFile("xmltv", ".xml") : new File(given);
        if (given.isEmpty()) {
            SampleGuide.write(xmltv);
        }
        // -Dhttp.proxyPort must be set, because an unset property gives null here and unboxing it
        // throws.
        GuideServer server = GuideRun.serve(xmltv, Integer.getInteger("http.proxyPort"));
        MainActivity activity = GuideRun.launch().get();
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<Class<? extends Fragment>> pages = List.of(Fragment_now.class, Fragment_soir.class, Fragment_2soir.class);
        for (int tab = 0; tab < pages.size(); tab++) {
            System.out.println("== " + tabs.getItem(tab).getTitle());
            ListView list = GuideRun.page(activity, pages.get(tab)).getView().findViewById(R.id.lvMain);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Chaines row = (Chaines) list.getAdapter().getItem(i);
                // The channel name, then the title and the times line as the row shows them.
                System.out.println(row.getNomChaine() + " | " + GuideRun.row(list, i));
            }
        }
        // Tab 3 is the channels grid, which lists names only.
        System.out.println("== " + tabs.getItem(3).getTitle());
        GridView grid = activity.findViewById(R.id.grid);
        GuideRun.items(grid).forEach(channel -> System.out.println(channel.getNomChaine()));
        server.stop();
    }
}

/*
 * Hosts the TV guide screen: a four-page ViewPager kept in step with a bottom navigation bar, plus
 * a spinner for choosing a day from today to six days ahead. At startup it obtains storage
 * permission, then a background thread downloads a zipped XMLTV-style guide, extracts it to
 * xmltv.xml on external storage and parses it with Jsoup into the shared static doc, reporting
 * progress through Fragment_now's views. Choosing a day runs GetTemps, which builds yyyyMMddHHmmss
 * numbers for 21:00 and 22:00 of that day and passes them to UpdateList and UpdateList2. Those
 * scan doc on worker threads and post one programme per channel into the static lists and adapters
 * of Fragment_soir and Fragment_2soir. A per-list load counter lets only the newest request fill
 * each list.
 */
package fr.lanmeno.programmetv;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the storage permission request; onRequestPermissionsResult never
     * compares it and only rechecks the write permission.
     */
    static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;

    BottomNavigationView navView;
    ViewPager viewPager;
    /**
     * Static so GetTemps and the listeners can read the chosen day; it is assigned only in
     * onCreateOptionsMenu, so it is null until the options menu is built.
     */
    static Spinner spinner;
    /**
     * Parsed guide, written by the download thread and read by the UpdateList threads; volatile
     * makes the finished parse visible to threads started afterwards, and it stays null until a
     * parse succeeds.
     */
    static volatile Document doc;
    /**
     * GetTemps uses only the first four characters of its output, the year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // InitViewPager registers a page listener that reads navView before InitBotNav assigns it;
        // this works only because no page is selected until later, so keep both calls ahead of any
        // page change.
        InitViewPager();
        InitBotNav();
        // The download thread writes to Fragment_now's views, so it starts once the pager has
        // made them.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                RequestPerm();
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.baseline_live_tv_24);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.grisnoir));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int jour, jour2, jour3, jour4, mois, mois2, mois3, mois4, semaine, semaine2, semaine3, semaine4;

        Calendar cal = Calendar.getInstance();
        // Length of the current month; the offsets below are at most 6 and every month has at
        // least 28 days, so subtracting it once is enough to roll a day into the next month.
        int actualMaximum = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        spinner = findViewById(R.id.spinner);
        // getWeekdays returns eight entries, with index 0 empty and indices 1 to 7 running Sunday
        // to Saturday, matching Calendar.DAY_OF_WEEK, so the shifted values below index it
        // directly.
        String[] jours = new DateFormatSymbols(Locale.FRANCE).getWeekdays();
        String[] mois_list = new DateFormatSymbols(Locale.FRANCE).getMonths();
        mois = c.get(Calendar.MONTH);
        // Days 3 to 6 ahead get dated labels; days 0 to 2 use the fixed words set further down.
        jour = c.get((Calendar.DAY_OF_MONTH)) + 3;
        jour2 = c.get((Calendar.DAY_OF_MONTH)) + 4;
        jour3 = c.get((Calendar.DAY_OF_MONTH)) + 5;
        jour4 = c.get((Calendar.DAY_OF_MONTH)) + 6;
        if (jour > actualMaximum){
            jour = jour - actualMaximum;
            // Example: day 29 of a 30-day month plus 3 gives 32, which becomes day 2 of the next
            // month; the % 12 turns December (11) into January (0).
            mois = (mois + 1) % 12;
        }
        // Weekday wraps past Saturday: Friday (6) plus 3 is 9, and minus 7 gives 2, which is
        // Monday.
        semaine = c.get((Calendar.DAY_OF_WEEK)) + 3;
        if(semaine > 7){
            semaine = semaine - 7;
        }
        semaine2 = c.get((Calendar.DAY_OF_WEEK)) + 4;
        if(semaine2 > 7){
            semaine2 = semaine2 - 7;
        }
        semaine3 = c.get((Calendar.DAY_OF_WEEK)) + 5;
        if(semaine3 > 7){
            semaine3 = semaine3 - 7;
        }
        semaine4 = c.get((Calendar.DAY_OF_WEEK)) + 6;
        if(semaine4 > 7){
            semaine4 = semaine4 - 7;
        }
        final String sem = jours[semaine];
        final String mois_f = mois_list[mois];
        // Capitalised three-letter abbreviation, so lundi becomes Lun; with the capitalised month
        // the label reads like Lun. 2 Mai.
        String semaine_f = sem.substring(0, 1).toUpperCase() + sem.substring(1, 3);
        String mois_f_majuscule = mois_f.substring(0, 1).toUpperCase() + mois_f.substring(1);
        String jour_checked3 = semaine_f + ". " + jour + " " + mois_f_majuscule;

        // Each label starts again from the current month, so each offset applies its own wrap.
        mois2 = c.get(Calendar.MONTH);
        if (jour2 > actualMaximum){
            jour2 = jour2 - actualMaximum;
            mois2 = (mois2 + 1) % 12;
        }
        final String sem2 = jours[semaine2];
        final String mois_f2 = mois_list[mois2];
        String semaine_f2 = sem2.substring(0, 1).toUpperCase() + sem2.substring(1, 3);
        String mois_f_majuscule2 = mois_f2.substring(0, 1).toUpperCase() + mois_f2.substring(1);
        String jour_checked4 = semaine_f2 + ". " + jour2 + " " + mois_f_majuscule2;

        mois3 = c.get(Calendar.MONTH);
        if (jour3 > actualMaximum){
            jour3 = jour3 - actualMaximum;
            mois3 = (mois3 + 1) % 12;
        }
        final String sem3 = jours[semaine3];
        final String mois_f3 = mois_list[mois3];
        String semaine_f3 = sem3.substring(0, 1).toUpperCase() + sem3.substring(1, 3);
        String mois_f_majuscule3 = mois_f3.substring(0, 1).toUpperCase() + mois_f3.substring(1);
        String jour_checked5 = semaine_f3 + ". " + jour3 + " " + mois_f_majuscule3;

        mois4 = c.get(Calendar.MONTH);
        if (jour4 > actualMaximum){
            jour4 = jour4 - actualMaximum;
            mois4 = (mois4 + 1) % 12;
        }
        final String sem4 = jours[semaine4];
        final String mois_f4 = mois_list[mois4];
        String semaine_f4 = sem4.substring(0, 1).toUpperCase() + sem4.substring(1, 3);
        String mois_f_majuscule4 = mois_f4.substring(0, 1).toUpperCase() + mois_f4.substring(1);
        String jour_checked6 = semaine_f4 + ". " + jour4 + " " + mois_f_majuscule4;
        String jour_checked = "Aujourd'hui";
        String jour_checked2 = "Demain";
        String jour_checked7 = "Après-Demain";

        // Each entry's position equals its offset in days from today, and GetTemps adds that
        // position to the current day.
        final String[] items = new String[]{jour_checked, jour_checked2, jour_checked7, jour_checked3, jour_checked4, jour_checked5, jour_checked6};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_item,
                items
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The day only changes once both evening fragments report finish; otherwise the
                // choice is pushed back to today.
                if (Fragment_soir.finish && Fragment_2soir.finish) {
                    GetTemps();
                    // The prog_now page only applies to today, so its tab is hidden for any other
                    // day.
                    if (spinner.getSelectedItemPosition() != 0) {
                        navView.getMenu().findItem(R.id.prog_now).setVisible(false);
                    } else {
                        navView.getMenu().findItem(R.id.prog_now).setVisible(true);
                        viewPager.setCurrentItem(0);
                    }
                    // Moves off the now-hidden first page to the first evening page when another
                    // day is chosen while page 0 is showing.
                    if (viewPager.getCurrentItem() == 0 && spinner.getSelectedItemPosition() != 0){
                        viewPager.setCurrentItem(1);
                    }
                }else{
                    spinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        return true;
    }
    private void InitViewPager() {

        //Viewpager
        viewPager = findViewById(R.id.viewPager);
        // Keeps up to four pages on each side of the current one alive, so the pages reached from
        // the bottom bar stay created while others are shown.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reaching page 0 while its tab is hidden means a later day is selected; the tab
                // is shown again and the spinner reset to today, which, when the selection
                // changes, runs the spinner listener again.
                if (viewPager.getCurrentItem() == 0 && !navView.getMenu().findItem(R.id.prog_now).isVisible()){
                    navView.getMenu().findItem(R.id.prog_now).setVisible(true);
                    spinner.setSelection(0);
                }

                // Relies on the bottom menu items being in the same order as the pages.
                navView.getMenu().getItem(viewPager.getCurrentItem()).setChecked(true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }
    private void InitBotNav() {

        navView = findViewById(R.id.nav_view);

        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
           @Override
           public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Each item maps to a fixed page index; the page listener then checks the matching
                // item.
                switch (menuItem.getItemId()) {
                    case R.id.prog_now:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.prog_soir:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.prog_2soir:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.prog_chaines:
                        viewPager.setCurrentItem(3);
                        break;

                }
                // Returning true lets the bar mark the tapped item as selected.
                return true;
            }
        });
    }

    public void UpdateList(final long temps) {

        // Runs on the UI thread, so the old rows are cleared and shown empty before the worker
        // begins posting additions.
        Fragment_soir.ListChaines.clear();
        Fragment_soir.adapter.notifyDataSetChanged();
        // Generation token: each call bumps the shared counter, and posted additions whose token
        // no longer matches are dropped, so a slower earlier scan cannot mix another day into this
        // list.
        final int load = ++Fragment_soir.loads;

        // temps is a yyyyMMddHHmmss number; keeping its first eight digits and appending 213000
        // gives 21:30 on the same day, so a value ending in 210000 yields one ending in 213000.
        String s = String.valueOf(temps);
        s = s.substring(0, 8);
        s += "213000";
        final Long tempsmax = Long.parseLong(s);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Requires doc to have been parsed, since it is dereferenced directly; the work is
                // channels times programmes, cut short at the first match for each channel.
                for (Element channel : doc.select("channel")) {
                    final String nom = channel.text();
                    final String id = channel.attr("id");
                    final String url = channel.select("icon").attr("src");

                    for (Element d : doc.select("programme")) {
                        final String start = d.attr("start");
                        final String stop = d.attr("stop");
                        String channelref = d.attr("channel");

                        // Only the first 14 characters, yyyyMMddHHmmss, are compared, so any zone
                        // suffix on the attribute is ignored.
                        long cleartemps = Long.parseLong(start.substring(0, 14));
                        long clearfintemps = Long.parseLong(stop.substring(0, 14));

                        // Keeps the programme on air at 21:00: it started at or before 21:00 and
                        // ends after it, so one stopping exactly at 21:00 does not count.
                        if (cleartemps <= temps && clearfintemps > temps) {
                            if (channelref.equals(id)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A newer UpdateList call has cleared the list since this
                                        // runnable was posted.
                                        if (load != Fragment_soir.loads) {
                                            return;
                                        }
                                        Element progdeux = d;
                                        // Example: a programme from 20:50 to 21:25 covers 21:00
                                        // but ends before 21:30, so the channel's next one is
                                        // shown instead; one running 20:45 to 21:40 is shown
                                        // itself.
                                        long clearstoptemps = Long.parseLong(stop.substring(0, 14));
                                        // Le programme se termine avant 21h30 : on affiche le suivant
                                        if (clearstoptemps <= tempsmax && d.nextElementSibling() != null
                                                && channelref.equals(d.nextElementSibling().attr("channel"))) {
                                            // Takes the next sibling element in document order as
                                            // the following programme; this only holds if
                                            // programmes of one channel are listed consecutively
                                            // and in time order. When this channel has no next
                                            // one, the programme itself stays.
                                            progdeux = d.nextElementSibling();
                                            final String start = progdeux.attr("start");
                                            // Start and stop both come from the following
                                            // programme, so the displayed times match its title.
                                            final String stop = d.nextElementSibling().attr("stop");
                                            // Arguments in order: channel name, title, channel
                                            // icon, start and stop as HH:mm cut from characters 8
                                            // to 12 of the timestamp, programme icon, category,
                                            // description, episode number.
                                            Fragment_soir.ListChaines.add(new Chaines(
                                                    nom,
                                                    progdeux.select("title").text(),
                                                    url,
                                                    start.substring(8, 10) + ":" + start.substring(10, 12),
                                                    stop.substring(8, 10) + ":" + stop.substring(10, 12),
                                                    progdeux.select("icon").attr("src"),
                                                    progdeux.select("category").text(),
                                                    progdeux.select("desc").text(),
                                                    progdeux.select("episode-num").text()));

                                        } else {
                                            Fragment_soir.ListChaines.add(new Chaines(
                                                    nom,
                                                    d.select("title").text(),
                                                    url,
                                                    start.substring(8, 10) + ":" + start.substring(10, 12),
                                                    stop.substring(8, 10) + ":" + stop.substring(10, 12),
                                                    d.select("icon").attr("src"),
                                                    d.select("category").text(),
                                                    d.select("desc").text(),
                                                    d.select("episode-num").text()));
                                        }
                                        // Each post adds one row, so a channel with nothing on air
                                        // at 21:00 gets no row.
                                        Fragment_soir.adapter.notifyDataSetChanged();
                                    }
                                });
                                // Stops at the first match, so each channel contributes at most
                                // one row.
                                break;
                            }
                        }
                    }
                }
            }

        });
        thread.start();
    }
    public void UpdateList2(final long temps) {

        Fragment_2soir.ListChaines.clear();
        Fragment_2soir.adapter.notifyDataSetChanged();
        // Same generation scheme as UpdateList, using Fragment_2soir's own counter.
        final int load = ++Fragment_2soir.loads;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Element channel : doc.select("channel")) {
                    final String nom = channel.text();
                    final String id = channel.attr("id");
                    final String url = channel.select("icon").attr("src");

                    for (Element d : doc.select("programme")) {
                        final String start = d.attr("start");
                        final String stop = d.attr("stop");
                        String channelref = d.attr("channel");

                        long cleartemps = Long.parseLong(start.substring(0, 14));

                        // Picks the first programme in document order starting at or after 22:00
                        // of the chosen day; there is no upper bound, so when a channel's
                        // programmes are listed in time order this is the earliest one from 22:00
                        // on.
                        if (temps <= cleartemps) {
                            if (channelref.equals(id)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (load != Fragment_2soir.loads) {
                                            return;
                                        }
                                        // Same row layout as in UpdateList; here the stop
                                        // attribute is only cut for display and never compared.
                                        Fragment_2soir.ListChaines.add(new Chaines(
                                                nom,
                                                d.select("title").text(),
                                                url,
                                                start.substring(8, 10) + ":" + start.substring(10, 12),
                                                stop.substring(8, 10) + ":" + stop.substring(10, 12),
                                                d.select("icon").attr("src"),
                                                d.select("category").text(),
                                                d.select("desc").text(),
                                                d.select("episode-num").text()));
                                        Fragment_2soir.adapter.notifyDataSetChanged();
                                    }
                                });
                                // At most one row per channel; a channel with nothing starting
                                // from 22:00 gets none.
                                break;
                            }
                        }
                    }
                }
            }

        });
        thread.start();
    }
    private void RequestPerm(){
        // Vérifie que la permission d'écriture sur le stockage est accordée
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Si la permission est refusée

            //On demande la permission
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE);
        } else {
            // Permission already granted, so the download starts straight away.
            DownloadZip();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the permission is granted, the activity is restarted so onCreate runs with it.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // A new instance is started and this one finished; if permission was refused nothing
            // is started, so no download happens.
            final Intent intent = new Intent(MainActivity.this, MainActivity.class);

            startActivity(intent);
            finish();
        }
    }
    private void GetTemps(){
        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int jour, mois;
        // Used only to take the current year through sdf.
        final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        Calendar cal = Calendar.getInstance();
        // Length of the current month, used to roll the chosen day into the next month.
        int actualMaximum = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        mois = c.get(Calendar.MONTH) + 1;
        // The spinner position is the day offset; mois is 1-based here, unlike the 0-based month
        // in onCreateOptionsMenu.
        jour = c.get((Calendar.DAY_OF_MONTH)) + spinner.getSelectedItemPosition();
        String annee = sdf.format(timestamp).substring(0, 4);
        // Example: position 3 on day 30 of a 31-day December gives 33, which becomes day 2 of
        // month 13, and the next step turns that into January 2 of the following year.
        if (jour > actualMaximum){
            jour = jour - actualMaximum;
            mois++;
        }
        // Past December, the chosen day is in January of the next year.
        if (mois > 12){
            mois = 1;
            annee = String.valueOf(Integer.parseInt(annee) + 1);
        }

        String jour_f = String.valueOf(jour);
        String mois_f = String.valueOf(mois);

        // Two-digit padding keeps the string at 14 digits so it compares numerically with the
        // guide's yyyyMMddHHmmss values.
        if (mois < 10){
            mois_f = "0" + mois;
        }
        if (jour < 10){
            jour_f = "0" + jour;
        }
        // 21:00 and 22:00 of the chosen day; year Y, month 1 and day 2 give Y0102210000 and
        // Y0102220000.
        String time = annee + mois_f + jour_f + "210000";
        String time2 = annee + mois_f + jour_f + "220000";
        long temps = Long.parseLong(time);
        long temps2 = Long.parseLong(time2);
        // Both methods start their own threads and return at once.
        UpdateList(temps);
        UpdateList2(temps2);
    }
    private void DownloadZip(){
        //créer les threads d'actions
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The archive address comes from the URLZIP string resource, and all the work
                    // here runs off the UI thread.
                    URL url = new URL(getResources().getString(R.string.URLZIP));
                    // This connection only supplies the content length; the bytes are read through
                    // a separate url.openStream() below.
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int fileLength = connection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    // The archive is written to the root of external storage, replacing any
                    // earlier xmltv.zip.
                    OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "xmltv.zip");

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;

                    // Switches the bar to a 0 to 100 range; the progress itself is shown as text
                    // through tvLoad.
                    Fragment_now.progressBar.setIndeterminate(false);
                    Fragment_now.progressBar.setMax(100);

                    // Each read of up to 1024 bytes is counted, reported and written in turn; read
                    // returns -1 at end of stream.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress.... (0% while the length is unknown)
                        int progress = fileLength > 0 ? Math.round(100 * total / fileLength) : 0;

                        // progress is declared inside the loop, so each posted runnable keeps that
                        // iteration's value; 3072 of 10240 bytes shows 30%.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Fragment_now.tvLoad.setText("Téléchargement en cours : " + progress + "%");
                            }
                        });

                        output.write(data, 0, count);
                    }
                    // Output is flushed and closed before the finally block reopens the same file
                    // for extraction.
                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    try {

                        // Runs whether or not the download succeeded, so if it fails, an xmltv.zip
                        // left by an earlier run is extracted.
                        File fIn = new File(Environment.getExternalStorageDirectory() + File.separator + "xmltv.zip");

                        //InputStream (FileInputStream)
                        FileInputStream iChnl = new FileInputStream(Environment.getExternalStorageDirectory() + File.separator + "xmltv.zip");
                        // The channel position tracks how many compressed bytes the zip stream has
                        // pulled from the file, which drives the extraction percentage.
                        FileChannel fileChnl = iChnl.getChannel();

                        int compteur;

                        // Création d'un ZipInputStream
                        ZipInputStream iZip = new ZipInputStream(iChnl);

                        // Tant qu'il y a des entrées dans le zip
                        while (iZip.getNextEntry() != null) {

                            //chaque entrée du zip doit être décompressée,
                            // on utilise donc le Stream d'écriture en fichier
                            OutputStream oFile = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "xmltv.xml");

                            // tableau de 1024 octets qui va récupérer
                            // les données décompressées
                            byte[] tampon = new byte[1024];

                            // Size of the archive on disk, the denominator for the extraction
                            // percentage.
                            long size_total = fIn.length();
                            // Tant qu'il reste des données à décompresser,
                            // on écrit dans le Stream de sortie
                            while ((compteur = iZip.read(tampon)) != -1) {


                                // Example: a channel position of 1,000,000 in a 4,000,000-byte
                                // archive gives 25%; since the zip stream reads ahead in buffers,
                                // the figure moves in steps.
                                float progress = ((((float) fileChnl.position()) / size_total) * 100.0f);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Fragment_now.tvLoad.setText("Extraction en cours : " + Math.round(progress) + "%");
                                    }
                                });

                                oFile.write(tampon, 0, compteur);
                            }
                            // on n'oublie pas de fermer le fichier
                            oFile.close();
                            // On n'oublie pas de fermer l'entrée courante
                            // pour réinitialiser le zip
                            iZip.closeEntry();
                        }
                        // Each entry reopened and truncated xmltv.xml, so it now holds the last
                        // entry's bytes; an archive with no entries leaves any earlier xmltv.xml
                        // as it was.
                        iZip.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {

                        // Runs even when extraction failed, so the parse is always attempted.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Fragment_now.tvLoad.setText("Quelques instants...");
                            }
                        });

                        try {
                            // A null charset lets Jsoup detect the encoding; on IOException doc
                            // keeps its previous value, which stays null if no parse has succeeded
                            // yet.
                            doc = Jsoup.parse(new File(Environment.getExternalStorageDirectory() + File.separator + "xmltv.xml"), null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }
}

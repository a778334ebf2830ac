/*
 * Shows the programmes of one channel for the day picked in MainActivity's spinner, read from the
 * shared parsed document MainActivity.doc. onCreate sets up the list and calls UpdateListView, and
 * a swipe refresh calls it again. UpdateListView empties the static ListChaines, computes the
 * day's bounds as yyyyMMddHHmmss numbers and scans the document on a background thread. Matching
 * rows are added on the UI thread only while their load is still the latest, and the refresh
 * indicator is stopped when the scan ends. Tapping a row while no refresh runs opens InfoProg with
 * that row's details.
 */
package fr.lanmeno.programmetv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.nodes.Element;

public class ScrollingActivity extends AppCompatActivity {

    /**
     * Used only to read the current year as the first four characters of the formatted timestamp.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private ChainesAdapter adapter;
    /**
     * Static and shared with the adapter, so it is only cleared or added to on the UI thread.
     */
    static ArrayList<Chaines> ListChaines = new ArrayList<>();
    /**
     * Counts the loads of ListChaines; rows are added only while their load is the latest one.
     */
    static int loads;

    ListView lvMain;
    SwipeRefreshLayout refreshLayout;

    /**
     * Start and end of the requested day, written by UpdateListView before the thread starts and
     * read by that thread.
     */
    Long temps,tempsmax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);

        Fragment_now.restart=false;

        final Bundle extras = getIntent().getExtras();
        Toolbar toolbar = findViewById(R.id.toolbarchaine);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(MainActivity.spinner.getSelectedItem().toString()+" sur "+extras.getString("Chaine"));
        lvMain = findViewById(R.id.lvMainChaine);
        adapter = new ChainesAdapter(getApplicationContext(), ListChaines);
        lvMain.setAdapter(adapter);

        refreshLayout = findViewById(R.id.ScrollSwipe);
        UpdateListView(MainActivity.spinner.getSelectedItemPosition(), extras.getString("ID"));

        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored while the list is being refilled, since positions may not
                // match ListChaines yet.
                if(!refreshLayout.isRefreshing()) {
                    Intent intent = new Intent(getApplicationContext(), InfoProg.class);
                    intent.putExtra("ProgDesc", ListChaines.get(position).getDesc());
                    intent.putExtra("ProgUrl", ListChaines.get(position).getProgUrl());
                    intent.putExtra("ProgNom", ListChaines.get(position).getID());
                    intent.putExtra("ChaineUrl", extras.getString("URL"));
                    intent.putExtra("ProgCategorie", ListChaines.get(position).getCategorie());
                    intent.putExtra("TempsStart", ListChaines.get(position).getTempsStart());
                    intent.putExtra("TempsFin", ListChaines.get(position).getTempsFin());
                    intent.putExtra("Episode", ListChaines.get(position).getEpisode());
                    ProgressBar progressBar = view.findViewById(R.id.progress);
                    // The row's progress value is passed as a string, not an int.
                    intent.putExtra("ProgBar", progressBar.getProgress() + "");
                    startActivity(intent);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UpdateListView(MainActivity.spinner.getSelectedItemPosition(), extras.getString("ID"));
            }
        });
    }

    private void UpdateListView(int position, final String channel) {
        ListChaines.clear();
        adapter.notifyDataSetChanged();
        // Bumping loads makes every row still queued by an older scan fail the load check and be
        // dropped.
        final int load = ++loads;
        // on déclare une instance de Date sans paramètres
        Date date = new Date();
        // on déclare une instance de Calendar avec la Date actuelle
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // on détermine le dernier jour du mois courant. On recupère le jour actuel et le mois. On décale le jour avec l'index de la sélection de la liste.
        int dernierJourMois = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH),
                jour = calendar.get(Calendar.DAY_OF_MONTH) + position, mois=calendar.get(Calendar.MONTH) + 1;
        String annee = sdf.format(timestamp).substring(0, 4);
        // si la date demandée est au delà du mois
        if (jour > dernierJourMois) {
            // Wraps into the next month, e.g. day 30 of a 31-day month with position 3 gives 33,
            // so day 2 of the next month.
            jour = jour - dernierJourMois;
            mois += 1;
        }
        // si le mois dépasse décembre, on passe à janvier de l'année suivante
        if (mois > 12) {
            // Month 13 only arises from December, e.g. the 31st plus 1 gives day 1, month 1 of the
            // next year.
            mois = 1;
            annee = String.valueOf(Integer.parseInt(annee) + 1);
        }
        String strJour = String.valueOf(jour), strMois = String.valueOf(mois);
        if (mois < 10) { strMois = "0" + mois; }
        if (jour < 10) { strJour = "0" + jour; }

        // With zero-padded parts, month 3 and day 7 give annee+"0307000000" here and
        // annee+"0307235959" for tempsmax, so plain number comparison orders the times.
        temps = Long.parseLong(annee + strMois + strJour + "000000");
        tempsmax = Long.parseLong(annee + strMois + strJour + "235959");
        // on parse la liste pour cherche les correspondances le long des jours
        new Thread(new Runnable() { // thread qui parcourt les programmes du document
            @Override
            public void run() {
                try {
                    // Spins until the document has been set, keeping the thread busy meanwhile.
                    while(MainActivity.doc==null){ }
                    for (final Element programme : MainActivity.doc.select("programme")) {
                        // A programme matches when it is on this channel and either starts within
                        // the day, or started at or before the day's start and stops after it,
                        // which keeps the show running over midnight.
                        if ((channel.equals(programme.attr("channel")) && temps <= Long.parseLong(programme.attr("start").substring(0, 14)) && Long.parseLong(programme.attr("start").substring(0, 14)) <= tempsmax) || (channel.equals(programme.attr("channel"))&& (Long.parseLong(programme.attr("start").substring(0, 14)) <= temps) && temps < Long.parseLong(programme.attr("stop").substring(0, 14)))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops rows from a scan that a newer UpdateListView call has
                                    // replaced.
                                    if (load != loads) {
                                        return;
                                    }
                                    // Start and stop are shown as HH:mm, taken from characters 8
                                    // to 12 of the attributes.
                                    ListChaines.add(new Chaines("", programme.select("title").text(), "",programme.attr("start").substring(8, 10) + ":" +programme.attr("start").substring(10, 12), programme.attr("stop").substring(8, 10) + ":" +programme.attr("stop").substring(10, 12), programme.select("icon").attr("src"), programme.select("category").text(), programme.select("desc").text(), programme.select("episode-num").text()));
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } finally {
                    // Runs even if parsing throws, for example a NumberFormatException on a
                    // malformed start, so the refresh indicator never stays on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }).start();
    }
}

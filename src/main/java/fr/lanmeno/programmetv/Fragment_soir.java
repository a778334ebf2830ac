package fr.lanmeno.programmetv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Fragment_soir extends Fragment {

    // On crée la liste utilisée pour faire la ListView
    static ArrayList<Chaines> ListChaines = new ArrayList<Chaines>();
    public static ListView listView;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    static ChainesAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    static Boolean finish = false;
    private long temps;
    public static ProgressBar progressBar;
    public static TextView tvLoad;
    /**
     * Counts the loads of ListChaines; rows are added only while their load is the latest one.
     */
    static int loads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_now, container, false);
    }

    //On crée la ListView
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = getView().findViewById(R.id.ProgBar);
        tvLoad = getView().findViewById(R.id.tvLoad);

        listView = getView().findViewById(R.id.lvMain);

        adapter = new ChainesAdapter(getActivity().getApplicationContext(), ListChaines);
        listView.setAdapter(adapter);

        refreshLayout = getView().findViewById(R.id.swipeLayout);
        // Swiping stays off until the first load finishes and the finally block enables it.
        refreshLayout.setEnabled(false);

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        //On met uniquement l'année, le mois et le jour au format string pour la changer après

        temps = Long.parseLong(sdf.format(timestamp).substring(0, 8) + 210000);

        UpdateList();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // On détecte quand on appuie sur un item

                if (!refreshLayout.isRefreshing()) {


                    Intent intent = new Intent(getActivity().getApplicationContext(), InfoProg.class);

                    intent.putExtra("ProgDesc", ListChaines.get(i).getDesc());
                    intent.putExtra("ProgUrl", ListChaines.get(i).getProgUrl());
                    intent.putExtra("ProgNom", ListChaines.get(i).getID());
                    intent.putExtra("ChaineUrl", ListChaines.get(i).getLogoUrl());
                    intent.putExtra("ProgCategorie", ListChaines.get(i).getCategorie());
                    intent.putExtra("TempsStart", ListChaines.get(i).getTempsStart());
                    intent.putExtra("TempsFin", ListChaines.get(i).getTempsFin());
                    intent.putExtra("Episode", ListChaines.get(i).getEpisode());
                    ProgressBar progress = view.findViewById(R.id.progress);
                    // The row's progress value is passed as a string; InfoProg hides its bar when
                    // it reads "100".
                    intent.putExtra("ProgBar", progress.getProgress() + "");

                    startActivity(intent);
                    // transfert de la description à InfoProg.java

                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                finish = false;

                Date currentDate = new Date();

                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);


                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                //On met uniquement l'année, le mois et le jour au format string pour la changer après

                Calendar mycal = Calendar.getInstance();
                int monthmax = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);

                int Month = cal.get(Calendar.MONTH) + 1;
                // The spinner position is an offset in days from today; 0 means tonight.
                int Day = cal.get(Calendar.DAY_OF_MONTH) + MainActivity.spinner.getSelectedItemPosition();

                // months are indexed from 0


                String Year = sdf.format(timestamp).substring(0, 4);
                if (Day > monthmax) {
                    Day = Day - monthmax;
                    Month = Month + 1;
                }
                // Past December, the chosen day is in January of the next year.
                if (Month > 12) {
                    Month = 1;
                    Year = String.valueOf(Integer.parseInt(Year) + 1);
                }

                String strMonth = String.valueOf(Month);
                String strDay = String.valueOf(Day);
                if (Month < 10) {
                    strMonth = "0" + Month;
                }

                if (Day < 10) {
                    strDay = "0" + Day;
                }

                // Rebuilds temps as the chosen day at 21:00:00 with zero-padded month and day, so
                // it stays a 14-digit number comparable with the programme times.
                temps = Long.parseLong(Year + strMonth + strDay + 210000);

                UpdateList();
            }
        });

    }

    public void UpdateList() {
        // Clearing happens on the calling thread before the worker starts, so the adapter shows an
        // empty list until the first match arrives.
        ListChaines.clear();
        adapter.notifyDataSetChanged();
        final int load = ++loads;

        // The upper bound is the same day at 21:30, built from the first eight digits of temps;
        // e.g. 20240315210000 gives 20240315213000.
        Long tempsmax = Long.parseLong(String.valueOf(temps).substring(0, 8) + 213000);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Récupère la liste des chaines
                    while (MainActivity.doc == null) {
                    }
                    //Attend le chargement du xml

                    Elements channels = MainActivity.doc.select("channel");

                    for (Element channel : channels) {

                        final String nom = channel.text();
                        final String ChannelID = channel.attr("id");
                        final String ChaineUrl = channel.select("icon").attr("src");

                        // Récupère la liste des programmes
                        final Elements wholeprogrammes = MainActivity.doc.select("programme");
                        for (final Element programme : wholeprogrammes) {
                            //On récupère toutes les données sur les progammes pour pouvoir les comparer par la suite

                            final String timeBegin = programme.attr("start");
                            final String timeEnd = programme.attr("stop");
                            final String ProgChannelID = programme.attr("channel");
                            // Les horaires sont au format :
                            // yyyyMMddHHmmss -> strstart.substring(0,14)

                            final long TimeBegin = Long.parseLong(timeBegin.substring(0, 14));
                            // Heure de début du programme sous forme d'un entier
                            final long TimeEnd = Long.parseLong(timeEnd.substring(0, 14));
                            // Heure de fin du programme sous forme d'un entier


                            // On compare les horaires des programmes aux horaires de la chaine
                            // Si le programme est en cours à l'heure choisie alors on va l'afficher
                            if (TimeBegin <= temps && TimeEnd > temps && ProgChannelID.equals(ChannelID)) {
                                // The list and adapter are touched only on the UI thread; the
                                // worker thread only reads the parsed document. Rows go through
                                // this page's view, so none is posted once the page is gone.
                                refreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (load != loads) {
                                            return;
                                        }
                                        if (tvLoad.getVisibility() == View.VISIBLE) {
                                            tvLoad.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.GONE);
                                        }

                                        // A programme ending by 21:30 is replaced by its next
                                        // sibling element, so the list shows what follows the
                                        // 21:00 slot rather than a show about to end; it stays
                                        // when its channel has no next one.
                                        if (TimeEnd <= tempsmax && programme.nextElementSibling() != null
                                                && ProgChannelID.equals(programme.nextElementSibling().attr("channel"))) {
                                            //Si le programme finit avant la limite, on affiche le suivant
                                            final String timeBegin = programme.nextElementSibling().attr("start");
                                            final String timeEnd = programme.nextElementSibling().attr("stop");

                                            ListChaines.add(new Chaines(nom, programme.nextElementSibling().select("title").text(), ChaineUrl, timeBegin.substring(8, 10) + ":" + timeBegin.substring(10, 12), timeEnd.substring(8, 10) + ":" + timeEnd.substring(10, 12), programme.nextElementSibling().select("icon").attr("src"), programme.nextElementSibling().select("category").text(), programme.nextElementSibling().select("desc").text(), programme.nextElementSibling().select("episode-num").text()));

                                        } else {
                                            ListChaines.add(new Chaines(nom, programme.select("title").text(), ChaineUrl, timeBegin.substring(8, 10) + ":" + timeBegin.substring(10, 12), timeEnd.substring(8, 10) + ":" + timeEnd.substring(10, 12), programme.select("icon").attr("src"), programme.select("category").text(), programme.select("desc").text(), programme.select("episode-num").text()));

                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                // Only the first matching programme per channel is added; the scan
                                // of the whole programme list restarts for every channel.
                                break; // On arrête de parcourir la liste des programmes de la chaine si on a trouvé celui en cours
                            }
                        }
                    }
                } finally {
                    // Runs even if parsing throws, so the swipe spinner always stops and swiping
                    // is re-enabled once a pass ends.
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            finish = true;
                            refreshLayout.setRefreshing(false);
                            refreshLayout.setEnabled(true);

                        }
                    });
                }


            }
        });
        thread.start();
    }


}

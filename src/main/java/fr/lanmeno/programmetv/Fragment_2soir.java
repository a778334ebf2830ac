/*
 * Shows, for each channel in MainActivity.doc, the first programme in document order that starts
 * at or after 22:00 on a target day, in a pull-to-refresh list. The adapter, views and rows are
 * static and shared by every instance. onViewCreated targets today; a swipe targets today plus the
 * position of MainActivity.spinner and reloads. Each load clears the list, scans the document on a
 * worker thread and posts each found row to the UI thread, where a load counter drops rows from a
 * load that has been superseded. A final post re-enables refreshing, and tapping a row opens
 * InfoProg with that row's fields.
 */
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

public class Fragment_2soir extends Fragment {
    static ChainesAdapter adapter;
    public static ListView listView;
    public static ProgressBar progressBar;
    public static TextView tvLoad;
    /**
     * Changed only on the UI thread, by the posted runnables and by the clear at the start of each
     * load. The adapter and the click handler index it by position.
     */
    static ArrayList <Chaines>ListChaines=new ArrayList<>();
    SwipeRefreshLayout refreshLayout;
    /**
     * Set false when a swipe starts and true once a load's final post runs.
     */
    static Boolean finish=false;
    /**
     * Counts the loads of ListChaines; rows are added only while their load is the latest one.
     */
    static int loads;
    /**
     * Lower bound for programme starts, held as a yyyyMMddHHmmss number ending in 220000, i.e.
     * 22:00:00 on the target day. In this fixed-width form, numeric order matches time order.
     */
    private long temps;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_now,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = getView().findViewById(R.id.ProgBar);
        tvLoad=getView().findViewById(R.id.tvLoad);
        listView=getView().findViewById(R.id.lvMain);
        adapter=new ChainesAdapter(getActivity().getApplicationContext(),ListChaines);
        listView.setAdapter(adapter);
        refreshLayout=getView().findViewById(R.id.swipeLayout);
        // Stays disabled until the first load's final post, so no swipe can start a second load
        // during the first scan.
        refreshLayout.setEnabled(false);
        //Timestamps
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // Keeps the first eight characters, the date, and appends 220000, so the first load looks
        // from 22:00 today.
        temps=Long.parseLong(sdf.format(timestamp).substring(0,8)+"220000");

        UpdateList();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a swipe refresh is still rebuilding the list.
                if(!refreshLayout.isRefreshing()){
                    Intent intent= new Intent(getActivity().getApplicationContext(),InfoProg.class);
                    intent.putExtra("ProgDesc",ListChaines.get(position).getDesc());
                    intent.putExtra("ProgUrl",ListChaines.get(position).getProgUrl());
                    intent.putExtra("ProgNom",ListChaines.get(position).getID());
                    intent.putExtra("ChaineUrl",ListChaines.get(position).getLogoUrl());
                    intent.putExtra("ProgCategorie",ListChaines.get(position).getCategorie());
                    intent.putExtra("TempsStart",ListChaines.get(position).getTempsStart());
                    intent.putExtra("TempsFin",ListChaines.get(position).getTempsFin());
                    intent.putExtra("Episode",ListChaines.get(position).getEpisode());
                    intent.putExtra("ProgBar", "" + ((ProgressBar) view.findViewById(R.id.progress)).getProgress());
                    startActivity(intent);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                finish=false;
                Date date = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                //Récupérer le jour,mois et année actuel
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                //Récupérer le dernier jour du mois en cours
                Calendar cal2 = Calendar.getInstance();
                int DerJrAct = cal2.getActualMaximum(Calendar.DAY_OF_MONTH);
                //Envoyer la demande d'affichage des émissions prévu pour ce jour
                int Mois = cal.get(Calendar.MONTH)+1;
                // The target day is today plus the spinner position: position 0 is today and
                // position 2 is two days ahead.
                int Jour = cal.get(Calendar.DAY_OF_MONTH)+MainActivity.spinner.getSelectedItemPosition();
                int Annee = Integer.parseInt(sdf.format(timestamp).substring(0,4));
                // A day past the month's end rolls into the next month, and December rolls into
                // January of the next year. For example, day 29 plus 3 in a 30-day month gives day
                // 2 of the next month.
                if (Jour>DerJrAct){
                    Jour=Jour-DerJrAct;
                    Mois=Mois+1;
                    if (Mois>12){
                        Mois=1;
                        Annee=Annee+1;
                    }
                }
                String strJour;
                String strMois;
                // Month and day are zero-padded to two digits so the concatenation keeps the
                // yyyyMMdd layout: month 3 gives "03".
                if (Mois<10){
                    strMois="0"+Mois;
                }
                else {
                    strMois=String.valueOf(Mois);
                }
                if (Jour<10){
                    strJour="0"+Jour;
                }
                else {
                    strJour=String.valueOf(Jour);
                }
                temps=Long.parseLong(Annee+strMois+strJour+"220000");
                UpdateList();
            }
        });
    }

    private void UpdateList() {
        ListChaines.clear();
        adapter.notifyDataSetChanged();
        // Each load takes the next number. If a swipe during load 1 starts load 2, the rows that
        // load 1 posts afterwards return without being added.
        final int load = ++loads;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while(MainActivity.doc==null);
                    // A programme belongs to a channel when its channel attribute equals the
                    // channel's id attribute. The programme list is selected again for every
                    // channel.
                    Elements channel = MainActivity.doc.select("channel");
                    for (Element entry : channel) {
                        final String nom = entry.text();
                        String ID=entry.attr("id");
                        final String url=entry.select("icon").attr("src");


                        Elements Programme = MainActivity.doc.select("programme");
                        for (final Element entry2 : Programme) {
                            final String Tempstart = entry2.attr("start");
                            final String TempsEnd = entry2.attr("stop");
                            String chaine = entry2.attr("channel");
                            // The first 14 characters of start are its yyyyMMddHHmmss part. A
                            // shorter attribute throws, which ends the scan, but the finally block
                            // still runs.
                            long TempsControle = Long.parseLong(Tempstart.substring(0, 14));
                            if (temps <= TempsControle) {
                                if (chaine.equals(ID)) {
                                    // Rows go through this page's view, so none is posted once
                                    // the page is gone.
                                    refreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (load != loads) {
                                                return;
                                            }
                                            if (tvLoad.getVisibility()==View.VISIBLE){
                                                tvLoad.setVisibility(View.GONE);
                                                progressBar.setVisibility(View.GONE);
                                            }
                                            // Times are cut down to "HH:mm" from characters 8-11
                                            // of the guide's timestamps, the form that
                                            // ChainesAdapter parses back.
                                            ListChaines.add(new Chaines(nom, entry2.select("title").text(), url, Tempstart.substring(8, 10) + ":" + Tempstart.substring(10, 12), TempsEnd.substring(8, 10) + ":" + TempsEnd.substring(10, 12),entry2.select("icon").attr("src"),entry2.select("category").text(),entry2.select("desc").text(),entry2.select("episode-num").text()));
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                    // Only the first matching programme in document order is kept
                                    // for each channel.
                                    break;
                                }
                            }
                        }
                    }
                }
                finally {
                    // Runs whether or not the scan completes, so the refresh indicator is stopped
                    // and swiping is enabled either way.
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            finish=true;
                            refreshLayout.setEnabled(true);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }

            }
        }).start();
    }
}

/*
 * Lists, for each channel in MainActivity.doc, the programme on air at the moment the load starts,
 * in a pull-to-refresh list whose rows open InfoProg when tapped. Each load clears the list,
 * records the current time, scans the document on a worker thread and posts each found row to the
 * UI thread. A final post re-enables refreshing. Loads start when the view is created, on a swipe,
 * and on a resume when the static restart flag is set.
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

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Fragment_now extends Fragment {
    private ChainesAdapter adapter;
    static ProgressBar progressBar;
    static TextView tvLoad;
    /**
     * Decides what onResume does: false makes it skip once and set the flag, and true makes it
     * reload. A load started by the view or by a swipe clears it, and each load's final post sets
     * it, so a resume after a finished load reloads.
     */
    static boolean restart;
    ListView listView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Changed only on the UI thread, by the posted runnables and by the clear in each load. The
     * adapter wraps this same list.
     */
    private ArrayList<Chaines> ListChaines=new ArrayList<>();
    /**
     * The current time as a yyyyMMddHHmmss number. In this fixed-width form, numeric order matches
     * time order.
     */
    private long temps;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_now,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A set flag makes this resume reload, so the on-air programmes are read again for the
        // current time.
        if (restart){
            restart=false;
            InitJsoup();
        }else {
            restart = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar=getView().findViewById(R.id.ProgBar);
        tvLoad=getView().findViewById(R.id.tvLoad);
        // Starts visible. The first row that is posted hides it along with the spinner.
        tvLoad.setVisibility(View.VISIBLE);
        refreshLayout=getView().findViewById(R.id.swipeLayout);
        // Swipes stay disabled until the first load's final post enables them.
        refreshLayout.setEnabled(false);
        listView=getView().findViewById(R.id.lvMain);
        adapter=new ChainesAdapter(getActivity().getApplicationContext(),ListChaines);
        listView.setAdapter(adapter);
        // This view's load below is the first one, so the first resume skips its own.
        restart=false;
        InitJsoup();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a swipe refresh is still rebuilding the list.
                if(!refreshLayout.isRefreshing()){
                    Intent intent= new Intent(getContext(),InfoProg.class);
                    intent.putExtra("ProgDesc",ListChaines.get(position).getDesc());
                    intent.putExtra("ProgUrl",ListChaines.get(position).getProgUrl());
                    intent.putExtra("ProgNom",ListChaines.get(position).getID());
                    intent.putExtra("ChaineUrl",ListChaines.get(position).getLogoUrl());
                    intent.putExtra("ProgCategorie",ListChaines.get(position).getCategorie());
                    intent.putExtra("TempsStart",ListChaines.get(position).getTempsStart());
                    intent.putExtra("TempsFin",ListChaines.get(position).getTempsFin());
                    intent.putExtra("Episode",ListChaines.get(position).getEpisode());
                    // The progress reaches InfoProg as text, read from the row's own bar, which
                    // the adapter sets even when it is hidden.
                    intent.putExtra("ProgBar", "" + ((ProgressBar) view.findViewById(R.id.progress)).getProgress());
                    startActivity(intent);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared so that a resume arriving during this load skips instead of starting
                // another one.
                restart=false;
                InitJsoup();
            }
        });
    }

    private void InitJsoup() {
        // Emptying the list and notifying the adapter first blanks the screen before the scan
        // fills it again.
        ListChaines.clear();
        adapter.notifyDataSetChanged();
        //Timestamps
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // The current time in yyyyMMddHHmmss form, taken again by every load.
        temps=Long.parseLong(sdf.format(timestamp));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while(MainActivity.doc==null);
                    Elements channel = MainActivity.doc.select("channel");
                    for (Element entry : channel) {
                        final String nom = entry.text();
                        String ID = entry.attr("id");
                        final String url = entry.select("icon").attr("src");

                        Elements Programme = MainActivity.doc.select("programme");
                        for (final Element entry2 : Programme) {
                            final String Tempstart = entry2.attr("start");
                            final String TempsEnd = entry2.attr("stop");
                            String chaine = entry2.attr("channel");
                            // These are the yyyyMMddHHmmss parts of start and stop, as numbers
                            // comparable with temps. An attribute shorter than 14 characters
                            // throws, which ends the scan, but the finally block still runs.
                            long TempsControle = Long.parseLong(Tempstart.substring(0, 14));
                            long TempsControleFin = Long.parseLong(TempsEnd.substring(0, 14));

                            // On air means the programme started at or before now and ends
                            // strictly after it. With now at 12:00:00, an 11:00-12:00 programme
                            // fails and a 12:00-13:00 one passes.
                            if (TempsControle <= temps && TempsControleFin > temps) {
                                if (chaine.equals(ID)) {
                                    // Rows go through this page's view, so none is posted once
                                    // the page is gone.
                                    refreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(tvLoad.getVisibility()==View.VISIBLE){
                                                tvLoad.setVisibility(View.GONE);
                                                progressBar.setVisibility(View.GONE);
                                            }
                                            // Start and stop are cut down to "HH:mm" from
                                            // characters 8-11, the form that ChainesAdapter parses
                                            // back.
                                            ListChaines.add(new Chaines(nom, entry2.select("title").text(), url, Tempstart.substring(8, 10) + ":" + Tempstart.substring(10, 12), TempsEnd.substring(8, 10) + ":" + TempsEnd.substring(10, 12), entry2.select("icon").attr("src"), entry2.select("category").text(), entry2.select("desc").text(), entry2.select("episode-num").text()));
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                    // Only the first on-air programme in document order is kept
                                    // for each channel.
                                    break;
                                }
                            }
                        }
                    }
                }
                finally {
                    // Runs whether or not the scan completes. It sets restart so the next resume
                    // reloads, and stops the refresh indicator.
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            restart=true;
                            refreshLayout.setEnabled(true);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }

            }
        }).start();
    }
}

/*
 * Shows every channel in MainActivity.doc as a grid tile. A worker thread waits for the document
 * and builds one Chaines per channel element, with only the name, ID and logo set. It then posts
 * to the UI thread, which attaches an ImageAdapter and hides the loading views. The same post
 * installs a click handler that opens ScrollingActivity with the tapped channel's name, ID and
 * logo URL.
 */
package fr.lanmeno.programmetv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Fragment_chaines extends Fragment {
    private List<Chaines> ListChaines;
    private GridView gridView;
    private ProgressBar progressBar;
    private TextView tvLoad;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chaines,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar= getView().findViewById(R.id.ProgBar);
        tvLoad=getView().findViewById(R.id.tvLoad);
        gridView=getView().findViewById(R.id.grid);
        InitJsoup();

    }

    private void InitJsoup() {
        // A fresh list for each load. It is filled completely on the worker thread before the
        // posted runnable hands it to the grid.
        ListChaines=new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while(MainActivity.doc==null);
                    Elements channel = MainActivity.doc.select("channel");
                    for (Element entry : channel) {
                        final String url=entry.select("icon").attr("src");
                        // Programme fields are left empty because the tile and the click handler
                        // use only the name, ID and logo.
                        ListChaines.add(new Chaines(entry.text(),entry.attr("ID"), url,"","","","","",""));
                    }
                }
                finally {
                    // Posted through the grid, so nothing runs once the page is gone.
                    gridView.post(new Runnable() {
                        @Override
                        public void run() {

                            // The adapter is attached only here, after the list is complete, and
                            // the click handler is installed at the same time, so taps cannot come
                            // in before there is data.
                            gridView.setAdapter(new ImageAdapter(getActivity().getApplicationContext(),ListChaines));
                            tvLoad.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent intent= new Intent(getContext(),ScrollingActivity.class);
                                    intent.putExtra("Chaine",ListChaines.get(position).getNomChaine());
                                    intent.putExtra("ID",ListChaines.get(position).getID());
                                    intent.putExtra("URL",ListChaines.get(position).getLogoUrl());
                                    startActivity(intent);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }
}

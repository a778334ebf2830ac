/*
 * Binds a list of Chaines rows to recycled list-item views for a ListView. Each getView call
 * reuses the row view and its ViewHolder when it is handed one. It turns the current time and the
 * row's start and end times into minutes of the day, and from these shows a progress bar for how
 * far the programme has run. It then fills in the title, the position number and the time and
 * category text, and loads the channel logo and programme image through Glide.
 */
package fr.lanmeno.programmetv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ChainesAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<Chaines> listData;
    private Context context;

    /**
     * The list is kept by reference, so rows that the fragments add later show up only after they
     * call notifyDataSetChanged.
     */
    public ChainesAdapter(Context context, ArrayList<Chaines> listData) {
        this.context=context;
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH");
        SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
        SimpleDateFormat sdf3 = new SimpleDateFormat("HHmm");
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its child
        // views are cached in a ViewHolder tag; later calls then skip findViewById.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_layout, null);
            holder = new ViewHolder();

            holder.Logo = convertView.findViewById(R.id.logoView);
            holder.Lettre = convertView.findViewById(R.id.Lettre);
            holder.ProgLogo = convertView.findViewById(R.id.ProgLogoView);
            holder.NomChaine = convertView.findViewById(R.id.tvNomChaine);
            holder.ID = convertView.findViewById(R.id.tvID);
            holder.layout= convertView.findViewById(R.id.relLayout);
            holder.progressBar=convertView.findViewById(R.id.progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Chaines ListItem = listData.get(position);
        //Récupérer l'heure et les minutes actuelles
        int TempsHeure = Integer.parseInt(sdf1.format(timestamp));
        int TempsMinute = Integer.parseInt(sdf2.format(timestamp));
        // Minutes since midnight: 14:35 gives 14*60+35 = 875.
        int TempsTotal = (TempsHeure*60)+TempsMinute;
        //Récupérer l'heure et les minutes Start de l'emission
        int TempsHeureStart=Integer.parseInt(ListItem.getTempsStart().substring(0,2));
        int TempsMinuteStart=Integer.parseInt(ListItem.getTempsStart().substring(3));
        int TempsTotalStart=(TempsHeureStart*60)+TempsMinuteStart;
        //Récupérer l'heure et les minutes Fin de l'emission
        int TempsHeureFin=Integer.parseInt(ListItem.getTempsFin().substring(0,2));
        int TempsMinuteFin=Integer.parseInt(ListItem.getTempsFin().substring(3));
        int TempsTotalFin=(TempsHeureFin*60)+TempsMinuteFin;
        // An end earlier than the start means the programme runs past midnight, so a day is added:
        // 23:30-00:30 gives start 1410 and end 30+1440 = 1470.
        if (TempsTotalFin<TempsTotalStart) {
            TempsTotalFin=TempsTotalFin+1440;
        }
        //Comparer l'heure actuelle et de fin avec l'heure de début

        if ((TempsTotal<TempsTotalStart)&&(TempsTotal<TempsTotalFin)) {
            TempsTotal=TempsTotal+1440;
        }
        // With the numbers above, (1450-1410)/(1470-1410)*100 is about 66.7, which is rounded to
        // 67 below.
        float progress=(float)(TempsTotal-TempsTotalStart)/(TempsTotalFin-TempsTotalStart)*100;
        // Values outside 0-100 mean the programme is not on now. Any spinner choice other than the
        // first also hides the bar.
        if (progress<0||progress>100||(MainActivity.spinner.getSelectedItemPosition()!=0)){
            holder.progressBar.setVisibility(View.GONE);
        }else{
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        // Set even when the bar is hidden; the fragments' click handlers read it back from the row
        // view and pass it on to InfoProg.
        holder.progressBar.setProgress(Math.round(progress));

        holder.NomChaine.setText(ListItem.getID());
        // The 1-based number is shown only for the first 27 rows, and only when the row has a
        // channel logo.
        holder.Lettre.setText(String.valueOf(position+1));
        if (((position+1)>27)||ListItem.getLogoUrl().isEmpty()){
            holder.Lettre.setVisibility(View.GONE);
        }
        else{
            holder.Lettre.setVisibility(View.VISIBLE);
        }
        // A category, if present, is appended with its first letter in upper case: "film" gives "
        // - Film".
        String categorie="";
        if(!ListItem.getCategorie().isEmpty()) {
            categorie=" - "+ListItem.getCategorie().substring(0, 1).toUpperCase()+ListItem.getCategorie().substring(1);
        }
        holder.ID.setText(ListItem.getTempsStart()+ " - " + ListItem.getTempsFin()+categorie);
        // With no channel logo, the logo view is hidden. The title view is re-added so that it
        // spans from the parent's start up to the programme image, with a 30-pixel left margin;
        // the programme image first gets a generated ID that the START_OF rule can refer to.
        if (ListItem.getLogoUrl().isEmpty()){

            holder.Logo.setVisibility(View.GONE);
            holder.ProgLogo.setId(View.generateViewId());
            RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.START_OF,holder.ProgLogo.getId());
            holder.layout.removeView(holder.NomChaine);
            holder.layout.addView(holder.NomChaine, layoutParams);
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) holder.NomChaine.getLayoutParams();
            mp.setMargins(30, 0, 0, 0);
            holder.NomChaine.setLayoutParams(mp);
        }
        else{
            holder.Logo.setVisibility(View.VISIBLE);
            Glide.with(this.context).load(ListItem.getLogoUrl()).into(holder.Logo);
        }
        Glide.with(this.context).load(ListItem.getProgUrl()).into(holder.ProgLogo);

        return convertView;
    }

    /**
     * Caches one row's child views. It is stored as the row view's tag.
     */
    static class ViewHolder {
        ImageView Logo;
        TextView Lettre;
        ImageView ProgLogo;
        TextView ID;
        TextView NomChaine;
        RelativeLayout layout;
        ProgressBar progressBar;
    }
}

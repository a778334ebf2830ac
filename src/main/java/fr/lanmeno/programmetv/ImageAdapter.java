/*
 * Shows one channel logo per Chaines entry in a grid. The adapter reads the list object it was
 * given at construction, so any change to that list shows up on the next redraw. Each cell is
 * built by inflating list_gridview and passing the entry's logo URL to Glide, which loads it into
 * the cell's image view.
 */
package fr.lanmeno.programmetv;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Context mContext;
    private List<Chaines> list;

    public ImageAdapter(Context context, List<Chaines> ListChaines){
        mContext =context;
        list = ListChaines;
        layoutInflater = LayoutInflater.from(context);
    }

    public int getCount(){
        return list.size();
    }
    public Object getItem(int position){
        return list.get(position);
    }

    /**
     * Every item reports id 0, so ids cannot tell cells apart.
     */
    public long getItemId(int position){
        return 0;
    }

    /**
     * A new cell is inflated on every call and convertView is not reused. The holder is used only
     * to reach the logo view and is never attached to the cell.
     */
    public View getView(int position, View convertView, ViewGroup parent){

        ChainesAdapter.ViewHolder holder = new ChainesAdapter.ViewHolder();

        convertView = layoutInflater.inflate(R.layout.list_gridview, null);

        holder.Logo = convertView.findViewById(R.id.LogoChaine);
        Chaines chaine = list.get(position);

        holder.Logo.setBackgroundColor(Color.WHITE);
        Glide.with(mContext).load(chaine.getLogoUrl()).into(holder.Logo);

        holder.Logo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return convertView;
    }

}

/*
 * Binds a list of Complaint_value records to RecyclerView rows, each showing an image loaded by
 * Glide and four text fields. The list passed to the constructor is kept as the same ArrayList
 * reference, so its size drives getItemCount. Because getItemViewType returns the position, every
 * row has its own view type, and a holder is reused only for the position it was created for.
 */
package com.quadero.ctv.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadero.ctv.Activity.MyComplaintsActivity;
import com.quadero.ctv.R;
import com.quadero.ctv.Support.Complaint_value;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.MyViewHolder>
{

    private View mItemView;
    /**
     * Overwritten with the current record on each bind, so it holds only the last bound item.
     */
    private Complaint_value complaint = new Complaint_value();
    private ArrayList<Complaint_value> complaint_values;
    Context mContext;
    MyComplaintsActivity complaintsActivity;

    public ComplaintAdapter(Context context, ArrayList<Complaint_value> completeValuesArrayList, MyComplaintsActivity complaintsActivity)
    {
        this.mContext=context;
        this.complaintsActivity=complaintsActivity;
        this.complaint_values =completeValuesArrayList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        mItemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.compalaint_list, parent, false);
        return new MyViewHolder(mItemView, mContext);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position)
    {
        complaint = complaint_values.get(position);

        // Shows a half-size thumbnail first and skips both the disk and memory caches, so the
        // image is fetched again on every bind; the placeholder shows while loading and error_img
        // shows on failure.
        Glide.with(mContext)
                .load(complaint.getStr_image())
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.error_img)
                .into(holder.captured_image);

        holder.tv_violationtype.setText(complaint.getStr_violationtype());
        holder.tv_date.setText(complaint.getStr_date());
        holder.tv_location.setText(complaint.getStr_location());
        holder.tv_caption.setText(complaint.getStr_caption());
    }

    @Override
    public int getItemCount() {
        return complaint_values.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Returning the position gives each row its own type, so onCreateViewHolder runs again for
        // each new position instead of recycling holders between positions.
        return position;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView captured_image;
        TextView tv_violationtype, tv_date, tv_location, tv_caption;

        MyViewHolder(View itemView, Context mcontext)
        {
            super(itemView);
            tv_violationtype = (TextView) itemView.findViewById(R.id.tv_violationtype);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_location=(TextView) itemView.findViewById(R.id.tv_location);
            tv_caption=(TextView) itemView.findViewById(R.id.tv_caption);
            captured_image = (ImageView) itemView.findViewById(R.id.captured_image);
        }
    }
}

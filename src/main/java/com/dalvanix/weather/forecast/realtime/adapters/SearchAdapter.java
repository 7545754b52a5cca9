/*
 * Backs a ListView-style list of address search results, with one row per Address showing its
 * formatted text. getView reuses a recycled row when it gets one; it finds the row's views once
 * and keeps them in a holder stored as the view's tag. A tap on a row reports its position to the
 * ItemClickListener.
 */
package com.dalvanix.weather.forecast.realtime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.weather.ItemClickListener;
import com.tempoegyptl.zakpro.R;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private ItemClickListener itemClickListener;

    public SearchAdapter(Context context, ArrayList<Address> addresses, ItemClickListener itemClickListener){
        this.context = context;
        this.addresses = addresses;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    public class SearchViewHolder{
        TextView addressText;
        LinearLayout itemLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SearchViewHolder holder;

        // A fresh row is inflated only when no recycled view is offered; later calls read the
        // holder back from the tag and skip findViewById.
        if(view == null){
            holder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_search_location, null);
            holder.addressText = (TextView) view.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.ll_item_search);
            view.setTag(holder);
        } else{
            holder = (SearchViewHolder) view.getTag();
        }

        final Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());
        // The listener is replaced on every call because a recycled row would otherwise report the
        // position it had before.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(view, position, false);
            }
        });

        return view;
    }
}

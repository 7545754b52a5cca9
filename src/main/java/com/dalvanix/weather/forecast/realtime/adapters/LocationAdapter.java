/*
 * Lists saved addresses in one of two modes. In normal mode each row shows a delete icon and a tap
 * goes to the ItemClickListener; the icon opens a confirm dialog that removes that one address by
 * index from both the list and Preference storage. In select mode the icon is hidden, a tap
 * toggles the row's formatted address in selectedAddresses and highlights it, and confirming the
 * dialog deletes each selected address from storage by its text. Both delete paths end with
 * OnChangeListener.onDataChanged.
 */
package com.dalvanix.weather.forecast.realtime.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.database.Preference;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.weather.ItemClickListener;
import com.tempoegyptl.zakpro.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<Address> addresses;
    private ItemClickListener itemClickListener;
    private boolean selectMode = false;
    private OnChangeListener changeListener;
    /**
     * Selection is keyed by formatted address text, not by position, so two rows with the same
     * text are highlighted and toggled together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public interface OnChangeListener {
        void onDataChanged();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        private ImageView deleteIcon;
        private TextView addressText;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteIcon = (ImageView) itemView.findViewById(R.id.ivDelete);
            container = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean selectMode,
                              ItemClickListener itemClickListener, OnChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectMode = selectMode;
        this.itemClickListener = itemClickListener;
        this.changeListener = changeListener;
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * The list is kept by reference and must be mutable, since toggleSelection and setSelectMode
     * change it in place, and the caller's list sees those changes too.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Switching mode in either direction empties the selection and rebinds every row so icons and
     * highlights match the new mode.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // selectMode is read when the button is pressed, not when the dialog opened, so
                // the mode at confirmation decides which removal runs.
                if (selectMode) {
                    removeSelectedAddresses();
                } else {
                    removeAddress(position);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Unlike removeAddress, this path changes only storage and the selection before calling
     * onDataChanged; the addresses list is left untouched.
     */
    private void removeSelectedAddresses() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        // changeListener is called without a null check here and in removeAddress, so the
        // constructor needs a non-null one.
        changeListener.onDataChanged();
    }

    private void removeAddress(int position) {
        addresses.remove(position);
        // The same index is used for the list and for storage, so both must hold the addresses in
        // the same order.
        Preference.removeAddressAt(context, position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound because their click listeners captured old
        // positions. Removing index 1 of four leaves three, and the rows from index 1 on are
        // refreshed with their shifted indices.
        notifyItemRangeChanged(position, addresses.size());
        changeListener.onDataChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public LocationViewHolder createHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);

        return new LocationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindHolder((LocationViewHolder) holder, position);
    }

    public void bindHolder(final LocationViewHolder holder, final int position) {
        // The background is reset to transparent first because holders are recycled, and a
        // highlight left from another row would otherwise stay.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectMode) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(addresses.get(position).getFormatted_address());

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(position);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    // In normal mode a row tap calls itemClickListener with no null check, so it
                    // needs a non-null ItemClickListener.
                    itemClickListener.onItemClick(view, position, false);
                }
            }
        });
    }

    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        // Every row is rebound so the highlight follows the change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}

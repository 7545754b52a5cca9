/*
 * Stores the user's saved places as one Gson JSON list under KEY_ADDRESS_LIST through
 * PreferenceHelper. Each change reads the whole list, edits it and writes it all back, so
 * positions are those of the saved list alone, without the current location that
 * ApplicationModules.getAddressList puts first.
 */
package com.dalvanix.weather.forecast.realtime.database;

import android.content.Context;

import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The places the user saved, in the order they were added.
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // Never null: nothing stored or unreadable text gives an empty list.
        return addresses == null ? new ArrayList<Address>() : addresses;
    }

    private static void saveAddressList(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /**
     * Adds a place at the end; returns false, and adds nothing, when a place of the same name
     * (case ignored) is already saved.
     */
    public static boolean addAddress(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        for (Address saved : addresses) {
            // Case ignored here, unlike removeAddressInDB, which matches case exactly.
            if (saved.getFormatted_address().equalsIgnoreCase(address.getFormatted_address()))
                return false;
        }
        addresses.add(address);
        saveAddressList(context, addresses);
        return true;
    }

    /**
     * Removes the place at a position of the saved list; a position outside it changes nothing.
     */
    public static void removeAddressAt(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        if (position >= 0 && position < addresses.size()) {
            addresses.remove(position);
            saveAddressList(context, addresses);
        }
    }

    /**
     * Removes every saved place with this name.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        // Walking backwards lets remove(i) run without skipping the entry that moves into slot i.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (addresses.get(i).getFormatted_address().equals(formattedAddress))
                addresses.remove(i);
        }
        // Written back even when nothing matched.
        saveAddressList(context, addresses);
    }
}

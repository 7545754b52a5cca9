/*
 * Opens store pages and a share chooser for the app. Each store method first tries the store app's
 * own link scheme. Only if no activity can handle it does it retry the same intent with a web
 * address, and a failure of that retry is silently ignored. Sharing checks installed apps against
 * six keywords, builds one send intent for each keyword that matches, and combines them in one
 * chooser.
 */
package com.dalvanix.weather.forecast.realtime.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppActions {
    public static void rateApp(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // NEW_TASK allows the page to be started from any Context, not only from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The store scheme is tried first. The fallback reuses the same intent and changes
            // only its data.
            intent.setData(Uri.parse("market://details?id=com.example.weatherapp"));
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            try {
                // Reached only when no installed app handles the store scheme. Any error here is
                // ignored, and nothing opens.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.weatherapp"));
                context.startActivity(intent);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Uses the same two-step attempt as rateApp, aimed at the developer's page rather than a
     * single app.
     */
    public static void openDeveloperPage(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://developer?id=Sample+Apps+Studio"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Apps+Studio"));
                context.startActivity(intent);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Opens the same listing as rateApp, with the same fallback.
     */
    public static void openStoreListing(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=com.example.weatherapp"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.weatherapp"));
                context.startActivity(intent);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Opens the store page of the app's paid version.
     */
    public static void openProVersion(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uses the same fallback as the other store methods, pointed at the paid package.
        try {
            intent.setData(Uri.parse("market://details?id=com.example.weatherapp.pro"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.weatherapp.pro"));
                context.startActivity(intent);
            } catch (Exception e1) {
            }
        }
    }

    public static void shareApp(Context context) {
        // A null context does nothing.
        if (context != null) {
            List<Intent> intents = new ArrayList<>();
            // Each keyword is matched as a substring, so "plus" or "line" can pick any app whose
            // package or activity name contains those letters.
            String[] shareTargets = new String[]{"facebook", "twitter", "plus", "line", "zalo", "gmail"};

            for (String target : shareTargets) {
                Intent singleTarget = createShareIntent(context, target);
                if (singleTarget != null) {
                    intents.add(singleTarget);
                }
            }

            // The first matched intent is removed and becomes the chooser's main target, and the
            // rest are added as extra initial entries. For example, with three matches the chooser
            // gets one target and two extras. If nothing matches, no chooser opens.
            if (!intents.isEmpty()) {
                try {
                    Intent chooserIntent = Intent.createChooser(intents.remove(0), "Share app");
                    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
                    context.startActivity(chooserIntent);
                } catch (Exception e) {
                }
            }
        }
    }

    // Builds a send intent aimed at the first installed app whose package or activity name contains the keyword.
    private static Intent createShareIntent(Context context, String keyword) {
        boolean shareIntentFound = false;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The mail keyword queries with a wildcard type and every other keyword with plain text,
        // which changes which apps the query returns.
        if (keyword.equals("gmail")) {
            shareIntent.setType("*/*");
        } else {
            shareIntent.setType("text/plain");
        }
        List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(shareIntent, 0);

        if (!activityList.isEmpty()) {
            for (ResolveInfo activity : activityList) {
                // Names are lowercased before matching and the loop stops at the first hit, so
                // each keyword uses at most one app.
                if (activity.activityInfo.packageName.toLowerCase().contains(keyword) || activity.activityInfo.name.toLowerCase().contains(keyword)) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.example.weatherapp");
                    shareIntent.setPackage(activity.activityInfo.packageName);
                    shareIntentFound = true;
                    break;
                }
            }
        }

        // A null result tells shareApp to skip this keyword.
        return shareIntentFound ? shareIntent : null;
    }
}

package ua.lanrovia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ua.lanrovia.R;

/**
 * Utility class for opening web addresses
 */
public class WebLaunchUtils {

    /**
     * Opens the address in a browser. The address is typed by the user, so "http://" is added
     * when it has no scheme, e.g. "www.bbc.co.uk" opens "http://www.bbc.co.uk". When no app can
     * open it, a message is shown instead.
     *
     * @param context context to start the browser from
     * @param url     web address
     */
    public static void goByUrl(Context context, String url) {
        String address = url.trim();
        if (!address.contains("://")) {
            address = "http://" + address;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.message_no_app_to_open_address, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Loads an avatar image into an ImageView with Glide, cropped to a square of the given size, and
 * shows a round letter placeholder colored from the name until the image arrives or when there is
 * no avatar.
 */
package ua.lanrovia.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import agency.tango.android.avatarview.utils.StringUtils;
import ua.lanrovia.R;

/**
 * Avatar load Utility class
 */

public class AvatarLoader {

    /**
     * Returns the first letter of the name in upper case, or "?" when the name is null or empty.
     */
    private static String convertNameToAvatarText(String nameToAvatar) {
        return StringUtils.isNotNullOrEmpty(nameToAvatar) ? nameToAvatar.substring(0, 1).toUpperCase() : "?";
    }

    public static int defaultAvatarDimen(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.circle_avatar_dimension);
    }

    public static void loadAvatar(Context context, String avatar, String nameToAvatar, int dimen, ImageView view) {
        TextDrawable avatarPlaceHolderDrawable = TextDrawable.builder()
                .buildRound(convertNameToAvatarText(nameToAvatar), ColorGenerator.colorFromString(nameToAvatar));

        // An empty avatar string becomes a null URI, so Glide has nothing to load and the
        // placeholder stays visible.
        Uri avatarUri = avatar.isEmpty() ? null : Uri.parse(avatar);
        Glide.with(context.getApplicationContext())
                .load(avatarUri)
                .placeholder(avatarPlaceHolderDrawable)
                .override(dimen, dimen)
                .centerCrop()
                .crossFade(500)
                .into(view);
    }
}

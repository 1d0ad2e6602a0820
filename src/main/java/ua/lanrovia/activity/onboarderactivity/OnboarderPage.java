package ua.lanrovia.activity.onboarderactivity;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

/**
 * One page of the intro shown by {@link OnboarderActivity}: a picture, a title and a description.
 * Colours are colour resource ids; by default the text is black on white.
 */
public class OnboarderPage {

    private final String title;
    private final String description;
    @DrawableRes
    private final int imageResourceId;
    @ColorRes
    private int titleColor = android.R.color.black;
    @ColorRes
    private int descriptionColor = android.R.color.black;
    @ColorRes
    private int backgroundColor = android.R.color.white;

    public OnboarderPage(String title, String description, @DrawableRes int imageResourceId) {
        this.title = title;
        this.description = description;
        this.imageResourceId = imageResourceId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @DrawableRes
    public int getImageResourceId() {
        return imageResourceId;
    }

    @ColorRes
    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(@ColorRes int titleColor) {
        this.titleColor = titleColor;
    }

    @ColorRes
    public int getDescriptionColor() {
        return descriptionColor;
    }

    public void setDescriptionColor(@ColorRes int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    @ColorRes
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(@ColorRes int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}

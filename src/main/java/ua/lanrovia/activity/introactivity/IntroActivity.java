/*
 * Builds a four-slide onboarding tutorial and hands it to the OnboarderActivity base class, which
 * displays the pages. onCreate gives every slide a localized title, a message and a drawable,
 * styles them all with the same colours, and sets the divider and page-indicator appearance. When
 * the user presses the finish button, the activity records that the tutorial is done, opens the
 * main FrameActivity and closes itself.
 */
package ua.lanrovia.activity.introactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.onboarderactivity.OnboarderActivity;
import ua.lanrovia.activity.onboarderactivity.OnboarderPage;
import ua.lanrovia.utils.Settings;

public class IntroActivity extends OnboarderActivity {

    /**
     * Empty until onCreate fills it in slide order and passes it to the base class.
     */
    List<OnboarderPage> onboarderPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the slides
        onboarderPages = new ArrayList<>();


        // The four pages differ only in their title string, message string and drawable; each
        // string is resolved here through getString.
        OnboarderPage onboarderPage1 = new OnboarderPage(getString(R.string.tutorial_title_add_lessons),
                getString(R.string.tutorial_message_lessons),
                R.drawable.onboarding1);

        OnboarderPage onboarderPage2 = new OnboarderPage(getString(R.string.tutorial_title_manage_students),
                getString(R.string.tutorial_message_students),
                R.drawable.onboarding2);

        OnboarderPage onboarderPage3 = new OnboarderPage(getString(R.string.tutorial_title_add_materials),
                getString(R.string.tutorial_message_materials),
                R.drawable.onboarding3);

        OnboarderPage onboarderPage4 = new OnboarderPage(getString(R.string.tutorial_title_lesson_plans),
                getString(R.string.tutorial_message_lesson_plans),
                R.drawable.onboarding4);


        // Title, description and background colors
        onboarderPage1.setTitleColor(R.color.colorPrimaryDark);
        // Colour setters take R.color resource ids, not resolved colour values.
        onboarderPage1.setDescriptionColor(R.color.colorPrimaryDark);
        onboarderPage1.setBackgroundColor(R.color.color_white);

        // Title, description and background colors
        onboarderPage2.setTitleColor(R.color.colorPrimaryDark);
        onboarderPage2.setDescriptionColor(R.color.colorPrimaryDark);
        onboarderPage2.setBackgroundColor(R.color.color_white);

        // Title, description and background colors
        onboarderPage3.setTitleColor(R.color.colorPrimaryDark);
        onboarderPage3.setDescriptionColor(R.color.colorPrimaryDark);
        onboarderPage3.setBackgroundColor(R.color.color_white);

        // Title, description and background colors
        onboarderPage4.setTitleColor(R.color.colorPrimaryDark);
        onboarderPage4.setDescriptionColor(R.color.colorPrimaryDark);
        onboarderPage4.setBackgroundColor(R.color.color_white);

        // Add the pages to the list
        onboarderPages.add(onboarderPage1);
        // The order of these add calls is the order of the list handed to setOnboardPagesReady.
        onboarderPages.add(onboarderPage2);
        onboarderPages.add(onboarderPage3);
        onboarderPages.add(onboarderPage4);


        // And pass them to the OnboarderActivity
        setDividerVisibility(View.GONE);
        // Indicator colours are also passed as resource ids, in the same way as the page colours.
        setActiveIndicatorColor(R.color.colorAccent);
        setInactiveIndicatorColor(R.color.colorPrimary);
        // The list is handed over only after every page is styled and the divider and indicator
        // settings are made.
        setOnboardPagesReady(onboarderPages);
    }

    @Override
    public void onFinishButtonPressed() {
        // Two flags are set: one stored through Settings, and one held on the application object
        // only for the running process.
        Settings settings = new Settings(this);
        //indicate that tutorial was successfully completed now
        settings.setTutorialShown(true);
        //indicate that tutorial has passed for current session
        LanroViaApplication.getInstance().completedTutorialForSession = true;

        //open main screen and dismiss instance of the activity
        startActivity(new Intent(this, FrameActivity.class));
        // Finishing takes the intro off the back stack, so Back from the main screen does not
        // return to it.
        finish();
    }
}

package ua.lanrovia.activity.onboarderactivity;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.lanrovia.R;

/**
 * A paged intro. A subclass builds its pages in onCreate, after super.onCreate, and hands them to
 * {@link #setOnboardPagesReady(List)}. Below the pages are indicator dots, a divider and the
 * buttons: Skip jumps to the last page, Next moves one page on, and Finish (shown on the last page
 * only) calls {@link #onFinishButtonPressed()}.
 */
public abstract class OnboarderActivity extends AppCompatActivity {

    private static final int INDICATOR_SIZE_DP = 8;
    private static final int INDICATOR_MARGIN_DP = 4;

    private View rootView;
    private ViewPager viewPager;
    private LinearLayout indicatorsLayout;
    private View divider;
    private Button skipButton;
    private Button nextButton;
    private Button finishButton;

    private List<OnboarderPage> onboarderPages = new ArrayList<>();
    private int activeIndicatorColor;
    private int inactiveIndicatorColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarder);

        rootView = findViewById(R.id.onboarder_root);
        viewPager = (ViewPager) findViewById(R.id.onboarder_view_pager);
        indicatorsLayout = (LinearLayout) findViewById(R.id.onboarder_indicators);
        divider = findViewById(R.id.onboarder_divider);
        skipButton = (Button) findViewById(R.id.onboarder_button_skip);
        nextButton = (Button) findViewById(R.id.onboarder_button_next);
        finishButton = (Button) findViewById(R.id.onboarder_button_finish);

        activeIndicatorColor = ContextCompat.getColor(this, android.R.color.black);
        inactiveIndicatorColor = ContextCompat.getColor(this, android.R.color.darker_gray);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(onboarderPages.size() - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishButtonPressed();
            }
        });

        updateControls();
    }

    /**
     * Called by the finish button on the last page.
     */
    public abstract void onFinishButtonPressed();

    /**
     * Shows or hides the line above the buttons.
     *
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
     */
    public void setDividerVisibility(int visibility) {
        divider.setVisibility(visibility);
    }

    /**
     * @param color colour resource id of the dot of the current page
     */
    public void setActiveIndicatorColor(@ColorRes int color) {
        activeIndicatorColor = ContextCompat.getColor(this, color);
        updateControls();
    }

    /**
     * @param color colour resource id of the dots of the other pages
     */
    public void setInactiveIndicatorColor(@ColorRes int color) {
        inactiveIndicatorColor = ContextCompat.getColor(this, color);
        updateControls();
    }

    /**
     * Fills the pager with the pages, in list order, and shows the first one.
     */
    public void setOnboardPagesReady(List<OnboarderPage> pages) {
        onboarderPages = new ArrayList<>(pages);
        viewPager.setAdapter(new OnboarderPagerAdapter());
        viewPager.setCurrentItem(0);
        updateControls();
    }

    /**
     * Redraws the dots, shows Skip and Next before the last page and Finish on it, and gives the
     * screen the current page's background colour.
     */
    private void updateControls() {
        int pageCount = onboarderPages.size();
        int current = viewPager.getCurrentItem();
        boolean isLastPage = current >= pageCount - 1;

        skipButton.setVisibility(isLastPage ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
        finishButton.setVisibility(isLastPage ? View.VISIBLE : View.GONE);

        if (pageCount > 0) {
            rootView.setBackgroundColor(ContextCompat.getColor(this,
                    onboarderPages.get(current).getBackgroundColor()));
        }

        indicatorsLayout.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(INDICATOR_SIZE_DP * density);
        int margin = Math.round(INDICATOR_MARGIN_DP * density);
        for (int i = 0; i < pageCount; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == current ? activeIndicatorColor : inactiveIndicatorColor);

            View dotView = new View(this);
            dotView.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            indicatorsLayout.addView(dotView, params);
        }
    }

    /**
     * Inflates one page view per OnboarderPage.
     */
    private class OnboarderPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return onboarderPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            OnboarderPage page = onboarderPages.get(position);
            View pageView = LayoutInflater.from(OnboarderActivity.this)
                    .inflate(R.layout.onboarder_page, container, false);

            pageView.setBackgroundColor(ContextCompat.getColor(OnboarderActivity.this, page.getBackgroundColor()));

            ImageView imageView = (ImageView) pageView.findViewById(R.id.onboarder_page_image);
            imageView.setImageResource(page.getImageResourceId());

            TextView titleView = (TextView) pageView.findViewById(R.id.onboarder_page_title);
            titleView.setText(page.getTitle());
            titleView.setTextColor(ContextCompat.getColor(OnboarderActivity.this, page.getTitleColor()));

            TextView descriptionView = (TextView) pageView.findViewById(R.id.onboarder_page_description);
            descriptionView.setText(page.getDescription());
            descriptionView.setTextColor(ContextCompat.getColor(OnboarderActivity.this, page.getDescriptionColor()));

            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

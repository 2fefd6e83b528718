/*
 * Runs a four-step introduction in a ViewPager and keeps a row of page indicators and a proceed
 * button in step with the current page. Index 3 is treated as the last page throughout, and the
 * pager listener, buttons and indicator taps all steer the same pager. A page change from any
 * source goes through onPageSelected, which relabels the proceed button and calls selectPage. The
 * activity finishes from the skip button or from the proceed button on the last page.
 */
package net.braritor.statusgrabber.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.adapters.TabsPagerAdapter;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;
import net.braritor.statusgrabber.views.FadeParallaxTransformer;

/**
 * Activity that shows the introductory pages of the app
 */
public class IntroActivity extends AppCompatActivity {

    private static final String TAG = IntroActivity.class.getSimpleName();
    private TextView proceedButton;
    private View page0Indicator;
    private View page1Indicator;
    private View page2Indicator;
    private View page3Indicator;

    /**
     * The pager listener reads the proceedButton field, and selectPage reads the indicator fields,
     * so both must be looked up before either is used. selectPage(0) therefore comes only after
     * all four indicators are assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        final ViewPager pager = findViewById(R.id.pager);
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // listen for changes in the ViewPager instance
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The proceed label tracks position: 0, 1 and 2 show "next", and 3 shows "finish",
            // matching what a tap on that button does.
            @Override
            public void onPageSelected(int position) {
                // check whether we are at the last page
                if (position == 3) {
                    // we are: change the text to finish
                    proceedButton.setText(R.string.finish);
                } else {
                    proceedButton.setText(R.string.next);
                }
                // show the nice indicators in the view
                selectPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // set the animation transforms to use
        pager.setPageTransformer(false, new FadeParallaxTransformer());

        proceedButton = findViewById(R.id.proceedIntro);
        final TextView skipButton = findViewById(R.id.skipIntro);

        skipButton.setOnClickListener(view -> {
            // close this activity
            finish();
        });

        // Advances one page while below 3; for example, from index 2 it moves to 3. On index 3 it
        // closes the activity instead, so the same button both steps and finishes.
        proceedButton.setOnClickListener(view -> {
            int currentItem = pager.getCurrentItem();
            if (currentItem < 3) {
                ++currentItem;
                pager.setCurrentItem(currentItem);
            } else {
                finish();
            }

        });

        // bind a listener to move to the next page
        View nextButton = findViewById(R.id.next2);
        final View prevButton = findViewById(R.id.prev);

        // Unlike the proceed button, this stops at index 3 without finishing; a tap on the last
        // page does nothing.
        nextButton.setOnClickListener(view -> {
            int currentItem = pager.getCurrentItem();
            if (currentItem < 3) {
                ++currentItem;
                pager.setCurrentItem(currentItem);
            }
        });

        // Steps back one page and does nothing on index 0, so the index never drops below 0.
        prevButton.setOnClickListener(v -> {
            int currentItem = pager.getCurrentItem();

            if (currentItem > 0) {
                --currentItem;
                pager.setCurrentItem(currentItem);
            }
        });

        page0Indicator = findViewById(R.id.page0);
        page1Indicator = findViewById(R.id.page1);
        page2Indicator = findViewById(R.id.page2);
        page3Indicator = findViewById(R.id.page3);
        selectPage(0);

        // Each indicator jumps straight to its page with a smooth scroll and marks itself at once,
        // rather than waiting for the pager callback.
        page0Indicator.setOnClickListener(view -> {
            pager.setCurrentItem(0, true);
            selectPage(0);
        });
        page1Indicator.setOnClickListener(view -> {
            pager.setCurrentItem(1, true);
            selectPage(1);
        });
        page2Indicator.setOnClickListener(view -> {
            pager.setCurrentItem(2, true);
            selectPage(2);
        });
        page3Indicator.setOnClickListener(view -> {
            pager.setCurrentItem(3, true);
            selectPage(3);
        });
    }

    /**
     * Clears all four indicators first so exactly one ends up selected. An index outside 0 to 3
     * matches no case and leaves all four cleared.
     */
    private void selectPage(int pageIndex) {
        page0Indicator.setSelected(false);
        page1Indicator.setSelected(false);
        page2Indicator.setSelected(false);
        page3Indicator.setSelected(false);

        StatusUtils.log("e", TAG, "selectPage: Selecting page " + pageIndex, null);
        switch (pageIndex) {
            case 0:
                page0Indicator.setSelected(true);
                break;
            case 1:
                page1Indicator.setSelected(true);
                break;
            case 2:
                page2Indicator.setSelected(true);
                break;
            case 3:
                page3Indicator.setSelected(true);
                break;
        }
    }
}

/*
 * Fades and offsets the title, description and optional image of a ViewPager page while it is
 * partly on screen, scaling each effect by how far the page sits from center.
 */
package net.braritor.statusgrabber.views;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import net.braritor.statusgrabber.R;

public class FadeParallaxTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        int pageNum = (int) page.getTag();
        // Example: width 1000 at position 0.5 gives 500, so the alpha becomes 0.5, the description
        // rises 250 px and the image moves 750 px left.
        float pageTranslation = pageWidth * position;
        float absPos = Math.abs(position);

        if (position <= -1.0f || position >= 1.0f) {
            // Skip if completely off screen
        } else if (position == 0.0f) {
            // Skip if completely on screen
        } else {

            View titleTextView = page.findViewById(R.id.title);
            titleTextView.setAlpha(1.0f - absPos);

            View descriptionTextView = page.findViewById(R.id.description);
            descriptionTextView.setTranslationY(-pageTranslation / 2);
            descriptionTextView.setAlpha(1.0f - absPos);

            View imageView = page.findViewById(R.id.pageImage);
            if (imageView != null) {
                imageView.setAlpha(1.0f - absPos);
                imageView.setTranslationX(-pageTranslation * 1.5f);
            }
        }
    }
}

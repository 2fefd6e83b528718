/*
 * Hides the owning ImagesFragment's animatedImagesView once an animation finishes, so the view
 * stays visible while the animation plays and then takes no layout space.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

class AnimationHideListener implements Animation.AnimationListener {
    final ImagesFragment owner;

    AnimationHideListener(ImagesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.animatedImagesView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}

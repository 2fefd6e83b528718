/*
 * Walks through the first-run intro. A MainActivity launched from a fresh Host start opens
 * IntroActivity, and the test pages through its four pages with the forward, back, dot and skip
 * controls. After every click the main looper is idled. page() then asserts that only the
 * indicator dot for the pager's current item is selected before it returns that index. Each page
 * must show a distinct, non-empty description and an image, and the proceed button must read
 * "Next" until the last page.
 */
package net.braritor.statusgrabber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.braritor.statusgrabber.activities.IntroActivity;
import net.braritor.statusgrabber.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Must be set before page() or click() runs, and is replaced when a second intro is built.
     */
    private Activity intro;

    private int page() {
        ViewPager pager = intro.findViewById(R.id.pager);
        int[] dots = {R.id.page0, R.id.page1, R.id.page2, R.id.page3};
        // Exactly one dot may be selected, the one at the current item.
        for (int i = 0; i < 4; i++) assertEquals(i == pager.getCurrentItem(), intro.findViewById(dots[i]).isSelected());
        return pager.getCurrentItem();
    }

    private void click(int id) {
        intro.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunIntroPagesAndButtons() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, Host.launcher(Host.start())).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        intro = Robolectric.buildActivity(IntroActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = intro.findViewById(R.id.pager);
        TextView proceed = intro.findViewById(R.id.proceedIntro);

        Set<String> texts = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            assertEquals(i, page());
            View shown = pager.findViewWithTag(i);
            texts.add(((TextView) shown.findViewById(R.id.description)).getText().toString());
            assertNotNull(((ImageView) shown.findViewById(R.id.pageImage)).getDrawable());
            assertEquals(i == 3 ? "Finish" : "Next", proceed.getText().toString());
            // Uses proceedIntro on page 1 and next2 on pages 0 and 2, so both forward controls are
            // exercised.
            if (i < 3) click(i == 1 ? R.id.proceedIntro : R.id.next2);
        }
        assertEquals(4, texts.size());
        assertFalse(texts.contains(""));
        // Next on the last page stays at 3, and prev on page 0 stays at 0.
        click(R.id.next2);
        assertEquals(3, page());
        click(R.id.prev);
        assertEquals(2, page());
        click(R.id.page0);
        assertEquals(0, page());
        click(R.id.prev);
        assertEquals(0, page());
        assertFalse(intro.isFinishing());
        pager.setCurrentItem(3);
        click(R.id.proceedIntro);
        assertTrue(intro.isFinishing());

        // This intro is built without an intent, and skip pressed from page 1 also finishes it.
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        click(R.id.next2);
        click(R.id.skipIntro);
        assertTrue(intro.isFinishing());
    }
}

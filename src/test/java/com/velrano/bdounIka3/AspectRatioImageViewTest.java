/*
 * Robolectric tests of how AspectRatioImageView sizes itself around a 600 by 400 drawable. With
 * aspectFrom set to fromWidth, the exact width fixes the height; with fromHeight, the height fixes
 * the width. A widthRatio together with limitView caps the size by a share of a named ancestor's
 * width. Each test builds its views on a set-up Activity and measures them with exact specs.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds the view from attributes. widthRatio and limitView are added together, and only when
     * a widthRatio is given; limitView names the ancestor id android:id/custom. The 600 by 400
     * drawable gives the 3:2 ratio that every assert works from.
     */
    private AspectRatioImageView view(Activity activity, String from, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFrom, from);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.limitView, "@android:id/custom");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsWidthAndWidthFollowsHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView fromWidth = view(activity, "fromWidth", null);
        // Width 300 fixes the height at 300 * 400 / 600 = 200, so the exact 1000 height spec gives
        // way.
        fromWidth.measure(exactly(300), exactly(1000));
        assertEquals(300, fromWidth.getMeasuredWidth());
        assertEquals(200, fromWidth.getMeasuredHeight());

        AspectRatioImageView fromHeight = view(activity, "fromHeight", null);
        // Height 200 fixes the width at 200 * 600 / 400 = 300, so the exact 1000 width spec gives
        // way.
        fromHeight.measure(exactly(1000), exactly(200));
        assertEquals(300, fromHeight.getMeasuredWidth());
        assertEquals(200, fromHeight.getMeasuredHeight());
    }

    @Test
    public void anAncestorNamedByAttributeTwoCapsTheSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(activity, "fromWidth", "0.5");
        FrameLayout limit = new FrameLayout(activity);
        limit.setId(android.R.id.custom);
        limit.addView(view);
        // The 400 width in these layout params is the ancestor width that the cap takes its share
        // of.
        activity.setContentView(limit, new ViewGroup.LayoutParams(400, 1000));
        view.measure(exactly(300), exactly(1000));
        // The ancestor's 400 times 0.5 caps the width at 200, so the height follows 200 * 400 / 600.
        assertEquals(133, view.getMeasuredHeight());

        // With no ancestor of that id, the search ends at the window and nothing caps the size.
        AspectRatioImageView uncapped = view(activity, "fromWidth", "0.5");
        // addContentView puts this view beside the limit layout, not inside it, so its width of
        // 300 gives a height of 300 * 400 / 600 = 200.
        activity.addContentView(uncapped, new ViewGroup.LayoutParams(300, 1000));
        uncapped.measure(exactly(300), exactly(1000));
        assertEquals(200, uncapped.getMeasuredHeight());
    }
}

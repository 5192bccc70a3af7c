/*
 * Robolectric tests that measure AspectRatioImageView and check its measured size. measure builds
 * a view whose only layout attribute is aspectMode, gives it a ShapeDrawable with a set intrinsic
 * size, and runs one measure pass with the given specs. The last test builds a real activity
 * instead, so the view is measured through its parent layout.
 */
package com.velnevio.musikindieindonesia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView sizes itself from its drawable's aspect ratio and the mode its layout
 * attributes give.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView measure(String mode, int drawableWidth, int drawableHeight,
            int widthSpec, int heightSpec) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // The intrinsic size fixes the aspect ratio the view works from; 100 x 50, for example, is
        // 2:1.
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void fitWidthKeepsTheWidthAndDerivesTheHeight() {
        AspectRatioImageView view = measure("fitWidth", 100, 50,
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The exact width of 300 is kept, and the 2:1 drawable gives a height of 300 / 2 = 150,
        // within the 1000 limit.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsScaleTheImageToFitInside() {
        AspectRatioImageView view = measure("fitWidth|fitHeight", 100, 200,
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        // Scaled to the 300-wide bound, the 1:2 drawable would be 600 tall, which is over 400. So
        // the height limits: 400 tall gives 400 / 2 = 200 wide.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
    }

    @Test
    public void referenceViewThatIsNoAncestorLimitsNothingInAWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "fitWidth")
                .addAttribute(R.attr.referenceView, "@id/title_text")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        // The reference id belongs to a sibling in the same LinearLayout, not to a parent of the
        // view.
        View sibling = new View(activity);
        sibling.setId(R.id.title_text);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(sibling, new LinearLayout.LayoutParams(100, 100));
        root.addView(view, new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root, new FrameLayout.LayoutParams(300, 1000));
        // Runs the pending main-looper work, so the activity's layout pass measures the view
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The result equals plain fitWidth at a width of 300, so the widthRatio of 0.5 against the
        // sibling changes nothing.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}

/*
 * Rotates the R.id.root LinearLayout by 90 degrees once, after its first layout pass, when its
 * width and height are known.
 */
package app.chart.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.rocket.com.R;

public class RootLayoutRotator implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View root;

    public RootLayoutRotator(ChartFragment chartFragment, View root) {
        this.root = root;
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first so the rotation runs once, because the requestLayout below
        // would otherwise fire this callback again.
        root.findViewById(R.id.root).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        LinearLayout ll1 = (LinearLayout) root.findViewById(R.id.root);
        int w = ll1.getWidth();
        int h = ll1.getHeight();
        ll1.setRotation(90);
        // This shift re-centres the rotated box. For example, w=1080 and h=1920 give (1080-1920)/2
        // = -420.
        ll1.setTranslationX((w - h) / 2);
        ll1.setTranslationY(-(w / 4) + 50);
        ViewGroup.LayoutParams l = ll1.getLayoutParams();
        l.height = h;
        l.width = w;
        ll1.requestLayout();
    }
}

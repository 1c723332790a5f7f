/*
 * One tour step: the view to highlight, the view shown inside the overlay, and whether the
 * highlight is a circle or a rectangle.
 */
package app.ui.helpers.tour;

import android.view.View;

public class TourStep
{
    public enum Shape
    {
        CIRCLE, RECTANGLE
    }

    public TourStep(View target, View content, Shape shape)
    {
        this.target = target;
        this.content = content;
        this.shape = shape;
    }

    public View target;
    public View content;
    public Shape shape;

}

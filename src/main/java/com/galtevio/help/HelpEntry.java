package com.galtevio.help;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.utils.ThemeUtils;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * One help list item whose summary expands and collapses. The expanded state lives in the entry
 * and not in the view, because row views are recycled between entries.
 */
public abstract class HelpEntry {
    /**
     * Animation duration in milliseconds, as setDuration expects.
     */
    private static final int TRANSITION_TIME = 150;

    private final String title;
    private final String summary;
    private final int id;
    private final int layoutResourceId;
    private boolean expanded;

    private ValueAnimator animator;

    protected HelpEntry(int id, String title, String summary, boolean expanded, int layoutResourceId) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.expanded = expanded;
        this.layoutResourceId = layoutResourceId;
    }

    /**
     * A recycled convertView may carry another entry's height or colour. So every bind resets the
     * text and applies this entry's state without animation.
     */
    public View getView(final Context context, View convertView) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResourceId, null);
        }

        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.summary)).setText(summary);

        setExpansionState(context, view, false);

        return view;
    }

    public void onClick(Context context, View view) {
        // The state is toggled before the views are updated, so the animation runs toward the new
        // state.
        expanded = !expanded;
        setExpansionState(context, view, true);
    }

    public int getId() {
        return id;
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void clearAnimation() {
        // Cancels a running animation so two animators never write the same LayoutParams.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void setExpansionState(final Context context, final View view, boolean animate) {
        clearAnimation();

        // set background color
        view.setBackgroundColor(ThemeUtils.getColor(context,
            expanded ? R.attr.color_help_expanded_background : R.attr.color_help_background));

        // set arrow indicator
        ((ImageView) view.findViewById(R.id.arrow_indicator)).setImageResource(
            expanded ? ThemeUtils.getResourceId(context, R.attr.drawable_ic_arrow_expanded) :
                       ThemeUtils.getResourceId(context, R.attr.drawable_ic_arrow_normal));

        // get top and bottom pixel locations
        final int startHeight;
        final int endHeight;
        final View summary = view.findViewById(R.id.summary);
        if (expanded) {
            Resources r = context.getResources();

            startHeight = 0;

            // The height to expand to here is the summary view's height when taking up the full width.
            // The view's width to measure against here is the full display's width minus left and right padding.
            // The width of the of the view in the given layout isn't sufficient as it might not match the
            // width derived this pixel width - for example, if the view is set to take as much horizontal
            // space as possible.
            int summaryWidth = r.getDisplayMetrics().widthPixels - view.getPaddingLeft() - view.getPaddingRight();
            // AT_MOST caps the width while UNSPECIFIED height lets the wrapped text report its
            // full height.
            summary.measure(
                View.MeasureSpec.makeMeasureSpec(summaryWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            endHeight = summary.getMeasuredHeight();
        } else {
            // Collapsing starts from the last measured height and ends at 0, which hides the
            // summary.
            startHeight = summary.getMeasuredHeight();
            endHeight = 0;
        }

        // update the TextView
        final ViewGroup.LayoutParams lp = summary.getLayoutParams();
        if (animate) {
            animator = ValueAnimator.ofInt(startHeight, endHeight);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(TRANSITION_TIME);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes into the shared LayoutParams and reapplies them so the
                    // change is laid out.
                    lp.height = (Integer) valueAnimator.getAnimatedValue();
                    summary.setLayoutParams(lp);
                }
            });
            animator.start();
        } else {
            lp.height = endHeight;
            summary.setLayoutParams(lp);
        }
    }
}

package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Also treats CardView siblings as dependencies. It shrinks and fades them out when scrolling down
 * and brings them back when scrolling up.
 */
public class CardViewAwareScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    /**
     * 0 means idle, 1 hiding and 2 showing. This field holds the state last set; each card's own
     * state is kept in animationStates.
     */
    int animationState = 0;

    private final Map<View, Integer> animationStates = new WeakHashMap<>();

    private int stateOf(View view) {
        Integer state = animationStates.get(view);
        return state == null ? 0 : state;
    }

    public CardViewAwareScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {

        // The dependency which we are interested in is the AppBarLayout.
        // If the dependency is a CardView, we should consider it a valid dependency as well
        // to keep the same behavior
        return super.layoutDependsOn(parent, child, dependency) || dependency instanceof CardView;
    }

    /**
     * Accepts any vertical nested scroll, so scroll events reach the method below even when the
     * parent check would decline.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }


    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View target, View child, int dxConsumed, int dyConsumed, int unconsumedX, int unconsumedY) {

        super.onNestedScroll(coordinatorLayout, target, child, dxConsumed, dyConsumed, unconsumedX, unconsumedY);

        // if dy > 0, the user is scrolling downwards, content is moving upwards
        // if dy < 0, the user is scrolling upwards, content is moving downwards

        if (dyConsumed > 0) {
            // dependency which we are interested in is the AppBarLayout.
            // if it is a CardView, we should hide it to keep the same behavior.

            final List<View> dependencies = coordinatorLayout.getDependencies(target);
            for (View view : dependencies) {
                if (view instanceof CardView) {
                    hide((CardView) view);
                }
            }
        } else if (dyConsumed < 0) {
            // dependency which we are interested in is the AppBarLayout.
            // if it is a CardView, we should show it to keep the same behavior.

            final List<View> dependencies = coordinatorLayout.getDependencies(target);
            for (View view : dependencies) {
                if (view instanceof CardView) {
                    show((CardView) view);
                }
            }
        }
    }

    private boolean shouldAnimate(View view) {
        return ViewCompat.isLaidOut(view) && !view.isInEditMode();
    }

    /**
     * A visible view counts as hidden only while a hide runs. A non-visible one counts as hidden
     * unless a show runs. This lets repeated scroll events do nothing.
     */
    boolean isHiddenOrHiding(View view) {
        return (view.getVisibility() == View.VISIBLE)
                ? stateOf(view) == 1
                : stateOf(view) != 2;
    }

    boolean isShownOrShowing(View view) {
        return (view.getVisibility() != View.VISIBLE)
                ? stateOf(view) == 2
                : stateOf(view) != 1;
    }

    void show(final View view) {
        if (isShownOrShowing(view)) {
            return;
        }

        // Cancel any current animation
        view.animate().cancel();

        if (shouldAnimate(view)) {
            animationState = 2;
            animationStates.put(view, 2);
            // Starts from zero only if the view is not visible, so a show that interrupts a hide
            // continues from the current scale and alpha.
            if (view.getVisibility() != View.VISIBLE) {
                // If the view isn't visible currently, we'll animate it from zero scale
                view.setAlpha(0f);
                view.setScaleY(0f);
                view.setScaleX(0f);
            }

            view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationStart(Animator animation) {
                            // We make sure that the view is visible before starting the
                            // animation
                            view.setVisibility(View.VISIBLE);
                        }

                        // Also reached after a cancel, which resets the state before a new
                        // animation sets it.
                        public void onAnimationEnd(Animator animation) {
                            animationState = 0;
                            animationStates.put(view, 0);
                        }
                    });
        } else {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1f);
            view.setScaleY(1f);
            view.setScaleX(1f);
        }
    }

    void hide(final View view) {
        if (isHiddenOrHiding(view)) {
            return;
        }

        view.animate().cancel();

        if (shouldAnimate(view)) {
            animationState = 1;
            animationStates.put(view, 1);
            view.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .alpha(0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        private boolean cancelled;

                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                            cancelled = false;
                        }

                        // A show() that cancels this hide must not see the view turned GONE
                        // afterwards.
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                        }

                        public void onAnimationEnd(Animator animation) {
                            animationState = 0;
                            animationStates.put(view, 0);
                            if (!cancelled) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    });
        } else {
            // Without animation the change is immediate, and animationState is left as it is.
            view.setVisibility(View.GONE);
        }
    }

}

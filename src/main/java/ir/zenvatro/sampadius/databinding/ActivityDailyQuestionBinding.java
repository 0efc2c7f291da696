/*
 * Gives typed access to the daily-question screen's views. inflate builds the layout and passes
 * its root to bind. bind looks up each required child by id and throws at once if one is missing,
 * so a binding that is returned always has non-null fields.
 */
package ir.zenvatro.sampadius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.zenvatro.sampadius.R;

public final class ActivityDailyQuestionBinding implements ViewBinding {
    private final CoordinatorLayout rootView;

    public final LinearLayout backLoadingLayout;

    public final CoordinatorLayout root;

    public final WebView webView;

    private ActivityDailyQuestionBinding(CoordinatorLayout rootView, LinearLayout backLoadingLayout,
            CoordinatorLayout root, WebView webView) {
        this.rootView = rootView;
        this.backLoadingLayout = backLoadingLayout;
        this.root = root;
        this.webView = webView;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static ActivityDailyQuestionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityDailyQuestionBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed with attachToRoot false so it can still supply layout params, and
        // addView below attaches the view only on request; a true flag with a null parent reaches
        // addView on null and throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_daily_question, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDailyQuestionBinding bind(View rootView) {
        int id;
        // id always holds the last id tried, so breaking out lets the exception name that view;
        // backLoadingLayout is checked first, so if both children are absent the message names it.
        missingId: {
            id = R.id.backLoadingLayout;
            LinearLayout backLoadingLayout = ViewBindings.findChildViewById(rootView, id);
            if (backLoadingLayout == null) {
                break missingId;
            }

            // root is rootView itself, taken by cast rather than lookup; a root that is not a
            // CoordinatorLayout throws ClassCastException here.
            CoordinatorLayout root = (CoordinatorLayout) rootView;

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            return new ActivityDailyQuestionBinding((CoordinatorLayout) rootView, backLoadingLayout,
                    root, webView);
        }
        // getResourceName returns the package:type/entry form, e.g.
        // ir.zenvatro.sampadius:id/webView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

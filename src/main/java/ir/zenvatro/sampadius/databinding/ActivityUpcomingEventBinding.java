/*
 * Gives typed access to the upcoming-event screen: its CoordinatorLayout root and one WebView.
 * inflate builds the layout and passes the root to bind. bind checks the single required child and
 * throws if it is absent.
 */
package ir.zenvatro.sampadius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.zenvatro.sampadius.R;

public final class ActivityUpcomingEventBinding implements ViewBinding {
    private final CoordinatorLayout rootView;

    public final CoordinatorLayout root;

    public final WebView webView;

    private ActivityUpcomingEventBinding(CoordinatorLayout rootView, CoordinatorLayout root,
            WebView webView) {
        this.rootView = rootView;
        this.root = root;
        this.webView = webView;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static ActivityUpcomingEventBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityUpcomingEventBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // With attachToRoot false the parent only shapes layout params; attaching happens below
        // and needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_upcoming_event, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityUpcomingEventBinding bind(View rootView) {
        // The cast runs before the lookup, so a wrong root type fails with ClassCastException
        // before any missing-view check.
        CoordinatorLayout root = (CoordinatorLayout) rootView;

        int id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        // With only one required child, the error is built inline; a missing webView yields a
        // message ending in :id/webView.
        if (webView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        return new ActivityUpcomingEventBinding((CoordinatorLayout) rootView, root, webView);
    }
}

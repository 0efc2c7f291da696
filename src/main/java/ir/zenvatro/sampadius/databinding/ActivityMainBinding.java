/*
 * Gives typed access to the main screen's views: a notification card and its text, four floating
 * action buttons, a progress bar, two web views and the root layout. inflate builds the layout and
 * hands the root to bind. bind resolves each child by id in a fixed order and throws as soon as
 * one is missing, so a returned binding has every field set. getRoot exposes the inflated root
 * view.
 */
package ir.zenvatro.sampadius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ir.zenvatro.sampadius.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private but returned by getRoot with the ConstraintLayout type, so callers need no cast
     * to reach layout-specific methods.
     */
    private final ConstraintLayout rootView;

    public final CardView globalNotificationCard;

    public final FloatingActionButton helpFab;

    public final FloatingActionButton menuFab;

    public final FloatingActionButton micFab;

    public final TextView notificationText;

    public final ProgressBar progress;

    public final FloatingActionButton refreshFab;

    public final ConstraintLayout root;

    public final WebView voiceWebView;

    public final WebView webView;

    private ActivityMainBinding(ConstraintLayout rootView, CardView globalNotificationCard,
            FloatingActionButton helpFab, FloatingActionButton menuFab,
            FloatingActionButton micFab, TextView notificationText, ProgressBar progress,
            FloatingActionButton refreshFab, ConstraintLayout root, WebView voiceWebView,
            WebView webView) {
        this.rootView = rootView;
        this.globalNotificationCard = globalNotificationCard;
        this.helpFab = helpFab;
        this.menuFab = menuFab;
        this.micFab = micFab;
        this.notificationText = notificationText;
        this.progress = progress;
        this.refreshFab = refreshFab;
        this.root = root;
        this.voiceWebView = voiceWebView;
        this.webView = webView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * No-parent form: the view comes back detached, and no parent is available to supply layout
     * params.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating against parent with attachToRoot false lets parent supply layout params
        // without adding the view; it is attached only when attachToParent is true, which then
        // needs a non-null parent or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;
        // Nine lookups run in order, and each one sets id before it searches. The first null
        // breaks out with id still naming that view, so a layout missing both helpFab and micFab
        // reports helpFab. Later children are then never searched.
        missingId: {
            id = R.id.globalNotificationCard;
            CardView globalNotificationCard = ViewBindings.findChildViewById(rootView, id);
            if (globalNotificationCard == null) {
                break missingId;
            }

            id = R.id.helpFab;
            FloatingActionButton helpFab = ViewBindings.findChildViewById(rootView, id);
            if (helpFab == null) {
                break missingId;
            }

            id = R.id.menuFab;
            FloatingActionButton menuFab = ViewBindings.findChildViewById(rootView, id);
            if (menuFab == null) {
                break missingId;
            }

            id = R.id.micFab;
            FloatingActionButton micFab = ViewBindings.findChildViewById(rootView, id);
            if (micFab == null) {
                break missingId;
            }

            id = R.id.notificationText;
            TextView notificationText = ViewBindings.findChildViewById(rootView, id);
            if (notificationText == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.refreshFab;
            FloatingActionButton refreshFab = ViewBindings.findChildViewById(rootView, id);
            if (refreshFab == null) {
                break missingId;
            }

            // root is the same object as rootView, taken by cast and not by lookup; a
            // non-ConstraintLayout root throws ClassCastException here, after the first seven
            // lookups have passed.
            ConstraintLayout root = (ConstraintLayout) rootView;

            // voiceWebView and webView share a type but have distinct ids, so each is checked on
            // its own and either can be the one reported missing.
            id = R.id.voiceWebView;
            WebView voiceWebView = ViewBindings.findChildViewById(rootView, id);
            if (voiceWebView == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // rootView is cast again for the private field, so getRoot() and root refer to one
            // view.
            return new ActivityMainBinding((ConstraintLayout) rootView, globalNotificationCard,
                    helpFab, menuFab, micFab, notificationText, progress, refreshFab, root,
                    voiceWebView, webView);
        }
        // The message carries the full resource name, e.g. ir.zenvatro.sampadius:id/progress when
        // the progress bar is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

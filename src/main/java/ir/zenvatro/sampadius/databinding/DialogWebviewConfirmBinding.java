/*
 * Gives typed access to a confirm dialog's card: two buttons and three text views. inflate builds
 * the layout and hands the root to bind. bind finds each child by id in turn and throws on the
 * first missing one, so every field of a returned binding is set. The card itself is only
 * reachable through getRoot, because unlike the screen bindings this class has no separate root
 * field.
 */
package ir.zenvatro.sampadius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.zenvatro.sampadius.R;

public final class DialogWebviewConfirmBinding implements ViewBinding {
    /**
     * The dialog's root is a MaterialCardView, and getRoot returns it with that type so card
     * styling can be changed without a cast.
     */
    private final MaterialCardView rootView;

    public final Button btnCancel;

    public final Button btnOk;

    public final TextView tvChip;

    public final TextView tvMsg;

    public final TextView tvTitle;

    private DialogWebviewConfirmBinding(MaterialCardView rootView, Button btnCancel, Button btnOk,
            TextView tvChip, TextView tvMsg, TextView tvTitle) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnOk = btnOk;
        this.tvChip = tvChip;
        this.tvMsg = tvMsg;
        this.tvTitle = tvTitle;
    }

    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    /**
     * No-parent form: the card comes back detached and without parent-derived layout params, which
     * leaves sizing to whatever container later adds it.
     */
    public static DialogWebviewConfirmBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogWebviewConfirmBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToRoot false lets it supply layout params while attaching
        // stays optional; attachToParent true with a null parent throws NullPointerException at
        // addView.
        View root = inflater.inflate(R.layout.dialog_webview_confirm, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogWebviewConfirmBinding bind(View rootView) {
        int id;
        // Buttons are checked before text views, and id is updated before every search, so a
        // layout lacking both btnOk and tvTitle reports btnOk. Lookups stop at the first missing
        // view.
        missingId: {
            id = R.id.btnCancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnOk;
            Button btnOk = ViewBindings.findChildViewById(rootView, id);
            if (btnOk == null) {
                break missingId;
            }

            id = R.id.tvChip;
            TextView tvChip = ViewBindings.findChildViewById(rootView, id);
            if (tvChip == null) {
                break missingId;
            }

            id = R.id.tvMsg;
            TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
            if (tvMsg == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The cast happens only after all five children are found, so a root that is not a
            // MaterialCardView throws ClassCastException here rather than the missing-view error.
            return new DialogWebviewConfirmBinding((MaterialCardView) rootView, btnCancel, btnOk,
                    tvChip, tvMsg, tvTitle);
        }
        // The message gives the full resource name, e.g. ir.zenvatro.sampadius:id/tvChip.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Builder makes AlertDialogs with the dark Material alert theme and a glass card background, and
 * attaches gamepad handling to the dialog window. Each dialog it creates is recorded in a static
 * list of weak references. dismissAll later closes the dialogs that are showing and owned by a
 * given activity.
 */
package local.quiettv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** AlertDialogs in the launcher's dark glass look, with gamepad keys mapped; remembered so an activity can close them all. */
public final class QuietDialog {
    /**
     * Weak references let closed dialogs be collected; every access goes through a lock on the
     * list itself.
     */
    private static final List<WeakReference<AlertDialog>> shown = new ArrayList<>();

    public static final class Builder extends AlertDialog.Builder {
        private final Context owner;

        public Builder(Context context) { super(context, android.R.style.Theme_Material_Dialog_Alert); owner = context; }

        @Override public AlertDialog create() {
            AlertDialog dialog = super.create();
            // An owner is recorded only when the builder was given an Activity; dialogs built from
            // other contexts never match in dismissAll.
            if (owner instanceof Activity) dialog.setOwnerActivity((Activity) owner);
            dialog.getWindow().setBackgroundDrawable(GlassStyle.card(24, false));
            GamepadInput.attach(dialog.getWindow());
            // Dialogs are recorded at create time, not when shown.
            synchronized (shown) { shown.add(new WeakReference<>(dialog)); }
            return dialog;
        }
    }

    public static void dismissAll(Activity activity) {
        List<AlertDialog> open = new ArrayList<>();
        synchronized (shown) {
            for (Iterator<WeakReference<AlertDialog>> i = shown.iterator(); i.hasNext();) {
                AlertDialog dialog = i.next().get();
                // Dead and hidden entries are pruned on every call, so a dialog created but not
                // yet shown is dropped and won't be closed by a later call.
                if (dialog == null || !dialog.isShowing()) i.remove();
                else if (dialog.getOwnerActivity() == activity) { open.add(dialog); i.remove(); }
            }
        }
        // Dismissal runs after the lock is released, so dismiss callbacks never run while holding
        // it.
        for (AlertDialog dialog : open) dialog.dismiss();
    }
}

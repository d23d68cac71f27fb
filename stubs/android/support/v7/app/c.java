// Stand-in for the support library's AlertDialog (ProGuard-renamed to c, its Builder to c.a): a framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {

        private final Context context;
        private String message;
        private View view;
        private DialogInterface.OnClickListener okListener;
        private DialogInterface.OnClickListener cancelListener;
        private DialogInterface.OnCancelListener onCancelListener;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        public a b(String message) {
            this.message = message;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            okListener = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            cancelListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        public a a() {
            cancelable = true;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (okListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), okListener);
            }
            if (cancelListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), cancelListener);
            }
            dialog.setOnCancelListener(onCancelListener);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}

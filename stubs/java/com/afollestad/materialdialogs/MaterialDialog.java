// Stand-in for material-dialogs' MaterialDialog (served only with the old support library): only the members this app calls,
// building a framework AlertDialog (title, content, positive button, progress, list items, text input).
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.view.View;

public class MaterialDialog {
    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Context context;
    private AlertDialog dialog;

    private MaterialDialog(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private boolean showProgress;
        private boolean indeterminate;
        private int progressMax;
        private CharSequence[] items;
        private ListCallback listCallback;
        private int inputType = -1;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        private InputCallback inputCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        /** A spinner if indeterminate, otherwise a bar from 0 to max. */
        public Builder progress(boolean indeterminate, int max) {
            this.showProgress = true;
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        /** The list items, from a string-array resource. */
        public Builder items(int arrayRes) {
            this.items = context.getResources().getTextArray(arrayRes);
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder inputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            final MaterialDialog md = new MaterialDialog(context);
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            if (title != null) b.setTitle(title);
            if (content != null) b.setMessage(content);
            if (items != null) {
                final CharSequence[] list = items;
                b.setItems(list, (d, which) -> {
                    if (listCallback == null) return;
                    ListView lv = md.dialog.getListView();
                    View itemView = lv == null ? null : lv.getChildAt(which - lv.getFirstVisiblePosition());
                    listCallback.onSelection(md, itemView, which, list[which]);
                });
            }
            final EditText input;
            if (inputCallback != null) {
                input = new EditText(context);
                if (inputType != -1) input.setInputType(inputType);
                input.setHint(inputHint);
                input.setText(inputPrefill);
                b.setView(padded(input));
            } else {
                input = null;
                if (showProgress) {
                    ProgressBar bar = indeterminate
                            ? new ProgressBar(context)
                            : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                    bar.setIndeterminate(indeterminate);
                    if (!indeterminate) bar.setMax(progressMax);
                    b.setView(padded(bar));
                }
            }
            CharSequence positive = positiveText != null ? positiveText
                    : input != null ? context.getText(android.R.string.ok) : null;
            if (positive != null) {
                b.setPositiveButton(positive, (d, which) -> {
                    if (input != null) inputCallback.onInput(md, input.getText());
                });
            }
            md.dialog = b.create();
            return md;
        }

        public MaterialDialog show() {
            MaterialDialog md = build();
            md.show();
            return md;
        }

        private View padded(View view) {
            LinearLayout frame = new LinearLayout(context);
            int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
            frame.setPadding(pad, pad / 2, pad, 0);
            frame.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return frame;
        }
    }
}

// Stand-in for the rating dialog library: stars first; a high rating opens the store,
// a low one turns the dialog into a feedback form. Views are built in code.
package com.b.a;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class c_2 extends Dialog {

    private final a_2 builder;

    private c_2(a_2 builder) {
        super(builder.context);
        this.builder = builder;
        setContentView(buildRatingView());
    }

    private LinearLayout newColumn() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        return column;
    }

    private Button newButton(String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private View buildRatingView() {
        LinearLayout column = newColumn();

        if (builder.icon != null) {
            ImageView iconView = new ImageView(getContext());
            iconView.setImageDrawable(builder.icon);
            column.addView(iconView);
        }

        TextView titleView = new TextView(getContext());
        titleView.setText(builder.title);
        if (builder.titleColorRes != 0) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), builder.titleColorRes));
        }
        column.addView(titleView);

        RatingBar ratingBar = new RatingBar(getContext());
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        ratingBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (fromUser) {
                    onRated(rating);
                }
            }
        });
        column.addView(ratingBar);

        column.addView(newButton(builder.notNowText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        column.addView(newButton(builder.neverText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.neverListener != null) {
                    builder.neverListener.a();
                }
                dismiss();
            }
        }));
        return column;
    }

    private void onRated(float rating) {
        if (rating >= builder.threshold) {
            if (builder.storeUrl != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.storeUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            dismiss();
        } else {
            setContentView(buildFormView(rating));
        }
    }

    private View buildFormView(final float rating) {
        LinearLayout column = newColumn();

        TextView formTitleView = new TextView(getContext());
        formTitleView.setText(builder.formTitle);
        column.addView(formTitleView);

        final EditText messageView = new EditText(getContext());
        messageView.setHint(builder.formHint);
        column.addView(messageView);

        column.addView(newButton(builder.submitText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.formListener != null) {
                    builder.formListener.a(messageView.getText().toString(), rating);
                }
                dismiss();
            }
        }));
        column.addView(newButton(builder.cancelText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        return column;
    }

    // Builder of the rating dialog.
    public static class a_2 {

        private final Context context;
        private Drawable icon;
        private float threshold = 1f;
        private String title;
        private int titleColorRes;
        private String notNowText = "Not Now";
        private String neverText = "Never";
        private String formTitle;
        private String formHint;
        private String submitText = "Submit";
        private String cancelText = "Cancel";
        private String storeUrl;
        private a_3 formListener;
        private com.b.a.a_2 neverListener;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public a_2 a(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public a_2 a(String title) {
            this.title = title;
            return this;
        }

        public a_2 a(int titleColorRes) {
            this.titleColorRes = titleColorRes;
            return this;
        }

        public a_2 b(String notNowText) {
            this.notNowText = notNowText;
            return this;
        }

        public a_2 c(String neverText) {
            this.neverText = neverText;
            return this;
        }

        public a_2 d(String formTitle) {
            this.formTitle = formTitle;
            return this;
        }

        public a_2 e(String formHint) {
            this.formHint = formHint;
            return this;
        }

        public a_2 f(String submitText) {
            this.submitText = submitText;
            return this;
        }

        public a_2 g(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public a_2 h(String storeUrl) {
            this.storeUrl = storeUrl;
            return this;
        }

        public a_2 a(a_3 formListener) {
            this.formListener = formListener;
            return this;
        }

        public a_2 a(com.b.a.a_2 neverListener) {
            this.neverListener = neverListener;
            return this;
        }

        public void show() {
            new c_2(this).show();
        }

        // Receives the feedback form's message and the rating given.
        public interface a_3 {

            void a(String message, float rating);
        }
    }
}

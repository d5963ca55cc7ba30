// Stand-in for the ACProgress library's flower dialog: a Dialog with a spinner (ProgressBar) and the given text.
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ACProgressFlower extends Dialog {

    private ACProgressFlower(Builder b) {
        super(b.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout panel = new LinearLayout(b.context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        int pad = (int) (16 * b.context.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(b.fadeColor);
        // The library draws its own rotating flower of petals; this stub shows a plain ProgressBar
        // instead.
        panel.addView(new ProgressBar(b.context));
        if (b.text != null) {
            TextView text = new TextView(b.context);
            text.setText(b.text);
            text.setTextColor(b.themeColor);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b.textSize);
            panel.addView(text);
        }
        setContentView(panel);
    }

    public static class Builder {
        private final Context context;
        private int direction = ACProgressConstant.DIRECT_CLOCKWISE;
        private int themeColor = Color.WHITE;
        private int fadeColor = Color.DKGRAY;
        private int textSize = 40;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Stored but never read in this stub, so the spin direction has no effect, unlike the
         * library's flower.
         */
        public Builder direction(int direction) {
            this.direction = direction;
            return this;
        }

        /** The colour of the text. */
        public Builder themeColor(int color) {
            themeColor = color;
            return this;
        }

        /** The colour of the panel behind the spinner. */
        public Builder fadeColor(int color) {
            fadeColor = color;
            return this;
        }

        public Builder textSize(int size) {
            textSize = size;
            return this;
        }

        /** The text under the spinner; null for none. */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}

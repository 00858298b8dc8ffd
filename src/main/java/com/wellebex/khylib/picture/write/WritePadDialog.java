/*
 * A dialog with a white drawing surface half the screen high above a row of three equal-width
 * buttons. On confirm it renders the strokes into a new bitmap for the registered WritePadResult.
 * All views are built in onCreate, so padView and the buttons stay null until the dialog is first
 * shown. PadView gathers every touch into one Path that lasts until clear. getSignature repaints
 * that path on white at the view's current size rather than copying the screen.
 */
package com.wellebex.khylib.picture.write;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A signature pad: the finger draws black strokes on white; "清除" starts over, "确定" hands the
 * drawing to the WritePadResult and closes, "取消" closes without a result.
 */
public class WritePadDialog extends Dialog {
    /**
     * Optional: when it is null, confirming still dismisses the dialog but delivers nothing.
     */
    private WritePadResult writePadResult;
    public PadView padView;
    public Button clearButton;
    public Button okButton;
    public Button cancelButton;

    public WritePadDialog(Context context) {
        super(context);
    }

    public void setWritePadResult(WritePadResult writePadResult) {
        this.writePadResult = writePadResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        padView = new PadView(context);
        // Half the display height: a 1920-pixel-high screen gives a 960-pixel pad, while the width
        // fills the window.
        int height = context.getResources().getDisplayMetrics().heightPixels / 2;
        root.addView(padView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        LinearLayout buttons = new LinearLayout(context);
        clearButton = addButton(buttons, "清除");
        cancelButton = addButton(buttons, "取消");
        okButton = addButton(buttons, "确定");
        root.addView(buttons);
        setContentView(root);
        // Widens the dialog window to the screen width so the pad spans it; the height follows the
        // pad plus the button row.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearButton.setOnClickListener(v -> padView.clear());
        cancelButton.setOnClickListener(v -> dismiss());
        okButton.setOnClickListener(v -> {
            if (writePadResult != null) {
                writePadResult.onWritePadResult(padView.getSignature());
            }
            dismiss();
        });
    }

    private Button addButton(LinearLayout parent, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        // Zero width with weight 1 splits the row evenly among the three buttons, whatever their
        // label lengths.
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /** Keeps the strokes as a path and paints them on a bitmap of its own size. */
    public static class PadView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public PadView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new subpath at the touch point, so separate strokes are not
            // joined; MOVE and UP extend it with straight segments. Other actions, such as cancel
            // or a second pointer, add nothing but still trigger a redraw.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    break;
            }
            invalidate();
            // Returning true claims the gesture; without it the view would receive no MOVE or UP
            // after the DOWN.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        public void clear() {
            path.reset();
            invalidate();
        }

        public Bitmap getSignature() {
            // Math.max keeps both sizes at least 1, because createBitmap rejects zero; before
            // layout this yields a 1x1 white bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view's white background is not part of the path, so it is painted in here;
            // otherwise the ARGB_8888 bitmap would be transparent around the strokes.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}

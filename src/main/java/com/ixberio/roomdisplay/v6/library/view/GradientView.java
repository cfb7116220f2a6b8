/*
 * A SurfaceView placed on top of the window that fills itself with a diagonal linear gradient,
 * from translucent black at the top-left corner to transparent at the bottom-right. The surface
 * callbacks redraw it through updatePanel, which locks the canvas, calls doDraw and posts the
 * result. Every instance is kept in a static list. A click flips a static flag shared by all
 * instances, which overlays the gradient's direction line, and then repaints each instance after
 * clearing it.
 */
package com.ixberio.roomdisplay.v6.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

public class GradientView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Used to hold all Gradient Views.
     */
    private static ArrayList<GradientView> gradientViews = new ArrayList<GradientView>();

    /**
     * While true, the gradient ends at the full measured corner; if false, both coordinates would
     * use getCorrectSize instead.
     */
    private boolean TEST_ACTIVE = true;

    /**
     * This variable is used to show the user, which way the gradient goes.
     */
    private static boolean SHOW_DRAW_VECTOR;


    /**
     * Each constructor runs setConfig, which also adds the view to the static list.
     */
    public GradientView(Context context) {
        super(context);
        setConfig();
    }

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setConfig();
    }

    public GradientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setConfig();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Taking a detached view out of the list keeps the click handler from repainting it.
        GradientView.this.gradientViews.remove(this);
        super.onDetachedFromWindow();
    }

    /**
     * setZOrderOnTop(true) puts the surface above the window's other content. The last format set,
     * RGBA_8888, keeps an alpha channel so the transparent end of the gradient shows what lies
     * underneath. Failures are only logged, so construction still completes.
     */
    public void setConfig() {
        try {
            getHolder().addCallback(this);
            this.setZOrderMediaOverlay(false);
            this.setZOrderOnTop(true);
            getHolder().setFormat(PixelFormat.TRANSPARENT);
            this.setOnClickListener(customClickListener);
            getHolder().setFormat(PixelFormat.RGBA_8888);
            gradientViews.add(this);
        } catch (Throwable t) {
            Log.e("SkitSurface", "setConfig", t);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each of the three surface callbacks redraws without clearing first.
        updatePanel();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updatePanel();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        updatePanel();
    }

    public void updatePanel() {
        updatePanel(false);
    }

    /**
     * Redraws the canvas, clearing it first if requested.
     */
    public void updatePanel(boolean clearPanel) {
        // lockCanvas(null) locks the whole surface. unlockCanvasAndPost sits in finally, so a
        // locked canvas is still posted even if drawing throws.
        Canvas c = null;
        try {
            c = this.getHolder().lockCanvas(null);
            synchronized (getHolder()) {
                if (c != null) {
                    Log.e("SkitSurface", "updatePanel: have canvas");
                    if (clearPanel) {
                        // drawPaint blends the translucent gradient over the buffer's old pixels.
                        // Clearing first removes a previously drawn direction line and keeps the
                        // gradients from stacking darker.
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    }
                    doDraw(c);
                } else {
                    Log.e("SkitSurface", "updatePanel: no canvas");
                }
            }
        } catch (Throwable ex) {
            Log.e("SkitSurface", "updatePanel", ex);
        } finally {
            if (c != null) {
                getHolder().unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * Used to perform the drawing.
     */
    private void doDraw(Canvas canvas) {
        if (canvas != null) {
            Log.e("SkitSurface", "doDraw: have canvas");


            Paint paint = new Paint();

            float x1 = 0;
            float y1 = 0;
            float x2 = getCorrectSize();
            float y2;

            // The start colour is black at alpha 0x44 (about 27% opacity); the end colour is fully
            // transparent.
            String col1 = "#44000000";
            String col2 = "#00000000";


            int startColor = Color.parseColor(col1);
            int endColor = Color.parseColor(col2);

            x2 = getCorrectWidth();
            y2 = getCorrectHeight();

            // The gradient runs from (0,0) to the corner given by getCorrectWidth and
            // getCorrectHeight, and CLAMP holds the end colours past both points. drawPaint then
            // fills the whole canvas with it.
            LinearGradient linearGradient = new LinearGradient(x1, y1, x2, y2,
                    startColor, endColor, Shader.TileMode.CLAMP);
            paint.setShader(linearGradient);
            paint.setAntiAlias(true);
            paint.setDither(true);
            canvas.drawPaint(paint);


            // Debug overlay: a line along the gradient vector and a 10 px circle at its end point.
            if (SHOW_DRAW_VECTOR) {
                Paint paint2 = new Paint();
                paint2.setColor(Color.BLACK);
                paint2.setStrokeWidth(2.0f);
                paint2.setStyle(Paint.Style.STROKE);
                canvas.drawLine(x1, y1, x2, y2, paint2);
                canvas.drawCircle(x2, y2, 10, paint2);
            }

        } else {
            Log.e("SkitSurface", "doDraw: no canvas");
        }
    }

    /**
     * Half of the smaller measured side.
     */
    private int getCorrectSize() {
        // For a 300 by 200 view this is 100.
        return Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2;
    }

    private int getCorrectWidth() {
        int w = 0;
        if (TEST_ACTIVE) {
            w = getMeasuredWidth();
        } else {
            w = getCorrectSize();
        }
        return w;
    }

    private int getCorrectHeight() {
        int h = 0;
        if (TEST_ACTIVE) {
            h = getMeasuredHeight();
        } else {
            h = getCorrectSize();
        }
        return h;
    }

    /**
     * The flag is static, so one click changes the overlay for every instance, and each one is
     * repainted with clearing. The invalidate call at the end only requests a View redraw; the
     * surface content comes from updatePanel.
     */
    private View.OnClickListener customClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SHOW_DRAW_VECTOR = !SHOW_DRAW_VECTOR;

            for (GradientView gv : gradientViews) {
                gv.updatePanel(true);
            }
            invalidate();

        }
    };


}

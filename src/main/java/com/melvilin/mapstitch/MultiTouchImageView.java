/*
 * Image view that fits its bitmap centered in the view, then lets the user pan with one finger and
 * pinch-zoom from one to four times that fitted size, keeping the image edges inside their bounds.
 * setImageBitmap records the bitmap size, and onMeasure builds the fit matrix and the margin and
 * overflow bounds. The touch listener and ScaleListener both change the same imageMatrix,
 * currentScale and overflow fields. touchMode separates a drag from a pinch, and a press that
 * barely moves is reported as a click.
 */
package com.melvilin.mapstitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

class MultiTouchImageView extends AppCompatImageView {

    /**
     * Holds the whole display transform; onMeasure rebuilds it and each gesture only
     * post-concatenates onto it.
     */
    Matrix imageMatrix;

    // We can be in one of these 3 states
    int touchMode = 0;

    // Remember some things for zooming
    PointF lastTouch = new PointF();
    /**
     * Where the press began, compared on ACTION_UP to tell a tap from a drag, while lastTouch
     * advances with each pan step.
     */
    PointF downPoint = new PointF();
    /**
     * Zoom limits and the current zoom are relative to the fitted size from onMeasure, where 1
     * means the whole bitmap fits.
     */
    float minScale = 1f;
    float maxScale = 4f;
    float currentScale = 1f;
    float imageWidth, imageHeight;

    ScaleGestureDetector scaleDetector;

    Context context;

    // display sizes
    float viewWidth, viewHeight;
    float marginLeft, marginTop, baseWidth, baseHeight;
    /**
     * Equal to the base size times currentScale minus the view size, so it is negative while the
     * image is smaller than the view; pan keeps the translation between minus this value and zero.
     */
    float overflowX, overflowY;

    /**
     * Reused buffer for the nine matrix entries, so no array is allocated per event.
     */
    float[] matrixValues;

    public MultiTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageMatrix = new Matrix();
        initialize(context);
    }

    private void initialize(final Context context) {

        // Lets performClick on a tap reach click listeners, because the touch listener consumes
        // every event.
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Discarded when onMeasure calls setScale, which resets the matrix.
        imageMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees each event first, so a pinch can set touchMode to 2 before the
                // move handling below runs.
                scaleDetector.onTouchEvent(event);
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                PointF currentPoint = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        downPoint.set(lastTouch);
                        touchMode = 1;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // After a pinch touchMode is 2 or 0, so panning resumes only with a fresh
                        // ACTION_DOWN.
                        if (touchMode == 1) {

                            float deltaX = currentPoint.x - lastTouch.x;
                            float deltaY = currentPoint.y - lastTouch.y;
                            float currentWidth = Math.round(baseWidth * currentScale);
                            float currentHeight = Math.round(baseHeight * currentScale);


                            // An image narrower than the view cannot move sideways; only the
                            // vertical delta is clamped.
                            if (currentWidth < viewWidth) {

                                // For y -100, overflowY 300 and deltaY 150, y plus delta is 50, so
                                // deltaY becomes 100 and the top edge stops at the view top.
                                if (y + deltaY > 0) {
                                    deltaY = -y;
                                } else if (y + deltaY < -overflowY) {
                                    deltaY = -(y + overflowY);
                                }

                                deltaX = 0;
                            } else if (currentHeight < viewHeight) {

                                // Reached when the image is at least as wide as the view but
                                // shorter, so only horizontal movement is allowed.
                                if (x + deltaX > 0) {
                                    deltaX = -x;
                                } else if (x + deltaX < -overflowX) {
                                    deltaX = -(x + overflowX);
                                }

                                deltaY = 0;
                            } else {

                                // The image covers the view on both axes, so both deltas are
                                // clamped to their ranges.
                                if (x + deltaX > 0) {
                                    deltaX = -x;
                                } else if (x + deltaX < -overflowX) {
                                    deltaX = -(x + overflowX);
                                }

                                if (y + deltaY > 0) {
                                    deltaY = -y;
                                } else if (y + deltaY < -overflowY) {
                                    deltaY = -(y + overflowY);
                                }
                            }


                            imageMatrix.postTranslate(deltaX, deltaY);
                            // Updated only when a pan was applied, so each move adds just the
                            // distance since the previous event.
                            lastTouch.set(currentPoint.x, currentPoint.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int xDiff = (int) Math.abs(currentPoint.x - downPoint.x);
                        int yDiff = (int) Math.abs(currentPoint.y - downPoint.y);
                        // After truncation, a press that moved less than 3 pixels on each axis
                        // counts as a tap.
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Ends the drag so a finger left down after a pinch does not pan.
                        touchMode = 0;
                        break;
                }

                // Pushes the edited matrix to the view and redraws; returning true consumes the
                // event, so the view's own touch handling does not run.
                setImageMatrix(imageMatrix);
                invalidate();

                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Fit-center scale: a 4000 by 2000 bitmap in a 1000 by 2000 view gives scaleX 0.25 and
        // scaleY 1, so the image shows at 1000 by 500.
        float scaleX = (float) viewWidth / (float) imageWidth;
        float scaleY = (float) viewHeight / (float) imageHeight;
        float scale = Math.min(scaleX, scaleY);
        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        // Each measure pass resets zoom and pan to the fitted state.
        currentScale = 1f;
        
        // Center the image
        float redundantYSpace = (float) viewHeight - (scale * imageHeight);
        float redundantXSpace = (float) viewWidth - (scale * imageWidth);
        // In the example, 1500 spare pixels vertically give marginTop 750 and marginLeft 0.
        marginTop = redundantYSpace / (float) 2;
        marginLeft = redundantXSpace / (float) 2;
        imageMatrix.postTranslate(marginLeft, marginTop);

        // Remember some of these for use later
        baseWidth = viewWidth - (2 * marginLeft);
        // Base size is the fitted image size, 1000 by 500 in the example.
        baseHeight = viewHeight - (2 * marginTop);
        // At currentScale 1 these are minus twice the margins, 0 and -1500 in the example.
        overflowX = (viewWidth * currentScale) - viewWidth - (2 * marginLeft * currentScale);
        overflowY = (viewHeight * currentScale) - viewHeight - (2 * marginTop * currentScale);

        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // A null bitmap keeps the previous size, which onMeasure still uses for fitting.
        if (bm != null) {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float scaleFactor = detector.getScaleFactor();
            // Limits each event to a 5 percent change either way, so a fast pinch zooms gradually.
            scaleFactor = (float) Math.min(Math.max(.95f, scaleFactor), 1.05);

            float previousScale = currentScale;
            float newScale = currentScale * scaleFactor;
            // The factor is recomputed to land exactly on the limit: at 3.9 with factor 1.05,
            // 4.095 is capped to 4 and the factor becomes about 1.026.
            if (newScale > maxScale) {

                currentScale = maxScale;
                scaleFactor = maxScale / previousScale;
            } else if (newScale < minScale) {

                currentScale = minScale;
                scaleFactor = minScale / previousScale;
            } else {

                currentScale = newScale;
            }

            overflowX = (viewWidth * currentScale) - viewWidth - (2 * marginLeft * currentScale);
            overflowY = (viewHeight * currentScale) - viewHeight - (2 * marginTop * currentScale);

            // While the zoomed image still fits the view on one axis, zoom about the view center
            // to keep it centered; otherwise zoom about the pinch focus.
            if ((baseWidth * currentScale <= viewWidth) || (baseHeight * currentScale <= viewHeight)) {
                imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
                // Only shrinking is corrected, since scaling down can leave the translation
                // outside its range.
                if (scaleFactor < 1) {
                    imageMatrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (scaleFactor < 1) {
                        float currentWidth = Math.round(baseWidth * currentScale);

                        // If the image is narrower than the view, only the vertical position is
                        // pulled back; otherwise only the horizontal one is.
                        if (currentWidth < viewWidth) {
                            if (y < -overflowY)
                                imageMatrix.postTranslate(0, -(y + overflowY));
                            else if (y > 0)
                                imageMatrix.postTranslate(0, -y);
                        } else {

                            if (x < -overflowX)
                                imageMatrix.postTranslate(-(x + overflowX), 0);
                            else if (x > 0)
                                imageMatrix.postTranslate(-x, 0);
                        }
                    }
                }

            } else {

                imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                // Shrinking about the focus can pull an edge inside the view, so both axes are
                // clamped back.
                if (scaleFactor < 1) {
                    if (x < -overflowX)
                        imageMatrix.postTranslate(-(x + overflowX), 0);
                    else if (x > 0)
                        imageMatrix.postTranslate(-x, 0);

                    if (y < -overflowY)
                        imageMatrix.postTranslate(0, -(y + overflowY));
                    else if (y > 0)
                        imageMatrix.postTranslate(0, -y);
                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops ACTION_MOVE from panning during the pinch; returning true lets onScale calls
            // follow.
            touchMode = 2;
            return true;
        }
    }

}

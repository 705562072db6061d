package com.synevia.izon.ui.camerasettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.synevia.izon.R;
import com.synevia.izon.modules.camera.MotionRegion;
import com.synevia.izon.modules.camera.izon.IzonCommandUtils;
import com.synevia.izon.modules.camera.izon.IzonCommandsDefns;
import com.synevia.izon.utils.Logger;

/**
 * Lets the user edit a motion region over a camera thumbnail. The region is kept in thumbnail
 * pixels, while callers pass in and receive it in the original frame scale. It can be moved by its
 * center point or resized by its four edge points, snapping to a 40x30 cell grid.
 */
public class MotionRegionView extends ImageView {

    // Vars
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Bitmap used only as the source for each redraw; every refresh paints onto a fresh copy, so
     * this bitmap is never drawn on.
     */
    private Bitmap mThumbnail;
    private int mThumbnailWidthOrig;
    private int mThumbnailHeightOrig;
    /**
     * Thumbnail size divided by original size, e.g. a 320 wide thumbnail of a 640 wide frame gives
     * 0.5.
     */
    private float mWidthScale;
    private float mHeightScale;

    private Paint mRectPaint;
    private Paint mCircPaint;
    private Paint mCircPaintYellow;
    private Paint mCircPaintBlue;
    private float mCircleRadius;
    private float mTouchRadius;
    private float mLineThickness;

    private MotionRegion mMotionRegion;     // local (scaled)
    private MotionRegion mMotionRegionOrig; // local (scaled)
    /**
     * Filled with null until updateMotionRegionParameters runs; refreshThumbnail reads all five
     * entries.
     */
    private Point[] mControlPoints; // [0 TOP, 1 RIGHT, 2 BOTTOM, 3 LEFT, 4 CENTER]

    /**
     * Index of the control point currently being modified, -1 if none.
     */
    private int mRegionParamIndex;
    /* package */ enum ModifiedRegionParameter {REGION_TOP, REGION_LEFT, REGION_RIGHT, REGION_BOTTOM, REGION_CENTER}

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param attrs View attributes.
     */
    public MotionRegionView(Context context, AttributeSet attrs) {
        // Paints and dimensions are ready right after construction, but no thumbnail or region
        // exists until setCameraParameters is called.
        super(context, attrs);
        initialize();
    }

    /**
     * Refresh thumbnail view using current camera and motion region parameters.
     */
    private void refreshThumbnail() {
        // RGB_565 has no alpha channel; transparency only matters for the paints drawn on top.
        Bitmap tempBitmap = Bitmap.createBitmap(mThumbnail.getWidth(), mThumbnail.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(tempBitmap);

        // Draw camera thumbnail
        canvas.drawBitmap(mThumbnail, 0, 0, null);

        // Draw camera thumbnail again
        canvas.drawBitmap(mThumbnail, 0, 0, null);

        // Draw motion region
        canvas.drawRect(mMotionRegion.getXOrigin(),
                        mMotionRegion.getYOrigin(),
                        mMotionRegion.getXOrigin() + mMotionRegion.getWidth(),
                        mMotionRegion.getYOrigin() + mMotionRegion.getHeight(),
                        mRectPaint);

        // Draw control points
        for (int i=0; i < 4; i++) {
            // Drawing order sets what is on top: region, then red edge points, yellow center, then
            // the blue highlight over the selected point.
            canvas.drawCircle(mControlPoints[i].x, mControlPoints[i].y, mCircleRadius, mCircPaint);
        }

        canvas.drawCircle(mControlPoints[4].x, mControlPoints[4].y, mCircleRadius, mCircPaintYellow);

        // -1 means no point is selected, so nothing is highlighted.
        if (mRegionParamIndex != -1) {
            canvas.drawCircle(mControlPoints[mRegionParamIndex].x, mControlPoints[mRegionParamIndex].y, mCircleRadius, mCircPaintBlue);
        }

        // The highlight band is centered on the selected edge; mLineThickness is already half the
        // full width, so the band spans the whole dimension.
        if (mRegionParamIndex == 0) {
            // Top line of bounding rectangle
            canvas.drawRect(mMotionRegion.getXOrigin(),
                            mMotionRegion.getYOrigin() - mLineThickness,
                            mMotionRegion.getXOrigin() + mMotionRegion.getWidth(),
                            mMotionRegion.getYOrigin() + mLineThickness,
                            mCircPaintBlue);
        }
        else if (mRegionParamIndex == 1) {
            // Right line of bounding rectangle
            canvas.drawRect(mMotionRegion.getXOrigin() + mMotionRegion.getWidth() - mLineThickness,
                            mMotionRegion.getYOrigin(),
                            mMotionRegion.getXOrigin() + mMotionRegion.getWidth() + mLineThickness,
                            mMotionRegion.getYOrigin() + mMotionRegion.getHeight(),
                            mCircPaintBlue);
        }
        else if (mRegionParamIndex == 2) {
            // Bottom line of bounding rectangle
            canvas.drawRect(mMotionRegion.getXOrigin(),
                            mMotionRegion.getYOrigin() + mMotionRegion.getHeight() - mLineThickness,
                            mMotionRegion.getXOrigin() + mMotionRegion.getWidth(),
                            mMotionRegion.getYOrigin() + mMotionRegion.getHeight() + mLineThickness,
                            mCircPaintBlue);
        }
        else if (mRegionParamIndex == 3) {
            // Left line of bounding rectangle
            canvas.drawRect(mMotionRegion.getXOrigin() - mLineThickness,
                            mMotionRegion.getYOrigin(),
                            mMotionRegion.getXOrigin() + mLineThickness,
                            mMotionRegion.getYOrigin() + mMotionRegion.getHeight(),
                            mCircPaintBlue);
        }

        // Update thumbnail
        setImageDrawable(new BitmapDrawable(getResources(), tempBitmap));

        draw(canvas);
    }

    /**
     * Initialize variables.
     */
    private void initialize() {
        mControlPoints = new Point[5];
        mRegionParamIndex = -1;

        mRectPaint = new Paint();
        mRectPaint.setColor(getResources().getColor(R.color.stem_green_light));
        mRectPaint.setStyle(Paint.Style.FILL);
        // 128 of 255 makes the region about half transparent, so the thumbnail shows through it.
        mRectPaint.setAlpha(128);

        mCircPaint = new Paint();
        mCircPaint.setColor(Color.RED);
        mCircPaint.setStyle(Paint.Style.FILL);

        mCircPaintYellow = new Paint();
        mCircPaintYellow.setColor(Color.YELLOW);
        mCircPaintYellow.setStyle(Paint.Style.FILL);

        mCircPaintBlue = new Paint();
        mCircPaintBlue.setColor(Color.BLUE);
        mCircPaintBlue.setStyle(Paint.Style.FILL);

        mCircleRadius = getResources().getDimension(R.dimen.motionRegionCircleRadius);
        mTouchRadius = getResources().getDimension(R.dimen.motionRegionTouchRadius);
        // Halved because edge highlights extend this far to each side of the edge.
        mLineThickness = getResources().getDimension(R.dimen.motionRegionLineThickness) / 2;
    }

    /**
     * Returns a copy of the current motion region, converted back to the original thumbnail scale.
     */
    public MotionRegion getMotionRegion() {
        // Integer division truncates, so a round trip can lose a pixel: an x of 101 at scale 0.5
        // is stored as 50 and returns as 100.
        return new MotionRegion((int)(mMotionRegion.getXOrigin() / mWidthScale),
                                (int)(mMotionRegion.getYOrigin() / mHeightScale),
                                (int) (mMotionRegion.getWidth() / mWidthScale),
                                (int) (mMotionRegion.getHeight() / mHeightScale));
    }

    /**
     * Set the camera related parameters that the motion region view requires. The thumbnail maybe scaled, we would like
     * our code to be independent of the scale factor of the thumbnail.
     *
     * @param thumbnail Current camera thumbnail
     * @param widthOrig Original thumbnail width
     * @param heightOrig Original thumbnail height
     * @param motionRegion Current motion region for camera.
     */
    public void setCameraParameters(Bitmap thumbnail, int widthOrig, int heightOrig, MotionRegion motionRegion) {
        mThumbnail = thumbnail;
        mThumbnailWidthOrig = widthOrig;
        mThumbnailHeightOrig = heightOrig;
        // Both original dimensions must be nonzero for these scales to be meaningful.
        mWidthScale = (float) mThumbnail.getWidth() / (float) mThumbnailWidthOrig;
        mHeightScale = (float) mThumbnail.getHeight() / (float) mThumbnailHeightOrig;

        Logger.d(TAG, "X1: wOrig: " + widthOrig + ", hOrig: " + heightOrig + ", wScale: " + mWidthScale + ", hScale: " + mHeightScale);

        // When null, the region and control points from an earlier call stay in use.
        if (motionRegion != null) {
            mMotionRegion = new MotionRegion((int)(motionRegion.getXOrigin() * mWidthScale),
                                             (int)(motionRegion.getYOrigin() * mHeightScale),
                                             (int)(motionRegion.getWidth() * mWidthScale),
                                             (int)(motionRegion.getHeight() * mHeightScale));
            // Copy, so editing mMotionRegion leaves the revert point unchanged.
            mMotionRegionOrig = new MotionRegion(mMotionRegion);
            updateMotionRegionParameters();
        }

        int heightLocal = mThumbnail.getHeight();
        int widthLocal = mThumbnail.getWidth();

        Logger.d(TAG, "X1 h: " + heightLocal + ", w: " + widthLocal);
        Logger.d(TAG, "Motion regions: orig: " + motionRegion + ", local: " + mMotionRegion);

        refreshThumbnail();
    }

    /**
     * Force motion region to the default region, snapped to the motion cell grid.
     */
    public void setDefaultMotionRegion() {
        // Get default value snapped to the cell grid and then convert it into our local motion region
        MotionRegion mr = IzonCommandUtils.getDefaultMotionRegion();
        float convFactor = IzonCommandUtils.getMotionRegionCellConversionFactor();
        // Truncating division and then multiplying snaps down to a cell boundary, e.g. a factor of
        // 16 turns 50 into 48.
        int x1 = (int)((int)(mr.getXOrigin() / convFactor) * convFactor);
        int y1 = (int)((int)(mr.getYOrigin() / convFactor) * convFactor);
        int x2 = (int)((int)(mr.getWidth() / convFactor) * convFactor);
        int y2 = (int)((int)(mr.getHeight() / convFactor) * convFactor);
        // Compound assignment to an int truncates the scaled value back to an int.
        x1 *= mWidthScale;
        y1 *= mHeightScale;
        x2 *= mWidthScale;
        y2 *= mHeightScale;
        // The third and fourth arguments are width and height, as in getMotionRegion. The saved
        // copy is not changed, so revertMotionRegion still returns to the last saved region.
        mMotionRegion = new MotionRegion(x1, y1, x2, y2);
        updateMotionRegionParameters();
        refreshThumbnail();
    }

    /**
     * Revert to previous motion region.
     */
    public void revertMotionRegion() {
        // Copies, so later edits never change the saved region.
        mMotionRegion = new MotionRegion(mMotionRegionOrig);
        updateMotionRegionParameters();
        refreshThumbnail();
    }

    /**
     * Make current motion region the master motion region version.
     */
    public void saveMotionRegion() {
        mMotionRegionOrig = new MotionRegion(mMotionRegion);
    }

    /**
     * Process an on touch-drag action.
     *
     * @param event Event data.
     */
    public void processTouchAction(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Selects the point to drag; until the next ACTION_UP, each move edits only that
                // point.
                determineRegionParameterBeingModified((int)event.getX(), (int)event.getY());
                break;

            case MotionEvent.ACTION_UP:
                // After release, moves change nothing until a new touch selects a point.
                mRegionParamIndex = -1;
                break;

            case MotionEvent.ACTION_MOVE:
                updateRegion((int)event.getX(), (int)event.getY());
                break;
        }

        // Redraws after every event, including actions that are not handled here.
        refreshThumbnail();
    }

    /**
     * Update controller points for the motion region based on the current motion region parameters.
     */
    private void updateMotionRegionParameters() {
        // Recalculate controller points
        int x2 = mMotionRegion.getXOrigin() + mMotionRegion.getWidth();
        // Control points sit at the edge midpoints; the average of the four is the rectangle
        // center.
        int y2 = mMotionRegion.getYOrigin() + mMotionRegion.getHeight();
        // Top
        mControlPoints[0] = new Point((mMotionRegion.getXOrigin() + x2) >> 1, mMotionRegion.getYOrigin());
        // Right
        mControlPoints[1] = new Point(x2, (mMotionRegion.getYOrigin() + y2) >> 1);
        // Bottom
        mControlPoints[2] = new Point(mControlPoints[0].x, y2);
        // Left
        mControlPoints[3] = new Point(mMotionRegion.getXOrigin(), mControlPoints[1].y);
        // Center
        mControlPoints[4] = new Point((mControlPoints[0].x +
                                       mControlPoints[1].x +
                                       mControlPoints[2].x +
                                       mControlPoints[3].x) >> 2,
                                      (mControlPoints[0].y +
                                       mControlPoints[1].y +
                                       mControlPoints[2].y +
                                       mControlPoints[3].y) >> 2);
    }

    /**
     * Determine which element of the motion region is being modified by the user based on the location of their first
     * touch. Find the control point that is closest to the event touch point.
     *
     * @param x Event's x position.
     * @param y Event's y position.
     */
    private void determineRegionParameterBeingModified(int x, int y) {
        // Only points closer than mTouchRadius can be picked; if none is, the selection stays as
        // it was, which is -1 after a release.
        float minValue = mTouchRadius;

        for (int i=0; i < mControlPoints.length; i++) {
            Point pt = mControlPoints[i];
            // Uses the sum of the x and y distances, not the straight-line distance. A tie keeps
            // the lower index, since the comparison is strict.
            float dist = Math.abs(pt.x - x) + Math.abs(pt.y - y);
            if (dist < minValue) {
                minValue = dist;
                mRegionParamIndex = i;
            }
        }
    }

    /**
     * Updates the region based on the action of the user up to this point. For example, if moved, all of the region
     * points are moved appropriately and if a resize occurred the region elements are also taken into account.
     *
     * @param x Event's x position.
     * @param y Event's y position.
     */
    private void updateRegion(int x, int y) {
        // Determine pixels per cell (40x30 grid) and snap the touch position to it
        int xPixelsPerCell = mThumbnail.getWidth() / IzonCommandsDefns.kNumberOfMotionDetectionColumns;
        int yPixelsPerCell = mThumbnail.getHeight() / IzonCommandsDefns.kNumberOfMotionDetectionRows;
        // Adding 0.5 before truncation rounds to the nearest cell, e.g. 8 px cells turn x=13 into
        // 16.
        int snappedX = (int)((float)x / (float)xPixelsPerCell + .5f) * xPixelsPerCell;
        int snappedY = (int)((float)y / (float)yPixelsPerCell + .5f) * yPixelsPerCell;

        int yOrigin;
        int xOrigin;

        switch (mRegionParamIndex) {
            case 0: // Top
                yOrigin = mMotionRegion.getYOrigin();
                // The top edge stays at least one cell below the thumbnail top and at least one
                // cell above the bottom edge.
                mMotionRegion.setYOrigin(Math.min(mMotionRegion.getHeight() + yOrigin - yPixelsPerCell,
                                                  Math.max(yPixelsPerCell, snappedY)));
                // Height grows by the amount the top moved up, so the bottom edge stays put.
                // Example: y 48, height 96 moved to y 16 gives height 128, and the bottom stays at
                // 144.
                mMotionRegion.setHeight(mMotionRegion.getHeight() + (yOrigin - mMotionRegion.getYOrigin()));
                break;
            case 1: // Right
                xOrigin = mMotionRegion.getXOrigin();
                // Keeps the width at least one cell and the right edge at least one cell inside
                // the thumbnail.
                mMotionRegion.setWidth(Math.min(mThumbnail.getWidth() - xPixelsPerCell - xOrigin,
                                                Math.max(xPixelsPerCell, snappedX - xOrigin)));
                break;
            case 2: // Bottom
                yOrigin = mMotionRegion.getYOrigin();
                mMotionRegion.setHeight(Math.min(mThumbnail.getHeight() - yPixelsPerCell - yOrigin,
                                                 Math.max(yPixelsPerCell, snappedY - yOrigin)));
                break;
            case 3: // Left
                xOrigin = mMotionRegion.getXOrigin();
                // Same clamps as the top edge, applied on the x axis; the width change keeps the
                // right edge fixed.
                mMotionRegion.setXOrigin(Math.min(mMotionRegion.getWidth() + xOrigin - xPixelsPerCell,
                                                  Math.max(xPixelsPerCell, snappedX)));
                mMotionRegion.setWidth(mMotionRegion.getWidth() + (xOrigin - mMotionRegion.getXOrigin()));
                break;
            case 4: // Center
                // Keep the translated region one cell away from the thumbnail edges.
                int halfWidth = mMotionRegion.getWidth() >> 1;
                int halfHeight = mMotionRegion.getHeight() >> 1;
                // The center is clamped so the whole region stays at least one cell from every
                // thumbnail edge; the size does not change.
                int centerX = Math.min(mThumbnail.getWidth() - xPixelsPerCell - halfWidth,
                                       Math.max(halfWidth + xPixelsPerCell, snappedX));
                int centerY = Math.min(mThumbnail.getHeight() - yPixelsPerCell - halfHeight,
                                       Math.max(halfHeight + yPixelsPerCell, snappedY));
                mMotionRegion.setXOrigin(centerX - halfWidth);
                mMotionRegion.setYOrigin(centerY - halfHeight);
                break;
            // Reached when no point was selected at touch down; the region is left unchanged.
            default:
                Logger.e(TAG, "Should not get here.");
                break;
        }

        updateMotionRegionParameters();
    }
}

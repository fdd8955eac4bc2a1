/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, matching width, height
 * or both as the aspectMatch attribute selects. The constructor reads the styled attributes once
 * into final fields. Every onMeasure pass then works out the available content size from the
 * measure specs minus padding. It can shrink that size to a fraction of a chosen ancestor view,
 * then derives fixed EXACTLY specs from the drawable's intrinsic size before delegating to
 * ImageView.
 */
package com.selvario.kou.adam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * When only this is set, the incoming width spec is kept and the height is derived from the
     * drawable's proportions.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int relativeViewId;
    /**
     * Fraction of the referenced ancestor's size used as an upper bound; when both ratios stay at
     * the default 1.0 the ancestor is never looked up.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray is recycled at the end of the constructor, so all attribute reads must
        // happen before that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of aspectMatch selects matching width, bit 2 matching height; a value of 3 sets
        // both.
        this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // View.NO_ID means no ancestor is referenced, and the ancestor lookup below is skipped.
        this.relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int totalPadding = getPaddingLeft() + getPaddingRight();
        final int totalVerticalPadding = getPaddingTop() + getPaddingBottom();

        // Content box available to the image, as doubles so the later ratio math keeps fractions
        // until the final rounding.
        double bestWidthSize_d = widthSpecSize - totalPadding;
        double bestHeightSize_d = heightSpecSize - totalVerticalPadding;

        // Limit the available space by the size of the referenced ancestor view, scaled by the ratios
        if (this.relativeViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent p = getParent();
            // Walks up the hierarchy until the id matches or a non-View parent, such as the view
            // root, ends the loop.
            while (p instanceof View) {
                View v = (View) p;

                if (v.getId() == this.relativeViewId) {
                    ViewGroup.LayoutParams vlp = v.getLayoutParams();
                    if (vlp != null) {

                        // A positive layout width is a fixed pixel size; MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's last measured width. For
                        // example, an ancestor 1000 px wide with widthRatio 0.5 and 20 px
                        // horizontal padding gives newWidth 480.
                        final int absWidth = vlp.width > 0 ? vlp.width : v.getMeasuredWidth();
                        final double newWidth = absWidth * widthRatio - totalPadding;

                        final int absHeight = vlp.height > 0 ? vlp.height : v.getMeasuredHeight();
                        final double newHeight = absHeight * heightRatio - totalVerticalPadding;

                        // The bound can only shrink the available size, never enlarge it, and a
                        // non-positive result is ignored.
                        if (newWidth > 0 && bestWidthSize_d > newWidth)
                            bestWidthSize_d = newWidth;
                        if (newHeight > 0 && bestHeightSize_d > newHeight)
                            bestHeightSize_d = newHeight;

                    }
                    // Stops at the first ancestor with the id, even when it has no layout params.
                    break;
                }
                p = v.getParent();
            }
        }


        Drawable d = getDrawable();
        if (d != null) {

            if (matchWidth && matchHeight) {
                final double imageWidth_d = d.getIntrinsicWidth();
                final double imageHeight_d = d.getIntrinsicHeight();

                if (imageWidth_d > 0 && imageHeight_d > 0) {
                    // Picks the smaller scale so the image fits both ways. With 480 x 800
                    // available and a 200 x 100 image, the scales are 2.4 and 8, so 2.4 wins and
                    // the result is 480 x 240 plus padding.
                    double resizeRatio = bestWidthSize_d / imageWidth_d;
                    double heightResizeRatio = bestHeightSize_d / imageHeight_d;
                    resizeRatio = Math.min(Math.abs(resizeRatio), Math.abs(heightResizeRatio));

                    int widthSize;
                    int heightSize;

                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    widthSize = ((int) (imageWidth_d * resizeRatio + 0.5)) + totalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    heightSize = ((int) (imageHeight_d * resizeRatio + 0.5)) + totalVerticalPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }

            else if (matchWidth) {
                final double imageWidth_d = d.getIntrinsicWidth();
                final double imageHeight_d = d.getIntrinsicHeight();

                if (imageWidth_d > 0) {
                    int heightSize;

                    // Width spec passes through unchanged. With 480 px of content width and a 200
                    // x 100 image, the height becomes 240 plus vertical padding.
                    heightSize = ((int) (bestWidthSize_d * imageHeight_d / imageWidth_d + 0.5)) + totalVerticalPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }

            else if (matchHeight) {
                final double imageWidth_d = d.getIntrinsicWidth();
                final double imageHeight_d = d.getIntrinsicHeight();

                if (imageHeight_d > 0) {
                    int widthSize;
                    widthSize = ((int) (bestHeightSize_d * imageWidth_d / imageHeight_d + 0.5)) + totalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached with no drawable, no match flag, or an intrinsic size that is not positive, as
        // drawables without one report -1.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}

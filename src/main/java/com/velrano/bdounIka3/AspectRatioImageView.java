package com.velrano.bdounIka3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view which sizes itself to the aspect ratio of the image drawn on it.
 */
public class AspectRatioImageView extends ImageView {

	/** Whether the view height should depend on the view width. */
	private final boolean aspectFromWidth;
	/** Whether the view width should depend on the view height. */
	private final boolean aspectFromHeight;
	/** ID of the view we will use to determine the maximum allowed size for the image view */
	private final int aspectViewId;
	/** Amount by which to adjust height of the view, vs. a baseline calculation */
	private final double heightRatio;
	/** Amount by which to adjust width of the view, vs. a baseline calculation */
	private final double widthRatio;

	/**
	 * @param context The application context
	 * @param attrs Image view attributes
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @param context The application context
	 * @param attrs Image view attributes
	 * @param defStyle The default style to apply to this view. If 0, no style will be applied
	 * (beyond what is included in the theme). This may either be an attribute resource, whose
	 * value will be retrieved from the current theme, or an explicit style resource.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFrom holds flags: 1 = height from width, 2 = width from height
		aspectFromWidth = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFrom, 0) & 1) == 1);
		// A flag value of 3 sets both flags, which scales the image to fit inside both bounds.
		aspectFromHeight = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFrom, 0) & 2) == 2);
		// View.NO_ID means no limiting ancestor. The search in onMeasure also needs a width or height
		// ratio other than 1.
		aspectViewId = ta.getResourceId(R.styleable.AspectRatioImageView_limitView, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		ta.recycle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// No idea how padding figures into the aspect ratio, but we'll encorporate it
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// These are the sizes that we'll make the view, overriding the provides ones if necessary
		double width = widthSize - paddingWidth;
		double height = heightSize - paddingHeight;
		// If we have an ID of another view to consider, as well as a width or height ratio, go and look
		// for it
		if (aspectViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Only ancestors are searched, and the first one whose ID matches ends the search.
			ViewParent parent = this.getParent();
			while (parent instanceof View) {
				View view = (View) parent;
				if (view.getId() == aspectViewId) {
					final ViewGroup.LayoutParams params = view.getLayoutParams();
					if (params != null) {
						// A positive layout size wins over the measured size, since MATCH_PARENT
						// and WRAP_CONTENT are negative. Example: layout width 400, widthRatio 0.5
						// and padding 20 give 180.
						double newWidth = ((params.width > 0 ? params.width : view.getMeasuredWidth()) * widthRatio)
								- paddingWidth;
						double newHeight = ((params.height > 0 ? params.height : view.getMeasuredHeight())
								* heightRatio) - paddingHeight;
						// The limit can only shrink the size. A limit of zero or less is ignored.
						if (newWidth > 0 && width > newWidth) {
							width = newWidth;
						}
						if (newHeight > 0 && height > newHeight) {
							height = newHeight;
						}
					}
					break;
				}
				parent = view.getParent();
			}
		}
		// Get the image being drawn on the view
		final Drawable image = getDrawable();
		// If we have an image, then we must rejig the width/height values
		if (image != null) {
			if (aspectFromWidth && aspectFromHeight) {
				// This means that we will scale the image to fit within the view in both dimensions
				final double intrinsicWidth = image.getIntrinsicWidth();
				final double intrinsicHeight = image.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so measurement falls back to the
				// normal ImageView rules.
				if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
					// Sometime we don't have an image, yet
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// This is the ratio by which we have to multiply the image sizes to get them to fit in the view
					final double ratio = Math.min(Math.abs(width / intrinsicWidth),
							Math.abs(height / intrinsicHeight));
					// Note we must specify the exact sizes, as if writing the layout manager ourselves, otherwise
					// the ImageView resizes the content to fill it even though we initially reduce the size
					height = (intrinsicHeight * ratio) + .5d + paddingHeight;
					width = (intrinsicWidth * ratio) + .5d + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
				}
			} else if (aspectFromWidth) {
				// Adjust the height based on the width, whilst keep the width the same
				final double intrinsicWidth = image.getIntrinsicWidth();
				// Example: width 300 and a 600x400 image give an exact height of 200 plus vertical
				// padding. The width spec is passed on unchanged.
				if (intrinsicWidth <= 0.0d) {
					// Sometime we don't have an image, yet
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Note we must specify the exact sizes, as if writing the layout manager ourselves, otherwise
					// the ImageView resizes the content to fill it even though we initially reduce the size
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (((image.getIntrinsicHeight() * width) / intrinsicWidth)
									+ .5d) + paddingHeight, MeasureSpec.EXACTLY));
				}
			} else if (aspectFromHeight) {
				// Mirror of the branch above. Example: height 200 and a 600x400 image give an
				// exact width of 300 plus horizontal padding.
				final double intrinsicHeight = image.getIntrinsicHeight();
				// Adjust the width based on the height, whilst keep the height the same
				if (intrinsicHeight <= 0.0d) {
					// Sometime we don't have an image, yet
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Note we must specify the exact sizes, as if writing the layout manager ourselves, otherwise
					// the ImageView
					// resizes the content to fill it even though we initially reduce the size
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (((image.getIntrinsicWidth() * height) / intrinsicHeight) + .5d) + paddingWidth,
									MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

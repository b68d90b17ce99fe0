/*
 * Sizes a SurfaceView to the largest box with the video's aspect ratio that fits inside the
 * picture area, centered by top and left margins. changeSize stores the nonzero sizes, then
 * computeLayoutSize and applyLayoutParams set that size and the margins. Each requestLayout also
 * posts a forced measure and layout at exactly layoutSize. The parent's layout params must be
 * FrameLayout.LayoutParams.
 */
package app.media;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public class ScalableSurfaceView extends SurfaceView {
	private Dimensions pictureSize;
	private Dimensions videoSize;
	private Dimensions layoutSize;
	private final Runnable layoutRunnable;

	public ScalableSurfaceView(final Context context) {
		super(context);
		pictureSize = new Dimensions(400, 300);
		videoSize = null;
		layoutSize = new Dimensions(400, 300);

		// Forces measure and layout to the computed layout size
		layoutRunnable = new Runnable() {
			@Override
			public void run() {
				measure(View.MeasureSpec.makeMeasureSpec(layoutSize.getWidth(),
						View.MeasureSpec.EXACTLY), View.MeasureSpec
						.makeMeasureSpec(layoutSize.getHeight(),
								View.MeasureSpec.EXACTLY));

				layout(getLeft(), getTop(), getLeft() + layoutSize.getWidth(), getTop()
						+ layoutSize.getHeight());
			}
		};
	}

	/**
	 * The posted runnable re-applies layoutSize after the normal layout request.
	 */
	@Override
	public void requestLayout() {
		super.requestLayout();
		post(layoutRunnable);
	}


	/**
	 * A size with zero width or height leaves the stored one unchanged; video must be non-null
	 * because it is logged first.
	 */
	public void changeSize(final Dimensions picture,
			final Dimensions video, final LayoutCallback layoutCallback) {
		Log.d("ScalableSurfaceView", "ChangeSize p w=" + picture.getWidth() + " h="
				+ picture.getHeight() + " v w=" + video.getWidth() + " h=" + video.getHeight());

		boolean changed = false;
		if(picture.getWidth() != 0 && picture.getHeight() != 0) {
			pictureSize = picture;
			changed = true;
		}
		if(video.getWidth() != 0 && video.getHeight() != 0) {
			videoSize = video;
			changed = true;
		}

		// Without a video size yet there is nothing to fit.
		if(changed && videoSize != null) {
			computeLayoutSize();

			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)getLayoutParams();
			applyLayoutParams(layoutCallback);
			requestLayout();
		}
	}

	/**
	 * Example: picture 400x300 and video 1920x1080 give ratios 4.8 and 3.6, so the width 400 is
	 * kept and the height becomes 1080 / 4.8 = 225.
	 */
	private void computeLayoutSize() {
		double wRatio = ((double)videoSize.getWidth() / (double)pictureSize.getWidth());
		double hRatio = ((double)videoSize.getHeight() / (double)pictureSize.getHeight());

		if(wRatio > hRatio) {
			layoutSize = new Dimensions(pictureSize.getWidth(),
					(int)((1.0 / wRatio) * (double)videoSize.getHeight()));
		} else {
			layoutSize = new Dimensions((int)((1.0 / hRatio) * (double)videoSize.getWidth()),
					pictureSize.getHeight());
		}
	}

	private void applyLayoutParams(LayoutCallback layoutCallback){

		// Integer halves of the spare space center the box; for the example above y = (300 - 225)
		// / 2 = 37 and x = 0.
		int x = (pictureSize.getWidth() - layoutSize.getWidth()) / 2;
		int y = (pictureSize.getHeight() - layoutSize.getHeight()) / 2;

		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)getLayoutParams();
		p.setMargins(x, y, 0, 0);
		p.width = layoutSize.getWidth();
		p.height = layoutSize.getHeight();
		setLayoutParams(p);
		Log.d("ScalableSurfaceView", "Layout x=" + x + " y=" + y);
	}
}

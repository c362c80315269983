/*
 * A DrawerLayout with no scrim or elevation that repositions its children itself while drawing.
 * The listener stores the slide fraction. drawChild shifts the content view by that fraction times
 * the last drawer width. It draws the drawer clipped to the revealed strip from x = 0, with a 50
 * dp parallax lag and a 10 dp shadow view appended inside the drawer.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.util.ConvertHelper;

public class ABDrawerLayout extends DrawerLayout {

	public ABDrawerLayout(Context context) {
		super(context);
		addDrawerListener(listener);
		setScrimColor(0);
		setDrawerElevation(0);
	}

	public ABDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		addDrawerListener(listener);
		setScrimColor(0);
		setDrawerElevation(0);
	}

	public ABDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addDrawerListener(listener);
		setScrimColor(0);
		setDrawerElevation(0);
	}

	private float offset = 0;
	private final ABDrawerListener listener = new ABDrawerListener();
	private int drawerWidth = 0;

	private View shadowView;

	private void drawDefault(Canvas canvas, View view){
		// drawerWidth comes from an earlier drawer pass; it is 0 until the drawer has been drawn
		// once, and until then the content does not move.
		float offsetPixels = offset * drawerWidth;
		if (!isContentView(view)) {
			// the following means it is a drawer
			drawerWidth = view.getWidth();
			int shadowFade = ConvertHelper.pixelsFromDip(50, view.getContext());
			// At density 1 with offset 0.4, this gives -50 × 0.6 = -30 px; it reaches 0 when the
			// drawer is fully open.
			float parallaxOffset = -shadowFade * (1 - offset);
			canvas.clipRect(0,0,offsetPixels, getHeight());
			view.setX(parallaxOffset);
			// The shadow is rebuilt when it belongs to a different drawer; the cast requires the
			// drawer to be a ViewGroup.
			if (shadowView == null || shadowView.getParent() != view) {
				shadowView = new View(getContext());
				shadowView.setBackgroundResource(R.drawable.shadow);
				((ViewGroup) view).addView(shadowView);
			}
			int size = ConvertHelper.pixelsFromDip(10, view.getContext());
			// This local shadows the offset field: it is the drawer's right edge pushed out by the
			// parallax amount, where the 10 dp shadow ends.
			int offset = view.getRight() - (int) parallaxOffset;
			shadowView.layout(offset - size, 0, offset, getHeight());
		} else {
			view.setX(offsetPixels);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		drawDefault(canvas, child);
		return super.drawChild(canvas, child, drawingTime);
	}

    private boolean isContentView(View child) {
        // Only a child with NO_GRAVITY counts as content; any child with a gravity is drawn as a
        // drawer.
        return ((LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

	class ABDrawerListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// Ranges from 0 (closed) to 1 (open); drawChild reads it on the next draw.
			ABDrawerLayout.this.offset = slideOffset;
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			Log.d("DRAWER- ", "Opened");
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			Log.d("DRAWER- ", "closed");
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}
	}
}

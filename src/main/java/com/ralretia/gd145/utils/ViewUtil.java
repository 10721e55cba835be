package com.ralretia.gd145.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * @ClassName: ViewUtil control view
 *
 */
public class ViewUtil {
	/**
	 * 
	 * @param view control view
	 * @param x   left margin
	 * @param y   top margin
	 * @param newWidth   size of W
	 * @param newHeight   size of H
	 */
	public static void setViewSizeAndPosition(View view, int x, int y, int newWidth, int newHeight) {

		// Every method here replaces the layout params with new ones of the parent's type. Earlier
		// weight, gravity, rules and unset margins are dropped. A parent of any other type, or no
		// parent, leaves the view unchanged. A root view's parent is not a ViewGroup, so this cast
		// would throw.
		ViewGroup p = (ViewGroup) view.getParent();
		Class<LinearLayout> linearClass = LinearLayout.class;
		Class<RelativeLayout> relativeClass = RelativeLayout.class;
		Class<FrameLayout> frameClass = FrameLayout.class;

		// Subclasses also match. For example, a ScrollView parent takes the FrameLayout branch.
		// Checks run in the order Linear, Relative, Frame.
		if (linearClass.isInstance(p)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
			params.leftMargin = x;
			params.topMargin = y;
			view.setLayoutParams(params);
		} else if (relativeClass.isInstance(p)) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
			params.leftMargin = x;
			params.topMargin = y;
			view.setLayoutParams(params);
		} else if (frameClass.isInstance(p)) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
			params.leftMargin = x;
			params.topMargin = y;
			view.setLayoutParams(params);
		}
	}

	/**
	 * Just change the width and height
	 *
	 * @param view control view
	 * @param newWidth   size of W
	 * @param newHeight   size of H
	 */
	public static void setViewSize(View view, int newWidth, int newHeight) {
		ViewGroup p = (ViewGroup) view.getParent();
		Class<LinearLayout> linearClass = LinearLayout.class;
		Class<RelativeLayout> relativeClass = RelativeLayout.class;
		Class<FrameLayout> frameClass = FrameLayout.class;

		if (linearClass.isInstance(p)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
			view.setLayoutParams(params);
		} else if (relativeClass.isInstance(p)) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
			view.setLayoutParams(params);
		} else if (frameClass.isInstance(p)) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
			view.setLayoutParams(params);
		}
	}

	/**
	 * 
	 * @param view control view
	 * @param newWidth   size of W
	 * @param newHeight   size of H
	 */
	public static void setViewSizeAndMargin(View view, int newWidth, int newHeight, int left, int top, int right, int bottom) {

		ViewGroup p = (ViewGroup) view.getParent();
		Class<LinearLayout> linearClass = LinearLayout.class;
		Class<RelativeLayout> relativeClass = RelativeLayout.class;
		Class<FrameLayout> frameClass = FrameLayout.class;

		if (linearClass.isInstance(p)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
			// setMargins replaces all four margins at once.
			params.setMargins(left, top, right, bottom);
			view.setLayoutParams(params);
		} else if (relativeClass.isInstance(p)) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
			params.setMargins(left, top, right, bottom);
			view.setLayoutParams(params);
		} else if (frameClass.isInstance(p)) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
			params.setMargins(left, top, right, bottom);
			view.setLayoutParams(params);
		}
	}

	/**
	 * Sets the view's bottom margin to the total height of the given views plus otherHeight
	 *
	 * @param otherHeight  extra height added to the bottom margin
	 * @param views  views whose heights are summed
	 * @param view  view whose layout params are replaced
	 */
	public static void setViewPosition(View view, int otherHeight, View... views) {
		// Width and height come from the last layout pass. Before layout they are 0, and the view
		// would get 0x0 params.
		int newWidth;
		int newHeight;
		ViewGroup p = (ViewGroup) view.getParent();
		Class<LinearLayout> linearClass = LinearLayout.class;
		Class<RelativeLayout> relativeClass = RelativeLayout.class;
		Class<FrameLayout> frameClass = FrameLayout.class;

		int heightTotal = 0;
		if (linearClass.isInstance(p)) {

			for (int i = 0; i < views.length; i++) {
				heightTotal += views[i].getHeight();
			}
			newWidth = view.getWidth();
			newHeight = view.getHeight();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
			// Example: views of heights 40 and 60 with otherHeight 10 give a bottom margin of 110.
			// Top and side margins are reset to 0.
			params.bottomMargin = heightTotal + otherHeight;
			view.setLayoutParams(params);

		} else if (relativeClass.isInstance(p)) {
			for (int i = 0; i < views.length; i++) {
				heightTotal += views[i].getHeight();
			}
			newWidth = view.getWidth();
			newHeight = view.getHeight();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
			params.bottomMargin = heightTotal + otherHeight;
			view.setLayoutParams(params);
		} else if (frameClass.isInstance(p)) {
			for (int i = 0; i < views.length; i++) {
				heightTotal += views[i].getHeight();
			}
			newWidth = view.getWidth();
			newHeight = view.getHeight();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
			params.bottomMargin = heightTotal + otherHeight;
			view.setLayoutParams(params);
		}
	}

	/**
	 * Looks up the child that follows the view in its parent
	 */
	public void moveUp(View view) {
		// Throws NullPointerException when the view has no parent.
		ViewGroup p = ((ViewGroup) view.getParent());
		int number = p.getChildCount();
		int index = 0;
		for (int i = 0; i < number; i++) {
			if (view == p.getChildAt(i)) {
				index = i;
				break;
			}
		}
		// Nothing is looked up when the view is the last child.
		if (index != number - 1) {
			p.getChildAt(index + 1);
		}
	}
}

package jp.qualevel.pricamera.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu anchored to a view. It is a PopupWindow whose content is R.layout.popup: an arrow
 * above (R.id.arrow_up), a scrolling box holding one row per item in
 * R.id.tracks, and an arrow below (R.id.arrow_down). Each row is R.layout.action_item_list
 * (R.id.icon and R.id.title), in the order the items were added. Tapping a row runs that item's
 * OnClickListener; the popup stays open until dismiss(), a touch outside it or the back key.
 *
 * The popup opens below the anchor when it fits there or there is more room below, and above
 * it otherwise; the arrow on the anchor's side points at the anchor's centre.
 */
public class QuickAction {

	/**
	 * The only animation style the callers pick: grow out of the arrow, so the popup grows up
	 * from its bottom edge when it is above the anchor and down from its top edge when below.
	 * It is also the default. Other values keep the PopupWindow's default animation.
	 */
	private static final int ANIM_AUTO = 5;

	private final View anchor;
	private final Context context;
	private final PopupWindow window;
	private final View root;
	private final ViewGroup tracks;
	private final ImageView arrowUp;
	private final ImageView arrowDown;
	private int animStyle = ANIM_AUTO;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		this.context = anchor.getContext();

		LayoutInflater inflater = LayoutInflater.from(context);
		root = inflater.inflate(R.layout.popup, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		arrowUp = (ImageView) root.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) root.findViewById(R.id.arrow_down);

		window = new PopupWindow(context);
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is what lets a PopupWindow close on touches outside it; the visible
		// background is drawn by the layout, so this one is transparent.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/**
	 * Adds a row for the item at the end of the list.
	 */
	public void addActionItem(ActionItem action) {
		tracks.addView(createRow(action));
	}

	/**
	 * Chooses the window animation of the next show().
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	/**
	 * Lays the popup out next to the anchor and shows it.
	 */
	public void show() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorLeft = location[0];
		int anchorTop = location[1];
		int anchorRight = anchorLeft + anchor.getWidth();
		int anchorBottom = anchorTop + anchor.getHeight();
		int anchorCenterX = (anchorLeft + anchorRight) / 2;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		// Only one arrow shows at a time and both are the same size, so measuring with the
		// upper one gives the height for either side.
		arrowUp.setVisibility(View.VISIBLE);
		arrowDown.setVisibility(View.GONE);
		root.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int popupWidth = root.getMeasuredWidth();
		int popupHeight = root.getMeasuredHeight();

		int spaceAbove = anchorTop;
		int spaceBelow = screenHeight - anchorBottom;
		boolean onTop = popupHeight > spaceBelow && spaceAbove > spaceBelow;

		int x = anchorCenterX - popupWidth / 2;
		if (x + popupWidth > screenWidth) {
			x = screenWidth - popupWidth;
		}
		if (x < 0) {
			x = 0;
		}
		int y = onTop ? anchorTop - popupHeight : anchorBottom;

		showArrow(onTop ? arrowDown : arrowUp, onTop ? arrowUp : arrowDown, anchorCenterX - x, popupWidth);
		setAnimation(onTop);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Closes the popup. Nothing happens when it is not showing.
	 */
	public void dismiss() {
		window.dismiss();
	}

	private View createRow(ActionItem action) {
		View row = LayoutInflater.from(context).inflate(R.layout.action_item_list, tracks, false);
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		TextView title = (TextView) row.findViewById(R.id.title);

		Drawable drawable = action.getIcon();
		if (drawable != null) {
			icon.setImageDrawable(drawable);
		} else {
			icon.setVisibility(View.GONE);
		}
		title.setText(action.getTitle());
		row.setOnClickListener(action.getListener());
		return row;
	}

	/**
	 * Shows the arrow on the anchor's side with its centre at arrowCenterX from the popup's left
	 * edge, kept inside the popup, and hides the other one.
	 */
	private void showArrow(ImageView shown, ImageView hidden, int arrowCenterX, int popupWidth) {
		// The lower arrow was GONE when measured; both arrows are the same size.
		int arrowWidth = arrowUp.getMeasuredWidth();
		int left = arrowCenterX - arrowWidth / 2;
		if (left > popupWidth - arrowWidth) {
			left = popupWidth - arrowWidth;
		}
		if (left < 0) {
			left = 0;
		}
		MarginLayoutParams params = (MarginLayoutParams) shown.getLayoutParams();
		params.leftMargin = left;
		shown.setLayoutParams(params);
		shown.setVisibility(View.VISIBLE);
		hidden.setVisibility(View.GONE);
	}

	private void setAnimation(boolean onTop) {
		// Other values keep the PopupWindow's own default animation.
		if (animStyle == ANIM_AUTO) {
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
		}
	}
}

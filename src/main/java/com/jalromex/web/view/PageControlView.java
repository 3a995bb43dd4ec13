/*
 * Shows a row of page dots, one per page, with the current page drawn in the second icon and every
 * other page in the first. The page count must be set before a page is chosen, because
 * setCurrentPage, the PageChangeListener callback, rebuilds the whole row from the stored count.
 */
package com.jalromex.web.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telrilio.dltgwzx4.R;

/**
 * <span style="font-size:18px;">页面更换图标类</span>
 */
public class PageControlView extends LinearLayout implements PageChangeListener {

	/**
	 * Index 0 holds the unselected icon and index 1 the selected one.
	 */
	private int[] indicatorIcons;
	private Context context;
	private int pageCount;

	public PageControlView(Context context) {
		super(context);
		this.indicatorIcons = new int[]{R.drawable.circle_01,
				R.drawable.circle_02};
		this.context = context;
	}

	public PageControlView(Context context, AttributeSet attributes) {
		super(context, attributes);
		this.indicatorIcons = new int[]{R.drawable.circle_01,
				R.drawable.circle_02};
		this.context = context;
	}

	public final void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	@Override
	public final void setCurrentPage(int page) {
		updateIndicators(page);
	}

	/**
	 * 设置未选中与选中页面的图标
	 * <p>
	 * 
	 * @param res
	 *            图标资源文件位置
	 */
	public final void setIconResources(int... res) {
		// Only the first two arguments are read, and fewer than two throws
		// ArrayIndexOutOfBoundsException; the new icons show only after the next rebuild.
		this.indicatorIcons[0] = res[0];
		this.indicatorIcons[1] = res[1];
	}

	public final void updateIndicators(int currpage) {
		// Clearing first keeps the dot count equal to pageCount over repeated calls; a page
		// outside 0 to pageCount-1, such as page 3 with 3 pages, leaves every dot unselected.
		removeAllViews();

		for (int i = 0; i < pageCount; i++) {
			ImageView indicator = new ImageView(this.context);
			if (currpage == i) {
				indicator.setImageResource(this.indicatorIcons[1]);
			} else {
				indicator.setImageResource(this
						.indicatorIcons[0]);
			}
			indicator.setPadding(4, 0, 4, 0);
			addView(indicator);
		}
	}

}

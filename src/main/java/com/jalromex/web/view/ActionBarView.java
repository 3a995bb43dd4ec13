/*
 * Builds a horizontal bar with an icon on the left, a weighted empty spacer, a small progress
 * spinner and a row for actions on the right, and lets any code reach the spinner through static
 * methods. The constructor stores the newest bar in a shared static. showProgress and hideProgress
 * change a shared counter under the class lock and, when a bar exists, post a ProgressRefresher to
 * the spinner, so the view work runs on the UI thread.
 */
package com.jalromex.web.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalromex.web.util.Utils;
import com.telrilio.dltgwzx4.R;

/**
 * <span style="font-size:18px;">ActionBar类</span>
 * <p>
 * 动作条
 */
public class ActionBarView extends LinearLayout {

	/** 标题 */
	TextView title;

	private ImageView icon;

	/** 进度条 */
	ProgressBar progressBar;

	/** 动作容器 */
	private LinearLayout actions;

	/** 容器 */
	FrameLayout container;

	/**
	 * The most recently built bar; the static methods reach a view only through it and touch no
	 * view while it is null.
	 */
	private static ActionBarView instance;

	/**
	 * The number of showProgress calls minus hideProgress calls, shared by all bars and changed
	 * only under the class lock.
	 */
	static int pendingCount = 0;

	static int secondaryCount = 0;

	/**
	 * 构造函数
	 *
	 * @param context
	 *            上下文
	 * @param attrs
	 *            属性集合
	 */
	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		icon = new ImageView(context);
		icon.setImageResource(R.drawable.icon);
		addView(icon, lp);

		// Width 0 with weight 1 makes this empty view take all leftover width, which pushes the
		// spinner and actions to the right edge.
		lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

		addView(new View(context), lp);

		progressBar = new ProgressBar(context);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.progress_medium_white));

		// The spinner is a 24 dp square with a 12 dp gap before the actions, converted to pixels
		// for the screen density.
		lp = new LinearLayout.LayoutParams(Utils.dpToPx(24), Utils.dpToPx(24));
		lp.setMargins(0, 0, Utils.dpToPx(12), 0);
		addView(progressBar, lp);

		actions = new LinearLayout(context);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		addView(actions, new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		if (container != null) {
			container.post(new LayoutRefresher(this));
		}
		instance = this;

	}

	public static synchronized void hideProgress() {
		pendingCount--;
		if (instance != null) {
			instance.refreshProgress();
		}
	}

	public static synchronized void showProgress() {
		pendingCount++;
		if (instance != null) {
			instance.refreshProgress();
		}
	}

	/**
	 * Called from the synchronized static methods, which may run off the UI thread, so it posts
	 * work to the view instead of changing it here.
	 */
	private void refreshProgress() {
		if (progressBar != null) {
			progressBar.post(new ProgressRefresher(this));
		}
	}

}

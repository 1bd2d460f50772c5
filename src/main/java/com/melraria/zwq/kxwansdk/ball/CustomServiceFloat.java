/*
 * A draggable floating ball laid over an activity's content. Tapping it opens a small menu popup
 * on the side away from the edge it is docked to, and the menu entries start the gift, account or
 * activity screens. The constructor inflates the ball and both menus, wires the touch and click
 * handlers and creates the hide timer, so showView can then attach the view and start the
 * countdown. showView compares activity ids cached in the "point" preferences with ids recorded in
 * "check" to set unseenActivity, which picks the ball image and the menu's marker dot. After three
 * seconds without interaction the ball slides half off its edge and fades, and a tap brings it
 * back.
 */
package com.melraria.zwq.kxwansdk.ball;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.melraria.zwq.kxwansdk.activity.KxwActivityActivity;
import com.melraria.zwq.kxwansdk.activity.KxwGiftActivity;
import com.melraria.zwq.kxwansdk.activity.KxwServiceAccountActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/** 客服浮圈 **/
@SuppressLint({ "ClickableViewAccessibility" })
public class CustomServiceFloat extends LinearLayout {

	// The ball inside view. Its image resource signals unseen activities, and it carries the touch
	// and click handlers.
	private ImageView image;
	// Fills the content area and places the inflated layout vertically centred at the left edge
	// when showView adds it.
	private LayoutParams params;
	private LayoutInflater inflater;
	// Root of the inflated float_land layout. showView and hideView attach and detach it, and
	// drags move it by calling layout().
	private View view;
	private Activity activity;

	private DisplayMetrics dm; // 屏幕的实际高宽

	private int lastX, lastY; // 记录上次移动前的位置

	private int downX, downY; // 记录上一次移动之后的位置，这样才能判断用户是否有移动，如果没有移动，则为点击

	// ACTION_UP also reads top and bottom to keep the vertical position when snapping to an edge,
	// so they hold the values from the last move.
	private int left, top, right, bottom; // 移动后窗口的位置

	// 0 while no menu popup is open and 1 while one is; a tap on a visible ball switches between
	// opening and dismissing.
	private int menuState = 0;

	private View leftView;
	private PopupWindow leftWindow;

	private View rightView;
	private PopupWindow rightWindow;

	private LinearLayout kfLeft, hdLeft, zhLeft;
	private LinearLayout kfRight, hdRight, zhRight;

	// Edge the ball is docked to, "left" or "right". The menu opens on the opposite side, and the
	// hide animation slides toward this edge.
	private String orientation = "left";

	// Becomes false once the hide timer has slid the ball away; the next tap then restores the
	// ball instead of opening the menu.
	private boolean isShow = true;

	// Slide distance in pixels: half of 44 dp after rounding.
	private int length;

	// Started after showing, dragging or closing a menu; cancelled on touch-down and when a menu
	// opens.
	private CountDownTimer mHideTimer;

	// Kept in a field so it can be reattached after the timer's onFinish removes it from image.
	private OnTouchListener touchListener;
	// True while some cached activity id has not been recorded as seen. It selects the ball image
	// and whether the menu shows its dot.
	private boolean unseenActivity = true;

	// Marker dots inside the left and right menus, shown while unseenActivity is true.
	private ImageView ivPointLeft, ivPointRight;

	@SuppressLint("RtlHardcoded")
	public CustomServiceFloat(Activity activity) {
		super(activity);
		this.activity = activity;

		dm = getResources().getDisplayMetrics();

		params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

		inflater = LayoutInflater.from(activity);
		// Layouts, ids and drawables are resolved by name through getIdentifier, so the host
		// package must contain float_land, float_menu_left, float_menu_right and every id and
		// image named here.
		view = inflater.inflate(activity.getResources().getIdentifier(
				"float_land", "layout", activity.getPackageName()), null);
		image = (ImageView) view.findViewById(activity.getResources()
				.getIdentifier("image", "id", activity.getPackageName()));

		// Both menus and the timer are built before the listener can use them; the listener reads
		// mHideTimer and the popups only when touched.
		initLeft();
		initRight();
		initListener();
		initTimer();
	}

	/** 显示自定义浮圈 **/
	public void showView() {
		// Detaches view from any earlier parent so that addContentView does not fail on a view
		// that already has one. On the first call getParent() is null, and the resulting exception
		// is only logged.
		try {
			((ViewGroup) view.getParent()).removeView(view);
		} catch (Exception e) {
			Log.i("torlavia-log-tag", e.toString());
		}

		SharedPreferences sp = activity.getSharedPreferences("point",
				Context.MODE_PRIVATE);
		// The cast assumes gid and activityIds were stored as strings.
		Map<String, String> map = (Map<String, String>) sp.getAll();
		String gidNum = map.get("gid");
		String activityIds = map.get("activityIds");
		try {
			// activityIds should hold a JSON array of ids. An empty array means there is nothing
			// to flag, so the plain logo is shown. A malformed value throws JSONException, which
			// is printed and leaves the image and unseenActivity as they were.
			JSONArray aJson = new JSONArray(activityIds);
			if (aJson.length() == 0) {
				this.unseenActivity = false;
				image.setImageResource(activity.getResources().getIdentifier(
						"ok_wan_logo", "drawable", activity.getPackageName()));
			} else {
				String[] strA = new String[aJson.length()];
				for (int i = 0; i < aJson.length(); i++) {
					strA[i] = aJson.getString(i);
				}
				// Sets make the later containment check ignore order and duplicates.
				Set<String> aSet = new HashSet<String>(Arrays.asList(strA));

				SharedPreferences sp1 = activity.getSharedPreferences("check",
						Context.MODE_PRIVATE);
				// Ids seen so far are stored under the gid key, joined by "+". For example, "3+7"
				// covers activityIds ["3","7"], so unseenActivity becomes false.
				String checkedIds = sp1.getString(gidNum, "");
				// No record for this gid means no id has been seen yet.
				if (checkedIds == null || "".equals(checkedIds)) {
					this.unseenActivity = true;
					image.setImageResource(activity.getResources()
							.getIdentifier("ok_wan_logo_right", "drawable",
									activity.getPackageName()));
				} else {
					String[] strB = checkedIds.split("\\+");
					Set<String> bSet = new HashSet<String>(Arrays.asList(strB));
					if (bSet.containsAll(aSet)) {
						this.unseenActivity = false;
						image.setImageResource(activity.getResources()
								.getIdentifier("ok_wan_logo", "drawable",
										activity.getPackageName()));
					} else {
						this.unseenActivity = true;
						image.setImageResource(activity.getResources()
								.getIdentifier("ok_wan_logo_right", "drawable",
										activity.getPackageName()));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Attached only after the image has been chosen; the hide countdown begins once the ball
		// is on screen.
		activity.addContentView(view, params);

		// 开始倒计时
		mHideTimer.start();
	}

	/** 隐藏自定义浮圈 **/
	public void hideView() {
		// Detaches the view if it is attached. With no parent the cast call throws inside the try,
		// and the exception is only logged.
		try {
			((ViewGroup) view.getParent()).removeView(view);
		} catch (Exception e) {
			Log.i("torlavia-log-tag", e.toString());
		}
	}

	/** 左侧自定义浮圈菜单选项 **/
	public void initLeft() {
		// This menu sits to the left of a ball docked on the right. Each entry starts its activity
		// from the host activity.
		leftView = LayoutInflater.from(activity).inflate(
			activity.getResources().getIdentifier("float_menu_left", "layout", activity.getPackageName()),
			null);

		kfLeft = (LinearLayout) leftView.findViewById(activity.getResources().getIdentifier("layout_kefu_left", "id", activity.getPackageName()));
		ivPointLeft = (ImageView) leftView.findViewById(activity.getResources().getIdentifier("iv_point", "id", activity.getPackageName()));
		zhLeft = (LinearLayout) leftView.findViewById(activity.getResources().getIdentifier("layout_zhanghao_left", "id", activity.getPackageName()));
		hdLeft = (LinearLayout) leftView.findViewById(activity.getResources().getIdentifier("layout_huodong_left", "id", activity.getPackageName()));

		kfLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, KxwGiftActivity.class);
				activity.startActivity(intent);
			}
		});

		zhLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, KxwServiceAccountActivity.class);
				intent.putExtra("tag", "2");
				activity.startActivity(intent);
				menuState = 0;
			}
		});

		hdLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, KxwActivityActivity.class);
				activity.startActivity(intent);
				menuState = 0;
			}
		});

	}

	/** 右侧自定义浮圈菜单选项 **/
	public void initRight() {
		// Mirror of initLeft for the menu shown to the right of a ball docked on the left. Both
		// layouts use the id iv_point, each looked up inside its own inflated view.
		rightView = LayoutInflater.from(activity).inflate(
				activity.getResources().getIdentifier("float_menu_right", "layout", activity.getPackageName()), 
				null);
		
		ivPointRight = (ImageView) rightView.findViewById(activity.getResources().getIdentifier("iv_point", "id", activity.getPackageName()));
		kfRight = (LinearLayout) rightView.findViewById(activity.getResources().getIdentifier("layout_kefu_right", "id", activity.getPackageName()));
		zhRight = (LinearLayout) rightView.findViewById(activity.getResources().getIdentifier("layout_zhanghao_right", "id", activity.getPackageName()));
		hdRight = (LinearLayout) rightView.findViewById(activity.getResources().getIdentifier("layout_huodong_right", "id", activity.getPackageName()));

		kfRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, KxwGiftActivity.class);
				intent.putExtra("tag", "1");
				activity.startActivity(intent);
				menuState = 0;
			}
		});

		zhRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,KxwServiceAccountActivity.class);
				intent.putExtra("tag", "2");
				activity.startActivity(intent);
				menuState = 0;
			}
		});

		hdRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, KxwActivityActivity.class);
				activity.startActivity(intent);
				menuState = 0;
			}
		});
	}

	/** 初始化自定义浮圈菜单选项 **/
	public void initMenu() {
		// Builds a new popup for the side away from the docked edge on every call, so the marker
		// follows the current unseenActivity. 105x40 dp is rounded to pixels; at density 2.0 that is 210x80.
		float scale = getContext().getResources().getDisplayMetrics().density;
		// A ball docked right gets the left-hand menu, and a ball docked left gets the right-hand
		// one.
		if (orientation.equals("right")) {
			if (unseenActivity) {
				ivPointLeft.setVisibility(View.VISIBLE);
			} else {
				ivPointLeft.setVisibility(View.GONE);
			}
			leftWindow = new PopupWindow(leftView, (int) (105 * scale + 0.5),
					(int) (40 * scale + 0.5), true);
			// With a background set and outside touches enabled, a touch outside the popup
			// dismisses it, which fires the dismiss listener below.
			leftWindow.setBackgroundDrawable(new BitmapDrawable());
			leftWindow.setFocusable(true);
			leftWindow.setOutsideTouchable(true);
			// Closing the menu clears menuState and restarts the 3 s countdown, so the ball fades again
			// afterwards.
			leftWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					menuState = 0;
					mHideTimer.start();
				}
			});
		} else {
			if (unseenActivity) {
				ivPointRight.setVisibility(View.VISIBLE);
			} else {
				ivPointRight.setVisibility(View.GONE);
			}
			rightWindow = new PopupWindow(rightView,
					(int) (105 * scale + 0.5), (int) (40 * scale + 0.5), true);
			rightWindow.setBackgroundDrawable(new BitmapDrawable());
			rightWindow.setFocusable(true);
			rightWindow.setOutsideTouchable(true);
			rightWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					menuState = 0;
					mHideTimer.start();
				}
			});
		}
	}

	/** 监听浮圈事件 **/
	public void initListener() {
		// Handles dragging, edge snapping and taps itself. It returns true for each event,
		// consuming it.
		touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// 获得屏幕的宽度
				int screenWidth = dm.widthPixels;
				// 获得屏幕的高度
				int screenHeight = dm.heightPixels - 50;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Touch-down pauses the hide countdown and rebuilds the popup for the current
					// side before it records the start point.
					mHideTimer.cancel();
					initMenu();
					if (orientation.equals("right")) {
						if (leftWindow.isShowing()) {
							leftWindow.dismiss();
						}
					} else {
						if (rightWindow.isShowing()) {
							rightWindow.dismiss();
						}
					}
					// 获取手指当手机屏幕上的横坐标和纵坐标
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();

					// downX and downY stay fixed for the whole gesture, and ACTION_UP compares
					// them with the last position to tell a drag from a tap.
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:

					// 获取移动后，手指偏移的位置
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;

					// 获取移动后布局左上角和右下角的坐标
					left = view.getLeft() + dx;
					bottom = view.getBottom() + dy;
					right = view.getRight() + dx;
					top = view.getTop() + dy;

					// 对移动后的布局上下左右位置进行越界修正
					if (left < 0) {
						left = 0;
						right = left + view.getWidth();
					}
					if (top < 0) {
						top = 0;
						bottom = top + view.getHeight();
					}
					if (right > screenWidth) {
						right = screenWidth;
						left = right - view.getWidth();
					}
					if (bottom > screenHeight) {// 设置状态条高度 50
						bottom = screenHeight;
						top = bottom - view.getHeight();
					}
					// 拖动
					view.layout(left, top, right, bottom);
					// 保存本次的坐标
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					// Net movement since touch-down. Any non-zero value, even one pixel, counts as
					// a drag and docks the ball to the half of the screen where the finger was
					// lifted; on a 1080-px screen a release at x 600 docks right, because 600 is
					// not below 540.
					int dx2 = lastX - downX;
					int dy2 = lastY - downY;
					if (dx2 != 0 || dy2 != 0) {
						if (lastX < screenWidth / 2) { // 左侧
							orientation = "left";
							// top and bottom come from the last ACTION_MOVE, so the vertical
							// position is kept.
							view.layout(0, top, view.getWidth(), bottom);
							// The image name depends on the docked side only while unseenActivity
							// is true; otherwise the plain logo is used on both sides.
							if (unseenActivity) {
								image.setImageResource(activity
										.getResources()
										.getIdentifier(
												"ok_wan_logo_right",
												"drawable",
												activity.getPackageName()));
							} else {
								image.setImageResource(activity.getResources()
										.getIdentifier("ok_wan_logo",
												"drawable",
												activity.getPackageName()));
							}
						} else { // 右侧
							orientation = "right";
							view.layout(screenWidth - view.getWidth(), top, screenWidth, bottom);
							if (unseenActivity) {
								image.setImageResource(activity
										.getResources()
										.getIdentifier(
												"ok_wan_logo_left",
												"drawable",
												activity.getPackageName()));
							} else {
								image.setImageResource(activity.getResources()
										.getIdentifier("ok_wan_logo",
												"drawable",
												activity.getPackageName()));
							}
							
						}
						// After a drag the countdown starts again, so the ball hides 3 s later.
						mHideTimer.start();
					} else {
						// A tap on a hidden ball plays the slide-out in reverse: the ball moves in
						// from the docked edge over 1 s while fading from 0.2 to 1.0, and
						// setFillAfter keeps the end state.
						if (!isShow) {
							float scale = getContext().getResources()
									.getDisplayMetrics().density;
							// 44 dp halved with integer division, as the slide-out in initTimer.
							// At density 3.0: (int)132.5 = 132, then 66 px.
							length = (int) (44 * scale + 0.5) / 2;
							AnimationSet as = new AnimationSet(true);
							if (orientation.equals("left")) {
								TranslateAnimation ta = new TranslateAnimation(-length, 0, 0, 0);
								ta.setDuration(1000);
								as.addAnimation(ta);
							} else {
								TranslateAnimation ta = new TranslateAnimation(length, 0, 0, 0);
								ta.setDuration(1000);
								as.addAnimation(ta);
							}
							AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
							aa.setDuration(1000);
							as.addAnimation(aa);
							as.setFillAfter(true);
							image.startAnimation(as);
							// The timer's onFinish removed the touch listener; putting it back
							// here makes dragging work again.
							image.setOnTouchListener(touchListener);
							isShow = true;
							mHideTimer.start();
						}else{
							// A second tap while the menu is open dismisses it. The dismiss
							// listener then resets menuState.
							if (menuState == 0) {
								// Docked left, so the right-hand menu opens just past the ball's
								// right edge, level with the top of the view.
								if (orientation.equals("left")) {
									initMenu();
									int[] location = new int[2];
		                     		view.getLocationOnScreen(location);
		                     		rightWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0]+view.getWidth(), location[1]);
								} else {
									initMenu();
									int[] location = new int[2];
		                     		view.getLocationOnScreen(location);
		                     		// The left-hand menu is placed one popup width to the left of
		                     		// the view's screen position.
		                     		leftWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0]-leftWindow.getWidth(), location[1]);
								}
								// Marks the menu as open and holds the countdown until the dismiss
								// listener starts it again.
								menuState = 1;
								mHideTimer.cancel();
							} else if (menuState == 1) {
								if (orientation.equals("left")) {
									rightWindow.dismiss();
								} else {
									leftWindow.dismiss();
								}
							}
						}
					}
					break;
				}
				return true;
			}
		};

		// While the hide timer has removed the touch listener, taps reach the click handler below
		// instead. It repeats the tap branch of ACTION_UP: restore a hidden ball, or else open or
		// close the menu.
		image.setOnTouchListener(touchListener);

		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isShow) {
					float scale = getContext().getResources()
							.getDisplayMetrics().density;
					length = (int) (44 * scale + 0.5) / 2;
					AnimationSet as = new AnimationSet(true);
					if (orientation.equals("left")) {
						TranslateAnimation ta = new TranslateAnimation(-length,
								0, 0, 0);
						ta.setDuration(1000);
						as.addAnimation(ta);
					} else {
						TranslateAnimation ta = new TranslateAnimation(length,
								0, 0, 0);
						ta.setDuration(1000);
						as.addAnimation(ta);
					}
					AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
					aa.setDuration(1000);
					as.addAnimation(aa);
					as.setFillAfter(true);
					image.startAnimation(as);
					image.setOnTouchListener(touchListener);
					isShow = true;
					mHideTimer.start();
				} else {
					if (menuState == 0) {
						if (orientation.equals("left")) {
							initMenu();
                     		int[] location = new int[2];
                     		view.getLocationOnScreen(location);
                     		// The right-hand menu appears just past the view's right edge, level
                     		// with its top.
                     		rightWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0]+view.getWidth(), location[1]);
						} else {
							initMenu();
                     		int[] location = new int[2];
                     		view.getLocationOnScreen(location);
                     		leftWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0]-leftWindow.getWidth(), location[1]);
						}
						// Marks the menu as open and pauses the countdown; dismissing the popup
						// clears the state and starts the timer.
						menuState = 1;
						mHideTimer.cancel();
					} else if (menuState == 1) {
						if (orientation.equals("left")) {
							rightWindow.dismiss();
						} else {
							leftWindow.dismiss();
						}
					}
				}
			}
		});
	}

	/**
	 * 隐藏定时器
	 */
	public void initTimer() {
		// length is computed here as well, because onFinish needs it for the first slide-out,
		// before any tap has set it.
		float scale = getContext().getResources().getDisplayMetrics().density;
		length = (int) (44 * scale + 0.5) / 2;
		// The interval equals the duration and onTick does nothing, so only onFinish acts, 3000 ms
		// after start.
		mHideTimer = new CountDownTimer(3000, 3000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Slides the image length pixels toward its docked edge while fading to 0.2 over 1
				// s; setFillAfter holds it there.
				AnimationSet as = new AnimationSet(true);
				if (orientation.equals("left")) {
					TranslateAnimation ta = new TranslateAnimation(0, -length,
							0, 0);
					ta.setDuration(1000);
					as.addAnimation(ta);
				} else {
					TranslateAnimation ta = new TranslateAnimation(0, length,
							0, 0);
					ta.setDuration(1000);
					as.addAnimation(ta);
				}
				AlphaAnimation aa = new AlphaAnimation(1.0f, 0.2f);
				aa.setDuration(1000);
				as.addAnimation(aa);
				as.setFillAfter(true);
				image.startAnimation(as);
				// With the touch listener removed, only the click handler reacts, so the next tap
				// restores the ball instead of starting a drag. Setting isShow to false selects
				// that branch.
				image.setOnTouchListener(null);
				isShow = false;
			}
		};
	}
}

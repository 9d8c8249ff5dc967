/*
 * Shows a swipeable run of posts, each drawn by a PostBrowser page inside a ViewFlow whose adapter
 * is built in initFromArgs from the account, parent, list type and sort settings in a Bundle. Most
 * public methods look up the selected PostBrowser and forward to it, doing nothing when no page is
 * selected. Touches reaching the ViewFlow drive showing and hiding of a floating button panel, and
 * swipe directions map to PostActions chosen from settings. Status buttons start a
 * ChangeStatusTask for the current post, and onPostLoaded repaints their icons. The host activity
 * must implement PostFragmentListener, and onCreateView must run before initFromArgs because that
 * method uses viewFlow.
 */
package ru.qualatix.myreader.newimpl.post;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.taptwo.android.widget.FlowIndicator;
import org.taptwo.android.widget.ViewFlow;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.common.UiUtils;
import ru.qualatix.common.swipe.SwipeAction;
import ru.qualatix.common.swipe.SwipeDescriptor;
import ru.qualatix.common.swipe.SwipeView;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.feeds.statuses.ChangeStatusTask;
import ru.qualatix.myreader.feeds.statuses.RefreshCalculatedFieldsTask;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.myreader.newimpl.StorageTools;
import ru.qualatix.myreader.newimpl.twopane.TwoPanesActivity;
import ru.qualatix.myreader.text.processing.TextSourceHelper;
import ru.qualatix.widgets.InternalBrowser;

public class PostFragment extends Fragment implements InternalBrowser.OptionsMenuInvalidateListener,
		PostBrowser.InternalBrowserListener {

	/**
	 * Created in onCreate with this fragment; supplies the next, prev and mark actions and
	 * resolves the configured swipe actions.
	 */
	private PostActions actions;

	/**
	 * Filled in onCreateView from settings when swiping is enabled, otherwise all null; read back
	 * through the SwipeDescriptor.
	 */
	private SwipeAction swipeUpAction;
	private SwipeAction swipeDownAction;
	private SwipeAction swipeLeftAction;
	private SwipeAction swipeRightAction;

	private ViewFlow viewFlow;
	private Handler handler;
		
	/**
	 * Posted 100 ms after a touch-down while the panel is gone. It starts the show animation only
	 * if bottomPanelHidden is still false, and clears the flag afterwards either way.
	 */
	private Runnable showBottomBar = new Runnable() {
		public void run() {
			if (!bottomPanelHidden) {
				bottomPanel.startAnimation(showAnimation);
			}
			bottomPanelHidden = false;
		}
	};

	/**
	 * Posted 3 seconds after the floating panel is first placed so it hides by itself, and removed
	 * again inside hideBottomBar().
	 */
	private Runnable hideBottomBar = new Runnable() {
		public void run() {
			hideBottomBar();
		}
	};
	/**
	 * Set to true by a move while the panel is visible; cleared on touch-down and after
	 * showBottomBar runs.
	 */
	private boolean bottomPanelHidden = false;

	private ImageButton btnLike;
	private ImageButton btnRead;
	private ImageButton btnShare;
	private ImageButton btnStar;

	private ViewFlowPostAdater flowAdapter;

	/**
	 * Registered for the "ModeChange" action in onCreate. It applies the current settings mode
	 * only to the selected page, not to other pages held by the flow.
	 */
	private BroadcastReceiver modeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PostBrowser b = null;
			if (viewFlow != null) {
				b = (PostBrowser) viewFlow.getSelectedView();
			}
			if (b != null) {
				b.setMode(ValraZo.getSettings().getMode());
			}
		}

	};

	/**
	 * These two animations and bottomPanel are only assigned in the floating-panel branch of
	 * onCreateView. In other layouts bottomPanel stays null, so dispatchTouchEvent skips all panel
	 * handling.
	 */
	private Animation showAnimation;
	private Animation hideAnimation;
	/**
	 * True on a Honeycomb tablet according to UiUtils. It forces the docked panel layout and moves
	 * the buttons to the end of the layout.
	 */
	private boolean honey;
	private View bottomPanel;
	private PostFragmentListener listener;
	/**
	 * Taken from the arguments in initFromArgs; used by the status tasks and by the refresh task
	 * started in onDestroy.
	 */
	private long accountId;
	private ViewGroup panelMain;
	private AdView adView;
	/**
	 * Separate handler used only to post ad visibility changes. It is bound to the looper of the
	 * thread that constructs the fragment.
	 */
	private Handler h = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement PostFragmentListener;
		// goToList and onPostSwitched are called on it later.
		listener = (PostFragmentListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		actions = new PostActions(this);
		// Registered on the activity rather than the fragment, so onDestroy must unregister it
		// from the same activity.
		getActivity().registerReceiver(modeChangeReceiver,
				new IntentFilter("ru.qualatix.myreader.ModeChange"));
	}

	/**
	 * Stores "pos" and "postId" only when a page is selected. These are the same keys initFromArgs
	 * reads, so the saved bundle can be fed back to it.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			outState.putInt("pos", viewFlow.getSelectedItemPosition());
			outState.putLong("postId", b.getPostId());
		}
	}

	public interface PostFragmentListener {
		void goToList();

		void onPostSwitched(int position);
	}

	/**
	 * Does nothing while detached. Any previous adapter is destroyed before a new one replaces it.
	 * showAll and sortDesc default to true when absent. With restore true the desired position is
	 * left to the flow; otherwise, for example, pos=3 and postId=0 give setDesiredPosition(3,
	 * null), so the position alone picks the page.
	 */
	public void initFromArgs(Bundle args, boolean restore) {
		if (getActivity() != null) {
			accountId = args.getLong("accountId");
			long parentId = args.getLong("parentId");
			PostListType type = (PostListType) args.getSerializable("type");
			boolean showAll = args.getBoolean("showAll", true);
			boolean sortDesc = args.getBoolean("sortDesc", true);
			ShowType showType = (ShowType) args.getSerializable("showType");
			if (flowAdapter != null) {
				flowAdapter.onDestroy();
			}

			int pos = args.getInt("pos");
			long postId = args.getLong("postId", 0);
			flowAdapter = new ViewFlowPostAdater(viewFlow, getActivity(), this,
					accountId, parentId, type, showType, sortDesc, showAll);
			viewFlow.setAdapter(flowAdapter);
			if (!restore) {
				viewFlow.setDesiredPosition(pos,
						postId == 0 ? null : (Long) postId);
			}
			// Runs after the desired position is set so the loaded list can land on that page.
			flowAdapter.reload();
		}
	}

	public void loadPost(int pos, Long postId) {
		viewFlow.setDesiredPosition(pos, postId);
	}

	public int getPosition() {
		return viewFlow.getSelectedItemPosition();
	}

	public long getPostId() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		return b != null ? b.getPostId() : 0;
	}

	public Post getPost() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		return b != null ? b.getPost() : null;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		honey = UiUtils.isHoneycombTablet(getActivity());

		handler = new Handler();
		View view = inflater.inflate(R.layout.fragment_post, null);
		SwipeView swipe = (SwipeView) view.findViewById(R.id.swipe);
		// With horizontal scrolling enabled, the ViewFlow itself pages sideways. A right swipe
		// then has no action, and a left swipe triggers actions.next only when the
		// to-list-after-read setting is on; otherwise the configured actions apply.
		swipe.setDescriptor(new SwipeDescriptor() {

			public SwipeAction getLeftAction() {
				return ValraZo.getSettings().isScrollEnabled() ? 
						(ValraZo.getSettings().isToListAfterRead() ?
								actions.next : null) 
						: swipeLeftAction;
			}

			public SwipeAction getRightAction() {
				return ValraZo.getSettings().isScrollEnabled() ? null
						: swipeRightAction;
			}

			public SwipeAction getUpAction() {
				return swipeUpAction;
			}

			public SwipeAction getDownAction() {
				return swipeDownAction;
			}

			public void enterReadMode() {
			}

			public void enterMoveMode() {
			}

			// Returns false while the flow is scrolling, so vertical swipe actions cannot fire
			// between pages; the same holds for isTop.
			public boolean isBottom() {
				if (viewFlow.isScrolling()) {
					return false;
				}
				PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
				return b != null ? b.isBottom() : false;
			}

			public boolean isTop() {
				if (viewFlow.isScrolling()) {
					return false;
				}
				PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
				return b != null ? b.isTop() : false;
			}

			// Under scroll mode the left edge is never reported, so the left action cannot fire
			// from here.
			public boolean isLeft() {
				if (ValraZo.getSettings().isScrollEnabled()) {
					return false;
				}
				PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
				return b != null ? b.isLeft() : false;
			}

			// Under scroll mode only the last page can report its right edge. For example, with a
			// saved count of 5 only position 4 asks its browser; every other position returns
			// false.
			public boolean isRight() {
				if (ValraZo.getSettings().isScrollEnabled()) {
					if (viewFlow.getSelectedItemPosition() == viewFlow
							.getSavedCount() - 1) {
						PostBrowser b = (PostBrowser) viewFlow
								.getSelectedView();
						return b != null ? b.isRight() : false;
					}
				} else {
					PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
					return b != null ? b.isRight() : false;
				}
				return false;
			}
		});
		viewFlow = (ViewFlow) view.findViewById(R.id.view_flow);
		viewFlow.setTouchListener(new View.OnTouchListener() {

			// Every touch goes to dispatchTouchEvent for panel handling. Returning false leaves
			// the ViewFlow to process the event itself.
			public boolean onTouch(View view, MotionEvent motionEvent) {
				dispatchTouchEvent(motionEvent);
				return false;
			}
		});
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {

			public void onSwitched(int position) {
				listener.onPostSwitched(position);
			}
		});
		viewFlow.setScrollingEnabled(ValraZo.getSettings()
				.isScrollEnabled());
		viewFlow.setFlowIndicator((FlowIndicator) view
				.findViewById(R.id.indicator));
		viewFlow.setTouchSlop(ValraZo.getSettings().getSwipeSensitivity());
		// Layouts without R.id.main fall back to panel_out as the container holding the buttons.
		LinearLayout main = (LinearLayout) view.findViewById(R.id.main);
		if (main == null) {
			main = (LinearLayout) view.findViewById(R.id.panel_out);
		}
		View buttons = view.findViewById(R.id.panel);
		// There are three panel modes. "panel", or a Honeycomb tablet, keeps the buttons docked
		// and moves them last when right-handed or on a tablet. "true" turns them into a floating
		// overlay. Any other value hides them.
		if ("panel".equals(ValraZo.getSettings().getButtonsSwitch()) || honey) {
			if (ValraZo.getSettings().isRightHanded() || honey) {
				main.removeView(buttons);
				main.addView(buttons);
			}
		} else {

			if ("true".equals(ValraZo.getSettings().getButtonsSwitch())) {

				// Converts 50 dp to pixels for the bar thickness; at a display density of 2.0 this
				// gives 100 px.
				float dp50 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						50, getResources().getDisplayMetrics());
				RelativeLayout.LayoutParams p;

				main.removeView(buttons);
				// In landscape the bar is a 50 dp wide column on the right or left side, depending
				// on handedness. In portrait it is a 50 dp high strip along the bottom.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					p = new RelativeLayout.LayoutParams((int) dp50,
							RelativeLayout.LayoutParams.FILL_PARENT);
					if (ValraZo.getSettings().isRightHanded()) {
						p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						showAnimation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.right_bar_enter);
						hideAnimation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.right_bar_exit);
					} else {
						p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						showAnimation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.left_bar_enter);
						hideAnimation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.left_bar_exit);
					}
				} else {
					showAnimation = AnimationUtils.loadAnimation(
							getActivity(), R.anim.bottom_bar_enter);
					hideAnimation = AnimationUtils.loadAnimation(
							getActivity(), R.anim.bottom_bar_exit);
					p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
							(int) dp50);
					p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}

				// Visibility follows the animations: the show animation makes the panel visible
				// when it starts, and the hide animation sets it to GONE when it ends.
				showAnimation.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
						bottomPanel.setVisibility(View.VISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
					}
				});

				hideAnimation.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						bottomPanel.setVisibility(View.GONE);
					}
				});
				bottomPanel = buttons;
				/**
				 * 
				 * Первый раз скрываем панели
				 * 
				 */
				handler.postDelayed(hideBottomBar, 3000);
				((RelativeLayout) view.findViewById(R.id.postLayout)).addView(
						buttons, p);
				// The panel is shown at once and raised above the post content until the delayed
				// hide runs.
				bottomPanel.setVisibility(View.VISIBLE);
				bottomPanel.bringToFront();
			} else {
				buttons.setVisibility(View.GONE);
			}
		}

		// btnPrev and btnNext are used below without null checks, so every post layout must
		// contain both.
		ImageButton btnPrev = (ImageButton) view.findViewById(R.id.btn_prev);
		ImageButton btnNext = (ImageButton) view.findViewById(R.id.btn_next);
		ImageButton btnShareLink = (ImageButton) view.findViewById(R.id.btn_share);
		if (btnShareLink != null) {
			btnShareLink.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					sendLink();
				}
			});
		}
		// Goes straight to loadPrev, which checks bounds, while the next button runs actions.next.
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ValraZo/PostActivity", "loadPrev");
				loadPrev();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("ValraZo/PostActivity", "loadNext");
				actions.next.execute();
			}
		});

		// Each direction maps to whatever action PostActions returns for the configured setting
		// value.
		if (ValraZo.getSettings().isSwipeEnabled()) {
			swipeUpAction = actions.getAction(ValraZo.getSettings()
					.getSwipeUpAction());
			swipeDownAction = actions.getAction(ValraZo.getSettings()
					.getSwipeDownAction());
			swipeLeftAction = actions.getAction(ValraZo.getSettings()
					.getSwipeLeftAction());
			swipeRightAction = actions.getAction(ValraZo.getSettings()
					.getSwipeRightAction());
		} else {
			swipeLeftAction = swipeRightAction = swipeUpAction = swipeDownAction = null;
		}
		// The tool buttons are optional in the layouts, hence the null checks here and in
		// onPostLoaded.
		btnRead = (ImageButton) view.findViewById(R.id.btn_tool_read);
		btnLike = (ImageButton) view.findViewById(R.id.btn_tool_like);
		btnShare = (ImageButton) view.findViewById(R.id.btn_tool_share);
		btnStar = (ImageButton) view.findViewById(R.id.btn_tool_star);

		if (btnLike != null) {
			btnLike.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					PostFragment.this.like();
				}
			});
		}
		
		if (btnRead != null) {
			btnRead.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					actions.mark.execute();
				}
			});
		}

		if (btnStar != null) {
			btnStar.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					PostFragment.this.star();
				}
			});
		}

		if (btnShare != null) {
			btnShare.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					PostFragment.this.share();
				}
			});
		}
		
		// Holds the ad view; it must be found before initAd runs.
		panelMain = (ViewGroup) view.findViewById(R.id.panel_out);
		
		initAd();
		
		return view;
	}

	public void openContextMenu() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			getActivity().openContextMenu(b);
		}
	}

	/**
	 * Cancels any pending timed hide. If the show animation is still running, it is cut off and
	 * the panel vanishes at once; otherwise the hide animation starts unless it is already in
	 * progress, so repeated calls do not restart it.
	 */
	private void hideBottomBar() {
		handler.removeCallbacks(hideBottomBar);
		if (showAnimation.hasStarted() && !showAnimation.hasEnded()) {
			bottomPanel.clearAnimation();
			bottomPanel.setVisibility(View.GONE);
		} else {
			if (!hideAnimation.hasStarted() || hideAnimation.hasEnded()) {
				bottomPanel.startAnimation(hideAnimation);
			}
		}
	}

	/**
	 * Hides both the floating panel and the ad container when run.
	 */
	private class HideButtonsRunnable implements Runnable {
		public void run() {
			bottomPanel.setVisibility(View.GONE);
			panelMain.setVisibility(View.GONE);
		}
	}

	/**
	 * On a down event, a hidden panel is scheduled to reappear after 100 ms and a visible one is
	 * hidden. On a move event, a visible panel is flagged and hidden. All other actions are
	 * ignored.
	 */
	public void dispatchTouchEvent(MotionEvent me) {
		if (bottomPanel != null) {
			if (me.getAction() == MotionEvent.ACTION_DOWN) {
				if (bottomPanel.getVisibility() == View.GONE) {

					bottomPanelHidden = false;

					handler.postDelayed(showBottomBar, 100);
				} else {
					hideBottomBar();
				}
			} else if (me.getAction() == MotionEvent.ACTION_MOVE) {
				if (bottomPanel.getVisibility() == View.VISIBLE) {
					bottomPanelHidden = true;
					hideBottomBar();
				}
			}
		}
	}

	/**
	 * Uses the adapter item id of the selected position, not the post id from the browser.
	 */
	public void markFresh() {
		StorageTools.markFresh(viewFlow.getSelectedItemId());
	}

	/**
	 * The post argument is not read; each icon comes from getStatus, which checks the currently
	 * selected post.
	 */
	public void onPostLoaded(Post post) {
		if (btnRead != null) {
			btnRead.setImageResource(getStatus(PostStatus.READ) ? R.drawable.status_unread
					: R.drawable.status_unread_checked);
		}
		if (btnLike != null) {
			btnLike.setImageResource(getStatus(PostStatus.LIKED) ? R.drawable.status_liked_s
					: R.drawable.status_liked);
		}
		if (btnStar != null) {
			btnStar.setImageResource(getStatus(PostStatus.STARRED) ? R.drawable.status_starred_s
					: R.drawable.status_starred);
		}
		if (btnShare != null) {
			btnShare.setImageResource(getStatus(PostStatus.SHARED) ? R.drawable.status_shared_s
					: R.drawable.status_shared);
		}
	}

	/**
	 * Only the two-pane host gets an explicit menu refresh request, and only while it is not
	 * finishing.
	 */
	@Override
	public void invalidateNeeded() {
		// Only on API 11 and above, and only for a live TwoPanesActivity; the phone PostActivity
		// prepares its menu each time it opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActivity() instanceof TwoPanesActivity && !getActivity().isFinishing()) {
			((TwoPanesActivity) getActivity()).postInvalidateOptionsMenu();
		}
	}

	public boolean isMobilizedLoaded() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		return b != null ? b.isMobilizedLoaded() : false;
	}

	public void loadRss() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			b.loadRss();
		}
	}

	public void loadWeb() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			b.loadWeb();
		}
	}

	public void goBackToList() {
		listener.goToList();
	}

	/**
	 * Starts the calculated-fields refresh first and clears the selected page's WebView cache when
	 * caching is disabled. Any exception from unregistering the receiver is swallowed. The adapter
	 * is released last.
	 */
	public void onDestroy() {
		super.onDestroy();
		new RefreshCalculatedFieldsTask(accountId, null, getActivity())
				.execute();
		if (ValraZo.getSettings().isDontUseCache()) {
			PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
			if (b != null) {
				b.wv.clearCache(true);
			}
		}
		if (viewFlow != null) {
			viewFlow.onDestroy();
		}
		try {
			getActivity().unregisterReceiver(modeChangeReceiver);
		} catch (Exception e) {
		}
		if (flowAdapter != null) {
			flowAdapter.onDestroy();
		}
	}

	public void onResume() {
		super.onResume();

		onPostResume();
	}

	/**
	 * Only the selected page is resumed; other pages held by the flow get no call here, and
	 * onPostPause has the same scope.
	 */
	public void onPostResume() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			b.onResume();
		}
	}

	public void onPostPause() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			b.onPause();
		}
	}

	/**
	 * The page is paused before the fragment's own super call.
	 */
	public void onPause() {
		onPostPause();
		super.onPause();
	}

	public void sendLink() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			b.sendLink();
		}
	}

	public void sendText() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			b.sendText();
		}
	}

	public void showBrowser() {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			b.openLinkBrowser();
		}
	}

	/**
	 * When the volume-switch setting is on, a volume key down moves to the previous or next post,
	 * and the matching up event is also consumed. When only volume scroll is on, both keys are
	 * consumed with no action here. Every other key returns false.
	 */
	private boolean checkFragmentKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN
					&& ValraZo.getSettings().isVolumeSwitch()) {
				actions.prev.execute();
				return true;
			}
			if (action == KeyEvent.ACTION_UP
					&& ValraZo.getSettings().isVolumeSwitch()) {
				return true;
			}
			if (ValraZo.getSettings().isVolumeScroll()) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN
					&& ValraZo.getSettings().isVolumeSwitch()) {
				actions.next.execute();
				return true;
			}
			if (action == KeyEvent.ACTION_UP
					&& ValraZo.getSettings().isVolumeSwitch()) {
				return true;
			}
			if (ValraZo.getSettings().isVolumeScroll()) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * At position 0 isFirst is true and nothing changes.
	 */
	public void loadPrev() {
		if (!isFirst()) {
			if (viewFlow != null) {
				viewFlow.setSelection(viewFlow.getSelectedItemPosition() - 1);
			}
		}
	}

	/**
	 * Stops at the adapter's last index; with a count of 10, position 9 is last and the selection
	 * stays put.
	 */
	public void loadNext() {
		if (!isLast()) {
			if (viewFlow != null) {
				viewFlow.setSelection(viewFlow.getSelectedItemPosition() + 1);
			}
		}
	}

	/**
	 * The selected page gets the key first; the volume handling in checkFragmentKeyEvent runs only
	 * if the page declines it.
	 */
	public boolean dispatchActivityKeyEvent(KeyEvent event) {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			if (b.dispatchActivityKeyEvent(event)) {
				return true;
			}
		}
		if (checkFragmentKeyEvent(event)) {
			return true;
		}
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			b.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Menu items come from a static PostBrowser method, so they do not depend on which page is
	 * selected.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		PostBrowser.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (viewFlow != null) {
			PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
			if (b != null) {
				b.onPrepareOptionsMenu(menu);
			}
		}
	}

	/**
	 * The browser's result is ignored; the super result is always returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		PostBrowser b = (PostBrowser) viewFlow.getSelectedView();
		if (b != null) {
			b.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A status field equal to 1 counts as set, and any other value as unset. Without a selected
	 * post the result is false. An enum value not listed here throws.
	 */
	public boolean getStatus(PostStatus s) {
		Post p = getPost();
		if (p != null) {
			switch (s) {
			case READ:
				return p.status == 1;
			case STARRED:
				return p.starStatus == 1;
			case LIKED:
				return p.likeStatus == 1;
			case SHARED:
				return p.shareStatus == 1;
			default:
				throw new UnsupportedOperationException(
						"Can't find post status: " + s);
			}
		}
		return false;
	}

	/**
	 * Single-status changes pass hasStatus false and invert true.
	 */
	private void changeStatus(PostStatus status) {
		changeStatus(status, false, true);
	}

	/**
	 * A post id of 0 means no page is selected, so no task starts. The fifth task argument is
	 * always false here.
	 */
	private void changeStatus(PostStatus status, boolean hasStatus,
			boolean invert) {
		Log.d("ValraZo", "PostFragment#changeStatus " + status + "; "
				+ hasStatus + "; " + invert);
		long postId = getPostId();
		if (postId != 0) {
			new ChangeStatusTask(accountId, postId, status, hasStatus, false,
					invert).execute();
		}
	}

	public void star() {
		changeStatus(PostStatus.STARRED);
	}

	public void share() {
		changeStatus(PostStatus.SHARED);
	}

	public void like() {
		changeStatus(PostStatus.LIKED);
	}

	/**
	 * Passes true for both status and revert.
	 */
	public void read() {
		read(true, true);
	}

	public void read(boolean status, boolean revert) {
		changeStatus(PostStatus.READ, status, revert);
	}

	/**
	 * Also true when the flow does not exist yet, so loadPrev does nothing before onCreateView.
	 */
	public boolean isFirst() {
		return viewFlow == null || viewFlow.getSelectedItemPosition() == 0;
	}

	public boolean isLast() {
		return flowAdapter == null
				|| viewFlow == null
				|| viewFlow.getSelectedItemPosition() == flowAdapter.getCount() - 1;
	}

	public PostActions getActions() {
		return actions;
	}

	/**
	 * Needs a refresh when any of the download, content or enclosure status fields is nonzero.
	 */
	public boolean isRefreshNeeded() {
		Post post = getPost();
		return post != null && (post.downStatus != 0 || post.contentStatus != 0
				|| post.enclosureStatus != 0);
	}

	public void reload() {
		PostBrowser b = null;
		if (viewFlow != null) {
			b = (PostBrowser) viewFlow.getSelectedView();
		}
		if (b != null) {
			b.wv.reload();
		}
	}

	/**
	 * Copies the RSS text built for the current post id; with no selected page, that id is 0.
	 */
	public void copyText() {
		if (getActivity() != null) {
			ClipboardManager clipboardManager = (ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			StringBuilder b = TextSourceHelper.getRss(getPostId());
			clipboardManager.setText(b.toString());
		}
	}

	/**
	 * Creates the ad only once and hides it; the tablet add and remove calls below only toggle its
	 * visibility.
	 */
	public void initAd() {
		if (adView == null) {
			adView = RegistrationTools.addAdView(getActivity(), panelMain, 2, AdSize.IAB_BANNER);
			adView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts through h, so the visibility change runs on that handler's looper rather than in the
	 * caller.
	 */
	public void addTabletAd() {

		h.post(addAd);
		
	}

	public void removeTabletAd() {

		h.post(removeAd);
	
	}
	
	private Runnable addAd = new Runnable() {
		
		public void run() {
			
			if (adView != null) {
				adView.setVisibility(View.VISIBLE);
			}

		}
		
	};

	private Runnable removeAd = new Runnable() {
		
		public void run() {
			
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
		
	};
	
}

package com.lansaren.business.list.XList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-down refresh header and a load-more footer. Both are added before any
 * adapter, so getAdapter() returns a HeaderViewListAdapter and row n sits at position n + 1.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListViewListener;
    private TextView mHeaderContent;
    private TextView mFooterContent;
    private boolean mPullRefreshing = false;
    private boolean mPullLoading = false;
    private String mRefreshTime;
    private float mLastY = -1;
    /**
     * Set while a drag opens the header: the gesture is a pull, not a tap on the row under it.
     */
    private boolean mPulling = false;
    /**
     * Header height, in px, past which a released pull starts a refresh.
     */
    private final int mRefreshHeight;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        mHeaderContent = new TextView(context);
        mHeaderContent.setGravity(Gravity.CENTER);
        header.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        mFooterContent = new TextView(context);
        mFooterContent.setGravity(Gravity.CENTER);
        mFooterContent.setPadding(0, mRefreshHeight / 4, 0, mRefreshHeight / 4);
        mFooterContent.setText("查看更多");
        mFooterContent.setVisibility(View.GONE);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(mFooterContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    /**
     * Shows the footer, and so allows loading more, only when enabled.
     */
    public void setPullLoadEnable(boolean enable) {
        mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        mPullRefreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        mPullLoading = false;
        mFooterContent.setText("查看更多");
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
        updateHeaderText();
    }

    private void startLoadMore() {
        if (!mPullLoading) {
            mPullLoading = true;
            mFooterContent.setText("正在加载...");
            if (mListViewListener != null) {
                mListViewListener.onLoadMore();
            }
        }
    }

    private int getHeaderHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        lp.height = Math.max(height, 0);
        mHeaderContent.setLayoutParams(lp);
        updateHeaderText();
    }

    private void updateHeaderText() {
        String state;
        if (mPullRefreshing) {
            state = "正在刷新...";
        } else if (getHeaderHeight() >= mRefreshHeight) {
            state = "松开刷新";
        } else {
            state = "下拉刷新";
        }
        mHeaderContent.setText(mRefreshTime == null ? state : state + "\n上次更新: " + mRefreshTime);
    }

    /**
     * A downward drag while the first row shows opens the header; releasing it past
     * mRefreshHeight starts a refresh, otherwise it closes again.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A row may take the press, so the drag can reach the list only from a later move.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (!mPullRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / 1.8f));
                    if (!mPulling) {
                        // The list drops the press, so releasing the pull opens no row.
                        mPulling = true;
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(ev);
                    }
                    return true;
                }
                break;
            default:
                mLastY = -1;
                mPulling = false;
                if (!mPullRefreshing) {
                    if (getFirstVisiblePosition() == 0 && getHeaderHeight() >= mRefreshHeight) {
                        mPullRefreshing = true;
                        setHeaderHeight(mRefreshHeight);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}

// Stand-in for the pull-to-refresh / load-more list widget com.wuxiaolong.pullloadmorerecyclerview
// (served by no registry): a RecyclerView in a SwipeRefreshLayout, with a footer text under it.
// A pull down reports onRefresh; scrolling to the end of the list shows the footer and reports
// onLoadMore; setPullLoadMoreCompleted ends either and hides the footer.
package com.wuxiaolong.pullloadmorerecyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PullLoadMoreRecyclerView extends LinearLayout {

    public interface PullLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }

    private final SwipeRefreshLayout swipeRefresh;
    private final RecyclerView recyclerView;
    private final TextView footer;
    private PullLoadMoreListener listener;
    private boolean loading;

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        swipeRefresh = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        swipeRefresh.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setVisibility(GONE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefresh();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy > 0 && !loading && listener != null && !view.canScrollVertically(1)) {
                    loading = true;
                    footer.setVisibility(VISIBLE);
                    listener.onLoadMore();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLinearLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setRefreshing(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    public void setFooterViewText(CharSequence text) {
        footer.setText(text);
    }

    public void setOnPullLoadMoreListener(PullLoadMoreListener listener) {
        this.listener = listener;
    }

    /** Shows the refresh spinner and reports onRefresh, as a pull down does. */
    public void refresh() {
        swipeRefresh.setRefreshing(true);
        startRefresh();
    }

    public void setPullLoadMoreCompleted() {
        loading = false;
        swipeRefresh.setRefreshing(false);
        footer.setVisibility(GONE);
    }

    private void startRefresh() {
        if (listener != null) {
            loading = true;
            listener.onRefresh();
        }
    }
}

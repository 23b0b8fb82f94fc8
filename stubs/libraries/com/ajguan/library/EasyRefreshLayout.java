/*
 * Stand-in for the EasyRefreshLayout library (pull to refresh, load more), which no registry serves: only the members
 * that the app calls. Pulling down hands on to the support library's SwipeRefreshLayout; scrolling the RecyclerView
 * inside it down to its end calls onLoadMore.
 */
package com.ajguan.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class EasyRefreshLayout extends SwipeRefreshLayout {

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addEasyEvent(final EasyEvent event) {
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                event.onRefreshing();
            }
        });
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RecyclerView) {
                ((RecyclerView) getChildAt(i)).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                            event.onLoadMore();
                        }
                    }
                });
            }
        }
    }

    /** This stand-in shows no load-more view, so there is nothing to close. */
    public void closeLoadView() {
    }

    public void refreshComplete() {
        setRefreshing(false);
    }

    public interface EasyEvent {
        void onLoadMore();

        void onRefreshing();
    }
}

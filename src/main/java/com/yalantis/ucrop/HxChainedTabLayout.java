/*
 * Makes setOnClickListener add a listener instead of replacing the old one. Before each set,
 * pullCurrent reads the listener already on the view through View's internal listener holder by
 * reflection. If one is found, a Chained wrapper is installed that calls the old listener and then
 * the new one. Repeated calls nest wrappers, so listeners run in the order they were set.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class HxChainedTabLayout extends LinearLayout {

    public HxChainedTabLayout(Context context) {
        super(context);
    }

    public HxChainedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HxChainedTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Passing null while a listener exists does not clear it: the result is Chained(current,
        // null), and the null second is skipped.
        OnClickListener current = pullCurrent();

        if (current == null) {
            super.setOnClickListener(listener);
        } else {
            super.setOnClickListener(new Chained(current, listener));
        }
    }

    // Reads the click listener already attached to this view through View's private listener info.
    private OnClickListener pullCurrent() {
        OnClickListener listener = null;

        try {
            Field f = View.class.getDeclaredField("mListenerInfo");
            f.setAccessible(true);
            Object listenerInfo = f.get(this);
            // The holder is created only when a listener is first attached, so null here means
            // there is nothing to keep.
            if (listenerInfo == null) {
                return null;
            }

            Field onClickListenerField = listenerInfo.getClass().getDeclaredField("mOnClickListener");
            onClickListenerField.setAccessible(true);
            Object onClickListener = onClickListenerField.get(listenerInfo);
            if (onClickListener instanceof OnClickListener) {
                listener = (OnClickListener) onClickListener;
            }
        } catch (Throwable e) {
            Log.w("HxUCrop", "掏页签上已有的点击监听失败，先挂的那个会被顶掉：" + e);
            // Any reflection failure returns null, so the caller falls back to a plain replace and
            // the earlier listener is lost.
            return null;
        }

        return listener;
    }

    private static class Chained implements OnClickListener {
        private final OnClickListener first;
        private final OnClickListener second;

        Chained(OnClickListener first, OnClickListener second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void onClick(View v) {
            // The first listener's errors are logged and swallowed so the second still runs;
            // errors from the second propagate.
            if (first != null)
                try {
                    first.onClick(v);
                } catch (Throwable throwable) {
                    Log.e("HxUCrop", "页签原监听出错", throwable);
                }

            if (second != null) {
                second.onClick(v);
            }
        }
    }
}

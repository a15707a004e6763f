/*
 * Shows a two-row choice menu as a popup next to a given button rectangle and reports the pick
 * through OnPick. show() builds a rounded card from two row() views split by divider(), measures
 * it, works out a screen position from the rectangle and displays it. A one-element flag shared by
 * the click handlers and the dismiss listener makes onDismiss fire only when the menu closes
 * without a pick. All sizes are converted from dp with dp().
 */
package com.hx.cropbridge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hx.scorefix.R;

/**
 * 「选图」入口的小菜单（单选 / 多选），以 PopupWindow 弹在按钮附近。
 */
public final class HxPick {

    /**
     * Log tag used by this class's messages.
     */
    public static final String TAG = "ScoreFixPick";

    private HxPick() {
    }

    /**
     * ax, ay, aw, ah are the button's rectangle in pixels; anchor only supplies the window to show
     * in. The shown window is returned so the caller can close it.
     */
    public static PopupWindow show(Activity host, View anchor, int ax, int ay, int aw, int ah,
                                    final HxPick.OnPick cb) {
        final PopupWindow win = new PopupWindow(host);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        // White card with 14dp corners and a faint 1dp outline.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dp(host, 14));
        bg.setStroke(dp(host, 1), 0x1A000000);
        root.setBackground(bg);
        root.setElevation(dp(host, 12));
        // 已选标记：点了条目后关闭菜单时不再回调 onDismiss。
        final boolean[] chosen = new boolean[]{false};
        root.addView(row(host, R.drawable.hx_pick_single, "\u5355\u9009", new Runnable() {
            @Override
            public void run() {
                // The dismiss listener reads this flag, so it is set before dismiss() can reach
                // that listener.
                chosen[0] = true;
                win.dismiss();
                // The callback runs only after the menu has been asked to close.
                if (cb != null) cb.onSingle();
            }
        }));
        root.addView(divider(host));
        root.addView(row(host, R.drawable.hx_pick_grid, "\u591a\u9009", new Runnable() {
            @Override
            public void run() {
                chosen[0] = true;
                win.dismiss();
                if (cb != null) cb.onMulti();
            }
        }));
        win.setContentView(root);
        // The fixed 176dp width is used both for layout and for the position math below.
        int w = dp(host, 176);
        win.setWidth(w);
        win.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // A transparent window background leaves only the rounded card visible; with
        // outside-touchable and focusable set, a tap outside or Back closes the menu and ends in
        // onDismiss.
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        win.setOutsideTouchable(true);
        win.setFocusable(true);
        win.setElevation(dp(host, 12));
        win.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!chosen[0] && cb != null) cb.onDismiss();
            }
        });
        // 先量出菜单高度，再按按钮矩形定位（优先放在按钮上方、右对齐）。
        root.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Exact width with unbounded height yields the natural height of both rows plus the
        // divider.
        int cH = root.getMeasuredHeight();
        int sx;
        int sy;
        DisplayMetrics dm = host.getResources().getDisplayMetrics();
        if (aw > 0 && ah > 0) {
            // Prefer 6dp above the button; if the top would come within 50dp of the screen top, go
            // 6dp below it. Example at density 2: ay=100, cH=300 gives sy=-212, less than 100, so
            // sy=100+ah+12.
            sy = ay - cH - dp(host, 6);
            if (sy < dp(host, 50)) sy = ay + ah + dp(host, 6);
            // Right-align with the button; if that lands left of 4dp, use the button's left edge
            // (0 if negative), then keep the card within the screen width. Example at density 2
            // with w=352: ax=20, aw=80 gives -252, so sx=20.
            sx = ax + aw - w;
            if (sx < dp(host, 4)) sx = ax < 0 ? 0 : ax;
            if (sx + w > dm.widthPixels) sx = dm.widthPixels - w;
            if (sx < 0) sx = 0;
        } else {
            // 没有按钮矩形：放到屏幕右下角。
            sx = dm.widthPixels - w - dp(host, 12);
            sy = ay > 0 ? ay : dm.heightPixels - dp(host, 150);
            Log.w(TAG, "\u6ca1\u95ee\u5230\u300c\u9009\u56fe\u300d\u6309\u94ae\u7684\u77e9\u5f62 \u21d2 \u83dc\u5355\u5f39\u5728\u53f3\u4e0b\u89d2 (" + sx + "," + sy + ")");
        }
        Log.i(TAG, "\u5f39\u300c\u5355\u9009 / \u591a\u9009\u300d\u5c0f\u83dc\u5355: \u6309\u94ae=(" + ax + "," + ay + "," + aw + "x" + ah
                + ") \u21d2 \u83dc\u5355@(" + sx + "," + sy + ") \u9ad8 " + cH);
        // TOP|START makes sx and sy offsets from the top-left corner.
        win.showAtLocation(anchor, Gravity.TOP | Gravity.START, sx, sy);
        return win;
    }

    /** 单条菜单项：图标 + 文字，按下时用系统水波纹。 */
    private static View row(final Activity host, final int icon, final String label, final Runnable cb) {
        LinearLayout r = new LinearLayout(host);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(host, 18), dp(host, 14), dp(host, 18), dp(host, 14));
        r.setClickable(true);
        r.setFocusable(true);
        TypedValue ta = new TypedValue();
        // The theme's selectableItemBackground gives the press ripple; if the theme has none
        // (resourceId 0), the row keeps no background.
        host.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ta, true);
        if (ta.resourceId != 0) r.setBackgroundResource(ta.resourceId);
        ImageView iv = new ImageView(host);
        iv.setImageResource(icon);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(host, 24), dp(host, 24));
        ip.rightMargin = dp(host, 14);
        r.addView(iv, ip);
        TextView tv = new TextView(host);
        tv.setText(label);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(0xFF12151A);   // 墨色文字
        r.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null runnable leaves the row clickable but without effect.
                if (cb != null) cb.run();
            }
        });
        return r;
    }

    private static View divider(Activity host) {
        View d = new View(host);
        d.setBackgroundColor(0xFFEDEFF3);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(host, 1)));
        d.setLayoutParams(dp);
        return d;
    }

    private static int dp(Activity host, int v) {
        // Rounds to the nearest pixel, e.g. density 2.75 × 14 = 38.5 becomes 39.
        return Math.round(host.getResources().getDisplayMetrics().density * v);
    }

    /** 菜单选择回调。 */
    public interface OnPick {
        /**
         * Called after the first row is tapped.
         */
        void onSingle();

        /**
         * Called after the second row is tapped.
         */
        void onMulti();

        void onDismiss();   // 没选（点外部 / 取消）
    }
}

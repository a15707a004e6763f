/*
 * Restyles the library's crop screen and wires its own bottom "reset" and "done" buttons on top of
 * the parent activity. onCreate tints the status bar, hides the toolbar, unblocks touches, raises
 * and whitens the bottom bar and hides the tab labels; onPostCreate adds tab listeners that record
 * the last tab in lastTab. "Done" goes through tapDone, which blocks double exports with the
 * cropping flag and retries up to five times while the image is not loaded. "Reset" asks
 * currentTab which tab is active and resets the aspect ratio, the rotation or the zoom and pan;
 * each of these paths ends in resetZoomAndPan, which rebuilds the image matrix so the bitmap
 * covers the crop rect, centred. Many steps sit in try-catch blocks, so a failure only disables
 * that one feature.
 */
package com.yalantis.ucrop;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.hx.scorefix.R;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;
import com.yalantis.ucrop.view.widget.AspectRatioTextView;

import java.util.Locale;

/**
 * 在 uCrop 库自带的裁剪界面上做的修改版。
 *
 * 改了这些：
 *  - 顶栏收掉；
 *  - 库的全屏"拦截层"关掉（触摸能落到图上）；
 *  - 底部操作条提到最上层；
 *  - 三个页签文字藏掉；
 *  - "确定"防连点（不连续出两张）；图没加载好时先拦下、自己补点几次；
 *  - "还原"按当前页签各管各的：
 *      · 比例页签 → 点「原图」比例块（找不到就直接设比例 0），再把缩放/位移回基准、贴正裁剪框；
 *      · 旋转页签 → 角度转回 0°，再把缩放/位移回基准；
 *      · 缩放页签 → 把图的缩放、位移回到"恰好铺满裁剪框"的基准样子；
 *  - 各页签点击单独出日志。
 * 大多包了 try-catch，出错顶多那个功能没效果，不闪退。
 */
public class HxUCropActivity extends UCropActivity {

    /**
     * TAG mostly carries warnings for swallowed exceptions; CROP_TAG carries the trace of buttons,
     * tabs and geometry.
     */
    private static final String TAG = "HxUCrop";
    private static final String CROP_TAG = "ScoreFixCrop";
    /**
     * Opaque white, for the status bar and the bottom bar.
     */
    private static final int HX_BAR_COLOR = Color.WHITE;

    /**
     * currentTab never returns TAB_UNKNOWN, because it falls back to lastTab and then to
     * TAB_SCALE; resetImage still sends any other value to the scale reset.
     */
    private static final int TAB_UNKNOWN = 0;
    private static final int TAB_RATIO = 1;   // 比例
    private static final int TAB_ROTATE = 2;  // 旋转
    private static final int TAB_SCALE = 3;   // 缩放

    // 我们自己记住的"上一次点了哪一页"——两条判据都判不出来时兜底
    private int lastTab = TAB_UNKNOWN;

    /**
     * May stay null until the fragment's view exists; tapDone, resetImage and resetZoomAndPan look
     * it up again when it is null.
     */
    private GestureCropImageView crop;       // 裁剪视图，拿图、动图全靠它
    /**
     * Set just before the export starts; the shown code clears it only when cropAndSaveImage
     * throws.
     */
    private boolean cropping;                // 已经点了"确定"、正在出图（防连点出两张）
    /**
     * Counts retries scheduled across all taps and is never decremented, so at most five delayed
     * retries are ever posted in the activity's life.
     */
    private int doneRetry;                   // 图没加载好时，"确定"自己补点的第几次

    /** 库的页签文字：比例 / 旋转 / 缩放 */
    private static final int[] HX_TAB_LABELS = new int[] {
            R.id.text_view_crop, R.id.text_view_rotate, R.id.text_view_scale
    };

    @Override
    public void onCreate(Bundle bundle) {
        Log.i(CROP_TAG, "裁剪界面起来了: " + getClass().getName());

        // 系统状态栏染成白底
        try {
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(HX_BAR_COLOR);
            }
        } catch (Throwable ignored) {
            Log.w(TAG, "状态栏染色失败（不影响用）", ignored);
        }

        // The view lookups below come after this call, so they can find the views the parent sets
        // up.
        super.onCreate(bundle);

        // 顶栏收掉
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
            View toolbarTitle = findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                toolbarTitle.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
            Log.w(TAG, "顶栏收拾失败（不影响用）", ignored);
        }

        // 关库的全屏拦截层，再把底部操作条提到最上面
        unblockTouch();
        // Runs after unblockTouch, so the bar ends up above the children left in place under it.
        raiseBottomBar();

        // 底部操作条换成纯白底
        View bar = findViewById(R.id.hx_bottom_bar);
        if (bar != null) {
            bar.setBackgroundColor(HX_BAR_COLOR);
        }

        // 页签文字（比例/旋转/缩放）藏掉
        hideTabLabels();

        // 拿到裁剪视图（还原、旋转都靠它）
        crop = pickCropView();
        // The buttons are still wired when this is null; their handlers look the view up again on
        // each use.
        if (crop == null) {
            Log.e(TAG, "找不到裁剪视图，还原/旋转按钮会没反应");
        }

        // 底部「还原」「确定」按钮
        View done = findViewById(R.id.hx_btn_done);
        View reset = findViewById(R.id.hx_btn_reset);
        Log.i(CROP_TAG, "按钮就位情况: 确定=" + (done != null)
                + " 还原=" + (reset != null)
                + " 裁剪视图=" + (crop != null));
        if (done != null) {
            // tapDone gets the clicked button as self and posts its retry tasks on it.
            done.setOnClickListener(this::tapDone);
        } else {
            Log.e(CROP_TAG, "找不到「确定」按钮（id hx_btn_done）—— 点了不会有反应");
        }
        if (reset != null) {
            reset.setOnClickListener(v -> {
                Log.i(CROP_TAG, "点「还原」");
                resetImage();
            });
        } else {
            Log.e(CROP_TAG, "找不到「还原」按钮（id hx_btn_reset）—— 点了不会有反应");
        }
    }

    /** 「确定」：图加载好了就出图；还没准备好就让它自己补点几次；防连点。 */
    private void tapDone(View self) {
        Log.i(CROP_TAG, "点「确定」");
        // A second tap while an export is running returns here, so only one image is produced.
        if (cropping) {
            Log.i(CROP_TAG, "上一次出图还没完，这次点击忽略（防连点出两张）");
            return;
        }
        if (crop == null) {
            crop = pickCropView();
        }
        // A missing view and a view with no drawable are treated alike, as not ready.
        if (crop == null || crop.getDrawable() == null) {
            // 图还没加载好，延迟自己补点几次等加载好
            Log.w(CROP_TAG, "点「确定」时图还没载好（crop=" + crop + "）");
            toast("图还没载好，稍等一下再点「确定」；要退出去按返回键");
            // Example: with the image still loading, the first tap posts retry 1 at +400 ms, the
            // next tap retry 2, and so on; a sixth tap only shows the toast.
            if (doneRetry < 5) {
                doneRetry++;
                final int n = doneRetry;
                self.postDelayed(() -> {
                    // The view is fetched again inside the task because the fragment's view may
                    // have appeared during the delay. An export started by an earlier retry or tap
                    // makes this one stand down.
                    crop = pickCropView();
                    boolean ready = crop != null && crop.getDrawable() != null;
                    Log.i(CROP_TAG, "「确定」自动补点第 " + n + " 次，图" + (ready ? "到了" : "还没到"));
                    if (ready && !cropping) {
                        doCropAndSave();
                    }
                }, 400);
            }
            // The tap itself never exports when not ready; only a posted retry that finds the
            // image loaded does.
            return;
        }
        doCropAndSave();   // 图就绪才真正出图
    }

    /** 真正出图，交给库做；出错就取消并退回。 */
    private void doCropAndSave() {
        try {
            // The flag is raised before the call, so a retry that fires during the export sees it
            // and stands down.
            cropping = true;
            Log.i(CROP_TAG, "开始出图 cropAndSaveImage()");
            cropAndSaveImage();
        } catch (Throwable t) {
            // On a failed export the flag is cleared and the screen closes with RESULT_CANCELED.
            cropping = false;
            Log.e(CROP_TAG, "出图失败，直接退回翻新界面", t);
            try { setResult(RESULT_CANCELED); } catch (Throwable ignored) { }
            finish();
        }
    }

    private void toast(String msg) {
        try {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
            Log.w(TAG, "提示弹不出来", ignored);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(CROP_TAG, "返回键 → 取消裁剪，回翻新界面");
        try {
            // A failure here is only logged, and the parent's back handling still runs.
            setResult(RESULT_CANCELED);   // 告诉翻新界面这次没裁
        } catch (Throwable ignored) {
            Log.w(TAG, "置取消结果失败（不影响返回）", ignored);
        }
        super.onBackPressed();
    }

    /**
     * 关库的全屏"拦截层"。
     * 根布局里铺着一层没有 id 的纯 View，会把触摸吞掉、到不了图上。
     * 把它 clickable/focusable 关了，触摸就落到图上。
     */
    private void unblockTouch() {
        try {
            View root = findViewById(R.id.ucrop_photobox);   // 库的根布局
            if (!(root instanceof ViewGroup)) {
                Log.e(CROP_TAG, "找不到根布局 ucrop_photobox，拦截层关不掉");
                return;
            }
            ViewGroup group = (ViewGroup) root;
            int count = 0;   // 关了几个
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // 拦截层：不是任何子类（纯 View）、id 是 NO_ID
                if (child != null && child.getClass() == View.class && child.getId() == View.NO_ID) {
                    child.setClickable(false);
                    child.setFocusable(false);
                    count++;
                    Log.i(CROP_TAG, "已关掉库的全屏拦截层（第 " + i + " 个子 View），触摸能到图上了");
                }
            }
            if (count == 0) {
                Log.w(CROP_TAG, "没找到库的全屏拦截层（根布局 " + group.getChildCount() + " 个子 View）");
            }
        } catch (Throwable t) {
            Log.w(TAG, "关拦截层失败（可能点不动）", t);
        }
    }

    /** 把底部动作条提到最上层。失败不影响用。 */
    private void raiseBottomBar() {
        try {
            View bar = findViewById(R.id.hx_bottom_bar);
            if (bar != null) {
                // bringToFront moves the bar to the end of its parent's child order; requestLayout
                // makes the parent lay it out again.
                bar.bringToFront();
                bar.requestLayout();
                Log.i(CROP_TAG, "底部动作条已提到最上层");
            }
        } catch (Throwable t) {
            Log.w(TAG, "动作条提层失败（不影响按钮，只是少一道兜底）", t);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 记下哪页刚被点 + 切完维持藏字
        int[] tabs = new int[] { R.id.state_aspect_ratio, R.id.state_rotate, R.id.state_scale };
        for (int id : tabs) {
            View v = findViewById(id);
            if (v != null) {
                // setOnClickListener replaces any listener already set on the tab view, so this
                // handler is the one that runs on a tap.
                v.setOnClickListener(t -> {
                    lastTab = tabOf(t.getId());
                    Log.i(CROP_TAG, "页签点了：" + tabName(lastTab) + "（还原按钮现在按它办事）");
                    hideTabLabels();
                    // The labels are hidden three times, at once and 500 ms and 1000 ms later, so
                    // they stay hidden after the tab switch.
                    t.postDelayed(HxUCropActivity.this::hideTabLabels, 500);
                    t.postDelayed(HxUCropActivity.this::hideTabLabels, 1000);
                });
            }
        }
        hideTabLabels();
        // lastTab is still unknown at this point, so when neither signal decides, currentTab
        // records TAB_SCALE.
        lastTab = currentTab();   // 初始停在哪页就记下
    }

    /** 把页签文字藏了 */
    private void hideTabLabels() {
        for (int id : HX_TAB_LABELS) {
            // Each id has its own try, so a failure on one label does not leave the others shown.
            try {
                View l = findViewById(id);
                if (l != null) {
                    l.setVisibility(View.GONE);
                }
            } catch (Throwable ignored) {
                Log.w(TAG, "藏页签文字失败 id=" + id, ignored);
            }
        }
    }

    /**
     * 拿到裁剪视图。先从 tag 为 "UCropFragment" 的 fragment 里找，
     * 找不到再用 activity 自己的 findViewById 兜底。
     */
    private GestureCropImageView pickCropView() {
        try {
            // A fragment under this tag that is not a UCropFragment throws on the cast; the catch
            // then falls through to the activity's own layout.
            UCropFragment f = (UCropFragment) getSupportFragmentManager().findFragmentByTag("UCropFragment");
            if (f != null && f.getView() != null) {
                UCropView uv = f.getView().findViewById(R.id.ucrop);
                if (uv != null && uv.getCropImageView() != null) {
                    return uv.getCropImageView();
                }
            }
        } catch (Throwable ignored) {
            Log.w(TAG, "从 fragment 里拿裁剪视图失败，退回 activity 自己那份", ignored);
        }
        try {
            UCropView uv2 = findViewById(R.id.ucrop);
            // Returns null when neither the fragment nor the activity layout holds the crop view.
            return uv2 != null ? uv2.getCropImageView() : null;
        } catch (Throwable ignored) {
            Log.w(TAG, "找裁剪视图失败", ignored);
            return null;
        }
    }

    // ========== 还原：按当前卡在哪个 tab 分别办事 ==========
    //   · 比例 → 点「原图」比例块（或直接设比例 0）+ 缩放/位移回基准 + 图贴正裁剪框
    //   · 旋转 → 角度转回 0° + 缩放/位移回基准
    //   · 缩放 → 缩放/位移回基准 + 图贴正裁剪框

    private void resetImage() {
        if (crop == null) {   // 兜底：重新拿
            crop = pickCropView();
        }
        if (crop == null) {   // 视图还没拿到
            Log.e(CROP_TAG, "「还原」时找不到裁剪视图，动不了图");
            toast("还原不了：图还没载好");
            return;
        }
        // The tab is decided at the time of the tap, not when the listener was set.
        int tab = currentTab();
        try {
            switch (tab) {
                case TAB_RATIO:  resetAspectRatio(); break;
                case TAB_ROTATE: resetRotationOnly(); break;
                default:         resetScaleAndPan();
            }
        } catch (Throwable t) {   // 还原出任何岔子也别崩，按钮还能再点
            Log.e(CROP_TAG, "还原(" + tabName(tab) + ")失败（不崩、不卡，按钮还能再点）", t);
        }
    }

    /**
     * 比例页「还原」：等同于手动点「原图」比例块；找不到或没点着就直接设比例 0。
     * 再用 resetZoomAndPan 把图缩放居中、setImageToWrapCropBounds() 贴正裁剪框。
     */
    private void resetAspectRatio() {
        Log.i(CROP_TAG, "还原(比例)：比例放回「原图/自由」、裁剪框回到整张图（当前 比例 "
                + fmt(crop.getTargetAspectRatio()) + "，框 " + fmtRect(cropRect()) + "，"
                + snapshot(crop) + "）");
        if (crop.getDrawable() == null) {
            Log.w(CROP_TAG, "还原(比例)：图还没载进裁剪视图，比例先记下、等图到了才生效");
        }
        // 找到父类的「原图」比例块，跟手点同一条路
        ViewGroup originalChip = findOriginalAspectChip();
        // performClick returns true only when the view has a click listener; false sends the code
        // to the direct reset below.
        if (originalChip != null && originalChip.performClick()) {
            Log.i(CROP_TAG, "还原(比例)：点了父类的「原图」比例块（跟手点同一条路），比例="
                    + fmt(crop.getTargetAspectRatio()) + "，框=" + fmtRect(cropRect()));
        } else {
            Log.w(CROP_TAG, "还原(比例)：没找到「原图」比例块（可能这个界面锁死了比例） ⇒ 直接 setTargetAspectRatio(0) + setImageToWrapCropBounds()");
            // The code treats a target ratio of 0 as the free, original-image ratio.
            crop.setTargetAspectRatio(0f);       // 0 = 自由/原图比例
            crop.setImageToWrapCropBounds();     // 把图贴正裁剪框
        }
        // 把图缩放居中回填框，再贴正裁剪框
        float appliedScale = resetZoomAndPan();
        crop.setImageToWrapCropBounds();
        Log.i(CROP_TAG, "还原(比例)完成：比例 " + fmt(crop.getTargetAspectRatio())
                + "，裁剪框 " + fmtRect(cropRect())
                + "，" + snapshot(crop) + "（基准缩放 " + fmt(appliedScale) + "）");
        // 过一会儿再打一次落定后的状态
        GestureCropImageView c = crop;
        c.postDelayed(() -> Log.i(CROP_TAG, "还原(比例)落定：比例 " + fmt(c.getTargetAspectRatio())
                + "，裁剪框 " + fmtRect(cropRect())
                + "，" + snapshot(c)), 700);
    }

    /** 从 layout_aspect_ratio 里找 ratio==0（「原图」/自由项）那个比例容器 */
    private ViewGroup findOriginalAspectChip() {
        try {
            View layout = findViewById(R.id.layout_aspect_ratio);
            if (!(layout instanceof ViewGroup)) {
                return null;
            }
            ViewGroup vg = (ViewGroup) layout;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = vg.getChildAt(i);
                if (c instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) c;
                    // An empty group returns null here, which fails the instanceof check.
                    View first = g.getChildAt(0);
                    // Matches only an exact ratio of 0f; a group whose first child is some other
                    // view is skipped.
                    if (first instanceof AspectRatioTextView
                            && ((AspectRatioTextView) first).getAspectRatio(false) == 0f) {
                        Log.i(CROP_TAG, "找到「原图」比例块：layout_aspect_ratio 的第 " + i + " 个");
                        return g;
                    }
                }
            }
            Log.w(CROP_TAG, "layout_aspect_ratio 里没有 ratio==0 的比例块（共 " + vg.getChildCount() + " 个）");
        } catch (Throwable t) {
            Log.w(CROP_TAG, "找「原图」比例块失败（不影响还原，会走直接设 0 那条）", t);
        }
        return null;
    }

    /** 旋转页「还原」：把角度转回 0°，再把缩放/位移回基准 */
    private void resetRotationOnly() {
        float current = crop.getCurrentAngle();
        Log.i(CROP_TAG, "还原(旋转)：角度 " + current + "° → 转回 0°（只动角度，缩放/位移/框都不动；"
                + "当时 " + snapshot(crop) + "，框 " + fmtRect(cropRect()) + "）");
        Log.i(CROP_TAG, "还原：当前角度 " + current);
        // Rotating by the negated current angle brings it back to 0°; a zero angle is left alone.
        if (current != 0f) {
            crop.postRotate(-current);   // 转回 0°
        } else {
            Log.i(CROP_TAG, "还原(旋转)：本来就是 0°，不用转");
        }
        Log.i(CROP_TAG, "还原(旋转)完成：现在角度 " + crop.getCurrentAngle() + "（" + snapshot(crop)
                + "，框 " + fmtRect(cropRect()) + "）");
        Log.i(CROP_TAG, "还原完成，现在角度 " + crop.getCurrentAngle() + "（" + snapshot(crop) + "）");
        // resetZoomAndPan replaces the whole matrix, which carries no rotation; when it returns -1
        // (no bitmap or crop rect), only the rotation above has been undone, and no wrap follows.
        resetZoomAndPan();
    }

    /** 缩放页「还原」：把缩放、位移归回基准（不动旋转角/裁剪框），再贴正裁剪框。 */
    private void resetScaleAndPan() {
        Log.i(CROP_TAG, "还原(缩放)：缩放/位移回基准（不是转角度、也不动裁剪框；当时 " + snapshot(crop)
                + "，框 " + fmtRect(cropRect()) + "）");
        // The angle is read before the matrix is replaced, since the rebuilt matrix drops it.
        float angle = crop.getCurrentAngle();
        float scale = resetZoomAndPan();
        // The fresh matrix has no rotation, so the angle is turned back in before wrapping.
        crop.postRotate(angle);
        // Wrapping after the rotation is put back lets the image still cover the crop rect at that
        // angle.
        crop.setImageToWrapCropBounds();
        Log.i(CROP_TAG, "还原(缩放)完成：" + snapshot(crop) + "，框 " + fmtRect(cropRect())
                + "（基准缩放 " + fmt(scale) + "）");
    }

    /* ============ 当前哪个 tab ============
     * 两条判据都读（页签 isSelected + 刻度盘 visibility）：
     *   · 一方得不出 ⇒ 按得出的那条走；
     *   · 两方对不上 ⇒ 按 isSelected 走，并打警告方便日志排查；
     *   · 两方都得不出 ⇒ 按我们自己点击页签记下来的那份走，也没有就按缩放页。
     */
    private int currentTab() {
        int bySelected;
        // Checked in the order rotate, scale, ratio, so if more than one tab reports selected,
        // rotate wins.
        if (isSelected(R.id.state_rotate)) {
            bySelected = TAB_ROTATE;
        } else if (isSelected(R.id.state_scale)) {
            bySelected = TAB_SCALE;
        } else if (isSelected(R.id.state_aspect_ratio)) {
            bySelected = TAB_RATIO;
        } else {
            bySelected = TAB_UNKNOWN;
        }
        int byWheel;
        if (isShown(R.id.layout_rotate_wheel)) {
            byWheel = TAB_ROTATE;
        } else if (isShown(R.id.layout_scale_wheel)) {
            byWheel = TAB_SCALE;
        } else if (isShown(R.id.layout_aspect_ratio)) {
            byWheel = TAB_RATIO;
        } else {
            byWheel = TAB_UNKNOWN;
        }
        // The selected state wins over the visible wheel; example: nothing selected and the rotate
        // wheel visible gives TAB_ROTATE.
        int tab = bySelected != TAB_UNKNOWN ? bySelected : byWheel;
        if (tab == TAB_UNKNOWN) {
            // With both signals unknown, the tab last tapped is used, and TAB_SCALE if none was
            // recorded.
            tab = lastTab != TAB_UNKNOWN ? lastTab : TAB_SCALE;
        }
        // A conflict only adds a warning to the log; the result is already set from isSelected.
        String conflict = bySelected != TAB_UNKNOWN && byWheel != TAB_UNKNOWN && bySelected != byWheel
                ? " ⚠两条判据打架（isSelected=" + tabName(bySelected)
                        + "，刻度盘=" + tabName(byWheel) + "），按 isSelected 算"
                : "";
        Log.i(CROP_TAG, "当前页签 = " + tabName(tab) + "（isSelected=" + tabName(bySelected)
                + "，刻度盘=" + tabName(byWheel) + "，自己记的=" + tabName(lastTab)
                + "）" + conflict);
        return tab;
    }

    private boolean isSelected(int id) {
        View v = findViewById(id);
        // A missing view counts as not selected.
        return v != null && v.isSelected();
    }

    private boolean isShown(int id) {
        View v = findViewById(id);
        // Both INVISIBLE and GONE count as not shown.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /**
     * Any id other than the three tab views maps to TAB_UNKNOWN.
     */
    private static int tabOf(int id) {
        if (id == R.id.state_aspect_ratio) return TAB_RATIO;
        if (id == R.id.state_rotate) return TAB_ROTATE;
        if (id == R.id.state_scale) return TAB_SCALE;
        return TAB_UNKNOWN;
    }

    /**
     * Used only to build log text.
     */
    private static String tabName(int tab) {
        switch (tab) {
            case TAB_RATIO:  return "比例";
            case TAB_ROTATE: return "旋转";
            case TAB_SCALE:  return "缩放";
            default:         return "未知";
        }
    }

    /** 还原缩放/位移：把图摆到"恰好铺满裁剪框、居中"的基准。
     *  成功返回基准缩放倍数，没摆成返回 -1。 */
    private float resetZoomAndPan() {
        if (crop == null) {
            crop = pickCropView();
        }
        if (crop == null) return -1;   // 视图没拿到
        // Works from the view's bitmap size; the current matrix is not read.
        final Bitmap bmp = crop.getViewBitmap();
        final RectF cropRect = cropRect();
        // Returns -1 without touching the matrix when the bitmap or crop rect is missing or the
        // rect has no area.
        if (bmp == null || cropRect == null || cropRect.width() <= 0 || cropRect.height() <= 0) {
            Log.w(CROP_TAG, "还原缩放：拿不到图或裁剪框（图=" + bmp + " 框=" + cropRect + "），这一半跳过");
            return -1;
        }
        final float bmpW = bmp.getWidth(), bmpH = bmp.getHeight();
        // 基准缩放：让图铺满裁剪框
        final float scale = Math.max(cropRect.width() / bmpW, cropRect.height() / bmpH);
        final float pl = crop.getPaddingLeft(), pt = crop.getPaddingTop();   // 图视图 padding
        // 图中心对准框中心，减掉视图 padding 就是绘制矩阵的平移量
        final float left = cropRect.centerX() - bmpW * scale / 2 - pl;
        final float top = cropRect.centerY() - bmpH * scale / 2 - pt;
        final Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate(left, top);
        // Any running animation is cancelled before the matrix is replaced.
        crop.cancelAllAnimations();
        crop.setImageMatrix(m);
        Log.i(CROP_TAG, "缩放置回基准 " + fmt(scale) + "（图 " + (int) bmpW + "x" + (int) bmpH
                + "，框 " + fmt(cropRect.width()) + "x" + fmt(cropRect.height())
                + "，图视图 padding " + fmt(pl) + "x" + fmt(pt) + "），位移置 ("
                + fmt(left) + "," + fmt(top) + ")");
        return scale;
    }

    /* ============ 裁剪框几何；日志诊断用 ============ */

    /** 当前裁剪框。先从 activity 布局拿，拿不到再查 fragment 的布局 */
    private RectF cropRect() {
        try {
            UCropView v = findViewById(R.id.ucrop);
            if (v != null && v.getOverlayView() != null) {
                RectF r = v.getOverlayView().getCropViewRect();
                // An empty rect from the activity layout is passed over, and the fragment's layout
                // is tried next.
                if (r != null && r.width() > 0 && r.height() > 0) return r;
            }
        } catch (Throwable t) {
            Log.w(CROP_TAG, "从 activity 布局里拿裁剪框失败，退回 fragment 那条", t);
        }
        try {
            UCropFragment f = (UCropFragment) getSupportFragmentManager().findFragmentByTag("UCropFragment");
            if (f != null && f.getView() != null) {
                UCropView v = f.getView().findViewById(R.id.ucrop);
                // This path returns the rect even when it is empty; resetZoomAndPan checks width
                // and height itself.
                if (v != null && v.getOverlayView() != null) return v.getOverlayView().getCropViewRect();
            }
        } catch (Throwable t) {
            Log.w(CROP_TAG, "从 fragment 里拿裁剪框失败", t);
        }
        return null;
    }

    private String snapshot(GestureCropImageView c) {
        float[] v = new float[9];
        // The translation comes from the matrix values; angle and scale come from the view's own
        // getters.
        c.getImageMatrix().getValues(v);
        return "角度 " + fmt(c.getCurrentAngle())
                + "，缩放 " + fmt(c.getCurrentScale())
                + "，位移 (" + fmt(v[Matrix.MTRANS_X]) + "," + fmt(v[Matrix.MTRANS_Y]) + ")";
    }

    private static String fmtRect(RectF r) {
        // A null rect prints as a fixed text rather than throwing.
        if (r == null) return "拿不到";
        return "[" + fmt(r.left) + "," + fmt(r.top) + "][" + fmt(r.right) + "," + fmt(r.bottom) + "] "
                + fmt(r.width()) + "x" + fmt(r.height());
    }

    private static String fmt(float v) {
        // Locale.US keeps the decimal point as "." whatever the device locale.
        return String.format(Locale.US, "%.3f", v);   // 固定三位小数
    }

}

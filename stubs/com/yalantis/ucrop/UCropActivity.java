/*
 * Stand-in for uCrop's crop screen (see UCrop): shows the source image under a crop box, with a
 * ratio, a rotate and a scale tab, and writes the image inside the box to the destination in the
 * format and quality of the options.
 */
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;
import com.yalantis.ucrop.view.widget.AspectRatioTextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {
    private static final int[] TABS = {R.id.state_aspect_ratio, R.id.state_rotate, R.id.state_scale};
    private static final int[] PANELS = {R.id.layout_aspect_ratio, R.id.layout_rotate_wheel, R.id.layout_scale_wheel};
    private static final String[] RATIO_TITLES = {"原图", "1:1", "3:4", "4:3", "9:16", "16:9"};
    private static final float[][] RATIOS = {{0, 0}, {1, 1}, {3, 4}, {4, 3}, {9, 16}, {16, 9}};

    private GestureCropImageView cropView;
    private Uri output;
    private Bitmap.CompressFormat format;
    private int quality;
    private int activeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ucrop_activity_photobox);
        ViewGroup controls = findViewById(R.id.controls_wrapper);
        getLayoutInflater().inflate(R.layout.ucrop_controls, controls, true);

        Intent in = getIntent();
        output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        String formatName = in.getStringExtra(UCrop.Options.COMPRESSION_FORMAT);
        format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
        quality = in.getIntExtra(UCrop.Options.COMPRESSION_QUALITY, 90);
        activeColor = in.getIntExtra(UCrop.Options.ACTIVE_CONTROLS_COLOR, 0xFFF5660C);
        getWindow().setStatusBarColor(in.getIntExtra(UCrop.Options.STATUS_BAR_COLOR, 0xFF000000));
        findViewById(R.id.toolbar).setBackgroundColor(in.getIntExtra(UCrop.Options.TOOLBAR_COLOR, 0xFFFFFFFF));
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(in.getStringExtra(UCrop.Options.TOOLBAR_TITLE));
        title.setTextColor(in.getIntExtra(UCrop.Options.TOOLBAR_WIDGET_COLOR, 0xFF000000));
        // The FREE_STYLE_CROP option is never read here, unlike uCrop, which lets the crop box be
        // resized by touch when that option is set.
        if (in.getBooleanExtra(UCrop.Options.HIDE_BOTTOM_CONTROLS, false)) controls.setVisibility(View.GONE);

        UCropView ucrop = findViewById(R.id.ucrop);
        ucrop.getOverlayView().setShowCropGrid(in.getBooleanExtra(UCrop.Options.SHOW_CROP_GRID, true));
        cropView = ucrop.getCropImageView();

        for (int tab : TABS) findViewById(tab).setOnClickListener(v -> selectTab(v.getId()));
        selectTab(R.id.state_aspect_ratio);
        addRatioChips();

        try {
            // The whole image is decoded at full size on the calling thread. uCrop instead loads
            // it in a background task and samples large images down.
            cropView.setImageBitmap(load(in.getParcelableExtra(UCrop.EXTRA_INPUT_URI)));
        } catch (Throwable t) {
            finishWithError(t);
        }
    }

    private Bitmap load(Uri source) throws IOException {
        try (InputStream is = getContentResolver().openInputStream(source)) {
            Bitmap b = BitmapFactory.decodeStream(is);
            if (b == null) throw new IOException("读不出这张图: " + source);
            b.setDensity(Bitmap.DENSITY_NONE);
            return b;
        }
    }

    /** Selects the tab and shows its panel alone. */
    private void selectTab(int id) {
        for (int i = 0; i < TABS.length; i++) {
            boolean on = TABS[i] == id;
            View tab = findViewById(TABS[i]);
            tab.setSelected(on);
            tab.setBackgroundColor(on ? (activeColor & 0x00FFFFFF) | 0x40000000 : 0);
            findViewById(PANELS[i]).setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    private void addRatioChips() {
        LinearLayout box = findViewById(R.id.layout_aspect_ratio);
        for (int i = 0; i < RATIOS.length; i++) {
            FrameLayout chip = new FrameLayout(this);
            AspectRatioTextView text = new AspectRatioTextView(this, RATIO_TITLES[i], RATIOS[i][0], RATIOS[i][1]);
            if (i == 0) text.setTextColor(activeColor);
            chip.addView(text, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            chip.setOnClickListener(v -> {
                for (int j = 0; j < box.getChildCount(); j++) {
                    ((TextView) ((ViewGroup) box.getChildAt(j)).getChildAt(0)).setTextColor(0xFF12151A);
                }
                text.setTextColor(activeColor);
                cropView.setTargetAspectRatio(text.getAspectRatio(false));
                cropView.setImageToWrapCropBounds();
            });
            box.addView(chip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /** Writes the image inside the crop box to the destination and finishes with it. */
    protected void cropAndSaveImage() {
        // Cropping, encoding and writing all happen synchronously on the calling thread, unlike
        // uCrop, which runs the crop in a background task.
        try {
            Bitmap cropped = cropView.crop();
            try (OutputStream os = getContentResolver().openOutputStream(output)) {
                if (!cropped.compress(format, quality, os)) throw new IOException("编码失败: " + format);
            }
            // The result carries only the output URI. uCrop also puts the crop's aspect ratio,
            // image size and offsets into the result.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
            finish();
        } catch (Throwable t) {
            finishWithError(t);
        }
    }

    private void finishWithError(Throwable t) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, t));
        finish();
    }
}

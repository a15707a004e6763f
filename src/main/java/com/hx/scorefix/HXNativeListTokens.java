/*
 * Fixed constants for the native list UI: two ratios, text sizes, corner radii and colours, read
 * as static fields because the class cannot be instantiated.
 */
package com.hx.scorefix;

/**
 * Colour and size tokens for the native list UI.
 */
public final class HXNativeListTokens {
    private HXNativeListTokens() {
    }

    /**
     * The ratios are plain fractions, 0.245 and 0.68; what they scale is decided by the code that
     * reads them.
     */
    public static final float listBottomInsetRatio = 0.245f;
    public static final float listMaxHeightRatio = 0.68f;
    public static final float cardRadius = 14f;
    /**
     * Colours are packed ARGB ints, and the leading 0xFF byte makes each one fully opaque, so
     * cardBg is opaque white.
     */
    public static final int cardBg = 0xFFFFFFFF;
    public static final int cardStroke = 0xFFD8DCE3;

    public static final float titleSize = 18f;
    public static final float headerSize = 18f;
    public static final float emptySize = 18f;
    public static final float subtitleSize = 17f;
    public static final float bodySize = 17f;
    public static final float closeRadius = 10f;
    public static final int closeBg = 0xFFE6E6E6;
    public static final int closeStroke = 0xFFC0C0C0;

    public static final int titleColor = 0xFF12151A;
    public static final int bodyColor = 0xFF242A33;
    public static final int subtitleColor = 0xFF3B434E;
    public static final int metaColor = 0xFF5B6470;
    public static final int mutedColor = 0xFF8A93A0;
    public static final int countColor = 0xFF6A7381;
    public static final int separatorColor = 0xFFD2D4D8;
    public static final int rowSeparatorColor = 0xFFE4E8EF;
    public static final int pressedColor = 0xFFEDEFF3;
}

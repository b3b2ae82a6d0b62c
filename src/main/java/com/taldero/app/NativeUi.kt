/*
 * Builds simple screens in code instead of from layouts. Helpers create a vertical panel, a title,
 * body text and styled buttons, and install wraps the panel in a scrolling view that fills the
 * window. The usual order is panel, then addView for each part, then install, which pads the panel
 * for system bars and cutouts as insets arrive. All sizes go through dp so spacing scales with
 * screen density, and every screen uses the same shared background and text colours.
 */
package com.taldero.app

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.Gravity
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object NativeUi {
    const val BACKGROUND_COLOR = 0xFF061326.toInt()
    const val TEXT_COLOR = 0xFFDCECF6.toInt()
    const val MUTED_COLOR = 0xFF9FB5C8.toInt()

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 12 dp gives 12 × 2.75
     * + 0.5 = 33.5, which truncates to 33.
     */
    fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density + .5f).toInt()

    fun panel(activity: Activity) = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    fun title(activity: Activity, text: String) = TextView(activity).apply {
        this.text = text
        textSize = 24f
        setTextColor(TEXT_COLOR)
        // Keeps the current typeface family and only adds bold.
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, 0, 0, dp(activity, 12))
    }

    fun copy(activity: Activity, text: String = "") = TextView(activity).apply {
        this.text = text
        textSize = 17f
        setTextColor(TEXT_COLOR)
        // Adds 3 dp of extra space between lines and keeps the normal line multiplier.
        setLineSpacing(dp(activity, 3).toFloat(), 1f)
        setPadding(0, dp(activity, 8), 0, dp(activity, 8))
    }

    fun button(activity: Activity, label: String, primary: Boolean = false, onClick: () -> Unit) = Button(activity).apply {
        text = label
        styleButton(activity, this, primary)
        setOnClickListener { onClick() }
    }

    /**
     * Primary wins when both primary and danger are set, because the when checks primary first.
     * Primary buttons use the background colour for their text so it stands out against the
     * gradient.
     */
    fun styleButton(activity: Activity, button: Button, primary: Boolean = false, danger: Boolean = false) {
        button.isAllCaps = false
        button.textSize = 17f
        button.setTextColor(if (primary) BACKGROUND_COLOR else TEXT_COLOR)
        // Both are needed: minHeight sets the TextView's own height limit, and minimumHeight sets
        // the View's minimum used in measuring.
        button.minHeight = dp(activity, 52)
        button.minimumHeight = dp(activity, 52)
        button.setPadding(dp(activity, 18), dp(activity, 14), dp(activity, 18), dp(activity, 14))
        val content = GradientDrawable().apply {
            cornerRadius = dp(activity, 22).toFloat()
            when {
                primary -> {
                    orientation = GradientDrawable.Orientation.LEFT_RIGHT
                    colors = intArrayOf(0xFFA8E5FA.toInt(), 0xFF70D1F2.toInt())
                }
                danger -> {
                    setColor(0xFF572B36.toInt())
                    setStroke(dp(activity, 1), 0xFF995263.toInt())
                }
                else -> {
                    setColor(0xFF183954.toInt())
                    setStroke(dp(activity, 1), 0xFF426985.toInt())
                }
            }
        }
        // With no mask layer, the ripple is clipped to the shape of the content drawable, so it
        // keeps the rounded corners.
        button.background = RippleDrawable(ColorStateList.valueOf(0x3376BAE3), content, null)
        // Clearing the tint stops a theme tint from recolouring the custom background.
        button.backgroundTintList = null
        // These params assume the button goes into a LinearLayout. Each button fills the width and
        // has 12 dp above it.
        button.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(activity, 12) }
    }

    fun install(activity: Activity, panel: LinearLayout, center: Boolean = false) {
        val scroll = @Suppress("DEPRECATION") ScrollView(activity).apply {
            setBackgroundColor(BACKGROUND_COLOR)
            // isFillViewport stretches the panel to at least the visible height, which lets center
            // take effect when the content is short.
            isFillViewport = true
            addView(panel)
            if (center) panel.gravity = Gravity.CENTER_VERTICAL
            val padding = dp(activity, 24)
            // This base padding applies until the first insets arrive; after that the listener
            // sets the padding.
            panel.setPadding(padding, padding, padding, padding)
            setOnApplyWindowInsetsListener { _, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11 and later, system-bar and cutout insets are combined and added
                    // to the 24 dp base. For example, at density 2.75 the base is 66 px, so a 63
                    // px status bar gives a top padding of 129 px.
                    val inset = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                    panel.setPadding(padding + inset.left, padding + inset.top, padding + inset.right, padding + inset.bottom)
                } else {
                    // Older versions use the deprecated system window insets, which cover the
                    // system bars.
                    panel.setPadding(
                        padding + insets.systemWindowInsetLeft,
                        padding + insets.systemWindowInsetTop,
                        padding + insets.systemWindowInsetRight,
                        padding + insets.systemWindowInsetBottom
                    )
                }
                // Returns the insets unconsumed so other views can still use them.
                insets
            }
        }
        activity.setContentView(scroll)
    }
}

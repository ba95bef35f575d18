package expo.modules.downloadssaver

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A Dynamic-Island-style indicator anchored to the display cutout:
 *
 *   - CONFIGURE: grey chip with a spinning arc.
 *   - COMPLETE: the chip turns green and a checkmark draws in.
 *   - FAILED: the chip turns red and an X draws in.
 *
 * All modes render the SAME underlying pill (chip glyph on the left, label on the right) so the
 * island morphs in place between states. When [invisible] is set only a 1x1 placeholder is created.
 */
@Suppress("DEPRECATION")
internal class IslandIndicator(
  private val activity: Context,
  private val invisible: Boolean,
  private val hostWindow: Window? = null,
) {
  private val handler = Handler(Looper.getMainLooper())
  private val dp = activity.resources.displayMetrics.density

  private fun px(v: Int): Int = (v * dp).toInt()

  val view: View
  private val glyph = GlyphView(activity)
  private val label = TextView(activity)
  private val chipBg = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(CHIP_IDLE) }

  // The animated pill; stays null in invisible mode.
  private var pill: View? = null

  init {
    configureWindow()
    if (invisible) {
      view = View(activity).apply { layoutParams = ViewGroup.LayoutParams(1, 1) }
    } else {
      view = FrameLayout(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, -2) }
      styleViews()
      pill = buildPill(view as FrameLayout)
    }
  }

  // Make the island window span the real display and let content sit behind the hardware
  // cutout, so the pill can be anchored to what is genuinely drawn inside the notch.
  private fun configureWindow() {
    val w = hostWindow ?: return
    w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    // Not touchable, so touches pass through to whatever is underneath the island.
    w.addFlags(
      WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
      WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
    )
    w.setGravity(Gravity.TOP or Gravity.START)
    val a = w.attributes
    a.width = if (invisible) 1 else ViewGroup.LayoutParams.MATCH_PARENT
    a.height = if (invisible) 1 else ViewGroup.LayoutParams.WRAP_CONTENT
    // The pill's coordinates come from screen-space cutout rects. They only line up because the
    // window sits at 0,0 and may lay out into the cutout and past the screen limits.
    a.x = 0; a.y = 0
    a.dimAmount = 0f
    if (invisible) a.alpha = 0f
    if (android.os.Build.VERSION.SDK_INT >= 30) {
      a.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    } else if (android.os.Build.VERSION.SDK_INT >= 28) {
      a.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    w.attributes = a
  }

  private fun styleViews() {
    label.setTextColor(0xFFF5F5F7.toInt())
    label.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    label.letterSpacing = 0.01f
    label.isSingleLine = true
    label.ellipsize = TextUtils.TruncateAt.END
    label.includeFontPadding = false
    // The label is a fixed 46dp wide, so text shrinks from 13sp down to 8sp before it is
    // ellipsized.
    label.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_SP)
  }

  // The hardware "hole". Bounding rect is in SCREEN space, not island space.
  private fun readHole(): Rect? {
    // Below API 30 no hole is read, so the pill is centred in the status bar.
    if (android.os.Build.VERSION.SDK_INT < 30) return null
    return try {
      val display = (activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(0)
      val cutout = display?.cutout ?: return null
      val dm = activity.resources.displayMetrics
      // Pick the first cutout rect that touches the top edge (within 4dp), is non-empty, is
      // narrower than 40% of the screen and is shorter than a sixth of it. Wider or taller cutouts
      // give no hole, and the status-bar fallback layout is used.
      cutout.boundingRects.firstOrNull { r ->
        r.top <= px(4) && r.width() > 0 && r.height() > 0 &&
          r.width() < dm.widthPixels * 0.4 && r.height() < dm.heightPixels / 6
      }
    } catch (_: Exception) { null }
  }

  /**
   * ONE pill for all three modes (configure · complete · fail), morphed in place.
   * Anchored to the real hole; the chip glyph is a fixed LEFT slot and the label a fixed RIGHT slot
   * so only the contents swap and the island never slides.
   */
  private fun buildPill(root: FrameLayout): View {
    val dm = activity.resources.displayMetrics
    val hole = readHole()
    // Height of the platform status bar, read from its dimen resource. If the resource is missing,
    // 24dp is used instead.
    val sha = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
    val statusH = if (sha != 0) activity.resources.getDimensionPixelSize(sha) else px(24)
    val sw = dm.widthPixels

    // Height is a fixed capsule roughly the status-bar height.
    val pillH = px(36)
    val wingW = px(4)
    val chip = pillH - px(8)
    val textW = px(46)
    val gap = px(10)
    val groupGap = px(7)
    val chipTextGap = px(6)

    val holeCx = hole?.centerX() ?: (sw / 2)
    val holeW = hole?.width() ?: 0
    // A hole within 32dp of the screen's horizontal centre counts as centred.
    val centered = hole != null && kotlin.math.abs(holeCx - sw / 2) <= px(32)

    val chipSize: Int
    val pillW: Int
    val pillX: Int
    val chipX: Int
    val textX: Int
    if (hole != null && centered) {
      // Centred notch: chip+text sit left of the hole and the pill ends just past its right side.
      chipSize = px(40)
      val sideW = wingW + chipSize + px(6)
      // The right end reaches at least half the pill height past the hole centre, so the rounded
      // end clears the hole. At density 3 with pillH 108 and a 90px hole: max(54, 45 + 9) = 54.
      val reach = Math.max(pillH / 2, holeW / 2 + px(3))
      val rightEdge = holeCx + reach
      // Clamped so the pill never starts closer than 4dp to the left screen edge.
      val leftEdge =(hole.left - (sideW + textW + px(8)))
        .coerceAtLeast(px(4))
      chipX = wingW; textX = wingW + chipSize + px(6)
      pillX = leftEdge
      pillW = rightEdge - leftEdge
    } else if (hole != null) {
      // Notch near an edge: HUG the real hole, just wider (hole width + small margins). Chip+text
      // sit beside the hole on the side facing the screen centre.
      chipSize = px(50)
      val slabEdgeM = px(6)
      val contentW = slabEdgeM + chipSize + textW + gap
      val pad = px(2)
      // At density 1 with a 30px hole: 7 + 30 + 6 + (6 + 50 + 46 + 10) + 2 = 157.
      pillW = groupGap + holeW + chipTextGap + contentW + pad
      if (holeCx < sw / 2) {
        // Hole near the LEFT edge: hang the chip+text immediately to the hole's right and let the
        // pill extend right from the hole's left.
        val edgeX = (hole.left - px(6)).coerceAtLeast(px(4))   // just left of the hole
        pillX = edgeX
        // chipX is relative to pillX. hole.right - edgeX is the hole width plus 6dp, so the chip
        // starts groupGap to the right of the hole.
        chipX = hole.right - edgeX + groupGap
        textX = chipX + chipSize + px(6)
      } else {
        // Hole near the RIGHT edge: the chip+text sit to the hole's left, with the pill clamped
        // to the display.
        pillX = (hole.right + px(6) - pillW).coerceAtMost(sw - pillW - px(4))
        chipX = wingW
        textX = chipX + chipSize + px(6)
      }
    } else {
      chipSize = px(50)
      chipX = wingW
      textX = wingW + chipSize + px(6)
      // At density 1: textX = 4 + 50 + 6 = 60, so pillW = 10 + 60 + 46 = 116, centred at (sw -
      // 116) / 2.
      pillW = gap + textX + textW
      pillX = (sw - pillW) / 2
    }

    // Vertically centred on the hole, or placed within the status bar when there is no hole.
    val pillY = hole?.let { Math.max(px(3), it.centerY() - pillH / 2) }
      ?: Math.max(px(6), (statusH - pillH) / 2 + px(2))

    val body = RectF(pillX.toFloat(), pillY.toFloat(), (pillX + pillW).toFloat(), (pillY + pillH).toFloat())
    val bodyR = pillH / 2f
    val toeR = px(8).toFloat()
    val shapeView = IslandShape(activity).apply { configure(null, body, bodyR, toeR, dp) }

    // chip: capsule holding the glyph (centred); the label sits to its right
    chipBg.cornerRadius = chip / 2f
    val chipView = FrameLayout(activity).apply {
      background = chipBg
      glyph.layoutParams = FrameLayout.LayoutParams(px(20), px(20), Gravity.CENTER)
      addView(glyph)
    }
    label.gravity = Gravity.CENTER_VERTICAL or Gravity.START

    // The shape view paints the pill body; the container reaches below the pill to leave room
    // for its drop shadow.
    val extraB = px(14)
    // The container spans from the window top down to the pill, plus 14dp of room. The shadow
    // reaches about 11dp below the body (3dp offset plus 8dp radius).
    val totalH = pillY + pillH + extraB
    // Don't clip the pill's shadow overflow.
    val containerLp = FrameLayout.LayoutParams(-1, totalH)
    val container = FrameLayout(activity).apply {
      clipChildren = false
      // The shape view covers the whole container because body is in absolute container
      // coordinates.
      addView(shapeView, FrameLayout.LayoutParams(-1, totalH))
      // The chip is chipSize wide but only pillH - 8dp tall, vertically centred in the pill.
      addView(chipView, FrameLayout.LayoutParams(chipSize, chip, Gravity.TOP or Gravity.START).apply {
        leftMargin = pillX + chipX; topMargin = pillY + (pillH - chip) / 2
      })
      addView(label, FrameLayout.LayoutParams(textW, pillH, Gravity.TOP or Gravity.START).apply {
        leftMargin = pillX + textX; topMargin = pillY
      })
    }
    root.addView(container, containerLp)
    // Bounce in from the notch itself, not the middle of the screen.
    container.pivotX = holeCx.toFloat()
    container.pivotY = (pillY + pillH / 2).toFloat()
    return container
  }

  // ── public state machine ───────────────────────────────────────────────────

  fun show(text: String) {
    label.text = text
    // The glyph is never attached in invisible mode, so its spinner would never be cancelled.
    if (!invisible) glyph.setMode(GlyphView.MODE_CONFIGURE, animate = false)
    // First show: bounce the pill's scale in (its OvershootInterpolator brings the pop).
    val p = pill ?: return
    // Start hidden and shrunk. The animation is posted so it runs after the first layout pass.
    p.alpha = 0f; p.scaleX = 0.45f; p.scaleY = 0.45f
    p.post {
      p.animate().alpha(1f).scaleX(1f).scaleY(1f)
        .setDuration(280).setInterpolator(OvershootInterpolator(1.05f)).start()
    }
  }

  /** Transition to COMPLETE, then hold briefly and call [then]. */
  fun ok(text: String, then: () -> Unit) {
    setState(GlyphView.MODE_COMPLETE, text)
    // CONFIRM and REJECT haptic constants exist only from API 30.
    if (android.os.Build.VERSION.SDK_INT >= 30) try {
      view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    } catch (_: Exception) {}
    hold(750, then)
  }

  /** Transition to FAILED, then hold a beat and call [then]. */
  fun fail(text: String, then: () -> Unit) {
    setState(GlyphView.MODE_FAILED, text)
    if (android.os.Build.VERSION.SDK_INT >= 30) try {
      view.performHapticFeedback(HapticFeedbackConstants.REJECT)
    } catch (_: Exception) {}
    hold(1900, then)
  }

  fun dismiss(then: () -> Unit) = hold(0, then)

  // ── internals ──────────────────────────────────────────────────────────────

  private fun setState(state: Int, text: String) {
    if (invisible) return
    glyph.setMode(state, animate = true)
    chipBg.setColor(when (state) { GlyphView.MODE_COMPLETE -> CHIP_OK; GlyphView.MODE_FAILED -> CHIP_FAIL; else -> CHIP_IDLE })
    // Cross-fade the label; the chip recolour + draw-on is the morph itself.
    if (label.text.toString() != text) {
      label.alpha = 0f
      label.text = text
      label.animate().alpha(1f).setDuration(140).start()
    }
  }

  private fun hold(ms: Long, then: () -> Unit) {
    val p = pill
    // In invisible mode the callback runs synchronously, with no delay or fade.
    if (invisible || p == null) { (then)(); return }
    // The callback fires ms + 190ms after the call, once the fade-out ends. dismiss() still waits
    // for the fade.
    handler.postDelayed({
      p.animate().alpha(0f).scaleX(0.7f).scaleY(0.7f)
        .setDuration(190).setInterpolator(AccelerateInterpolator())
        .withEndAction { then() }.start()
    }, ms)
  }

  // The chip glyph: a spinning arc while configuring, a draw-on checkmark on complete, an X on failed.
  private class GlyphView(ctx: Context) : View(ctx) {
    companion object { const val MODE_CONFIGURE = 0; const val MODE_COMPLETE = 1; const val MODE_FAILED = 2 }
    private val d = ctx.resources.displayMetrics.density
    private var mode = MODE_CONFIGURE
    private var rot = 0f
    private var progress = 1f   // 0→1 stroke draw-on for the check / X
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
      strokeWidth = 1.9f * d
    }
    private val oval = RectF()
    private val check = Path()
    private val partial = Path()
    private val pm = PathMeasure()

    private val spinner = ValueAnimator.ofFloat(0f, 360f).apply {
      duration = 900; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
      addUpdateListener { rot = it.animatedValue as Float; invalidate() }
    }
    private val drawAnim = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 280; interpolator = DecelerateInterpolator()
      addUpdateListener { progress = it.animatedValue as Float; invalidate() }
    }

    fun setMode(m: Int, animate: Boolean) {
      mode = m
      if (m == MODE_CONFIGURE) {
        drawAnim.cancel(); progress = 1f
        // Calling show() again keeps the current rotation instead of restarting the spinner.
        if (!spinner.isStarted) spinner.start()
      } else {
        spinner.cancel()
        // Without animation the check or X is drawn complete at once.
        if (animate) drawAnim.start() else progress = 1f
      }
      invalidate()
    }

    override fun onDetachedFromWindow() { spinner.cancel(); drawAnim.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
      val w = width.toFloat(); val h = height.toFloat()
      val cx = w / 2f; val cy = h / 2f
      // The half-dp inset keeps the anti-aliased edge of the circle inside the view bounds.
      val r = minOf(w, h) / 2f - d * 0.5f
      when (mode) {
        MODE_CONFIGURE -> {
          fillP.color = 0x1FFFFFFF
          c.drawCircle(cx, cy, r, fillP)
          val pad = d * 4.5f
          oval.set(pad, pad, w - pad, h - pad)
          line.color = 0x33FFFFFF
          // A faint full ring acts as the track. The bright 100° arc drawn over it rotates with
          // rot.
          c.drawArc(oval, 0f, 360f, false, line)
          line.color = 0xFFFFFFFF.toInt()
          c.drawArc(oval, rot, 100f, false, line)
        }
        MODE_COMPLETE -> {
          fillP.color = 0x3334D399
          c.drawCircle(cx, cy, r, fillP)
          line.color = 0xFF34D399.toInt()
          check.reset()
          // check strokes drawn on via a PathMeasure segment
          check.moveTo(w * 0.29f, h * 0.53f); check.lineTo(w * 0.44f, h * 0.67f); check.lineTo(w * 0.72f, h * 0.36f)
          pm.setPath(check, false)
          partial.reset()
          // progress is a fraction of the whole check's length. At 0.5 the short first stroke is
          // done and the long stroke has only started.
          pm.getSegment(0f, pm.length * progress, partial, true)
          c.drawPath(partial, line)
        }
        else -> {
          fillP.color = 0x33F87171
          c.drawCircle(cx, cy, r, fillP)
          line.color = 0xFFF87171.toInt()
          // X drawn from the top corners downward
          val a = w * 0.33f; val b = w * 0.67f
          val span = (b - a)
          // Both diagonals grow together from the top corners. Width is used for both axes, which
          // matches the square 20dp glyph layout.
          c.drawLine(a, a, a + span * progress, a + span * progress, line)
          c.drawLine(b, a, b - span * progress, a + span * progress, line)
        }
      }
    }
  }

  // Paints the island body: matte black, with an outer drop shadow carrying the depth and a
  // barely-there hairline rim.
  private class IslandShape(ctx: Context) : View(ctx) {
    private val path = Path()
    // Flat matte black fill; the depth comes from the outer drop shadow below, not a gradient.
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt(); style = Paint.Style.FILL }
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x26FFFFFF; style = Paint.Style.STROKE }

    /**
     * The drop shadow set in configure() is a Paint shadow layer on a path. Hardware-accelerated
     * canvases before API 28 only render shadow layers on text, so this view draws in software.
     */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

    // [cap]  optional cap unioned onto the top of the body; null = one plain capsule.
    // [body] the island slab.
    fun configure(cap: RectF?, body: RectF, bodyR: Float, fillet: Float, density: Float) {
      path.reset()
      // Full-rounded pill slab.
      path.addRoundRect(body, bodyR, bodyR, Path.Direction.CW)
      if (cap != null) {
        val capR = cap.width() / 2f
        val capPath = Path().apply {
          addRoundRect(cap, floatArrayOf(capR, capR, capR, capR, 0f, 0f, 0f, 0f), Path.Direction.CW)
        }
        path.op(capPath, Path.Op.UNION)
      }
      // Concave fillets where each side of the cap meets the top of the body, unioned so cap and
      // body form one continuous shape.
      if (cap != null) {
        val top = body.top
        val below = top + 1f
        val above = top - fillet
        val span = 2f * fillet
        val leftFillet = Path()
        leftFillet.moveTo(cap.left + 1f, below)
        leftFillet.lineTo(cap.left + 1f, above)
        leftFillet.lineTo(cap.left, above)
        leftFillet.arcTo(RectF(cap.left - span, top - span, cap.left, top), 0f, 90f)
        leftFillet.lineTo(cap.left - fillet, below)
        leftFillet.close()
        path.op(leftFillet, Path.Op.UNION)
        val rightFillet = Path()
        rightFillet.moveTo(cap.right - 1f, below)
        rightFillet.lineTo(cap.right - 1f, above)
        rightFillet.lineTo(cap.right, above)
        rightFillet.arcTo(RectF(cap.right, top - span, cap.right + span, top), 180f, -90f)
        rightFillet.lineTo(cap.right + fillet, below)
        rightFillet.close()
        path.op(rightFillet, Path.Op.UNION)
      }
      // Outer drop shadow gives the island float/depth without brightening the area it covers.
      fill.setShadowLayer(8f * density, 0f, 3f * density, 0x66000000)
      rim.strokeWidth = 0.75f * density
      invalidate()
    }

    override fun onDraw(c: Canvas) {
      c.drawPath(path, fill)
      c.drawPath(path, rim)
    }
  }

  companion object {
    private const val CHIP_IDLE = 0xFF3A3A3E.toInt()
    private const val CHIP_OK   = 0xFF17402F.toInt()
    private const val CHIP_FAIL = 0xFF4A2024.toInt()
  }
}

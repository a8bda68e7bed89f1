/*
 * Wraps a RelativeLayout so that it shrinks while a finger is down and grows back on release, and
 * can fire its own click when released. Each constructor first makes the view clickable; the two
 * that take an AttributeSet then read the elastic_* attributes through setTypeArray, which
 * overwrites the defaults. The touch flow keeps one animator at a time: every new DOWN or UP
 * cancels the running scale animation before starting the next one. The optional manual click at
 * release is controlled by useNativeClick.
 */
package free.turbo.unlimited.unblockvpn.catvpn.ui.widgets

import android.content.Context
import android.content.res.TypedArray
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPropertyAnimatorCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout

import free.turbo.unlimited.unblockvpn.catvpn.R

class ElasticLayoutEx : RelativeLayout {

    /**
     * Only delegates to the base class, so listeners set here are the ones performClick triggers
     * on release.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        super.setOnClickListener(listener)
    }

    /**
     * Holds the scale animation that is currently running, so the next DOWN or UP can cancel it
     * and a reversed animation never competes with it.
     */
    private var animator: ViewPropertyAnimatorCompat? = null
    /**
     * When true, release does not call performClick here, and clicks are left to the base class's
     * own touch handling.
     */
    private var useNativeClick = false

    constructor(context: Context) : super(context) {
        initClickable()
        isClickable = true
    }

    /**
     * The property initializers below run before this body, so readAttributes sees the defaults
     * and keeps them for any attribute the XML omits.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initClickable()
        this.readAttributes(attributeSet)
    }

    /**
     * Passing defStyleAttr lets attributes that are not in the XML come from the theme's default
     * style before the field defaults apply.
     */
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        initClickable()
        this.readAttributes(attributeSet, defStyleAttr)

    }

    private fun initClickable() {
        isClickable = true
    }

    private fun readAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ElasticLayout)
        this.setTypeArray(typedArray)
    }

    private fun readAttributes(attrs: AttributeSet, defStyleAttr: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ElasticLayout, defStyleAttr, 0)
        this.setTypeArray(typedArray)
    }

    private var elasticity = 3
    private var pressedScale = 0.9f
    /**
     * Fallback tint; replaced only when the layout sets elastic_color.
     */
    private var color = ContextCompat.getColor(this.context,R.color.colorPrimary)
    private var duration = 500

    /**
     * Each getter takes the current field as its default, so an attribute that is absent leaves
     * the initializer value in place; for example, with no elastic_scale, pressedScale stays 0.9.
     */
    private fun setTypeArray(array: TypedArray) {
        this.elasticity = array.getInt(R.styleable.ElasticLayout_elastic_elasticity, this.elasticity)
        this.color = array.getInt(R.styleable.ElasticLayout_elastic_color, this.color)
        this.pressedScale = array.getFloat(R.styleable.ElasticLayout_elastic_scale, this.pressedScale)
        this.duration = array.getInt(R.styleable.ElasticLayout_elastic_duration, this.duration)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {

            if (animator != null) {
                animator?.cancel()
                animator = null
            }

            // pressedScale, e.g. 0.9, shrinks the view to 90% while pressed, over duration ms,
            // 500 by default.
            animator = ViewCompat.animate(this)
                .setDuration(duration.toLong())
                .scaleX(pressedScale)
                .scaleY(pressedScale)
                .setInterpolator(LinearInterpolator())

            // withLayer renders the view into a hardware layer only while the scale runs, so
            // children are not redrawn on every frame.
            animator?.withLayer()
                ?.start()


        } else if (event.action == MotionEvent.ACTION_UP) {
            // Cancelling here stops a shrink that is still running, so the grow-back starts from
            // whatever scale the view has reached.
            if (animator != null) {
                animator?.cancel()
                animator = null
            }

            // The release animation always returns to full size, 1.0, over the same duration as
            // the press.
            animator = ViewCompat.animate(this)
                .setDuration(duration.toLong())
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(LinearInterpolator())

            animator?.withLayer()
                ?.start()

            if (!useNativeClick) {
                performClick()
            }

        }
        // The event is always passed on afterwards, so children and the base class still receive
        // every touch, including DOWN and UP.
        return super.dispatchTouchEvent(event)
    }

    fun setUseNativeClick(useNativeClick: Boolean) {
        this.useNativeClick = useNativeClick
    }


}

package com.lannelio.fplan.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.lannelio.fplan.api.app.ILanneLioPlanPresenter

/**
 * A [FrameLayout] that hosts the view of an [ILanneLioPlanPresenter].
 */
public class LanneLioView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The currently attached plan presenter, if any. */
    public var presenter: ILanneLioPlanPresenter? = null
        private set

    /**
     * Adds [presenter]'s view to this layout, replacing any previous content.
     * Throws if a presenter is already attached.
     */
    public fun attachPresenter(presenter: ILanneLioPlanPresenter) {
        // A second attach throws IllegalStateException. The presenter is never cleared here, so a
        // view takes one presenter for its lifetime.
        check(this.presenter == null) { "LanneLioView already has a presenter" }
        this.presenter = presenter
        // Existing children are removed so the presenter's view is the only content.
        removeAllViews()
        addView(presenter.view)
    }
}

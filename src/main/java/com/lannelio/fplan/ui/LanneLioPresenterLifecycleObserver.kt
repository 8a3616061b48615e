package com.lannelio.fplan.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle observer that cleans up the presenter when its lifecycle owner is destroyed.
 *
 *  - detaches the message listener;
 *  - disposes the presenter unless it holds preloaded plan info;
 *  - unregisters itself from the bound lifecycle.
 */
internal class LanneLioPresenterLifecycleObserver(
    private val presenter: LanneLioPresenter
) : DefaultLifecycleObserver {

    override fun onDestroy(owner: LifecycleOwner) {
        // Stop delivering messages once the owner is destroyed.
        presenter.removeMessageListener()

        // Presenters holding preloaded plan info are not disposed here.
        if (presenter.preloadedPlanInfo == null) {
            // A presenter holding preloaded plan info stays alive past this owner's destruction.
            presenter.dispose()
        }

        // Clearing boundLifecycle afterwards makes a repeated onDestroy skip removeObserver.
        presenter.boundLifecycle?.removeObserver(this)
        presenter.boundLifecycle = null
    }
}

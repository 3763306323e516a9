/*
 * Builds a MeshPresenter from the fragment's context and routes its face-update and no-face
 * callbacks to the fragment; context!! throws if the fragment is detached.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter

internal class MeshPresenterFactory(
        private val fragment: LightSpotViewFragment
) : () -> MeshPresenter {
    override fun invoke(): MeshPresenter {
        val presenter = MeshPresenter(fragment.context!!)
        presenter.onFacesUpdatedListener = fragment::onFacesUpdatedListener
        presenter.onNoFacesFound = fragment::onNoFacesFound
        return presenter
    }
}

package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

class AutoSelfieGLDialogInitView11(private val initView1: AutoSelfieGLDialogInitView1) : Function0<Unit> {


    override fun invoke() {
        postRefresh()
    }

    // Applies the background blur filter as dirt on the result filter, then re-renders.
    private fun postRefresh() {
        // Posted so it runs later on the dialog's queue. A null listener skips setDirt, but a
        // render is still requested.
        initView1.dialog.post { initView1.dialog.onProgressChangeListener?.resultFilter?.setDirt(initView1.dialog.onProgressChangeListener?.filterBackgroundBlurPresenter?.filter) ; initView1.dialog.gpuImage?.requestRender();}
    }
}

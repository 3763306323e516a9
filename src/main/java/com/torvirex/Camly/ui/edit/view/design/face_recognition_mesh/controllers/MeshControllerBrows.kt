/*
 * Holds the top-level brow constant browsYScale, fixed at 2f.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

val browsYScale = 2f

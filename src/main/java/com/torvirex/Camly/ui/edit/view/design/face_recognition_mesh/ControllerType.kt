/*
 * Enumerates controller kinds grouped by the prefixes brows, eye, nose and mouth, each with scale,
 * rotate and move variants, plus mouthSmile and a standalone autoSelfie. Inserting or reordering
 * constants changes their ordinal values and their declaration order.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

enum class ControllerType {
    browsScale,
    browsScaleAll,
    browsScaleHorisontal,
    browsScaleVertical,
    browsRotate,
    browsMoveX,
    browsMoveXX,
    browsMoveYY_cross,
    browsMoveY,

    eyeScale,
    eyeScaleAll,
    eyeScaleHorisontal,
    eyeScaleVertical,
    eyeRotate,
    eyeMoveX,
    eyeMoveXX,
    eyeMoveY,

    noseScale,
    noseScaleAll,
    noseScaleHorisontal,
    noseScaleVertical,
    noseRotate,
    noseMoveX,
    noseMoveY,

    mouthSmile,
    mouthScale,
    mouthScaleAll,
    mouthScaleHorisontal,
    mouthScaleVertical,
    mouthRotate,
    mouthMoveX,
    mouthMoveXX,
    mouthMoveY,


    autoSelfie
}

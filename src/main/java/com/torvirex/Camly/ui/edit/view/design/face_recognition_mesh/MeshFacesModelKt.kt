/*
 * Maps each controller type to its visible slider range, written as whole percentages and returned
 * as float fractions.
 */
@file:JvmName("MeshFacesModelKt")

package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

/**
 * Endpoints are ints multiplied by 0.01f, so eyeScale's -40..40 yields -0.4f..0.4f.
 */
fun getVisibleRangeByControllerType(controllerType: ControllerType?): ClosedFloatingPointRange<Float> {
    // A null type, or any type not listed here, falls to the else branch and gets -100..100
    // percent.
    val range = when (controllerType) {
        ControllerType.browsScale -> (-40 .. 40)
        ControllerType.browsScaleAll -> (-50 .. 50)
        ControllerType.browsScaleVertical -> (-50 .. 50)
        ControllerType.browsScaleHorisontal -> (-50 .. 50)
        ControllerType.browsRotate -> (-50 .. 50)
        ControllerType.browsMoveXX -> (-30 .. 30)
        ControllerType.browsMoveY -> (-30 .. 30)
        ControllerType.browsMoveYY_cross -> (-30 .. 30)

        ControllerType.eyeScale -> (-40 .. 40)
        ControllerType.eyeRotate -> (-50 .. 50)
        ControllerType.eyeMoveY -> (-30 .. 30)
        ControllerType.eyeScaleAll -> (-30 .. 30)
        ControllerType.eyeMoveXX -> (-30 .. 30)
        ControllerType.eyeScaleVertical -> (-50 .. 50)
        ControllerType.eyeScaleHorisontal -> (-30 .. 30)

        // noseScale has the widest range: -200..200 percent becomes -2.0f..2.0f.
        ControllerType.noseScale -> (-200 .. 200)
        ControllerType.noseMoveY -> (-30 .. 30)
        ControllerType.noseMoveX -> (-30 .. 30)
        ControllerType.noseRotate -> (-20 .. 20)
        ControllerType.noseScaleAll -> (-30 .. 30)
        ControllerType.noseScaleVertical -> (-30 .. 30)
        ControllerType.noseScaleHorisontal -> (-30 .. 30)

        // autoSelfie is the only listed type that starts at zero, so its value can't go negative.
        ControllerType.autoSelfie -> (0 .. 200)
        else -> (-100..100)
    }

    // ranges are given in percent
    return (range.first *0.01f)..(range.last *0.01f)
}

/*
 * One pass in AntiAcneSettings.iterations, filled by Gson from JSON.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.acne

class Iteration(var template:String, var defectSizePercent:Double, var sensitivity:Double, var color:String) {
}

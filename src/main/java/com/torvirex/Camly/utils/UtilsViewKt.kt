/*
 * Resolves a Context to its Activity, BaseActivity, EditActivity or HomeActivity through Utils, as
 * extension properties and as function forms. The extension and nullable-parameter functions would
 * get the same JVM name and signature, so each @JvmName gives them distinct names. @file:JvmName
 * fixes the class name Java uses.
 */
@file:JvmName("UtilsViewKt")

package com.torvirex.Camly.utils

import android.app.Activity
import android.content.Context

import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.HomeActivity

val Context._activity: Activity? get() = Utils.getActivity(this)
val Context._baseActivity: BaseActivity? get() = Utils.getBaseActivity(this)
val Context._editActivity: EditActivity? get() = Utils.getEditActivity(this)
val Context._homeActivity: HomeActivity? get() = Utils.getHomeActivity(this)

// The same lookups in the call forms the callers use: context.get_editActivity(), get_editActivity(context)
@JvmName("activityOf")
fun Context.get_activity(): Activity? = _activity
/**
 * A null context returns null without calling Utils.
 */
@JvmName("activityOfNullable")
fun get_activity(context: Context?): Activity? = context?._activity
@JvmName("editActivityOf")
fun Context.get_editActivity(): EditActivity? = _editActivity
@JvmName("editActivityOfNullable")
fun get_editActivity(context: Context?): EditActivity? = context?._editActivity
@JvmName("baseActivityOf")
fun Context.get_baseActivity(): BaseActivity? = _baseActivity

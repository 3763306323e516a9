/*
 * Declares a public class with no fields or methods.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

public class GeomUtils {
}

package com.torvirex.Camly.ui.edit.view.filter.packsPanel

/**
 * A divider row of the pack list, tinted in its pack's colour.
 */
class CollapsePackDivider(val color: Int)

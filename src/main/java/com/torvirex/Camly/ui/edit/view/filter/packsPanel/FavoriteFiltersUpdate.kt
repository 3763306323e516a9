package com.torvirex.Camly.ui.edit.view.filter.packsPanel

/**
 * EventBus event: a filter was added to or removed from the favourites.
 */
class FavoriteFiltersUpdate

/*
 * Wraps a bundle in a ShopItemModel marked not bought with an empty price, until price updates
 * fill it.
 */
package com.torvirex.Camly.ui.shop;

import com.torvirex.Camly.service.model.FilterPacks;

public class ShopItemMapper {
    public static ShopItemModel create(FilterPacks.Bundle bundle, ShopActivity activity) {

        ShopItemModel model = new ShopItemModel(bundle);
        model.setByed(false);
        model.setPrice("");


        return model;
    }
}

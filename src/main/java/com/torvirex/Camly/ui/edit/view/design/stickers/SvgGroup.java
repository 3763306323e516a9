/*
 * Holds one sticker group: its item asset paths, cover, tint color, grid columns, and the store
 * data (name, price, free and share flags) that the shop fills in. Items can be added one at a
 * time or loaded from an assets folder, which keeps only numbered SVG files and sorts the list by
 * that number.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.content.Context;
import android.content.res.Configuration;

import com.torvirex.Camly.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SvgGroup {
    /**
     * -1 means no tint color; callers treat any other value as a colored group.
     */
    private int color = -1;
    /**
     * Base column count for a portrait phone; getColumnsCount(Context) scales it up.
     */
    private int columnsCount = 3;
    private List<String> items = new ArrayList<>();
    private String cover;

    private String systemName;
    private boolean isForShare = false;
    private boolean isFree = false;
    /**
     * Null until billing details arrive; priceValue and the currency code stay 0 and empty until
     * then.
     */
    private String price = null;
    private double priceValue = 0;
    private String priceCurrencyCode = "";

    public void addItem(String item){
        items.add(item);
    }

    /**
     * Appends matching files and then sorts the whole list, including items added earlier through
     * addItem. An IO error while listing is printed and leaves the items as they were.
     */
    public void addItemsFromAssets(final String assetPath, Context context){
        String[] files = new String[0];
        try {
            files = context.getAssets().list(assetPath);

            for (String file : files){
                if (file.matches("\\d*.svg")){
                    items.add(assetPath + "/" + file);
                }
            }

            // Compares file numbers as integers so that 2.svg comes before 10.svg, which a plain
            // string sort would reverse.
            Collections.sort(items, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    o1 = o1.substring(o1.lastIndexOf('/') + 1);
                    o1 = o1.replaceAll(".svg", "");

                    o2 = o2.substring(o2.lastIndexOf('/') + 1);
                    o2 = o2.replaceAll(".svg", "");

                    int number1 = Integer.parseInt(o1);
                    int number2 = Integer.parseInt(o2);

                    return Integer.compare(number1, number2);
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getColor() {
        return color;
    }

    public int getColumnsCount() {
        return columnsCount;
    }

    /**
     * Doubles the count for landscape and again for tablets: a base of 3 gives 3 on a portrait
     * phone, 6 in landscape or on a portrait tablet, and 12 on a landscape tablet.
     */
    public int getColumnsCount(Context context) {
        int orientationMultiplier = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
        int tabletMultiplier = context.getResources()
                .getBoolean(R.bool.isTablet) ? 2 : 1;

        return getColumnsCount() * orientationMultiplier * tabletMultiplier;
    }

    public String getCover() {
        return cover;
    }

    /**
     * Returns the list held by the group itself, so changes made by callers show up in this group.
     */
    public List<String> getItems() {
        return items;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public String getSystemName() {
        return systemName;
    }

    public boolean isForShare() {
        return isForShare;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColumnsCount(int columnsCount) {
        this.columnsCount = columnsCount;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setForShare(boolean forShare) {
        isForShare = forShare;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}

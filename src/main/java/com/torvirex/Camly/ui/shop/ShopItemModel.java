/*
 * Wraps a filter bundle with shop data: a display price, a numeric price and currency code, and
 * its own bought and synchronized flags, all set from outside. The system name and the all-packs
 * checks are worked out from the bundle's packs, so a bundle holding one pack can stand in for
 * that pack.
 */
package com.torvirex.Camly.ui.shop;

import android.text.TextUtils;

import com.torvirex.Camly.service.model.FilterPacks;

public class ShopItemModel extends FilterPacks.Bundle {
	private String price;
	private boolean isSynchronized;
	private boolean isByed;
	private double priceValue;
	private String priceCurrencyCode;

	public ShopItemModel() {
		super();
	}

	public ShopItemModel(FilterPacks.Bundle data) {
		super(data);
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

	@Override
	public String getSystemName() {
		// A null or empty bundle name falls back to the single pack's name. That fallback is
		// itself empty when there are zero packs or several.
		if (TextUtils.isEmpty(super.getSystemName())) {
			return getSystemNameForSinglePack();
		} else {
			return super.getSystemName();
		}
	}

	public String getSystemNameForSinglePack() {
		if (getPacks() != null && getPacks().size() == 1) {
			return getPacks().get(0).getSystemName();
		} else {
			return "";
		}
	}

	/**
	 * True when packs are null or empty, since the loop never runs; otherwise false as soon as one
	 * pack isn't bought. This check is independent of the isByed field.
	 */
	public boolean isAllPacksByed() {
		if (getPacks() != null && getPacks().size() > 0) {
			for (FilterPacks.Pack pack : getPacks()) {
				if (!pack.isByed()) return false;
			}
		}

		return true;
	}

	/**
	 * Same rule as isAllPacksByed: having no packs counts as all synchronized.
	 */
	public boolean isAllPacksSynchronized() {
		if (getPacks() != null && getPacks().size() > 0) {
			for (FilterPacks.Pack pack : getPacks()) {
				if (!pack.isSynchronized()) return false;
			}
		}

		return true;
	}

	public boolean isByed() {
		return isByed;
	}

	public boolean isSynchronized() {
		return isSynchronized;
	}

	public void setByed(boolean byed) {
		isByed = byed;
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

	public void setSynchronized(boolean aSynchronized) {
		isSynchronized = aSynchronized;
	}

	@Override
	public String toString() {
		return "ShopItemModel{" +
				"price='" + price + '\'' +
				", isSynchronized=" + isSynchronized +
				", isByed=" + isByed +
				", priceValue=" + priceValue +
				", priceCurrencyCode='" + priceCurrencyCode + '\'' +
				", name='" + getName() +
				"'} " + super.toString();
	}
}

package com.evletix.fwatch.data;

public final class RailInfo {

	public String productId;
	public String brand;
	public Double unitPrice;
	public Double originalPrice;
	public Integer quantity;
	public Integer stock;
	public String priceCode;
	public String label;

	public final String getLabel() {
		return label == null ? "" : label;
	}

	/**
	 * Never returns null. A missing brand yields an empty string.
	 */
	public final String getBrand() {
		return brand == null ? "" : brand;
	}

	/**
	 * Never returns null. A missing priceCode yields the fixed code "1000".
	 */
	public final String getPriceText() {
		return priceCode == null ? "1000" : priceCode;
	}
}

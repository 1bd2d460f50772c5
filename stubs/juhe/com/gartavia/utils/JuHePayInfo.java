// Stands in for the JuHe aggregation host: only what JuHeSdkContainer_TorlaVia uses, plus setters a host fills it with.
package com.gartavia.utils;

public class JuHePayInfo {
	private String juHeOrderId;
	private String productName;
	private String productPrice;

	public String getJuHeOrderId() {
		return juHeOrderId;
	}

	public void setJuHeOrderId(String juHeOrderId) {
		this.juHeOrderId = juHeOrderId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(String productPrice) {
		this.productPrice = productPrice;
	}
}

/*
 * Wraps a product's details given as a JSON string, parsing it once at construction and rejecting
 * input without a productId or type. Each getter reads one key from the parsed object, so a
 * missing key yields an empty string, NaN or zero rather than an error.
 */
package com.pn.sdk.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {

  private final String productDetailsJsonStr;
  private final JSONObject detailsJsonObj;

  /**
   * Throws JSONException when the text is not a JSON object, and IllegalArgumentException when
   * productId or type is absent or empty, so every constructed instance has both.
   */
  public ProductDetails(String jsonSkuDetails) throws JSONException {
    productDetailsJsonStr = jsonSkuDetails;
    detailsJsonObj = new JSONObject(productDetailsJsonStr);
    if (TextUtils.isEmpty(detailsJsonObj.optString("productId"))) {
      throw new IllegalArgumentException("productId cannot be empty.");
    }
    if (TextUtils.isEmpty(detailsJsonObj.optString("type"))) {
      throw new IllegalArgumentException("ProductType cannot be empty.");
    }
  }

  public String getTitle() {
    return detailsJsonObj.optString("title");
  }

  public String getDescription() {
    return detailsJsonObj.optString("description");
  }

  public String getProductId() {
    return detailsJsonObj.optString("productId");
  }

  public String getProductType() {
    return detailsJsonObj.optString("type");
  }

  /**
   * @return Formatted price including its currency sign, such as: £4.99
   */
  public String getDisplayPrice() {
    return detailsJsonObj.optString("displayPrice");
  }

  public String getPriceSymbol(){
    return detailsJsonObj.optString("price_symbol");
  }

  /**
   * Returns the price as a double
   */
  public double getPrice() {
    return detailsJsonObj.optDouble("price");
  }

  /**
   * Returns the price_amount_micros
   */
  public long getPriceAmountMicros() {
    return detailsJsonObj.optLong("price_amount_micros");
  }

  /**
   * Returns the price_currency_code
   */
  public String getPriceCurrencyCode() {
    return detailsJsonObj.optString("price_currency_code");
  }

  @Override
  public String toString() {
    return productDetailsJsonStr;
  }

  /**
   * Returns the same parsed object the getters read, so changes made through it show in later
   * getter results but not in toString.
   */
  public JSONObject getDetailsJsonObj() {
    return detailsJsonObj;
  }
}

/*
 * Turns Google Play Billing product details into the SDK's ProductDetails. It copies the id and
 * type into a JSON object, adds price, currency and text fields taken from the first offer, and
 * then passes the JSON to the ProductDetails constructor. formatPrice and getPriceDouble derive
 * the display string and the numeric price from the same micros amount, and both are public for
 * direct use. Conversion failures are logged and become null items, which the list conversion
 * drops.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.BillingClient;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts Google Play Billing product details to the SDK's ProductDetails.
 */
public class ProductDetailsHelper {

  static final private String TAG = "PnSDK ProductDetailsHelper";

  public static List<ProductDetails> convertToPnProductDetailsList(
      List<com.android.billingclient.api.ProductDetails> list) {

    // Null or empty input yields null rather than an empty list, while a non-empty input whose
    // items all fail to convert yields an empty list.
    if (null == list || list.size() == 0) return null;

    List<ProductDetails> pnProductDetailsList = new ArrayList<>();
    for (com.android.billingclient.api.ProductDetails productDetails : list) {
      ProductDetails productDetailsItem = convertToPnProductDetails(productDetails);
      // Items that fail to convert are skipped, so the result can be shorter than the input and
      // positions need not line up.
      if (null != productDetailsItem) {
        pnProductDetailsList.add(productDetailsItem);
      }
    }

    return pnProductDetailsList;
  }

  /**
   * Convert GPBL ProductDetails class type to: PnProductDetails class type
   *
   * @param productDetails GPBL ProductDetails
   */
  private static ProductDetails convertToPnProductDetails(
      com.android.billingclient.api.ProductDetails productDetails) {

    if (null == productDetails) {
      PnLog.e(TAG, "convertToPnProductDetails productDetails cannot be null");
      return null;
    }

    ProductDetails pnProductDetails = null;
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("productId", productDetails.getProductId());
      jsonObject.put("type", productDetails.getProductType());

      //inapp
      if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
        com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails offerDetails =
            productDetails.getOneTimePurchaseOfferDetails();
        if (null != offerDetails) {

          long priceAmountMicros = offerDetails.getPriceAmountMicros();
          String priceCurrencyCode = offerDetails.getPriceCurrencyCode();
          jsonObject.put("displayPrice", formatPrice(priceAmountMicros, priceCurrencyCode));
          jsonObject.put("price", getPriceDouble(priceAmountMicros));

          jsonObject.put("price_symbol", PnUtils.getCurrencySymbol(priceCurrencyCode));
          jsonObject.put("price_amount_micros", priceAmountMicros);
          jsonObject.put("price_currency_code", priceCurrencyCode);

          jsonObject.put("title", productDetails.getTitle());
          jsonObject.put("description", productDetails.getDescription());
        }
      }

      //subs
      if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {

        List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails> offerDetailsList =
            productDetails.getSubscriptionOfferDetails();
        if (null != offerDetailsList && offerDetailsList.size() > 0) {

          // Only the first subscription offer and the first pricing phase of that offer supply the
          // price, whatever other offers or phases exist.
          com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails offerDetails0 =
              offerDetailsList.get(0);
          long priceAmountMicros =
              offerDetails0.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
          String priceCurrencyCode =
              offerDetails0.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
          jsonObject.put("displayPrice", formatPrice(priceAmountMicros, priceCurrencyCode));
          jsonObject.put("price", getPriceDouble(priceAmountMicros));

          jsonObject.put("price_symbol", PnUtils.getCurrencySymbol(priceCurrencyCode));
          jsonObject.put("price_amount_micros", priceAmountMicros);
          jsonObject.put("price_currency_code", priceCurrencyCode);

          jsonObject.put("title", productDetails.getTitle());
          jsonObject.put("description", productDetails.getDescription());
        }
      }

      // The constructor can also throw IllegalArgumentException for an empty id or type; that is
      // not a JSONException, so it passes through this catch to the caller.
      pnProductDetails = new ProductDetails(jsonObject.toString());
    } catch (JSONException e) {
      PnLog.e(TAG, "ProductDetails convertTo PnProductDetails error:" + e.getMessage());
      e.printStackTrace();
    }

    return pnProductDetails;
  }

  /**
   * Format price, eg:
   * &#64;param:priceAmountMicros 1000000
   * &#64;param:priceCurrencyCode USD
   * &#64;return: $1
   */
  public static String formatPrice(long priceAmountMicros, String priceCurrencyCode) {
    PnLog.d(TAG, "formatPrice()");

    String formattedPrice = "-";
    String tmpStr;
    // The two-decimal pattern rounds half-even, so 1999999 micros (1.999999) formats as 2.00
    // before trimming.
    DecimalFormat df = new DecimalFormat("0.00");

    try {
      PnLog.d(TAG, "格式化价格：formatPrice(" + priceAmountMicros + "," + priceCurrencyCode + ")");

      double calcPrice = (double) priceAmountMicros / 1000000;
      tmpStr = df.format(calcPrice);
      // Whole amounts lose their decimals while any remaining fraction is reformatted to two
      // places. For example, 1000000 micros gives 1.00, then 1, then 1. 1500000 micros gives 1.50,
      // then 1.5, then 1.50 again. Zero comes out as 0.
      if (tmpStr.indexOf(".") > 0) {
        tmpStr = tmpStr.replaceAll("0+?$", "");//去掉多余的0
        tmpStr = tmpStr.replaceAll("[.]$", "");//如最后一位是.则去掉
        if (tmpStr.indexOf(".") > 0) {
          tmpStr = df.format(Double.valueOf(tmpStr));
        }
      }

      String currencySymbol = PnUtils.getCurrencySymbol(priceCurrencyCode);
      formattedPrice = currencySymbol + tmpStr;
    } catch (Exception e) {
      PnLog.e(TAG, "格式化价格：货币符号发生错误> ");
      e.printStackTrace();

      // Any exception in the block above, such as from the symbol lookup, leaves a zero or
      // negative amount as the dash placeholder. A positive amount falls back to the plain
      // two-decimal number, with no trimming and no symbol.
      if (priceAmountMicros > 0) {
        double dPrice = ((double) priceAmountMicros / 1000000);
        try {
          tmpStr = df.format(dPrice);
          formattedPrice = tmpStr;
        } catch (Exception e1) {
          formattedPrice = "--";
          e1.printStackTrace();
        }
      }
    }

    PnLog.d(TAG, "格式化价格：formatPrice>> " + formattedPrice);
    return formattedPrice;
  }

  /**
   * Get double price, truncated to two decimals
   *
   * &#64;param:priceAmountMicros
   * &#64;return: double
   */
  public static double getPriceDouble(long priceAmountMicros) {
    double calcPrice = (double) priceAmountMicros / 1000000;

    try {
      // Going through String.valueOf gives BigDecimal the short decimal form of the double. So
      // 1999999 micros (1.999999) truncates to 1.99, whereas formatPrice shows 2.
      BigDecimal priceDecimal = new BigDecimal(String.valueOf(calcPrice));
      double truncatedPrice = priceDecimal.setScale(2, BigDecimal.ROUND_DOWN).doubleValue();

      PnLog.d(TAG, "getPriceDouble(" + priceAmountMicros + ") >> " + truncatedPrice);
      return truncatedPrice;
    } catch (Exception e) {
      PnLog.e(TAG, "getPriceDouble()发生异常：");
      e.printStackTrace();
    }

    // Reached only when the conversion throws, so a 0 here cannot be told apart from a real zero
    // price.
    return 0;
  }
}

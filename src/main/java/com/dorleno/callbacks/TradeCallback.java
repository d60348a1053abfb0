/*
 * Parses a trade response into a TradeInfo from the whole object and a TradeRiskItemInfo from its
 * "risk_item" string, then posts both in one TradeEvent. Any decoding or parsing failure is
 * printed and posts nothing.
 */
package com.dorleno.callbacks;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dorleno.entity.TradeInfo;
import com.dorleno.entity.TradeRiskItemInfo;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.event.TradeEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeCallback extends ApiCallback {
    @Override
    public void onResponse(ApiResponse response) {
        // IDENTITY naming means JSON keys must match the Java field names exactly.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        JSONObject json = (JSONObject) response.getData();
        try {
            TradeInfo tradeInfo = gson.fromJson(json.toString(), TradeInfo.class);
            // "risk_item" arrives URL-encoded with escaped quotes; decode and unescape before parsing.
            TradeRiskItemInfo riskItemInfo = gson.fromJson(URLDecoder.decode(json.getString("risk_item"), "UTF-8").replace("\\",""), TradeRiskItemInfo.class);
            // Example: a risk_item of %7B%5C%22a%5C%22%3A1%7D decodes to {\"a\":1}, and dropping
            // every backslash, including any inside string values, leaves {"a":1} for Gson.
            de.greenrobot.event.EventBus.getDefault().post(new TradeEvent(tradeInfo, riskItemInfo));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }
}

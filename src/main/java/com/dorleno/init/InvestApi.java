package com.dorleno.init;

import android.content.Context;

import com.dorleno.api.HttpRequest;
import com.dorleno.callbacks.AccountBanksCallback;
import com.dorleno.callbacks.BooleanResultCallback;
import com.dorleno.callbacks.TradeCallback;

import org.json.JSONObject;

public class InvestApi {
    public void fetchCashInfo(Context application) {
        HttpRequest.create().setMethod("GET").setUrl("/invest/semi-cash")
                .execute(JSONObject.class, new AccountBanksCallback());
    }

    /**
     * Sends money, and cs as "account", to get a recharge link; TradeCallback handles the
     * response.
     */
    public void requestRecharge(Context application, Double money, String cs, String tdr) {
        HttpRequest.create().setMethod("POST")
                .addParam("money", money).addParam("account", cs)
                .setUrl("/invest/semi-recharge-link")
                .execute(JSONObject.class, new TradeCallback());
    }

    public void deleteCashAccount(Context application, Integer cs) {
        // cs is unboxed to build the path, so a null cs throws before any request is built; cs 12
        // gives "/invest/accountcash/12".
        HttpRequest.create().setMethod("DELETE").setUrl("/invest/accountcash/" + Integer.toString(cs.intValue()))
                .execute(JSONObject.class, new BooleanResultCallback());
    }
}

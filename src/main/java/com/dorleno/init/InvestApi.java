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
     * Sends money, and bankAccount as "account", to get a recharge link; TradeCallback handles the
     * response.
     */
    public void requestRecharge(Context application, Double money, String bankAccount, String tdr) {
        HttpRequest.create().setMethod("POST")
                .addParam("money", money).addParam("account", bankAccount)
                .setUrl("/invest/semi-recharge-link")
                .execute(JSONObject.class, new TradeCallback());
    }

    public void deleteCashAccount(Context application, Integer accountId) {
        // accountId is unboxed to build the path, so a null accountId throws before any request is
        // built; accountId 12 gives "/invest/accountcash/12".
        HttpRequest.create().setMethod("DELETE").setUrl("/invest/accountcash/" + Integer.toString(accountId.intValue()))
                .execute(JSONObject.class, new BooleanResultCallback());
    }
}

/*
 * Turns the "accountBanks" array of an API response into a list of AccountBankObject and posts it
 * on the EventBus as a BankListEvent. A missing key or malformed entries are printed, and then no
 * event is posted.
 */
package com.dorleno.callbacks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.entity.AccountBankObject;
import com.dorleno.event.BankListEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBanksCallback extends ApiCallback {
    @Override
    public void onResponse(ApiResponse response) {
        // An anonymous TypeToken subclass keeps the generic element type that erasure would drop,
        // so Gson builds AccountBankObject items instead of plain maps.
        Type type = new TypeToken<ArrayList<AccountBankObject>>(){}.getType();
        Gson gson = new GsonBuilder().create();
        JSONObject json = (JSONObject) response.getData();
        try {
            List<AccountBankObject> bankInfos = gson.fromJson(json.getJSONArray("accountBanks").toString(), type);
            de.greenrobot.event.EventBus.getDefault().post(new BankListEvent(bankInfos));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

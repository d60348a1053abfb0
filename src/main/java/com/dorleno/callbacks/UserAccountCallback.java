/*
 * Parses the "user" and "account" members of a response into a UserObject and an AccountObject and
 * posts them together in a UserAccountEvent.
 */
package com.dorleno.callbacks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dorleno.entity.AccountObject;
import com.dorleno.entity.UserObject;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.event.UserAccountEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountCallback extends ApiCallback {
    @Override
    public void onResponse(ApiResponse response) {
        Gson gson = new GsonBuilder().create();
        JSONObject json = (JSONObject) response.getData();
        try {
            // getString returns a nested object as its JSON text, which Gson then parses; a
            // missing key throws JSONException, so no event is posted unless both members exist.
            UserObject userObject = gson.fromJson(json.getString("user"), UserObject.class);
            AccountObject accountObject = gson.fromJson(json.getString("account"), AccountObject.class);
            de.greenrobot.event.EventBus.getDefault().post(new UserAccountEvent(userObject, accountObject));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

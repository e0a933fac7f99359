/*
 * Forwards the "referrer" string from a received broadcast to the server through
 * NetworkOperator.sendReferrer and logs the result. A broadcast with a null intent or without that
 * extra sends nothing.
 */
package com.sm.sdk.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sm.sdk.inapp.network.NetworkOperator;
import com.sm.sdk.inapp.network.SMVolley;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class SMTrackingReceiver extends BroadcastReceiver {
    private NetworkOperator networkoperator;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Same order as SmInAppSDK.init, SMVolley.init and then NetworkOperator init, so the
        // receiver does its own network setup instead of relying on the SDK having been set up in
        // this process.
        SMVolley.init(context);
        networkoperator = NetworkOperator.getInstance().init(context);
        if(intent != null){
            String referrer = intent.getStringExtra("referrer");
            if(referrer!=null){
                sendReferrer(referrer);
                Log.e("referrer", referrer);
            }
        }
    }

    private void sendReferrer(String referrer){
        networkoperator.sendReferrer(referrer, getSuccess(),getError());
    }

    private Response.ErrorListener getError(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only printed and never retried, unlike the registration report in
                // SCMService.
                error.printStackTrace();
            }
        };
    }

    private Response.Listener<JSONObject> getSuccess(){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("tracking", "Success");
            }
        };
    }

}

/*
 * Stand-in for com.twilio.voice.CallInvite of the Twilio Voice Android SDK, which cannot run
 * here. Voice.handleMessage builds it from a twilio.voice.call push: the call sid (twi_call_sid),
 * the caller (twi_from) and the custom parameters (the push's keys that do not start with twi_).
 * It is Parcelable so it can travel in intent extras. The sids that this process has seen
 * rejected or cancelled are kept in `ended`, shared by every copy of an invite: accepting such an
 * invite gives a Call that reports a connect failure; otherwise accept gives a Call that reports
 * connected (see Call).
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CallInvite implements Parcelable {
    static final Set<String> ended = ConcurrentHashMap.newKeySet();

    private final String callSid;
    private final String from;
    private final HashMap<String, String> customParameters;

    CallInvite(String callSid, String from, Map<String, String> customParameters) {
        this.callSid = callSid;
        this.from = from;
        this.customParameters = new HashMap<>(customParameters);
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getCustomParameters() {
        return new HashMap<>(customParameters);
    }

    public Call accept(Context context, Call.Listener listener) {
        if (ended.contains(callSid)) {
            return Call.failed(callSid, listener, new CallException("The call is no longer available."));
        }
        return Call.incoming(callSid, listener);
    }

    public void reject(Context context) {
        ended.add(callSid);
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeMap(customParameters);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override public CallInvite createFromParcel(Parcel source) {
            String callSid = source.readString();
            String from = source.readString();
            HashMap<String, String> parameters = new HashMap<>();
            source.readMap(parameters, String.class.getClassLoader(), String.class, String.class);
            return new CallInvite(callSid, from, parameters);
        }

        @Override public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}

package com.melvonia.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.webengage.sdk.android.WebEngage
import androidx.collection.ArrayMap
import x6.o_2

class MyFirebaseMessagingService:FirebaseMessagingService(){
    override fun c(remoteMessage:o_2){
        // The map is built once and stored in b, so later reads reuse it.
        if(remoteMessage.b == null){
            remoteMessage.b = ArrayMap<String,String>().apply{
                remoteMessage.a.also { bundle->
                    for(key in bundle.keySet()){
                        val xo_value = bundle.get(key)
                        // Only String values are copied; reserved "google." and "gcm." keys and
                        // the listed transport keys are left out.
                        if(xo_value is String
                            && !key.startsWith("google.")
                            && !key.startsWith("gcm.")
                            && key !in arrayOf("from","message_type","collapse_key")
                        ){
                            this.put(key,xo_value)
                        }
                    }
                }
            }
        }
        val data = remoteMessage.b
        // Only messages whose "source" is "webengage" are passed on; others are ignored here.
        if(data.containsKey("source") && "webengage"==data.getOrDefault("source", null)){
            WebEngage.get().receive(data)
        }
    }

    override fun d(token:String){
        // Each token received here replaces the WebEngage registration ID.
        WebEngage.get().setRegistrationID(token)
    }
}

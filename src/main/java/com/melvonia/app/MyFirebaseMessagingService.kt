/*
 * Receives push messages and new registration tokens and forwards them to WebEngage. When a
 * message has no data map, one is rebuilt from the raw bundle, keeping only String values under
 * non-reserved keys. A message is handed on only when its source entry equals "webengage".
 */
package com.melvonia.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.webengage.sdk.android.WebEngage
import androidx.collection.ArrayMap
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService:FirebaseMessagingService(){
    override fun onMessageReceived(remoteMessage:RemoteMessage){
        // The map is built once and stored in data, so later reads reuse it.
        if(remoteMessage.data == null){
            remoteMessage.data = ArrayMap<String,String>().apply{
                remoteMessage.bundle.also { bundle->
                    for(key in bundle.keySet()){
                        val value = bundle.get(key)
                        // Dropped entries are non-String values, keys starting with google. or
                        // gcm., and from, message_type and collapse_key.
                        if(value is String
                            && !key.startsWith("google.")
                            && !key.startsWith("gcm.")
                            && key !in arrayOf("from","message_type","collapse_key")
                        ){
                            this.put(key,value)
                        }
                    }
                }
            }
        }
        val data = remoteMessage.data
        if(data.containsKey("source") && "webengage"==data.getOrDefault("source", null)){
            WebEngage.get().receive(data)
        }
    }

    override fun onNewToken(token:String){
        WebEngage.get().setRegistrationID(token)
    }
}

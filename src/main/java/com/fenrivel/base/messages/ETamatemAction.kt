/*
 * Lists message actions, and Gson maps Login to and from "login".
 */
package com.fenrivel.base.messages

import com.google.gson.annotations.SerializedName

enum class ETamatemAction {

    @SerializedName("login")
    Login,

}

package com.fenrivel.base.messages

import com.google.gson.annotations.SerializedName as ActionName

enum class ETamatemAction {

    /**
     * "login" is the serialized name; renaming the constant keeps it.
     */
    @ActionName("login")
    Login,

}

package com.fenrivel.base.messages

import serialization.ActionName

enum class ETamatemAction {

    /**
     * "login" is the serialized name; renaming the constant keeps it.
     */
    @ActionName("login")
    Login,

}

package com.fenrivel.base.constants

/** Store errors as the page receives them: the constant's name is the code. */
enum class Error(val message: String) {
    /**
     * Renaming a constant changes the code the page receives, since the name is sent.
     */
    FailedToInitialiseStore("The store could not be reached"),
    FailedToInitiatePurchase("The purchase could not be started"),
    FailedToMakePurchase("The purchase could not be made"),
    PurchaseCancelled("The purchase was cancelled"),
}

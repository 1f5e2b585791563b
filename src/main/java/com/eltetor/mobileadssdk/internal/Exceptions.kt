/*
 * Exceptions for the ad SDK's failure cases, each with a fixed message so a failure is told apart
 * by its type. Only EmptyUrlException takes an argument.
 */
package com.eltetor.mobileadssdk.internal

class MissingAdIdentifierException : Exception("The ad identifier extra is missing")

class MissingUnitIdException : Exception("The unit id extra is missing")

class MissingAdModelException : Exception("No ad model is stored for this unit id and ad identifier")

class MissingMediaUrlException : Exception("The ad has no media URL")

class MissingLayoutException : Exception("The ad has no view to show")

class RestoreFailedException : Exception("The SDK config could not be restored")

class SdkConfigMissingException : Exception("The SDK config is missing after process death")

class SdkInitFailedException : Exception("The SDK could not be initialised")

class SdkSetupFailedException : Exception("The SDK could not be set up again")

class ShowFailedMessage : Exception("The ad could not be shown")

/**
 * The URL is quoted as given, so a null URL prints as null inside the quotes.
 */
class EmptyUrlException(url: String?) : Exception("The click URL is empty: \"$url\"")

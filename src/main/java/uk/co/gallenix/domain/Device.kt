package uk.co.gallenix.domain

/**
 * Both fields default to null, so Device() is an empty placeholder.
 */
data class Device(var name: String? = null, var event: String? = null)

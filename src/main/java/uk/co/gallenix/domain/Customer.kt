package uk.co.gallenix.domain

/**
 * Every field is optional, and each instance gets its own devices list holding one empty Device.
 */
data class Customer(
        var firstName: String? = null,
        var lastName: String? = null,
        var emailAddress: String? = null,
        var devices: MutableList<Device> = mutableListOf(Device())
)

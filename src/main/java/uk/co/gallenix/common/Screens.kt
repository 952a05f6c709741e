/*
 * ScreenUtil compares these names with AppContext.initScreen to size its dialog.
 */
package uk.co.gallenix.common

enum class Screens {
    Email, Dejavoo, DejavooConfig, PaymentSense, PaymentSenseConfig, Vantiv, VantivConfig, Registration, Settings
}

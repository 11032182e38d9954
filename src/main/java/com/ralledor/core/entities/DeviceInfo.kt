/*
 * Wraps the device id that SdkContext creates once and stores.
 */
package com.ralledor.core.entities

class DeviceInfo(val deviceId: String)

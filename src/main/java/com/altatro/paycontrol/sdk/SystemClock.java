package com.altatro.paycontrol.sdk;

/**
 * The device's wall clock, the one time synchronisation corrects.
 */
class SystemClock {
}

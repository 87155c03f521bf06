/*
 * Lists the three states that a DacCalibrationPoint can hold.
 */
package com.lanrevik.tcconfig.domain

enum class DacPointState { IDLE, STAGED, OK }

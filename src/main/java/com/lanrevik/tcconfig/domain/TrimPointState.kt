/*
 * Status of one trim calibration row; new rows start IDLE.
 */
package com.lanrevik.tcconfig.domain

enum class TrimPointState { IDLE, OK }

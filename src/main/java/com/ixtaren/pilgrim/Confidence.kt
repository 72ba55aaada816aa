/*
 * Confidence levels carried by a Visit, declared from NONE up to HIGH.
 */
package com.ixtaren.pilgrim

enum class Confidence { NONE, LOW, MEDIUM, HIGH }

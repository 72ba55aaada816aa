/*
 * Severity of a PilgrimEvent; only ERROR makes isFatal return true.
 */
package com.ixtaren.api.types.events

enum class EventLevel { INFO, WARNING, ERROR }

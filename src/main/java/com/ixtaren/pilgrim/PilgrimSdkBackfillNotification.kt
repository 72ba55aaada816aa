/*
 * Carries one visit to handleBackfillVisit.
 */
package com.ixtaren.pilgrim

class PilgrimSdkBackfillNotification(val visit: Visit)

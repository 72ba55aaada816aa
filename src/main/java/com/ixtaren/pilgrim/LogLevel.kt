package com.ixtaren.pilgrim

/** Declaration order is the threshold order. */
enum class LogLevel { ALL, DEBUG, INFO, WARN, ERROR }

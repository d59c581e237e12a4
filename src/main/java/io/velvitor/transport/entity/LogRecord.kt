/*
 * Log entry holding app package and version, source file and line, message, stack trace, date,
 * instance id and level; every field is mutable and null by default.
 */
package io.velvitor.transport.entity

import androidx.annotation.Keep

import java.util.Date

@Keep
data class LogRecord(
        var packageName: String? = null,
        var versionName: String? = null,
        var versionCode: Int? = null,
        var sourceFile: String? = null,
        var lineNumber: Int? = null,
        var message: String? = null,
        var stackTrace: String? = null,
        var date: Date? = null,
        var instanceId: String? = null,
        var level: String? = null
)

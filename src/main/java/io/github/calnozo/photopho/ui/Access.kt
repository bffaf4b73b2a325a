/*
 * Declares three access levels, None, Partial and Full, in that order.
 */
package io.github.calnozo.photopho.ui

enum class Access { None, Partial, Full }

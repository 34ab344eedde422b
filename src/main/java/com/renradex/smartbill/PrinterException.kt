/*
 * Printer failure with an optional code that the print handler checks.
 */
package com.renradex.smartbill

class PrinterException(message: String, val code: String? = null) : Exception(message)

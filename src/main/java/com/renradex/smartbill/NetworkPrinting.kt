package com.renradex.smartbill

/**
 * Failure code text; any PrinterException code reaches the page unchanged as "code".
 */
const val CODE_CONNECT = "CONNECT"

package com.garbevel.nsGooglePlay

import java.nio.charset.Charset

var TAG = "nsGooglePlay"
/**
 * Read as the default at each construction, so reassigning it affects only objects built
 * afterwards.
 */
var localizedItemsEncoding = Charset.forName("UTF-8")

package com.evnovia.app.web

import java.util.Base64

internal fun ByteArray.relayBase64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

internal fun String.relayBase64UrlBytes(): ByteArray = Base64.getUrlDecoder().decode(this)

/*
 * Sealed command set; its one case sends text to a nullable chat id.
 */
package com.evnovia.app.web

sealed interface WebCommand {
    data class SendMessage(val chatId: String?, val text: String) : WebCommand
}

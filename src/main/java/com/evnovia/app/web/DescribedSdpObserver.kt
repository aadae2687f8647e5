package com.evnovia.app.web

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Hands each SdpObserver callback to the matching lambda; a failure to create or to set a
 * description goes to onError with WebRTC's reason.
 */
internal class DescribedSdpObserver(
    private val onDescriptionReady: (SessionDescription) -> Unit = {},
    private val onDescriptionSet: () -> Unit = {},
    private val onError: (String?) -> Unit = {},
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = onDescriptionReady(description)

    override fun onSetSuccess() = onDescriptionSet()

    override fun onCreateFailure(error: String?) = onError(error)

    override fun onSetFailure(error: String?) = onError(error)
}

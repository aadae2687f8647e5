/*
 * Names each state a model can be in, including READY and ERROR.
 */
package com.evnovia.app.model

enum class ModelPhase {
    EMPTY,
    IMPORTING,
    DOWNLOADING,
    VERIFYING,
    LOADING,
    READY,
    ERROR,
}

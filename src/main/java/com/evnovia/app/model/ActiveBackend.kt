/*
 * Names a backend as one of two values, GPU or CPU; it has no AUTO value.
 */
package com.evnovia.app.model

enum class ActiveBackend { GPU, CPU }

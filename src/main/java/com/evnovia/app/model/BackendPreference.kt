/*
 * Three backend choices; AUTO has no counterpart in ActiveBackend, which holds only GPU and CPU.
 */
package com.evnovia.app.model

enum class BackendPreference { AUTO, GPU, CPU }

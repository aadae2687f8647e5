/*
 * Two status values a CreativePack can carry: AVAILABLE or PILOT.
 */
package com.evnovia.app.model

enum class CreativePackStatus { AVAILABLE, PILOT }

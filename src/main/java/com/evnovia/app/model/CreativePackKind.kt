/*
 * Two kinds a CreativePack can be: IMAGE or CLIP.
 */
package com.evnovia.app.model

enum class CreativePackKind { IMAGE, CLIP }

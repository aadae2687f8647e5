/*
 * A subclass of IOException, so any IOException handler also catches it.
 */
package com.evnovia.app.data

import java.io.IOException

class ModelStoreException(message: String, cause: Throwable? = null) : IOException(message, cause)

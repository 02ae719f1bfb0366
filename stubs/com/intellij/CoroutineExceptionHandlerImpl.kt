// Stand-in for the IDE's coroutine exception handler: logs the failure.
package com.intellij.openapi.application.impl

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CoroutineExceptionHandlerImpl : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) =
    Logger.getInstance(CoroutineExceptionHandlerImpl::class.java).error("$exception in $context")
}

// Stand-in for the IDE's application thread pool.
package com.intellij.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

fun getApplicationThreadPool(dispatchers: Dispatchers): CoroutineDispatcher = dispatchers.IO

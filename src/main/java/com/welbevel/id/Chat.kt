package com.welbevel.id

/**
 * One chat as Gson reads it without a type: a raw map of chat, name, picture and created_at.
 */
typealias Chat = Map<*, *>

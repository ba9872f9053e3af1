/*
 * Holds an entry's id, queue priority and the promise completed on permission.
 */
package com.dalbelix.workflow

import scala.concurrent.Promise

case class Entry(id: String,
                 priority: Long,
                 promise: Promise[Any])

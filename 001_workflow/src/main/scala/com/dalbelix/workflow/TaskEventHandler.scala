/*
 * Handlers are plain functions of a TaskEvent, called as h(event) for effect.
 */
package com.dalbelix.workflow

trait TaskEventHandler extends (TaskEvent => Unit)

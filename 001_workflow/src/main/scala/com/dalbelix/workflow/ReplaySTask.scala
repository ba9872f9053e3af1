package com.dalbelix.workflow

import com.dalbelix.workflow.task.SyncTask.AbstractSyncTask
import com.dalbelix.workflow.status.StatusService.ProcessInstance

/**
 * Instantiation of R(eplay)Task. Used when the task to be replayed is
 * synchronous.
 */
class ReplaySTask(val task: Option[ProcessInstance]) extends AbstractSyncTask with ReplayTask

// Replaces the fr.aquasys library: the job logs, injected as a class; the work is done by
// fr.aquasys.rabbitmq.util.JobLogUtil.
package fr.aquasys.utils

import fr.aquasys.daeau.job.model.JobState
import javax.inject.Inject

class JobLogUtil @Inject()() {
  def log(jobExecutionId: Long, state: JobState.Value, message: String, code: String, detail: String = ""): Unit =
    fr.aquasys.rabbitmq.util.JobLogUtil.log(jobExecutionId, state, message, code, detail)
}

// Replaces the fr.aquasys library: the application logs and the job logs, printed.
package fr.aquasys.rabbitmq.util

import fr.aquasys.daeau.job.model.JobState
import javax.inject.Inject

class LogUtil @Inject()() {
  def error(message: String): Unit = System.err.println("ERROR " + message)

  def printError(e: Throwable): Unit = System.err.println("ERROR " + e)
}

object JobLogUtil {
  def log(jobExecutionId: Long, state: JobState.Value, message: String, code: String, detail: String = ""): Unit =
    println(s"[job $jobExecutionId] $state [$code] $message" + (if (detail.isEmpty) "" else s" ($detail)"))
}

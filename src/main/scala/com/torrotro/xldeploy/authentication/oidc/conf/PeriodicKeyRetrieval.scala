package com.torrotro.xldeploy.authentication.oidc.conf

import com.torrotro.platform.sso.crypto.KeyRetriever
import com.torrotro.xlplatform.scheduler.Scheduler.Messages.ScheduleJob
import com.torrotro.xlplatform.scheduler.{CronTrigger, Job, SchedulerActorSystem}

/**
  * Class responsible for setting up periodic retrieval of public keys. These keys are then used to validate signed JWT
  * tokens sent by clients.
  *
  * Following steps are used:
  *      1. KeyRetriever retrieves public keys used by the currently active IDP using the JWKS (JSON Web Key Set) URL
  *      2. Using the gathered keys KeyRetriever can validate the signature of the received token and continue with the
  *      authentication/authorization logic
  */
object PeriodicKeyRetrieval {

  /**
    * Sets up and schedules a job to retrieve keys periodically, based on the provided schedule, using KeyRetriever
    *
    * @param keyRetriever object used to retrieve public keys from the currently used IDP
    * @param schedule     CRON format resembling schedule used to periodically retrieve keys during the runtime of the app
    */
  def setup(keyRetriever: KeyRetriever, schedule: String): Unit =
    // Sent with !, so setup returns without waiting for the scheduler to accept the job.
    SchedulerActorSystem.scheduler ! ScheduleJob(
      new Job {
        // Every call to setup schedules a job under this same fixed id.
        def id: String = "Periodic-oidc-key-retrieve-job"

        // Runs on each cron firing; no failure from refreshKeys is caught here, so the scheduler
        // handles it.
        def execute: Unit = keyRetriever.refreshKeys()
      }, CronTrigger(schedule)
    )
}

package io.brameza.flink.streaming.spec.utils

object Clock {

  /** Generates a timestamp out of the current System time
    *
    * @return the current timestamp
    */
  def now: Timestamp = System.currentTimeMillis()

}

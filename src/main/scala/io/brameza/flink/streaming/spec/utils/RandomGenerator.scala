package io.brameza.flink.streaming.spec.utils

import scala.util.Random

object RandomGenerator {

  private val random = new Random()

  /** Generates a random alphanumeric string
    *
    * @param length the number of characters
    * @return the generated string
    */
  def randomString(length: Int = 10): String = random.alphanumeric.take(length).mkString

}

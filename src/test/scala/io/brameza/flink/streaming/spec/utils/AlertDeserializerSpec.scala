/*
 * Checks how AlertDeserializer turns UTF-8, semicolon-separated records into Alert values and
 * which alerts end the stream, by feeding strings through the deserialize helper and comparing
 * results.
 */
package io.brameza.flink.streaming.spec.utils

import java.nio.charset.StandardCharsets

import org.scalatest.{Matchers, WordSpecLike}

class AlertDeserializerSpec extends WordSpecLike with Matchers {

  private val deserializer = new AlertDeserializer

  private def deserialize(record: String): Alert = deserializer.deserialize(record.getBytes(StandardCharsets.UTF_8))

  "AlertDeserializer" should {
    "turn an app;logType;message;epoch record into an alert" in {
      deserialize("billing;ERROR;disk full;1500") shouldBe Alert("billing", "ERROR", Error, "disk full", 1500L)
    }

    "fall back to Info for an unknown log type and to eofAlert for any other field count" in {
      // Lower-case "error" does not match the level, so the level falls back to Info.
      deserialize("billing;error;disk full;1500").logLevel shouldBe Info
      deserialize("billing;ERROR;1500") shouldBe Alert.eofAlert
      // A semicolon inside the message splits the record into five fields, so it reads as
      // eofAlert.
      deserialize("billing;ERROR;disk;full;1500") shouldBe Alert.eofAlert
    }

    "throw on a non-numeric epoch" in {
      a[NumberFormatException] should be thrownBy deserialize("billing;ERROR;disk full;soon")
    }

    "end the stream at an epoch of zero" in {
      deserializer.isEndOfStream(Alert.eofAlert) shouldBe true
      deserializer.isEndOfStream(deserialize("billing;ERROR;disk full;1500")) shouldBe false
    }
  }
}

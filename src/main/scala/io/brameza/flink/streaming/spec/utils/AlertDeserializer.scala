/*
 * Turns UTF-8 records of four semicolon-separated fields into Alert values for a Flink source,
 * using Alert.eofAlert for any other field count.
 */
package io.brameza.flink.streaming.spec.utils

import java.nio.charset.StandardCharsets

import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.streaming.util.serialization.DeserializationSchema

class AlertDeserializer extends DeserializationSchema[Alert] {
  override def isEndOfStream(nextElement: Alert): Boolean = {
    // The stream stops at the first alert whose occurredOn is zero.
    nextElement.occurredOn == 0
  }

  override def deserialize(message: Array[Byte]): Alert = {
    val stringMessage = new String(message, StandardCharsets.UTF_8)
    val rawAlert      = stringMessage.split(";").toList
    rawAlert match {
      // For example "app;ERROR;down;42" yields four fields, while a non-numeric fourth field makes
      // toLong throw.
      case appName :: logType :: alertMsg :: stringEpoch :: Nil =>
        Alert(appName, logType, LogLevel.fromLogType(logType), alertMsg, stringEpoch.toLong)
      case _ => Alert.eofAlert
    }
  }

  override def getProducedType(): TypeInformation[Alert] = TypeInformation.of(classOf[Alert])
}

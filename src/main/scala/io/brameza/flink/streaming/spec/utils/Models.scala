/*
 * Defines the event records of a log-alerting stream: raw application logs, per-level log counts,
 * alerts, per-application alert channel settings and alerts routed to a channel. Every case class
 * extends Event, so each carries an occurredOn timestamp, and log levels are parsed from text by
 * LogLevel.fromLogType.
 */
package io.brameza.flink.streaming.spec.utils

trait LogLevel

object LogLevel {
  /**
   * Matching is exact and case-sensitive, so "ERROR" gives Error but "error", "WARN" or null all
   * fall through to Info.
   */
  final def fromLogType: String => LogLevel = {
    case "INFO"    => Info
    case "WARNING" => Warning
    case "DEBUG"   => Debug
    case "ERROR"   => Error
    case _         => Info
  }
}

case object Info    extends LogLevel
case object Debug   extends LogLevel
case object Warning extends LogLevel
case object Error   extends LogLevel

case object EMail extends AlertType
case object WebUI extends AlertType

case class ApplicationLog(application: Application,
                               logType: String,
                               logLevel: LogLevel,
                               message: String,
                               occurredOn: Timestamp)
    extends Event

case class LogCount(application: Application,
                         logType: String,
                         logLevel: LogLevel,
                         count: Int,
                         occurredOn: Timestamp)
    extends Event

object Alert {
  /**
   * Fixed marker alert built only from literals: level Info, message "End of File", timestamp 0L.
   */
  def eofAlert =
    Alert("TEST_APP", "INFO", Info, "End of File", 0L)
}

case class Alert(application: Application, logType: String, logLevel: LogLevel, message: String, occurredOn: Timestamp)
    extends Event

case class ApplicationAlertingConfiguration(application: Application,
                                                 alertType: AlertType,
                                                 occurredOn: Timestamp)
    extends Event

case class ApplicationAlert(application: Application,
                                 logType: String,
                                 message: String,
                                 alertType: AlertType,
                                 occurredOn: Timestamp)
    extends Event

trait AlertType

/**
 * Each case class above implements occurredOn through its constructor field of the same name.
 */
trait Event {
  def occurredOn: Timestamp
}

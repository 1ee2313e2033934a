/*
 * Tests the pipeline test kit by running small Flink pipelines over fixed log events and checking
 * the alerts they produce. Each test builds an input sequence of ApplicationLog values and an
 * expected sequence of Alert values. It then passes a function from DataStream[ApplicationLog] to
 * DataStream[Alert] to executePipeline and compares what comes back with the expected alerts. The
 * tests cover a plain map, a run at parallelism 4, a filtering flatMap, keyed state and an
 * event-time window. All of them reuse four shared log fixtures that differ in level.
 */
package io.brameza.flink.streaming.spec.core

import io.brameza.flink.streaming.spec.utils._
import org.apache.flink.api.common.functions.{ReduceFunction, RichFlatMapFunction}
import org.apache.flink.api.common.state.{ValueState, ValueStateDescriptor}
import org.apache.flink.api.common.typeinfo.{TypeHint, TypeInformation}
import org.apache.flink.streaming.api.scala.DataStream
import org.apache.flink.streaming.api.scala.extensions._
import org.apache.flink.streaming.api.windowing.time.Time
import org.apache.flink.test.util.AbstractTestBase
import org.apache.flink.util.Collector
import org.scalatest.{Matchers, WordSpecLike}

class FlinkPipelineTestKitSpec
    extends AbstractTestBase
    with FlinkPipelineTestKit[ApplicationLog, Alert]
    with WordSpecLike
    with Matchers {

  import org.apache.flink.api.scala._

  /**
   * The kit receives its companion implicitly, and here it is the Serializable object declared at
   * the end of this file.
   */
  override implicit val companion = FlinkPipelineTestKitSpec

  /**
   * Application, type and message are random, so each fixture has its own (application, logType,
   * logLevel) key in the keyed tests below.
   */
  private val logInfo =
    ApplicationLog(RandomGenerator.randomString(), RandomGenerator.randomString(), Info, RandomGenerator.randomString(50), Clock.now)

  private val logDebug =
    ApplicationLog(RandomGenerator.randomString(), RandomGenerator.randomString(), Debug, RandomGenerator.randomString(50), Clock.now)

  private val logWarning =
    ApplicationLog(RandomGenerator.randomString(), RandomGenerator.randomString(), Warning, RandomGenerator.randomString(50), Clock.now)

  private val logError =
    ApplicationLog(RandomGenerator.randomString(), RandomGenerator.randomString(), Error, RandomGenerator.randomString(50), Clock.now)

  "FlinkPipelineTestKit" should {
    "test alert generation from a log event" in {

      val in = Seq(
        logInfo,
        logWarning
      )

      val out = Seq(
        Alert(logInfo.application,
              logInfo.logType,
              logInfo.logLevel,
              s"[${logInfo.occurredOn}] - ${logInfo.message}",
              logInfo.occurredOn),
        Alert(logWarning.application,
              logWarning.logType,
              logWarning.logLevel,
              s"[${logWarning.occurredOn}] - ${logWarning.message}",
              logWarning.occurredOn)
      )

      // No runParallelism is given, so the kit's default applies. The check uses shouldBe, so it
      // depends on alerts coming back in input order.
      val response = executePipeline(
        in = in,
        pipeline = (stream: DataStream[ApplicationLog]) => {
          stream.map(log =>
            Alert(log.application, log.logType, log.logLevel, s"[${log.occurredOn}] - ${log.message}", log.occurredOn))
        }
      )

      response shouldBe out

    }

    "test alert generation from a log event overriding parallelism" in {

      val in = Seq(
        logInfo,
        logWarning
      )

      val out = Seq(
        Alert(logInfo.application,
              logInfo.logType,
              logInfo.logLevel,
              s"[${logInfo.occurredOn}] - ${logInfo.message}",
              logInfo.occurredOn),
        Alert(logWarning.application,
              logWarning.logType,
              logWarning.logLevel,
              s"[${logWarning.occurredOn}] - ${logWarning.message}",
              logWarning.occurredOn)
      )

      val response = executePipeline(
        in = in,
        runParallelism = 4,
        pipeline = (stream: DataStream[ApplicationLog]) => {
          stream.map(log =>
            Alert(log.application, log.logType, log.logLevel, s"[${log.occurredOn}] - ${log.message}", log.occurredOn))
        }
      )

      // With four parallel subtasks the output order can vary, so the check ignores order and
      // compares the sizes separately.
      response should contain theSameElementsAs out
      response.size shouldBe out.size

    }

    "test alert generation from a log event only if log level is higher or equal to Warning" in {

      val in = Seq(
        logInfo,
        logDebug,
        logWarning,
        logError
      )

      val out = Seq(
        Alert(logWarning.application,
              logWarning.logType,
              logWarning.logLevel,
              s"[${logWarning.occurredOn}] - ${logWarning.message}",
              logWarning.occurredOn),
        Alert(logError.application,
              logError.logType,
              logError.logLevel,
              s"[${logError.occurredOn}] - ${logError.message}",
              logError.occurredOn)
      )

      val response = executePipeline(
        in = in,
        runParallelism = 4,
        pipeline = (stream: DataStream[ApplicationLog]) => {
          // Returning an Option lets flatMap drop events: Info and Debug give None and emit
          // nothing, while Warning and Error emit one alert each.
          stream.flatMap({ log =>
            log.logLevel match {
              case Warning | Error =>
                Some(Alert(log.application, log.logType, log.logLevel, s"[${log.occurredOn}] - ${log.message}", log.occurredOn))
              case _ => None
            }
          })
        }
      )

      response should contain theSameElementsAs out
      response.size shouldBe out.size

    }

    "test an operator with state" in {

      // Traced per key: logInfo and logDebug reach counts of 2 but are filtered out by level.
      // logWarning reaches 2 at its second event. logError reaches 2 and 3 at its last two events,
      // which gives exactly the three expected alerts in that order.
      val in = Seq(
        logInfo,
        logDebug,
        logWarning,
        logError,
        logInfo,
        logDebug,
        logWarning,
        logError,
        logError
      )

      val out = Seq(
        Alert(
          logWarning.application,
          logWarning.logType,
          logWarning.logLevel,
          s"${logWarning.logType} occurred 2 times with message: ${logWarning.message}",
          logWarning.occurredOn
        ),
        Alert(
          logError.application,
          logError.logType,
          logError.logLevel,
          s"${logError.logType} occurred 2 times with message: ${logError.message}",
          logError.occurredOn
        ),
        Alert(
          logError.application,
          logError.logType,
          logError.logLevel,
          s"${logError.logType} occurred 3 times with message: ${logError.message}",
          logError.occurredOn
        )
      )

      val response = executePipeline(
        in = in,
        pipeline = (stream: DataStream[ApplicationLog]) => {
          stream
            .keyingBy(log => (log.application, log.logType, log.logLevel))
            .flatMap(new RichFlatMapFunction[ApplicationLog, Alert] {

              // The state is lazy because getRuntimeContext can only be used once the function
              // runs inside a task, not when the anonymous class is built. The state is scoped to
              // the current key.
              lazy val state: ValueState[Int] = getRuntimeContext.getState(
                new ValueStateDescriptor[Int]("alert-counter", TypeInformation.of(new TypeHint[Int]() {}))
              )

              override def flatMap(in: ApplicationLog, out: Collector[Alert]): Unit = {

                // On a key's first event nothing has been stored yet, so the count starts at 0.
                val count = Option(state.value()).getOrElse(0)

                state.update(count + 1)

                (in.logLevel, state.value()) match {
                  // The count has already been incremented, so the first event for a key never
                  // alerts and each later Warning or Error does.
                  case (Warning | Error, occurrences) if occurrences > 1 =>
                    out.collect(
                      Alert(
                        in.application,
                        in.logType,
                        in.logLevel,
                        s"${in.logType} occurred ${state.value()} times with message: ${in.message}",
                        in.occurredOn
                      )
                    )
                  case _ =>
                }
              }
            })

        }
      )

      response shouldBe out

    }

    "test a pipeline with a window" in {

      // This is the window length in milliseconds, passed to Time.milliseconds below.
      val windowSize = 5000

      // Flink's tumbling windows start at multiples of their size, so the base time is aligned to
      // one: otherwise the first two events can fall on either side of a window boundary.
      val logInfo = this.logInfo.copy(occurredOn = this.logInfo.occurredOn / windowSize * windowSize)

      // With an aligned base time t, the events at t and t+10 share the window starting at t. The
      // events at t+5000 and t+10000 each start a new window, which gives counts of 2, 1 and 1.
      val in = Seq(
        logInfo,
        logInfo.copy(occurredOn = logInfo.occurredOn + 10),
        logInfo.copy(occurredOn = logInfo.occurredOn + windowSize),
        logInfo.copy(occurredOn = logInfo.occurredOn + windowSize * 2)
      )

      val out = Seq(
        Alert(
          logInfo.application,
          logInfo.logType,
          logInfo.logLevel,
          s"${logInfo.logType} occurred 2 times",
          logInfo.occurredOn + 10
        ),
        Alert(
          logInfo.application,
          logInfo.logType,
          logInfo.logLevel,
          s"${logInfo.logType} occurred 1 times",
          logInfo.occurredOn + windowSize
        ),
        Alert(
          logInfo.application,
          logInfo.logType,
          logInfo.logLevel,
          s"${logInfo.logType} occurred 1 times",
          logInfo.occurredOn + windowSize * 2
        )
      )

      val response = executePipeline(
        in = in,
        pipeline = (stream: DataStream[ApplicationLog]) => {
          // Each log becomes a count of 1 stamped with its occurredOn. The counts are keyed like
          // the state test and summed per window.
          stream
            .map(log => LogCount(log.application, log.logType, log.logLevel, 1, log.occurredOn))
            .assignAscendingTimestamps(_.occurredOn)
            .keyingBy(count => (count.application, count.logType, count.logLevel))
            .timeWindow(Time.milliseconds(windowSize))
            .reduce(new ReduceFunction[LogCount] {
              // Summing the counts while keeping the second element's fields means each window
              // reports its latest event time. That is why the first expected alert carries t+10
              // rather than t.
              override def reduce(first: LogCount, second: LogCount): LogCount =
                LogCount(second.application, second.logType, second.logLevel, first.count + second.count, second.occurredOn)
            })
            .map(log =>
              Alert(log.application, log.logType, log.logLevel, s"${log.logType} occurred ${log.count} times", log.occurredOn))
        }
      )

      response shouldBe out

    }
  }
}

/**
 * This is the companion object the spec passes implicitly to the kit.
 */
object FlinkPipelineTestKitSpec extends FlinkTestKitCompanion[Alert] with Serializable

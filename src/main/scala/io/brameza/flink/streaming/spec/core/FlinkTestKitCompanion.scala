package io.brameza.flink.streaming.spec.core

import java.util.{ArrayList, Collections}

import org.apache.flink.streaming.api.functions.sink.SinkFunction

import scala.collection.JavaConverters._

/**
 * Holds the outputs of a pipeline run by FlinkPipelineTestKit. Extend it with a Serializable
 * object: the sink reaches the results through it from inside the Flink job, where its
 * deserialized copy resolves to the same singleton.
 */
trait FlinkTestKitCompanion[OUT] {

  // Parallel sink instances add at the same time.
  private val results = Collections.synchronizedList(new ArrayList[OUT]())

  /** Forgets the outputs of an earlier run */
  def clearResults(): Unit = results.clear()

  /** The outputs collected so far, in arrival order */
  def collectedResults: Seq[OUT] = results.asScala.toList

  /** A sink that adds every element it receives to the results */
  def sink: SinkFunction[OUT] = new SinkFunction[OUT] {
    override def invoke(value: OUT, context: SinkFunction.Context): Unit = results.add(value)
  }

}

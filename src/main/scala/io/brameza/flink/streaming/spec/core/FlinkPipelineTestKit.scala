package io.brameza.flink.streaming.spec.core

import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.streaming.api.scala.{DataStream, StreamExecutionEnvironment}

/**
 * Mix into a test suite to run a pipeline on Flink's local runtime and get back its output.
 */
trait FlinkPipelineTestKit[IN, OUT] {

  implicit val companion: FlinkTestKitCompanion[OUT]

  /** Runs the pipeline as a Flink job over the input, read as a bounded stream
    *
    * @param in the elements to stream through the pipeline
    * @param runParallelism the parallelism of the job
    * @param pipeline the transformation under test
    * @return every element the pipeline emits; in arrival order at parallelism 1
    */
  def executePipeline(in: Seq[IN], runParallelism: Int = 1, pipeline: DataStream[IN] => DataStream[OUT])(
      implicit inType: TypeInformation[IN]): Seq[OUT] = {
    val env = StreamExecutionEnvironment.getExecutionEnvironment
    env.setParallelism(runParallelism)
    companion.clearResults()
    pipeline(env.fromCollection(in)).addSink(companion.sink)
    env.execute()
    companion.collectedResults
  }

}

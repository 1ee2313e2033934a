/*
 * Plain aliases: Application is a String, and Timestamp is a Long that Clock.now fills with epoch
 * milliseconds.
 */
package io.brameza.flink.streaming.spec

package object utils {

  type Application = String
  type Timestamp   = Long

}

// Stand-in for the message-broker producer of the larger application, which hands mails to the mailer.
// No broker runs here: each message is written, with its routing key, to the service's log.
package fr.aquasys.rabbitmq.api

import play.api.Logger

trait Producer {
  def sendTopic(routing: String, message: String): Unit =
    Logger("producer").info(s"sendTopic [$routing] $message")
}

// Stand-in for the broker's routing keys: only the one that UserController uses.
package fr.aquasys.rabbitmq.api.constant

object MailRouting {
  val MAIL_SEND = "mail.send"
}

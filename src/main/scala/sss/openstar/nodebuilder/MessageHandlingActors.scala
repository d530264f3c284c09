/*
 * Starts and stops each user's inbox actor through a single group actor. addMessageHandlingActors
 * builds an incoming processor and inbox props for a wallet, then sends the props to the group.
 * The group starts at most one child per name. If a start request arrives while that name is still
 * stopping, the group holds it until the old child's Terminated arrives.
 */
package sss.openstar.nodebuilder

import akka.actor.{Actor, ActorContext, ActorRef, Props, Terminated}
import sss.db.Db
import sss.openstar.Currency
import sss.openstar.account.NodeIdentity
import sss.openstar.contacts.ContactService
import sss.openstar.identityledger.IdentityServiceQuery
import sss.openstar.message.MessageInBoxActor.CheckedProps
import sss.openstar.message.MessagePaywall.MessagePaywallGenerator
import sss.openstar.message.{IncomingMessageProcessorUtil, MessageInBoxActor, OutgoingMessageProcessorUtil, UtxoQuery, UtxoWatch}
import sss.openstar.network.MessageEventBus
import sss.openstar.tools.SendTxSupport.SendTx

/** A user's message handling: its inbox actor, a child of the inbox group. */
case class MessageHandlingActors(messageInBoxActorGroup: ActorRef, inBoxName: String) {
  /**
   * Stops by name, so it reaches whichever inbox child holds that name when the group handles the
   * message.
   */
  def stop(): Unit = messageInBoxActorGroup ! MessageInBoxActorGroup.Stop(inBoxName)
}

object MessageHandlingActors {

  def addMessageHandlingActors[C <: Currency](wallet: sss.openstar.wallet.UnlockedWallet[C],
                                              nodeIdentity: NodeIdentity,
                                              messageInBoxActorGroup: ActorRef)
                                             (implicit db: Db,
                                              utxoWatch: UtxoWatch,
                                              utxoQuery: UtxoQuery,
                                              paywallGenerator: MessagePaywallGenerator[C],
                                              outgoingMessageProcessorUtil: OutgoingMessageProcessorUtil,
                                              events: MessageEventBus,
                                              identityServiceQuery: IdentityServiceQuery,
                                              contactService: ContactService,
                                              actorContext: ActorContext,
                                              sendTx: SendTx): MessageHandlingActors = {
    import actorContext.dispatcher
    // Any bounty attached to a message is claimed.
    val processor = IncomingMessageProcessorUtil.createIncomingProcessor((amount, _) => amount > 0, nodeIdentity, wallet)
    // The paywall redeemer is built from this wallet, so paywall charges are claimed into it.
    val props = MessageInBoxActor.props(processor, nodeIdentity.id, utxoWatch, paywallGenerator(wallet))
    messageInBoxActorGroup ! props
    // The props' name is kept in the handle as the key for a later stop.
    MessageHandlingActors(messageInBoxActorGroup, props.name)
  }
}

/** The parent of every user's inbox actor; a user's inbox is started once. */
object MessageInBoxActorGroup {
  case class Stop(name: String)

  /**
   * Uses a fixed actor name, so a second call in the same context fails: Akka child names must be
   * unique.
   */
  def apply()(implicit context: ActorContext): ActorRef = context.actorOf(Props(new MessageInBoxActorGroup), "MessageInBoxActorGroup")
}

class MessageInBoxActorGroup extends Actor {
  /**
   * Names whose child has been told to stop and has not yet terminated.
   */
  private var stopping = Set[String]()
  /**
   * At most one waiting start per name; a later request for the same name replaces the earlier
   * one.
   */
  private var pending = Map[String, CheckedProps]()

  private def start(p: CheckedProps): Unit = context.watch(MessageInBoxActor(p))

  override def receive: Receive = {
    case p: CheckedProps =>
      // p.name is treated as the child's actor name. While the name is not stopping, a request for
      // a child already running is ignored.
      if (stopping(p.name)) pending += p.name -> p
      else if (context.child(p.name).isEmpty) start(p)

    case MessageInBoxActorGroup.Stop(name) => context.child(name).foreach { c =>
      stopping += name
      // Drops any queued restart for this name, since the user has been stopped again.
      pending -= name
      context.stop(c)
    }

    // A user logging in again while the old inbox stops gets a new one once it has stopped.
    case Terminated(c) =>
      val name = c.path.name
      stopping -= name
      // Children that stop without a Stop message also arrive here; with nothing pending for them,
      // nothing is started.
      pending.get(name).foreach { p => pending -= name; start(p) }
  }
}

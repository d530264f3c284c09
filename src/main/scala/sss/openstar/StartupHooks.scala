package sss.openstar

import akka.actor.Actor.Receive
import akka.actor.{ActorContext, ActorRef}

/** Startup hooks run one after another inside one actor: each answers DoNextHook and ends with HookDone. */
object StartupHooks {

  case object DoNextHook

  case object HookDone extends BusEvent

  type NextHook = (ActorRef, ActorContext) => Receive

  /** The end of the chain: tells the parent that every hook is done, then stops. */
  val terminatingHook: NextHook = (self, context) => {
    case DoNextHook =>
      context.parent ! HookDone
      context.stop(self)
  }

  trait NextHookImpl {
    val nextHook: NextHook

    def handleHookDone(self: ActorRef, context: ActorContext): Receive = {
      case HookDone =>
        context.become(nextHook(self, context))
        self ! DoNextHook
    }
  }
}
